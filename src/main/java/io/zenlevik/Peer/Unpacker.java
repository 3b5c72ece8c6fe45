/*
 * Decodes a tagged binary format from a byte array using a read head, _iHead. unpack reads one
 * type byte and sends it to a reader for the payload; arrays and maps call unpack again for each
 * element. Every reader advances _iHead by exactly the bytes it consumed, so successive calls walk
 * the buffer in order. Multi-byte values are read big-endian, the ByteBuffer default. Declared
 * lengths go through checkedSize before any allocation, which stops a large length from asking for
 * more memory than the bytes left could hold.
 */
package io.zenlevik.Peer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Unpacker {
	private byte[] _btRaw;
	private int _iHead;

	public Unpacker(byte[] in) {
		_btRaw = in;
		_iHead = 0;
	}
	/**
	 * After clear, any read or getLength throws NullPointerException, and checkedSize treats the
	 * remaining length as 0.
	 */
	public void clear() {
		_iHead = 0;
		_btRaw = null;
	}

	/**
	 * No bounds check here; a head outside the buffer makes the next read throw.
	 */
	public void setHead(int pos) {
		_iHead = pos;
	}

	public int getHead() {
		return _iHead;
	}

	public int getLength() {
		return _btRaw.length;
	}

	/**
	 * Each item needs at least minBytesPerItem bytes: 1 for raw, string and array elements, 2 for
	 * a map pair (key and value). Example: with 10 bytes left, a map of 6 pairs needs 12, so it
	 * throws; a null buffer allows only size 0. The product is taken in long, so a 32-bit length
	 * cannot overflow it.
	 */
	private int checkedSize(long size, int minBytesPerItem) {
		long remaining = (null == _btRaw) ? 0 : (long)_btRaw.length - _iHead;
		if(0 > size || size * minBytesPerItem > remaining){
			throw new IndexOutOfBoundsException("size " + size + " exceeds remaining " + remaining);
		}
		return (int)size;
	}

	public Object unpack() {
		Object objReturn = null;
		byte type = unpack_int8();

		// The signed byte is at most Byte.MAX_VALUE, so every non-negative tag lands here as its
		// own int value.
		if(0 <= type && Byte.MAX_VALUE >= type){
			objReturn = (int)type;
		}
		else if(Packer.NEGFIXINT_PREFIX <= type){
			objReturn = (int)type;
		}
		else if(Packer.FIXMAP_PREFIX <= type && -113 >= type){
			// The count is the tag's distance from the prefix; a tag three above FIXMAP_PREFIX
			// gives a map of 3 pairs.
			int size = type - Packer.FIXMAP_PREFIX;
			objReturn = unpack_map(size);
		}
		else if(Packer.FIXARRAY_PREFIX <= type && -97 >= type){
			int size = type - Packer.FIXARRAY_PREFIX;
			objReturn = unpack_array(size);
		}
		else if(Packer.FIXRAW_PREFIX <= type && -81 >= type){
			int size = type - Packer.FIXRAW_PREFIX;
			objReturn = unpack_raw(size);
		}
		else if(Packer.FIXSTR_PREFIX <= type && -65 >= type){
			int size = type - Packer.FIXSTR_PREFIX;
			objReturn = unpack_string(size);
		}
		else if(Packer.NIL == type){
			objReturn = null;
		}
		else if(Packer.NEVER_USED == type){
			// This tag, like -44 to -41 further down, has no payload and is returned as the Byte
			// tag itself.
			objReturn = type;
		}
		else if(Packer.FALSE == type){
			objReturn = false;
		}
		else if(Packer.TRUE == type){
			objReturn = true;
		}
		else if(Packer.FLOAT32 == type){
			objReturn = unpack_float();
		}
		else if(Packer.FLOAT64 == type){
			objReturn = unpack_double();
		}
		else if(Packer.UINT8 == type){
			// Unsigned widths come back in the next larger box: Short for 8 bits, Integer for 16,
			// Long for 32.
			objReturn = unpack_uint8();
		}
		else if(Packer.UINT16 == type){
			objReturn = unpack_uint16();
		}
		else if(Packer.UINT32 == type){
			objReturn = unpack_uint32();
		}
		else if(Packer.UINT64 == type){
			// Returned as the raw signed 64-bit value, so a value of 2^63 or more comes out
			// negative.
			objReturn = unpack_uint64();
		}
		else if(Packer.INT8 == type){
			// Boxed as Byte, unlike the fixint branches, which give Integer.
			objReturn = unpack_int8();
		}
		else if(Packer.INT16 == type){
			objReturn = unpack_int16();
		}
		else if(Packer.INT32 == type){
			objReturn = unpack_int32();
		}
		else if(Packer.INT64 == type){
			objReturn = unpack_int64();
		}
		else if(type == -44){
			objReturn = type;
		}
		else if(type == -43){
			objReturn = type;
		}
		else if(type == -42){
			objReturn = type;
		}
		else if(type == -41){
			objReturn = type;
		}
		else if(Packer.STR16 == type){
			int iLength = unpack_uint16();
			objReturn = unpack_string(iLength);
		}
		else if(Packer.STR32 == type){
			// The 32-bit lengths arrive as long and are narrowed only after checkedSize passes.
			long lLength = unpack_uint32();
			objReturn = unpack_string(lLength);
		}
		else if(Packer.RAW16 == type){
			int iLength = unpack_uint16();
			objReturn = unpack_raw(iLength);
		}
		else if(Packer.RAW32 == type){
			long lLength = unpack_uint32();
			objReturn = unpack_raw(lLength);
		}
		else if(Packer.ARRAY16 == type){
			int iLength = unpack_uint16();
			objReturn = unpack_array(iLength);
		}
		else if(Packer.ARRAY32 == type){
			long lLength = unpack_uint32();
			objReturn = unpack_array(lLength);
		}
		else if(Packer.MAP16 == type){
			int iLength = unpack_uint16();
			objReturn = unpack_map(iLength);
		}
		else if(Packer.MAP32 == type){
			long lLength = unpack_uint32();
			objReturn = unpack_map(lLength);
		}
		else{
			// A tag matching no branch is returned as an int and consumes no payload.
			objReturn = (int)type;
		}

		return objReturn;
	}
	/**
	 * The 0xff mask maps a byte of -1 to 255.
	 */
	public Short unpack_uint8()
	{
		byte btValue = _btRaw[_iHead];
		short shortValue = btValue;
		shortValue = (short)(0xff & shortValue);

		_iHead += 1;

		return shortValue;
	}
	public Integer unpack_uint16() {
		// wrap throws IndexOutOfBoundsException if fewer than 2 bytes remain, and the head does
		// not move.
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 2);
		short shortValue = bbValue.getShort();
		int intValue = shortValue;
		intValue = 0xffff & intValue;

		_iHead += 2;

		return intValue;
	}

	public Long unpack_uint32() {
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 4);
		int intValue = bbValue.getInt();
		long longValue = intValue;
		longValue = 0xFFFFFFFFL & longValue;

		_iHead += 4;

		return longValue;
	}

	public Long unpack_uint64() {
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 8);
		long longValue = bbValue.getLong();

		_iHead += 8;

		return longValue;
	}

	public byte unpack_int8() {
		byte byteValue = _btRaw[_iHead];

		_iHead += 1;

		return byteValue;
	}

	public short unpack_int16() {
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 2);
		short shortValue = bbValue.getShort();

		_iHead += 2;

		return shortValue;
	}

	public int unpack_int32() {
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 4);
		int intValue = bbValue.getInt();

		_iHead += 4;

		return intValue;
	}

	public long unpack_int64() {
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 8);
		// wrap leaves the full array underneath, so reading at absolute index _iHead gets the same
		// 8 bytes as a relative read.
		long longValue = bbValue.getLong(_iHead);

		_iHead += 8;

		return longValue;
	}

	public byte[] unpack_raw(int size) {
		// Checking first turns a length past the end into an IndexOutOfBoundsException with the
		// sizes in its message, before an array is allocated.
		checkedSize(size, 1);
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, size);
		byte[] bb = new byte[size];
		bbValue.get(bb, 0, size);

		_iHead += size;

		return bb;
	}

	public byte[] unpack_raw(long size) {
		int iSize = checkedSize(size, 1);
		return unpack_raw(iSize);
	}

	public String unpack_string(int size) {
		checkedSize(size, 1);
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, size);
		byte[] bb = new byte[size];
		bbValue.get(bb, 0, size);

		_iHead += size;

		// Invalid UTF-8 sequences become replacement characters rather than throwing.
		return new String(bb, 0, size, StandardCharsets.UTF_8);
	}

	public String unpack_string(long size) {
		int iSize = checkedSize(size, 1);
		return unpack_string(iSize);
	}

	public List unpack_array(int size) {
		// Only the outer count is checked here; nested elements are checked when unpack reaches
		// them.
		checkedSize(size, 1);
		List listValue = new ArrayList();
		for(int i = 0; size > i; i++){
			Object object = unpack();
			listValue.add(object);
		}

		return listValue;
	}

	public List unpack_array(long size) {
		int iSize = checkedSize(size, 1);
		return unpack_array(iSize);
	}

	public Map unpack_map(int size) {
		checkedSize(size, 2);
		Map mapValue = new HashMap();
		for(int i = 0; size > i; i++){
			Object objKey = unpack();
			Object objValue = unpack();
			// Duplicate keys keep the last value, and keys are compared with equals, so byte[]
			// keys never match each other.
			mapValue.put(objKey, objValue);
		}

		return mapValue;
	}

	public Map unpack_map(long size) {
		int iSize = checkedSize(size, 2);
		return unpack_map(iSize);
	}

	public float unpack_float(){
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 4);
		float floatValue = bbValue.getFloat();
		_iHead += 4;

		return floatValue;
	}

	public double unpack_double(){
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, 8);
		double doubleValue = bbValue.getDouble();
		_iHead += 8;

		return doubleValue;
	}

	/**
	 * Copies the next length bytes with no type byte, in the same way as unpack_raw(int).
	 */
	public byte[] read(int length){
		checkedSize(length, 1);
		ByteBuffer bbValue = ByteBuffer.wrap(_btRaw, _iHead, length);
		byte[] btRead = new byte[length];
		bbValue.get(btRead, 0, length);

		_iHead += length;

		return btRead;
	}
}
