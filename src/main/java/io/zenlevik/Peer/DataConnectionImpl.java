/*
 * Moves application data over a WebRTC data channel, serializing outgoing values as MessagePack,
 * JSON or raw bytes and turning incoming frames back into objects for the data callback. Two
 * worker threads from one executor run the sending and receiving loops. send() and onMessage()
 * fill the synchronized _outgoing and _incoming lists and wake the loops through the
 * ReentrantLock/Condition pairs. Binary payloads over CHUNKED_MTU bytes are split into
 * "__peerData" maps on the way out and reassembled in processingReceive() on the way in. close()
 * clears isOpen at once and posts closing() to the provider's handler, which stops both loops,
 * releases the channel and the executor, and empties the queues.
 */
package io.zenlevik.Peer;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.ExtensionValue;
import org.msgpack.value.FloatValue;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.MapValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * Data-channel side of a peer connection. It is its own DataChannel.Observer, so state changes and
 * messages arrive in onStateChange() and onMessage() once onDataChannel() registers it.
 */
class DataConnectionImpl extends BaseConnection implements DataChannel.Observer {

    /**
     * The tag is taken from DataConnection, so log lines carry that name rather than this class's
     * name.
     */
    private static final String TAG = DataConnection.class.getSimpleName();
    /**
     * Byte limit per data-channel frame for the binary serializations. A 40000-byte packed message
     * is sent as ceil(40000 / 16300) = 3 chunks of 16300, 16300 and 7400 bytes.
     */
    private static final int CHUNKED_MTU = 16300;

    public DataChannel dataChannel;
    private OnCallback _callbackOpen;
    private OnCallback _callbackData;
    /**
     * Size of _outgoing, reassigned under the _outgoing monitor after every add and remove. The
     * send loop sleeps while it is 0, and addSendQueue() signals only when it was 0 before adding.
     */
    public int bufferSize;

    /**
     * Points at this instance so the anonymous Runnables can hand the connection to callbacks;
     * inside them, "this" is the Runnable.
     */
    private DataConnectionImpl _impl;
    private ExecutorService _es;
    /**
     * Loop flag for both worker threads. It is set true in the constructor and false only in
     * closing(), which then signals both conditions so blocked threads see the change.
     */
    private boolean _bExecuting;
    /**
     * Lock and condition the send loop waits on while the queue is empty. addSendQueue() and
     * closing() signal under it.
     */
    private ReentrantLock _lckSend;
    private Condition _cndSend;
    /**
     * Lock and condition the receive loop waits on. onMessage() and closing() signal under it.
     */
    private ReentrantLock _lckReceive;
    private Condition _cndReceive;
    /**
     * Outgoing frames in FIFO order. The head stays in the list while it is being sent and is
     * removed only afterwards.
     */
    private final List<DataChannel.Buffer> _outgoing;
    /**
     * Frames copied out of onMessage(), waiting for the receive thread.
     */
    private final List<ReceivedData> _incoming;

    /**
     * Partial chunked messages keyed by their "__peerData" id. It is touched only from
     * processingReceive(), so only the receive thread uses it.
     */
    private Map<Integer, ChunkInfo> _mapChunkInfo;
    /**
     * Id stamped into every chunk of one chunked message. It starts at 1 and grows by one per
     * chunked send, whether the send succeeds or not.
     */
    private int _iDataCount;
    /**
     * Built lazily by checkMessagePackInstance() and dropped in closing().
     */
    private MessagePack _mp;

    /**
     * DataConnection
     */
    public DataConnectionImpl() {
        // Default serialization is BINARY (MessagePack) and the connection is marked unreliable
        // until a caller changes these inherited fields.
        type = "data";
        dataChannel = null;
        reliable = false;
        serialization = SerializationEnum.BINARY;
        bufferSize = 0;

        // Captured for the Runnables below, which cannot use "this" to mean the connection.
        _impl = this;

        _bExecuting = true;
        // Exactly two threads, one per loop, so the sending and receiving loops below never wait
        // on each other for a pool thread.
        _es = Executors.newFixedThreadPool(2);
        _lckSend = new ReentrantLock();
        _cndSend = _lckSend.newCondition();

        _lckReceive = new ReentrantLock();
        _cndReceive = _lckReceive.newCondition();

        _incoming = Collections.synchronizedList(
                new ArrayList<ReceivedData>());
        _outgoing = Collections.synchronizedList(
                new ArrayList<DataChannel.Buffer>());

        _mp = null;
        _iDataCount = 1;
        _mapChunkInfo = new HashMap<Integer, ChunkInfo>();

        // Send loop: sleep until bufferSize is non-zero, peek the head frame, send it whole or in
        // chunks, then drop it from the queue whether or not the send succeeded.
        Runnable runSending = new Runnable() {
            @Override
            public void run() {
                DataChannel.Buffer buf = null;
                boolean bSend = false;

                while (_bExecuting) {
                    // send data
                    if (0 == bufferSize) {
                        try {
                            _lckSend.lock();
                            // Checked again under the lock that send() and closing() signal under,
                            // so a signal given since the first check is not lost.
                            if (0 == bufferSize && _bExecuting) {
                                _cndSend.await();
                            }
                            _lckSend.unlock();
                        } catch (Exception e) {
                            // An interrupted or failed wait ends the loop for good; no new send
                            // thread is started afterwards.
                            e.printStackTrace();
                            break;
                        }
                    }

                    if (null == _outgoing) {
                        break;
                    }

                    // get send data
                    synchronized (_outgoing) {
                        if (0 == _outgoing.size()) {
                            continue;
                        }
                        // The frame is peeked, not removed, so bufferSize stays non-zero during
                        // the send and addSendQueue() does not signal needlessly.
                        buf = _outgoing.get(0);
                    }

                    if (null == buf) {
                        continue;
                    }

                    // send: only the binary serializations are put back together from chunks
                    int len = buf.data.remaining();
                    // Under the binary serializations, a payload of exactly 16300 bytes is not
                    // below the limit, so it still goes through sendChunkMP() as a single chunk
                    // with total 1. JSON and NONE frames are always sent whole.
                    if (CHUNKED_MTU > len || !(SerializationEnum.BINARY == serialization
                            || SerializationEnum.BINARY_UTF8 == serialization)) {
                        bSend = dataChannel.send(buf);
                    }
                    else {
                        // Only binary-serialized frames reach here, and send() built those with
                        // ByteBuffer.wrap(), so array() returns the full packed message.
                        bSend = sendChunkMP(buf.data.array(), buf.binary);
                    }

                    synchronized (_outgoing) {
                        if (false == bSend) {
                            // A failed frame is only logged; it is removed below like a sent one
                            // and is not retried here.
                            Log.d(TAG, "Cannot send data:" + buf);
                        }

                        // bufferSize is refreshed under the same monitor as addSendQueue() uses,
                        // so the empty-to-non-empty signal decision sees a consistent count.
                        _outgoing.remove(buf);
                        bufferSize = _outgoing.size();
                    }
                }
            }
        };
        _es.execute(runSending);


        // Receive loop: sleep while _incoming is empty, take the oldest frame, decode and deliver
        // it, then remove it. Frames are handled one at a time in arrival order.
        Runnable runReceiving = new Runnable() {
            @Override
            public void run() {
                int iReceived = 0;
                while (_bExecuting) {
                    synchronized (_incoming) {
                        iReceived = _incoming.size();
                    }

                    if (0 == iReceived) {
                        try {
                            _lckReceive.lock();
                            // Checked again under the lock that onMessage() and closing() signal
                            // under, so a signal given since the first check is not lost.
                            if (0 == _incoming.size() && _bExecuting) {
                                _cndReceive.await();
                            }
                            _lckReceive.unlock();
                        } catch (Exception e) {
                            // Like the send loop, a failed wait stops receiving for the rest of
                            // the connection's life.
                            e.printStackTrace();
                            break;
                        }
                    }

                    ReceivedData data = null;
                    synchronized (_incoming) {
                        iReceived = _incoming.size();
                        if (0 < iReceived) {
                            data = _incoming.get(0);
                        }
                    }

                    if (null == data) {
                        continue;
                    }

                    // Decoding and the data callback run on this worker thread, not on the
                    // provider's handler, so a callback that blocks holds up all later frames.
                    processingReceive(data);

                    synchronized (_incoming) {
                        // Removed only after processing, so the size checks above never see the
                        // list empty while a frame is still being handled.
                        _incoming.remove(data);
                    }
                }
            }
        };
        _es.execute(runReceiving);
    }

