package io.zenlevik.Peer;

/**
 デバイス間でデータをやり取りする際に利用されるオブジェクトです。
 */
public class DataConnection extends DataConnectionImpl{
    /**
     * 特定イベントを取得する際に利用されるイベント名列挙型です。
     */
    public enum DataEventEnum{
        // データ接続が確立したときに起動されます。
        OPEN,

        // 相手からデータを受信したときに起動されます。
        DATA,

        // データ接続が閉じられたときに起動されます。
        CLOSE,

        // エラーが発生したときに起動されます。
        ERROR
    }

}
