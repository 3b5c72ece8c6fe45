/*
 * Serializes Java values into a tagged binary stream held in a ByteArrayOutputStream. Each value
 * is written as a one-byte type tag, followed where needed by a big-endian length or payload.
 * pack() picks the writer by runtime type, and lists and maps recurse through pack() for every
 * element, key and value. Integers take the smallest signed form whose open range holds them.
 * Strings, raw bytes, arrays and maps use a short form with the count in the tag's low bits up to
 * 15, and 16- or 32-bit length fields beyond that. Bytes accumulate until getBytes() copies them
 * out, and reset() empties the buffer for reuse.
 */
package io.zenlevik.Peer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Packer {

    /**
     * Fixed-form prefixes: the high nibble marks the kind and the low nibble holds a count from 0
     * to 15.
     */
    public static final byte FIXMAP_PREFIX = (byte) 0x80;			// 1000xxxx
    public static final byte FIXARRAY_PREFIX = (byte) 0x90;			// 1001xxxx
    public static final byte FIXRAW_PREFIX = (byte) 0xa0;			// 1010xxxx
    public static final byte FIXSTR_PREFIX = (byte) 0xb0;			// 1011xxxx

    /**
     * Single-byte tags; numeric tags are followed by the value in big-endian order.
     */
    public static final byte NIL = (byte) 0xc0;
    public static final byte NEVER_USED = (byte) 0xc1;
    public static final byte FALSE = (byte) 0xc2;
    public static final byte TRUE = (byte) 0xc3;
    public static final byte FLOAT32 = (byte) 0xca;
    public static final byte FLOAT64 = (byte) 0xcb;
    public static final byte UINT8 = (byte) 0xcc;
    public static final byte UINT16 = (byte) 0xcd;
    public static final byte UINT32 = (byte) 0xce;
    public static final byte UINT64 = (byte) 0xcf;
    public static final byte INT8 = (byte) 0xd0;
    public static final byte INT16 = (byte) 0xd1;
    public static final byte INT32 = (byte) 0xd2;
    public static final byte INT64 = (byte) 0xd3;

    public static final byte STR16 = (byte) 0xd8;
    public static final byte STR32 = (byte) 0xd9;
    public static final byte RAW16 = (byte) 0xda;
    public static final byte RAW32 = (byte) 0xdb;
    public static final byte ARRAY16 = (byte) 0xdc;
    public static final byte ARRAY32 = (byte) 0xdd;
    public static final byte MAP16 = (byte) 0xde;
    public static final byte MAP32 = (byte) 0xdf;

    public static final byte NEGFIXINT_PREFIX = (byte) 0xe0;   // 111xxxxx

    /**
     * Output buffer; after clear() it is null, every write then fails and nothing is written.
     */
    private ByteArrayOutputStream _baos;

    public Packer() {
        _baos = new ByteArrayOutputStream();
    }
    /**
     * Writes into the caller's stream, so any bytes already in it stay ahead of the packed data.
     */
    public Packer(ByteArrayOutputStream out) {
        _baos = out;
    }

    // get bytes
    public byte[] getBytes() {
        if (null == _baos) {
            return null;
        }
        this.flush();

        // toByteArray returns a copy, so later packing does not change an array already returned.
        byte[] buf = _baos.toByteArray();
        return buf;
    }

    public void flush() {
        try {
            _baos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        if (null == _baos) {
            return;
        }
        // Empties the buffer but keeps it, so this Packer can be reused; clear() drops the buffer
        // instead.
        _baos.reset();
    }

    public void close() throws IOException {
        if (null == _baos) {
            return;
        }
        // Closing a ByteArrayOutputStream has no effect, so writes still succeed afterwards.
        _baos.close();
    }

    public void clear() {
        _baos = null;
    }

    // auto switch for pack
    public boolean pack(Object object) {
        boolean bResultValue = false;
        // null is tested first because instanceof is false for it; types not listed here, such as
        // Character or arrays other than byte[], write nothing and return false.
        if (null == object) {
            byte byteTag = NIL;
            bResultValue = this.pack_raw_byte(byteTag);
        } else if (object instanceof String) {
            String stringValue = (String) object;
            bResultValue = this.pack_string(stringValue);
        } else if (object instanceof Boolean) {
            boolean bValue = (Boolean) object;
            byte byteTag = TRUE;
            if (false == bValue) {
                byteTag = FALSE;
            }
            bResultValue = this.pack_raw_byte(byteTag);
        } else if (object instanceof Byte) {
            Byte byteValue = (Byte) object;
            bResultValue = this.pack_byte(byteValue);
        } else if (object instanceof Short) {
            Short shortValue = (Short) object;
            bResultValue = this.pack_short(shortValue);
        } else if (object instanceof Integer) {
            Integer intValue = (Integer) object;
            bResultValue = this.pack_int(intValue);
        } else if (object instanceof Long) {
            Long longValue = (Long) object;
            bResultValue = this.pack_long(longValue);
        } else if (object instanceof Float) {
            Float floatValue = (Float) object;
            bResultValue = this.pack_float(floatValue);
        } else if (object instanceof Double) {
            Double doubleValue = (Double) object;
            bResultValue = this.pack_double(doubleValue);
        } else if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            bResultValue = this.pack_raw(bytes);
        } else if (object instanceof ByteBuffer) {
            ByteBuffer bytebuffer = (ByteBuffer) object;
            bResultValue = this.pack_raw(bytebuffer);
        } else if (object instanceof List) {
            List list = (List) object;
            bResultValue = this.pack_array(list);
        } else if (object instanceof Map) {
            Map map = (Map) object;
            bResultValue = this.pack_map(map);
        }
        return bResultValue;
    }

    // write Buffer
    public boolean writeBuffer(byte[] data) {
        boolean bResultValue = false;
        try {
            // Returns false instead of throwing when the write fails, including after clear().
            _baos.write(data);
            bResultValue = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResultValue;
    }
    public boolean writeBuffer(ByteBuffer data) {
        // Takes the entire backing array regardless of position; every caller here passes a
        // freshly allocated buffer filled to capacity, so that is exactly the value's bytes.
        byte[] array = data.array();
        return this.writeBuffer(array);
    }

    // Byte
    public boolean pack_raw_byte(byte btValue) {
        ByteBuffer bb = ByteBuffer.allocate(1).put(btValue);
        return this.writeBuffer(bb);
    }

    // Short
    public boolean pack_raw_short(short shortValue) {
        // ByteBuffer is big-endian by default, so 300 is written as 01 2c.
        ByteBuffer bb = ByteBuffer.allocate(2).putShort(shortValue);
        return this.writeBuffer(bb);
    }

    // int
    public boolean pack_raw_int(int intValue) {
        ByteBuffer bb = ByteBuffer.allocate(4).putInt(intValue);
        return this.writeBuffer(bb);
    }

    // 64 bit， long
    public boolean pack_raw_long(long longValue) {
        ByteBuffer bb = ByteBuffer.allocate(8).putLong(longValue);
        return this.writeBuffer(bb);
    }

    // Byte Value
    public boolean pack_byte(byte value) {
        // Byte
        byte byteTag = UINT8;
        // Only 127 gets the UINT8 tag, and the value byte is written unchanged: 5 gives d0 05,
        // -128 gives d0 80, 127 gives cc 7f.
        if (Byte.MAX_VALUE > value && Byte.MIN_VALUE <= value) {
            byteTag = INT8;
        }

        boolean bResultValue = this.pack_raw_byte(byteTag);
        // write value
        if (bResultValue) {
            // Byte
            bResultValue = this.pack_raw_byte(value);
        }
        return bResultValue;
    }

    // Short Value
    public boolean pack_short(short value) {
        // The bounds are strict, so -128 and 127 fall to INT16, while Short.MIN_VALUE and
        // Short.MAX_VALUE fall to INT32 and are sign-extended to four bytes: 127 gives d1 00 7f.
        boolean bResultValue = false;
        // Byte
        if (Byte.MAX_VALUE > value && Byte.MIN_VALUE < value) {
            // Byte
            bResultValue = this.pack_raw_byte(INT8);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_byte((byte)value);
            }
        }

        // Short
        else if (Short.MAX_VALUE > value && Short.MIN_VALUE < value) {
            // Short
            bResultValue = this.pack_raw_byte(INT16);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_short(value);
            }
        }
        // Int
        else {
            // Int
            bResultValue = this.pack_raw_byte(INT32);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_int(value);
            }
        }
        return bResultValue;
    }

    // Int Value
    public boolean pack_int(int value) {
        // Strict bounds push each type's two limits up one size: -128 gives d1 ff 80, 300 gives d1
        // 01 2c, and Integer.MIN_VALUE and MAX_VALUE reach the INT64 branch and take eight bytes.
        boolean bResultValue = false;
        // Byte
        if (Byte.MAX_VALUE > value && Byte.MIN_VALUE < value) {
            bResultValue = this.pack_raw_byte(INT8);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_byte((byte)value);
            }
        }

        // Short
        else if (Short.MAX_VALUE > value && Short.MIN_VALUE < value) {
            // Short
            bResultValue = this.pack_raw_byte(INT16);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_short((short)value);
            }
        }

        // Int
        else if (Integer.MAX_VALUE > value && Integer.MIN_VALUE < value) {
            // Int
            bResultValue = this.pack_raw_byte(INT32);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_int(value);
            }
        }
        // Long
        else {
            // Long
            bResultValue = this.pack_raw_byte(INT64);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_long(value);
            }
        }
        return bResultValue;
    }

    // Long Value
    public boolean pack_long(long value) {
        // Same ladder as pack_int; values beyond the open int range, such as 3000000000, take
        // INT64 and eight bytes.
        boolean bResultValue = false;
        // Byte
        if (Byte.MAX_VALUE > value && Byte.MIN_VALUE < value) {
            bResultValue = this.pack_raw_byte(INT8);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_byte((byte)value);
            }
        }

        // Short
        else if (Short.MAX_VALUE > value && Short.MIN_VALUE < value) {
            // Short
            bResultValue = this.pack_raw_byte(INT16);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_short((short) value);
            }
        }
        // Int
        else if (Integer.MAX_VALUE > value && Integer.MIN_VALUE < value) {
            // Int
            bResultValue = this.pack_raw_byte(INT32);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_int((int) value);
            }
        }
        // Long
        else {
            // Long
            bResultValue = this.pack_raw_byte(INT64);
            // write value
            if (bResultValue) {
                bResultValue = this.pack_raw_long(value);
            }
        }
        return bResultValue;
    }

    // float Value
    public boolean pack_float(float floatValue) {
        // The tag is followed by the IEEE 754 bits in big-endian order: four bytes here, eight in
        // pack_double.
        boolean bResultValue = this.pack_raw_byte(FLOAT32);
        if (bResultValue) {
            ByteBuffer bb = ByteBuffer.allocate(4).putFloat(floatValue);
            bResultValue = this.writeBuffer(bb);
        }
        return bResultValue;
    }

    // double Value
    public boolean pack_double(double doubleValue) {
        boolean bResultValue = this.pack_raw_byte(FLOAT64);
        if (bResultValue) {
            ByteBuffer bb = ByteBuffer.allocate(8).putDouble(doubleValue);
            bResultValue = this.writeBuffer(bb);
        }
        return bResultValue;
    }

    // Raw Header
    public boolean pack_rawHeader(int size) {
        // 0xaX
        if (15 >= size) {
            // Up to 15 the length sits in the tag's low four bits, so 5 bytes give a5 and 0 gives
            // a0.
            byte btHead = (byte)(FIXRAW_PREFIX + size);
            this.pack_raw_byte(btHead);
        }
        // 0xda - 16bit
        else if (Short.MAX_VALUE > size) {
            // Sizes from 16 to 32766 take RAW16 and a two-byte length: 300 gives da 01 2c.
            this.pack_raw_byte(RAW16);
            // write length 16bit
            short shortLength = (short)size;
            this.pack_raw_short(shortLength);
        }
        // 0xdb - 32bit
        else {
            // Only Integer.MAX_VALUE reaches this test, since size is an int; it is refused before
            // anything is written.
            if (Integer.MAX_VALUE <= size) {
                return false;
            }

            this.pack_raw_byte(RAW32);
            // write length 32bit
            this.pack_raw_int(size);
        }

        return true;
    }

    // Raw Value
    public boolean pack_raw(byte[] data) {
        // length
        int iLength = data.length;
        // Header first, then the bytes unchanged: three bytes give a3 followed by those bytes.
        this.pack_rawHeader(iLength);

        return this.writeBuffer(data);
    }
    public boolean pack_raw(ByteBuffer data) {
        // Packs the bytes from position to limit, leaving the buffer as it was.
        byte[] array = new byte[data.remaining()];
        data.duplicate().get(array);
        return this.pack_raw(array);
    }

    // String Header
    public boolean pack_stringHeader(int size) {
        // 0xbX
        if (15 >= size) {
            // Same size ladder as pack_rawHeader with the string tags, so a 3-byte string such as
            // "abc" starts with b3.
            byte btHead = (byte)(FIXSTR_PREFIX + size);
            this.pack_raw_byte(btHead);
        }
        // 0xd8 - 16bit
        else if (Short.MAX_VALUE > size) {
            this.pack_raw_byte(STR16);
            // write length 16bit
            short shortLength = (short)size;
            this.pack_raw_short(shortLength);
        }
        // 0xd9 - 32bit
        else {
            if (Integer.MAX_VALUE <= size) {
                return false;
            }

            this.pack_raw_byte(STR32);
            // write length
            this.pack_raw_int(size);
        }
        return true;
    }

    // String Value
    public boolean pack_string(String data) {
        // The header counts UTF-8 bytes, not characters: "é" gives b2 c3 a9.
        byte[] buf = data.getBytes(StandardCharsets.UTF_8);
        int size = buf.length;
        this.pack_stringHeader(size);

        return this.writeBuffer(buf);
    }

    // Array Header
    public boolean pack_arrayHeader(int size) {
        // 0x9X
        if (15 >= size) {
            // Counts elements, not bytes: a list of 3 gets 93, and 16 to 32766 elements take
            // ARRAY16 with a two-byte count.
            byte btHead = (byte)(FIXARRAY_PREFIX + size);
            this.pack_raw_byte(btHead);
        }
        // 0xdc - 16bit
        else if (Short.MAX_VALUE > size) {
            this.pack_raw_byte(ARRAY16);
            // write length 16bit - short
            short shortLength = (short)size;
            this.pack_raw_short(shortLength);
        }
        // 0xdd - 32bit
        else {
            if (Integer.MAX_VALUE <= size) {
                return false;
            }

            this.pack_raw_byte(ARRAY32);
            // write length 32bit - int
            this.pack_raw_int(size);
        }
        return true;
    }

    // Array Value
    public boolean pack_array(List data) {
        // Header first, then each element through pack() in list order, nesting recursively: [1,
        // "a"] gives 92 d0 01 b1 61. On the first element that fails, the header and earlier
        // elements stay in the buffer, so reset() is needed before reuse.
        int size = data.size();

        // header
        this.pack_arrayHeader(size);

        // body
        for (Object object : (List<Object>)data) {
            if (false == this.pack(object)) {
                return false;
            }
        }
        return true;
    }

    // Map Header
    public boolean pack_mapHeader(int size) {
        // 0x8x
        if (15 >= size) {
            // Counts entries rather than keys plus values, so a map of 2 pairs gets 82.
            byte btHead = (byte)(FIXMAP_PREFIX + size);
            this.pack_raw_byte(btHead);
        }
        // 0xde - 16bit
        else if (Short.MAX_VALUE > size) {
            this.pack_raw_byte(MAP16);
            // write length 16bit
            short shortLength = (short)size;
            this.pack_raw_short(shortLength);
        }
        // 0xdf - 32bit
        else {
            if (Integer.MAX_VALUE <= size) {
                return false;
            }

            this.pack_raw_byte(MAP32);
            // write length 32bit
            this.pack_raw_int(size);
        }

        return true;
    }

    // Map Value
    public boolean pack_map(Map data) {
        int size = data.size();
        this.pack_mapHeader(size);
        // body
        boolean bResult = false;
        // Each entry is written as key then value, in the map's iteration order; {"a": true} gives
        // 81 b1 61 c3. As with arrays, a failure stops at once and leaves the partial output.
        Iterator it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            // key
            Object objKey = entry.getKey();
            bResult = this.pack(objKey);
            // value
            if (bResult) {
                Object objValue = entry.getValue();
                bResult = this.pack(objValue);
            }
            // result
            if (false == bResult) {
                return false;
            }
        }
        return true;
    }

}