    /**
     * Send data to remote peer
     * @param data Data to send
     * @return Result
     */
    public Boolean send(Object data) {
        // Refuses to queue anything unless both the inherited isOpen flag and the native channel
        // state say OPEN. isOpen is set in onStateChange() and cleared by close(). The value is
        // turned into bytes on the caller's thread, while the actual send happens later on the
        // send thread, so true means "queued", not "delivered".
        if (false == isOpen || DataChannel.State.OPEN != dataChannel.state()) {
            Log.e(TAG, "Not open data channel.");
            return false;
        }

        // Marks the frame as binary or text for DataChannel.Buffer. Only JSON and a String under
        // NONE produce text frames.
        boolean bBinary = true;
        ByteBuffer bbSend = null;
        byte[] btData = null;

        if (SerializationEnum.BINARY == serialization
                || SerializationEnum.BINARY_UTF8 == serialization) {
            // message pack
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // When the remote side is one of the recognized browsers, the Packer class is used;
            // otherwise msgpack-java's MessagePacker is used via packMPv5().
            if (isBrowser()) {
                // for WebRTC JavaScript interface
                Packer packer = new Packer(out);
                boolean bResult = packer.pack(data);
                if (bResult) {
                    btData = packer.getBytes();
                }

                try {
                    packer.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                packer.clear();
            }
            else {
                // for WebRTC java interface
                checkMessagePackInstance();

                MessagePacker packer = _mp.newPacker(out);
                try {
                    // packMPv5() throws IllegalArgumentException for a type it cannot pack. That
                    // lands in the catch below, leaves btData null, and ends in the serialization
                    // error report further down.
                    packMPv5(packer, data);
                    packer.close();
                    btData = out.toByteArray();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != btData) {
                // Oversized packed messages are queued as one buffer and split later by the send
                // thread. Returning here skips the bbSend path but has the same queueing effect.
                if (CHUNKED_MTU < btData.length) {
                    ByteBuffer bb = ByteBuffer.wrap(btData);
                    addSendQueue(bb, bBinary);
                    return true;
                }

                bbSend = ByteBuffer.wrap(btData);
            }
        }
        else if (SerializationEnum.JSON == serialization) {
            // json
            bBinary = false;
            String strJson = null;
            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject)data;
                strJson = json.toString();
            }
            else if (data instanceof JSONArray) {
                JSONArray json = (JSONArray)data;
                strJson = json.toString();
            }
            else {
                // Any other object is turned to JSON text by Gson and then must pass
                // isJSONValid(). A plain String "abc" becomes the JSON text "\"abc\"", which is
                // neither an object nor an array, so it is rejected with an error.
                Gson gson = new Gson();
                strJson = gson.toJson(data);
            }

            if (null != strJson && isJSONValid(strJson)) {
                // Encoded with the platform default charset, which processingReceive() also uses
                // when it builds the String back.
                btData = strJson.getBytes();
                bbSend = ByteBuffer.wrap(btData);
            }
        }
        else if (SerializationEnum.NONE == serialization) {
            // raw
            if (data instanceof String) {
                // Under NONE, a String goes out as a text frame and byte[] or ByteBuffer as
                // binary. Any other type leaves bbSend null.
                String strData = (String)data;
                btData = strData.getBytes();
                bbSend = ByteBuffer.wrap(btData);

                bBinary = false;
            }
            else if (data instanceof ByteBuffer) {
                // The caller's ByteBuffer is queued as it is, with its current position and limit.
                bbSend = (ByteBuffer)data;
            }
            else if (data instanceof byte[]) {
                btData = (byte[])data;
                bbSend = ByteBuffer.wrap(btData);
            }
        }

        // Reached when the type does not fit the serialization, or packing or JSON validation
        // failed. The error is logged, sent to the error listener as a WEBRTC error when one is
        // set, and nothing is queued.
        if (null == bbSend) {
            String strSerialization = getSerialization(serialization);
            String strMsg = String.format(
                    "It does not allow you send an '%s' at the time"
                            + " of the serialization type '%s'.",
                    data.getClass().toString(), strSerialization);

            Log.e(TAG, strMsg);

            if (null != _listenerError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.WEBRTC;
                error.message = strMsg;

                _listenerError.onCallback(error);
            }
            return false;
        }

        addSendQueue(bbSend, bBinary);

        return true;
    }

