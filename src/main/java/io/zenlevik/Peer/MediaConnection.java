/*
 * Public media connection: declares the events that on() accepts and adds an answer() without a
 * stream, which passes null as the local stream.
 */
package io.zenlevik.Peer;

/**
 デバイス間でメディアストリーム（音声&ビデオ）をやり取りする際に利用されるオブジェクトです。
 */
public class MediaConnection extends MediaConnectionImpl{
    /**
     * 特定イベントを取得する際に利用されるイベント名列挙型です。
     */
    public enum MediaEventEnum {
        // 相手のメディアストリームを受信したときに起動されます。
        STREAM,

        // 相手のメディアストリームが削除されたときに起動されます。
        REMOVE_STREAM,

        // メディア接続が閉じられたときに起動されます。
        CLOSE ,

        // エラーが発生したときに起動されます。
        ERROR
    }

    // ローカルストリームなしで応答する
    public void answer() {
        this.answer(null);
    }

}