    /**
     * Close the DataConnection.
     */
    @Override
    public void close() {
        // A connection whose channel has not opened yet is closed as well, once it has a
        // PeerConnection, so that its threads end.
        if (false == isOpen && null == peerConnection) {
            return;
        }

        // Cleared at once so further send() calls are refused even before closing() has run on the
        // handler.
        isOpen = false;

        // All teardown goes through closing() on the provider's handler thread. Without a provider
        // or handler, only isOpen is cleared and the threads and channel are left as they are.
        if (null != provider
                && null != provider.handler) {
            provider.handler.post(new Runnable() {
                @Override
                public void run() {
                    closing();
                }
            });
            return;
        }
    }

    /**
     * Register event handler
     * @param event One of {@link DataConnection.DataEventEnum}
     * @param callback Event handler
     */
    public void on(DataConnection.DataEventEnum event, OnCallback callback) {
        // One handler per event; registering again replaces the previous one. CLOSE and ERROR go
        // into the inherited listener fields that closing() and the error paths call.
        if (DataConnection.DataEventEnum.OPEN == event) {
            _callbackOpen = callback;
        }
        else if (DataConnection.DataEventEnum.DATA == event) {
            _callbackData = callback;
        }
        else if (DataConnection.DataEventEnum.CLOSE == event) {
            _listenerClose = callback;
        }
        else if (DataConnection.DataEventEnum.ERROR == event) {
            _listenerError = callback;
        }
    }

    /**
     * Get RTCPeerConnection status
     * @param listener listener the results of getting
     */
    public void getPeerConnectionState(OnCallback listener) {
        // Without a PeerConnection the listener is not even stored, so it is never called.
        if (null == peerConnection) {
            return;
        }
        // Stored before getStats() is asked, with this instance passed in as the stats observer.
        _listenerGetStat = listener;
        peerConnection.getStats(this, null);
    }

    /**
     * Wraps the bytes in a frame and appends it to the send queue, waking the send thread when the
     * queue had been empty.
     */
    private void addSendQueue(ByteBuffer bbSendData, Boolean bBinary) {
        DataChannel.Buffer buf
                = new DataChannel.Buffer(bbSendData, bBinary);

        boolean bNeedRaise = false;
        // bufferSize is read before taking the _outgoing monitor. If the send thread empties the
        // queue between this read and the add, no signal is given; the send loop's re-check under
        // _lckSend is what covers that wait.
        if (0 == bufferSize) {
            bNeedRaise = true;
        }

        synchronized (_outgoing) {
            _outgoing.add(buf);
            bufferSize = _outgoing.size();
        }

        if (bNeedRaise) {
            // Notice to send thread
            _lckSend.lock();

            _cndSend.signal();

            _lckSend.unlock();
        }
    }

    /**
     * Builds the shared MessagePack instance with default configuration on first use; later calls
     * return at once.
     */
    private void checkMessagePackInstance() {
        if (null != _mp) {
            return;
        }

        MessagePack.ConfigBuilder builder =
                new MessagePack.ConfigBuilder();

        MessagePack.Config config = builder.build();
        _mp = new MessagePack(config);
    }

    /**
     * Splits an already packed message into CHUNKED_MTU-sized slices and sends each one wrapped in
     * a four-entry map: "__peerData" (message id), "n" (0-based index), "total" and "data". It
     * returns false as soon as the channel is gone or not OPEN. Otherwise the result is that of
     * the last chunk sent.
     */
    private boolean sendChunkMP(byte[] btData, boolean bBinary) {
        int iSize = btData.length;
        int iStart = 0;
        int iIndex = 0;
        // Computed in floating point and rounded up: 32600 bytes give 2 chunks, and 32601 give 3.
        int iTotal = (int)Math.ceil(
                (double)iSize / (double)CHUNKED_MTU);

        int iEnd = 0;
        int iChunkSize = 0;

        boolean bSended = false;
        DataChannel.State state = DataChannel.State.CLOSED;

        boolean bBrowser = isBrowser();

        while (iSize > iStart) {
            // Check DataChannel status
            if (null == dataChannel) {
                bSended = false;
                break;
            }

            // Checked again before every chunk, because the channel can be closed by the handler
            // thread while a long message is going out.
            state = dataChannel.state();
            if (DataChannel.State.OPEN != state) {
                bSended = false;
                break;
            }

            // Send loop
            iEnd = Math.min(iSize, iStart + CHUNKED_MTU);
            // For 40000 bytes, the slices are [0,16300), [16300,32600) and [32600,40000), so the
            // last chunk is 7400 bytes.
            iChunkSize = iEnd - iStart;

            ByteBuffer bbChunkData = ByteBuffer.allocate(iChunkSize);
            bbChunkData.clear();
            bbChunkData.put(btData, iStart, iChunkSize);
            // Rewound so the packers read the whole slice, from position 0 to the limit set by
            // allocate().
            bbChunkData.position(0);

            byte[] btRaw = null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (bBrowser) {
                // for WebRTC JavaScript interface
                Packer packer = new Packer(out);

                // The keys and their order here must match what processingReceive() reads:
                // "__peerData", "n", "total" and "data".
                packer.pack_mapHeader(4);

                packer.pack_string("__peerData");
                packer.pack_long(_iDataCount);

                packer.pack_string("n");
                packer.pack_long(iIndex);

                packer.pack_string("total");
                packer.pack_long(iTotal);

                packer.pack_string("data");
                packer.pack_raw(bbChunkData);

                btRaw = out.toByteArray();

                try {
                    packer.reset();
                    packer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            else {
                // for WebRTC java interface
                MessagePacker packer = _mp.newPacker(out);

                try {
                    packer.packMapHeader(4);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // The ints are cast to long so packMPv5() takes its Long branch and packLong()
                // writes them.
                packMPv5(packer, "__peerData");
                packMPv5(packer, (long)_iDataCount);
                packMPv5(packer, "n");
                packMPv5(packer, (long)iIndex);
                packMPv5(packer, "total");
                packMPv5(packer, (long)iTotal);
                packMPv5(packer, "data");
                packMPv5(packer, bbChunkData);

                try {
                    // Flushed before toByteArray(), so the packer's buffered bytes are already in
                    // the stream when they are copied.
                    packer.flush();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                btRaw = out.toByteArray();

                try {
                    packer.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            ByteBuffer bbQueue = ByteBuffer.wrap(btRaw);
            bbQueue.position(0);

            try {
                out.reset();
                out.close();
            } catch (Exception e) {
            }

            DataChannel.Buffer buf
                    = new DataChannel.Buffer(bbQueue, bBinary);

            // Retries the same chunk for as long as send() refuses it and the channel stays OPEN.
            // This loop does not sleep between attempts.
            do {
                // Check DataChannel status
                if (null == dataChannel) {
                    bSended = false;
                    break;
                }

                state = dataChannel.state();
                if (DataChannel.State.OPEN != state) {
                    bSended = false;
                    break;
                }

                bSended = this.dataChannel.send(buf);
            } while (false == bSended);

            // One chunk that could not be sent ends the whole message; the later chunks are not
            // sent.
            if (false == bSended) {
                break;
            }

            iStart = iEnd;
            iIndex++;
        }
        
        // Incremented even after a failed send, so the next message never reuses an id the
        // receiver may have partly stored.
        _iDataCount++;

        return bSended;
    }

    /**
     * Runs on the provider's handler thread, posted by close(). It stops both loops, fires the
     * close listener once, shuts the native channel down, and empties the queues before the base
     * class closes.
     */
    private void closing() {
        // Cleared before the signals so each woken loop sees false in its while condition and
        // exits.
        _bExecuting = false;

        if (null != _lckSend) {
            _lckSend.lock();
            if (null != _cndSend) {
                _cndSend.signal();
            }
            _lckSend.unlock();
        }

        if (null != _lckReceive) {
            _lckReceive.lock();
            if (null != _cndReceive) {
                _cndReceive.signal();
            }
            _lckReceive.unlock();
        }

        if (null != _listenerClose) {
            // The listener is nulled after its call, so a second closing() run does not report the
            // close again.
            _listenerClose.onCallback(_impl);
            _listenerClose = null;
        }

        if (null != dataChannel) {
            DataChannel.State state = dataChannel.state();
            // close() is skipped when the channel is already CLOSING or CLOSED. Unregistering and
            // dispose() always follow, and then the field is nulled so later calls see no channel.
            if (DataChannel.State.CLOSING != state
                    && DataChannel.State.CLOSED != state) {
                dataChannel.close();
            }

            dataChannel.unregisterObserver();
            dataChannel.dispose();
            dataChannel = null;
        }

        // The locks stay: the woken send and receive threads still unlock them on their way out.

        if (null != _es) {
            // shutdown() lets the two worker threads finish their current step; they exit because
            // _bExecuting is false and they were just signalled.
            _es.shutdown();
        }
        _es = null;

        if (null != _outgoing) {
            _outgoing.clear();
        }

        if (null != _incoming) {
            _incoming.clear();
        }

        if (null != _mp) {
            _mp = null;
        }

        super.close();
    }

    /**
     * Accepts text that parses as a JSON object or, failing that, as a JSON array; anything else
     * gives false.
     */
    private Boolean isJSONValid(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException exObj) {
            try {
                new JSONArray(jsonString);
            } catch (JSONException exAry) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads chunk header fields, whatever number type the unpacker produced. Boolean gives 1 or 0,
     * Byte, Short and Integer are widened, and Long is cut with intValue(). A String is parsed, so
     * "3" gives 3 and "x" gives null. Any other type also gives null, which processingReceive()
     * treats as an invalid chunk.
     */
    private Integer convertToInteger(Object object) {
        Integer intValue = null;
        if (object instanceof Boolean) {
            Boolean booleanValue = (Boolean)object;
            if (0 == booleanValue.compareTo(true)) {
                intValue = 1;
            }
            else {
                intValue = 0;
            }
        }
        else if (object instanceof Byte) {
            Byte btValue = (Byte)object;
            intValue = (int)btValue;
        }
        else if (object instanceof Short) {
            Short shortValue = (Short)object;
            intValue = (int)shortValue;
        }
        else if (object instanceof Integer) {
            intValue = (Integer)object;
        }
        else if (object instanceof Long) {
            Long longValue = (Long)object;
            intValue = longValue.intValue();
        }
        else if (object instanceof String) {
            String strValue = (String)object;
            try {
                intValue = Integer.parseInt(strValue);
            }
            catch (NumberFormatException e) {
                intValue = null;
            }
        }

        return intValue;
    }

    /**
     * Turns one chunk's "data" into bytes. A byte[] is returned as is, a ByteBuffer as its whole
     * backing array, and a String in the default charset. Other types give null.
     */
    private byte[] convertToByteArray(Object object) {
        byte[] baResult = null;

        if (object instanceof byte[]) {
            baResult = (byte[]) object;
        }
        else if (object instanceof ByteBuffer) {
            ByteBuffer bb = (ByteBuffer)object;
            baResult = bb.array();
        }
        else if (object instanceof String) {
            String strValue = (String)object;
            baResult = strValue.getBytes(Charset.defaultCharset());
        }

        return baResult;
    }

    /**
     * IceConnectionState has changed
     * @param iceConnectionState New PeerConnection.IceConnectionState value
     */
    @Override
    public void onIceConnectionChange(
            PeerConnection.IceConnectionState iceConnectionState) {
        // Logged only when the debug level is at least ALL_LOGS in enum order.
        if (Peer.DebugLevelEnum.ALL_LOGS.ordinal()
                <= debugLevel.ordinal()) {
            Log.d(TAG, "onIceConnectionChange("
                    + iceConnectionState + ")");
        }

        if (PeerConnection.IceConnectionState.NEW
                == iceConnectionState) {

        }
        else if (PeerConnection.IceConnectionState.CHECKING
                == iceConnectionState) {

        }
        else if (PeerConnection.IceConnectionState.CONNECTED
                == iceConnectionState) {

        }
        else if (PeerConnection.IceConnectionState.COMPLETED
                == iceConnectionState) {

        }
        else if (PeerConnection.IceConnectionState.FAILED
                == iceConnectionState) {

            // Only FAILED is reported, as a NETWORK error, before closing. DISCONNECTED and CLOSED
            // below close without an error.
            if (null != _listenerError) {
                PeerError error = new PeerError();
                error.type = PeerError.PeerErrorEnum.NETWORK;
                error.message = "Ice connection state is FAILED.";

                _listenerError.onCallback(error);
            }

            close();
        }
        else if (PeerConnection.IceConnectionState.DISCONNECTED
                == iceConnectionState) {

            close();
        }
        else if (PeerConnection.IceConnectionState.CLOSED
                == iceConnectionState) {

            close();
        }
    }

    /**
     * Receive DataChannel
     * @param dataChannel Received DataChannel data
     */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        super.onDataChannel(dataChannel);

        // The observer is registered before the field is set, so onStateChange() can fire before
        // this.dataChannel holds the channel.
        dataChannel.registerObserver(this);
        this.dataChannel = dataChannel;
    }

    /**
     * DataChannel BufferedAmount has changed
     * @param l New DataChannel Data size, which has not sent, yet.
     */
    @Override
    public void onBufferedAmountChange(long l) {
    }

    /**
     * DataChannel state has changed
     */
    @Override
    public void onStateChange() {
        // Reads the stored channel's state; only the OPEN transition does anything.
        DataChannel.State state = dataChannel.state();

        if (DataChannel.State.CONNECTING == state) {

        }
        else if (DataChannel.State.OPEN == state) {
            // From here on send() accepts data, as long as the native state also reads OPEN.
            isOpen = true;

            // Creates the MessagePack instance ahead of use when the remote side is a browser.
            if (isBrowser()) {
                checkMessagePackInstance();
            }

            if (null != provider
                    && null != provider.handler
                    && null != _callbackOpen) {

                // The open callback is posted to the provider's handler rather than run on the
                // WebRTC callback thread. With no provider, handler or callback, nothing is
                // posted.
                provider.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _callbackOpen.onCallback(_impl);
                    }
                });
            }
        }
        else if (DataChannel.State.CLOSING == state) {

        }
        else if (DataChannel.State.CLOSED == state) {

        }
    }

    /**
     * DataChannel data has arrived
     * @param buffer Received DataChannel data
     */
    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // With no data callback registered, incoming frames are dropped and never queued.
        if (null == _callbackData) {
            buffer.data.clear();
            return;
        }

        // Copied into a new array so the receive thread works on its own bytes after this method
        // has returned.
        byte[] btData = new byte[buffer.data.remaining()];
        buffer.data.get(btData);

        ReceivedData data = new ReceivedData();
        data.binary = buffer.binary;
        data.data = btData;

        synchronized (_incoming) {
            _incoming.add(data);
        }

        // Signalled under _lckReceive, the same lock the receive loop re-checks under, so a frame
        // added just before the loop waits still wakes it.
        _lckReceive.lock();
        _cndReceive.signal();
        _lckReceive.unlock();

        buffer.data.clear();
    }

    /**
     * True only when the inherited browser string matches one of three browser names, ignoring
     * case. A null or any other value selects the msgpack-java path.
     */
    private boolean isBrowser() {
        if (null == browser) {
            return false;
        }

        if (0 == browser.compareToIgnoreCase("chrome")) {
            return true;
        }
        else if (0 == browser.compareToIgnoreCase("firefox")) {
            return true;
        }
        else if (0 == browser.compareToIgnoreCase("opera")) {
            return true;
        }

        return false;
    }

    /**
     * Turns one received frame into an object and hands it to the data callback. Text frames
     * become a JSON object, JSON array or String. Binary frames are decoded according to the
     * serialization. A binary message that is a chunk is held back (bChunk true) until all of its
     * chunks have arrived.
     */
    private void processingReceive(ReceivedData data) {
        Object objResult = null;

        boolean bChunk = false;

        // The frame's text flag decides first, so a text frame is never MessagePack-decoded,
        // whatever the serialization is.
        if (false == data.binary) {
            // raw string
            String strMessage = new String(data.data);

            // try JSON object
            if (SerializationEnum.JSON == serialization) {
                // Tries a JSON object first and then a JSON array. Text that is neither is
                // delivered as the plain String.
                try {
                    JSONObject json = new JSONObject(strMessage);
                    objResult = json;
                }
                catch (JSONException exObject) {
                    try {
                        JSONArray json = new JSONArray(strMessage);
                        objResult = json;
                    }
                    catch (JSONException exArray) {
                        // do nothing(s)
                    }
                }
            }

            if (null == objResult) {
                objResult = strMessage;
            }
        }
        else if (SerializationEnum.BINARY == serialization
                || SerializationEnum.BINARY_UTF8 == serialization) {
            // message pack

            boolean bBrowser = isBrowser();

            if (bBrowser) {
                // for WebRTC JavaScript interface
                Unpacker unpacker = new Unpacker(data.data);
                objResult = unpacker.unpack();
                unpacker.clear();
            }
            else {
                // for WebRTC java interface
                objResult = unpackMPv5(data.data);
            }

            // chunk data
            if (objResult instanceof Map) {
                // A decoded map is treated as a chunk only if it has a "__peerData" key; any other
                // map is delivered as it is.
                Map map = (Map)objResult;
                Object objPeerData = map.get("__peerData");
                if (null != objPeerData) {
                    bChunk = true;

                    Integer iChunkId = convertToInteger(objPeerData);

                    Object objN = map.get("n");
                    Integer iN = convertToInteger(objN);

                    Object objData = map.get("data");

                    Object objTotal = map.get("total");
                    Integer iTotal = convertToInteger(objTotal);

                    // A chunk is dropped when any header field is missing or not an integer, or
                    // when n is outside 0..total-1. For example, total 3 with n 3 is rejected.
                    if (null == iChunkId || null == iN || null == iTotal
                            || 0 >= iTotal || 0 > iN || iTotal <= iN) {
                        Log.d(TAG, "Invalid chunk data received.");
                        return;
                    }

                    // The first chunk seen for an id creates its record and fixes the expected
                    // total.
                    ChunkInfo info = _mapChunkInfo.get(iChunkId);
                    if (null == info) {
                        info = new ChunkInfo();
                        info.count = 0;
                        info.data = new ArrayList<Object>();
                        info.total = iTotal;

                        _mapChunkInfo.put(iChunkId, info);
                    }

                    // Drops a chunk whose total disagrees with the first chunk's, or whose index
                    // is larger than the number of chunks stored so far.
                    if (info.total != iTotal || info.data.size() < iN) {
                        Log.d(TAG, "Invalid chunk data received.");
                        return;
                    }

                    // Inserted at position n. With chunks arriving in order 0, 1, 2 the list ends
                    // up in send order.
                    info.data.add(iN, objData);
                    info.count += 1;

                    // Once count reaches total (3 of 3, for example), the slices are joined in
                    // list order and the whole byte string is decoded again as one MessagePack
                    // value.
                    if (info.total == info.count) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        for(Object objBuf : info.data) {
                            // A chunk whose data converts to null makes write() throw, and that
                            // chunk is skipped by the empty catch.
                            byte[] btBuf = convertToByteArray(objBuf);

                            try {
                                baos.write(btBuf);
                            }
                            catch (Exception e) {
                                // Not handling
                            }
                        }

                        byte[] buf = baos.toByteArray();
                        if (bBrowser) {
                            // for WebRTC JavaScript interface
                            Unpacker upBuf = new Unpacker(buf);
                            objResult = upBuf.unpack();
                        }
                        else {
                            // for WebRTC java interface
                            objResult = unpackMPv5(buf);
                        }

                        // The id's record is removed so its memory is freed and a later reuse of
                        // the id starts fresh.
                        _mapChunkInfo.remove(iChunkId);

                        // The reassembled object is delivered below in place of the last chunk.
                        bChunk = false;
                    }
                }
            }
        }
        else if (SerializationEnum.JSON == serialization) {
            // json
            String strValue = new String(data.data);

            // try JSON array, then JSON object
            try {
                // Binary frames under JSON try an array first and then an object. If neither
                // parses, objResult stays null and nothing is delivered.
                JSONArray json = new JSONArray(strValue);
                objResult = json;
            }
            catch (JSONException e) {
                try {
                    JSONObject json = new JSONObject(strValue);
                    objResult = json;
                }
                catch (JSONException jsonException) {
                    // do nothing(s)
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (SerializationEnum.NONE == serialization) {
            // raw
            objResult = data.data;
        }

        // Delivered only when there is a result and the frame was not a chunk still waiting for
        // the rest of its message.
        if (false == bChunk && null != objResult) {
            _callbackData.onCallback(objResult);
        }
    }

    /**
     * Decodes one top-level MessagePack value with toObject(). Empty input or a decode failure
     * gives null.
     */
    private Object unpackMPv5(byte[] data) {
        Object objResult = null;

        // value
        checkMessagePackInstance();

        MessageUnpacker mu = _mp.newUnpacker(data);
        objResult = toObject(mu);
        try {
            mu.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return objResult;
    }

    /**
     * Writes one Java value through msgpack-java. It recurses into Map and List, and packs leaf
     * values inside them through objectToValue(). Any failure, including an unsupported type, is
     * rethrown as IllegalArgumentException, which send() catches.
     */
    private void packMPv5(MessagePacker packer, Object object) {
        try {
            if (null == object) {
                packer.packNil();
            }
            else if (object instanceof Boolean) {
                Boolean bValue = (Boolean) object;
                packer.packBoolean(bValue);
            }
            else if (object instanceof Byte) {
                byte btValue = (Byte) object;
                packer.packByte(btValue);
            }
            else if (object instanceof Short) {
                Short shortValue = (Short) object;
                packer.packShort(shortValue);
            }
            else if (object instanceof Integer) {
                Integer intValue = (Integer) object;
                packer.packInt(intValue);
            }
            else if (object instanceof Long) {
                Long longValue = (Long) object;
                packer.packLong(longValue);
            }
            else if (object instanceof Float) {
                Float floatValue = (Float) object;
                packer.packFloat(floatValue);
            }
            else if (object instanceof Double) {
                Double doubleValue = (Double) object;
                packer.packDouble(doubleValue);
            }
            else if (object instanceof byte[]) {
                byte[] btRaw = (byte[]) object;

                packer.packBinaryHeader(btRaw.length);
                packer.writePayload(btRaw);
            }
            else if (object instanceof ByteBuffer) {
                ByteBuffer bbValue = (ByteBuffer) object;
                // Packs only the remaining bytes, from the current position to the limit;
                // sendChunkMP() rewinds its chunk buffer to 0 first for this reason.
                int size = bbValue.limit();
                size -= bbValue.position();

                packer.packBinaryHeader(size);
                packer.writePayload(bbValue);
            }
            else if (object instanceof String) {
                String strValue = (String) object;
                packer.packString(strValue);
            }
            else if (object instanceof Map) {
                Map map = (Map) object;

                packer.packMapHeader(map.size());

                // Keys are snapshotted to an array first; each key is always packed through
                // objectToValue(), so a Map or List used as a key becomes a Value, not a recursive
                // pack.
                Object[] objKeys = map.keySet().toArray();
                for (Object objKey : objKeys) {
                    Object objItem = map.get(objKey);

                    Value vKey = objectToValue(objKey);
                    packer.packValue(vKey);

                    // Nested maps and lists recurse into packMPv5(). Other items become Values,
                    // and an unsupported item makes objectToValue() return null for packValue().
                    if (objItem instanceof Map) {
                        packMPv5(packer, objItem);
                    }
                    else if (objItem instanceof List) {
                        packMPv5(packer, objItem);
                    }
                    else {
                        Value vValue = objectToValue(objItem);
                        packer.packValue(vValue);
                    }
                }
            }
            else if (object instanceof List) {
                List list = (List) object;
                packer.packArrayHeader(list.size());

                for (Object objItem : list) {
                    if (objItem instanceof Map) {
                        packMPv5(packer, objItem);
                    }
                    else if (objItem instanceof List) {
                        packMPv5(packer, objItem);
                    }
                    else {
                        Value vValue = objectToValue(objItem);
                        packer.packValue(vValue);
                    }
                }
            }
            else {
                // Unsupported top-level types fail here; the catch below wraps this exception
                // again.
                throw new IllegalArgumentException(object.getClass().toString());
            }
        }
        catch (Exception e) {
            // A value that cannot be packed fails the send instead of sending a cut message.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds a msgpack Value for a Java object, choosing the smallest integer overload whose
     * bounds strictly contain the number. An unsupported type, or an exception, gives null.
     */
    private Value objectToValue(Object object) {
        Value vResult = null;
        try {
            if (null == object) {
                vResult = ValueFactory.newNil();
            } else if (object instanceof Boolean) {
                Boolean bValue = (Boolean) object;
                vResult = ValueFactory.newBoolean(bValue);
            } else if (object instanceof Byte) {
                short shortValue = (Byte) object;

                // The bounds are strict, so for a Byte the newInteger(byte) branch takes
                // -127..126, while 127 and -128 go through newInteger(short).
                if (Byte.MAX_VALUE > shortValue && Byte.MIN_VALUE < shortValue) {
                    byte btValue = (Byte) object;
                    vResult = ValueFactory.newInteger(btValue);
                } else {
                    vResult = ValueFactory.newInteger(shortValue);
                }
            } else if (object instanceof Short) {
                int intValue = (Short) object;

                if (Byte.MAX_VALUE > intValue && Byte.MIN_VALUE < intValue) {
                    byte btValue = (byte) intValue;
                    vResult = ValueFactory.newInteger(btValue);
                } else if (Short.MAX_VALUE > intValue && Short.MIN_VALUE < intValue) {
                    short shortValue = (Short) object;
                    vResult = ValueFactory.newInteger(shortValue);
                } else {
                    vResult = ValueFactory.newInteger(intValue);
                }
            } else if (object instanceof Integer) {
                long longValue = (Integer) object;

                // Same strict ranges for Integer: 100 uses the byte overload, 127 and 32767 fall
                // through to the next wider one, and Integer.MAX_VALUE reaches newInteger(long).
                if (Byte.MAX_VALUE > longValue && Byte.MIN_VALUE < longValue) {
                    byte btValue = (byte) longValue;
                    vResult = ValueFactory.newInteger(btValue);
                } else if (Short.MAX_VALUE > longValue && Short.MIN_VALUE < longValue) {
                    short shortValue = (short) longValue;
                    vResult = ValueFactory.newInteger(shortValue);
                } else if (Integer.MAX_VALUE > longValue && Integer.MIN_VALUE < longValue) {
                    int intValue = (Integer) object;
                    vResult = ValueFactory.newInteger(intValue);
                } else {
                    vResult = ValueFactory.newInteger(longValue);
                }
            } else if (object instanceof Long) {
                long longValue = (Long) object;

                if (Byte.MAX_VALUE > longValue && Byte.MIN_VALUE < longValue) {
                    byte btValue = (byte) longValue;
                    vResult = ValueFactory.newInteger(btValue);
                } else if (Short.MAX_VALUE > longValue && Short.MIN_VALUE < longValue) {
                    short shortValue = (short) longValue;
                    vResult = ValueFactory.newInteger(shortValue);
                } else if (Integer.MAX_VALUE > longValue && Integer.MIN_VALUE < longValue) {
                    int intValue = (int) longValue;
                    vResult = ValueFactory.newInteger(intValue);
                } else {
                    vResult = ValueFactory.newInteger(longValue);
                }
            } else if (object instanceof Float) {
                Float floatValue = (Float) object;
                vResult = ValueFactory.newFloat(floatValue);
            } else if (object instanceof Double) {
                Double doubleValue = (Double) object;
                vResult = ValueFactory.newFloat(doubleValue);
            } else if (object instanceof byte[]) {
                byte[] btRaw = (byte[]) object;

                vResult = ValueFactory.newBinary(btRaw);
            } else if (object instanceof ByteBuffer) {
                ByteBuffer bbValue = (ByteBuffer) object;
                byte[] btRaw = new byte[bbValue.remaining()];
                // Read through duplicate() so the caller's buffer keeps its position.
                bbValue.duplicate().get(btRaw);

                vResult = ValueFactory.newBinary(btRaw);
            } else if (object instanceof String) {
                String strValue = (String) object;
                vResult = ValueFactory.newString(strValue);
            } else if (object instanceof Map) {
                Map map = (Map) object;

                Object[] objKeys = map.keySet().toArray();
                Map<Value, Value> mapValue = new HashMap<Value, Value>();

                for (Object objKey : objKeys) {
                    Object objValue = map.get(objKey);

                    Value vKey = objectToValue(objKey);
                    Value vValue = objectToValue(objValue);

                    mapValue.put(vKey, vValue);
                }

                vResult = ValueFactory.newMap(mapValue);
            } else if (object instanceof List) {
                List list = (List) object;
                List<Value> listValue = new ArrayList<Value>();

                for (Object objItem : list) {
                    Value vValue = objectToValue(objItem);
                    listValue.add(vValue);
                }

                vResult = ValueFactory.newArray(listValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vResult;
    }

    /**
     * Converts a msgpack Value back into plain Java objects, using the narrowest Java integer type
     * that holds each number.
     */
    private Object valueToObject(Value value) {
        Object objResult = null;

        ValueType type = value.getValueType();
        if (ValueType.NIL == type) {
            objResult = null;
        }
        else if (ValueType.BOOLEAN == type) {
            objResult = value.asBooleanValue().getBoolean();
        }
        else if (ValueType.INTEGER == type) {
            IntegerValue integerValue = value.asIntegerValue();

            if (integerValue.isInByteRange()) {
                objResult = integerValue.asByte();
            }
            else if (integerValue.isInShortRange()) {
                objResult = integerValue.asShort();
            }
            else if (integerValue.isInIntRange()) {
                objResult = integerValue.asInt();
            }
            else if (integerValue.isInLongRange()) {
                objResult = integerValue.asLong();
            }
        }
        else if (ValueType.FLOAT == type) {
            FloatValue floatValue = value.asFloatValue();

            if (floatValue.isFloatValue()) {
                objResult = floatValue.toFloat();
            }
            else {
                objResult = floatValue.toDouble();
            }
        }
        else if (ValueType.STRING == type) {
            objResult = value.asStringValue().toString();
        }
        else if (ValueType.BINARY == type) {
            objResult = value.asBinaryValue().asByteArray();
        }
        else if (ValueType.ARRAY == type) {
            ArrayValue av = value.asArrayValue();
            // Array elements are returned as msgpack Value objects; they are not converted to Java
            // objects.
            objResult = av.list();
        }
        else if (ValueType.MAP == type) {
            MapValue mv = value.asMapValue();
            Value[] vKeyValues = mv.getKeyValueArray();

            HashMap<Object, Object> map
                    = new HashMap<Object, Object>();

            Object objKey = null;
            Object objValue = null;
            // The key/value array alternates key, value, and so on. A pair is put only once both
            // halves are non-null, and then both are reset.
            for(Value vKeyValue : vKeyValues) {
                if (null == objKey) {
                    objKey = this.valueToObject(vKeyValue);
                }
                else {
                    objValue = this.valueToObject(vKeyValue);
                }

                if (null != objKey && null != objValue) {
                    map.put(objKey, objValue);

                    objKey = null;
                    objValue = null;
                }
            }

            objResult = map;
        }
        else if (ValueType.EXTENSION == type) {
            ExtensionValue ev = value.asExtensionValue();

            // Extensions give only their raw data bytes; the extension type code is not returned.
            objResult = ev.getData();
        }

        return objResult;
    }

    /**
     * Reads one value from the unpacker and recurses for array and map elements. The MessageFormat
     * picks the Java type: the fixint forms and INT8 give Byte, UINT8 and INT16 give Short, UINT16
     * and INT32 give Integer, and wider ones give Long. A UINT8 of 200 therefore arrives as Short
     * 200.
     */
    private Object toObject(MessageUnpacker mu) {
        Object objResult = null;
        MessageFormat fmt = null;

        try {
            if (mu.hasNext() == false) {
                objResult = null;
                return objResult;
            }

            // Formats not listed below, such as extensions, are not consumed and give null.
            fmt = mu.getNextFormat();

            if (MessageFormat.NIL == fmt) {
                mu.unpackNil();
                objResult = null;
            }
            else if (MessageFormat.BOOLEAN == fmt) {
                objResult = mu.unpackBoolean();
            }
            else if (MessageFormat.NEGFIXINT == fmt || MessageFormat.POSFIXINT == fmt || MessageFormat.INT8 == fmt) {
                objResult = mu.unpackByte();
            }
            else if (MessageFormat.UINT8 == fmt || MessageFormat.INT16 == fmt) {
                objResult = mu.unpackShort();
            }
            else if (MessageFormat.UINT16 == fmt || MessageFormat.INT32 == fmt) {
                objResult = mu.unpackInt();
            }
            else if (MessageFormat.UINT32 == fmt || MessageFormat.INT64 == fmt || MessageFormat.UINT64 == fmt) {
                objResult = mu.unpackLong();
            }
            else if (MessageFormat.FLOAT32 == fmt) {
                objResult = mu.unpackFloat();
            }
            else if (MessageFormat.FLOAT64 == fmt) {
                objResult = mu.unpackDouble();
            }
            else if (MessageFormat.BIN8 == fmt || MessageFormat.BIN16 == fmt || MessageFormat.BIN32 == fmt) {
                // The payload is read into an array of exactly the header's length.
                int iCount = mu.unpackBinaryHeader();

                byte[] bt = new byte[iCount];

                mu.readPayload(bt);

                objResult = bt;
            }
            else if (MessageFormat.FIXSTR == fmt || MessageFormat.STR8 == fmt || MessageFormat.STR16 == fmt || MessageFormat.STR32 == fmt) {
                objResult = mu.unpackString();
            }
            else if (MessageFormat.FIXARRAY == fmt || MessageFormat.ARRAY16 == fmt || MessageFormat.ARRAY32 == fmt) {
                int iCount = mu.unpackArrayHeader();

                ArrayList<Object> ary = new ArrayList<Object>();
                for (int i = 0; iCount > i; i++) {
                    // Elements are read recursively in order, so a failure deep inside leaves the
                    // rest of this array unread.
                    Object objValue = this.toObject(mu);
                    ary.add(objValue);
                }

                objResult = ary;
            }
            else if (MessageFormat.FIXMAP == fmt || MessageFormat.MAP16 == fmt || MessageFormat.MAP32 == fmt) {
                int iCount = mu.unpackMapHeader();

                HashMap<Object, Object> map = new HashMap<Object, Object>();

                for (int i = 0; iCount > i; i++) {
                    Object objKey = this.toObject(mu);
                    Object objValue = this.toObject(mu);

                    // Keys and values are any decoded objects, so for chunk maps the String keys
                    // match the lookups in processingReceive().
                    map.put(objKey, objValue);
                }

                objResult = map;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return objResult;
    }

    /**
     * Reassembly state for one chunked message: slices in index order, how many have arrived, and
     * the expected total taken from the first chunk.
     */
    private class ChunkInfo {
        public List<Object> data;
        public int count;
        public int total;
    }

    /**
     * One frame copied out of onMessage(): its bytes and whether the channel marked it as binary.
     */
    private class ReceivedData {
        public boolean binary;
        public byte[] data;
    }
}
