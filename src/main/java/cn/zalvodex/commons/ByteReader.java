/*
 * Decodes values from a byte array by moving a cursor, pos, forward through it. The fixed-size
 * reads assemble bytes high first, the layout ByteBuffer writes, while readBytes and readString
 * return variable-length parts. readBytes checks bounds up front and readString returns null at
 * the end; the fixed-size reads rely on array access, so reading past the end throws
 * ArrayIndexOutOfBoundsException. hasNext and ignoreBytes let callers test or skip ahead, and
 * toHexString shows the unread bytes without moving pos.
 */
package cn.zalvodex.commons;

/**字节读取器
 */
public class ByteReader {

	/**
	 * Held without copying when passed to the byte[] constructor, so later changes to that array
	 * are seen by the reader.
	 */
	byte[] bytes;
	/**
	 * Index of the next unread byte.
	 */
	int pos=0;

	/**去掉byte为null的情况*/
	public ByteReader(byte[] bytes) {
		if(bytes==null){
			// A null array becomes a single zero byte, so hasNext() is true and readByte returns
			// 0.
			this.bytes=new byte[1];
		}else{
			this.bytes = bytes;
		}
	}
	
	public ByteReader(String strHex) {
		// Hex text is parsed two characters per byte; an odd length throws NumberFormatException.
		this.bytes = new ByteBuffer().appendHex(strHex).getValue();
	}
	
	public ByteReader(ByteBuffer bb) {
		this.bytes = bb.getValue();
	}
	
	/**跳过指定字节数*/
    public ByteReader ignoreBytes(int len){
    	if(len<0){
    		throw new IllegalArgumentException("invallid param \"len\" : "+len+", minimum value is 0");
    	}
    	// Skipping past the end is clamped, so pos stops at bytes.length.
    	if(len>bytes.length-pos){
    		len=bytes.length-pos;
    	}
    	pos+=len;
    	return this;
    }
    
    public boolean hasNext(){
    	return hasNext(1);
    }
    
    public boolean hasNext(int len){
    	if(len<1){
    		throw new IllegalArgumentException("invallid param \"len\" : "+len+",len Should be an int greater than 0");	
    	}
    	// True only if len more bytes remain from pos.
    	if(bytes.length-pos-len<0){
    		return false;	
    	}
    	return true;
    }
    
	public boolean readBoolean() {
		// Any nonzero byte reads as true.
		return bytes[pos++] != 0;
	}

	public byte readByte() {
		return bytes[pos++];
	}

	public int readUnsignedByte() {
		// The mask keeps the value in 0 to 255, so byte FF reads as 255, not -1.
		return bytes[pos++] & 0xff;
	}

	public short readShort() {
		short s = 0;
		for (int k = 0; k < 2; k++) {
			// Each byte is masked before OR-ing so its sign does not fill the higher bits; 12 34
			// reads as 0x1234.
			s <<= 8;
			s |= bytes[pos++] & 0xFF;
		}
		return s;
	}

	public int readUnsignedShort() {
		short s = 0;
		for (int k = 0; k < 2; k++) {
			s <<= 8;
			s |= bytes[pos++] & 0xFF;
		}
		// FF FF is -1 as a short; the mask turns it into 65535.
		return s & 0xFFFF;
	}

	public int readInteger() {
		int i = 0;
		for (int k = 0; k < 4; k++) {
			i <<= 8;
			i |= bytes[pos++] & 0xFF;
		}
		return i;
	}
	
	public long readLong() {
		long i = 0;
		// 80 followed by seven 00 bytes gives Long.MIN_VALUE.
		for (int k = 0; k < 8; k++) {
			i <<= 8;
			i |= bytes[pos++] & 0xFF;
		}
		return i;
	}

	public long readUnsignedInteger() {
		int i = 0;
		for (int k = 0; k < 4; k++) {
			i <<= 8;
			i |= bytes[pos++] & 0xFF;
		}
		// The int is widened and masked, so FF FF FF FF reads as 4294967295 rather than -1.
		return i & 0xFFFFFFFFL;
	}

	public ByteBuffer readBytes(int len){
		if (len < 0) {
			throw new ArrayIndexOutOfBoundsException(len);
		}
		// Checked before copying, so a failed read leaves pos unchanged.
		if (pos + len > bytes.length) {
			throw new ArrayIndexOutOfBoundsException(pos + len);
		}
		byte[] data = new byte[len];
		System.arraycopy(bytes, pos, data, 0, len);
		pos += len;
		return new ByteBuffer(data);
	}
	
	public String readString() {
        if (pos >= bytes.length) {
        	return null;
        }
        int len=0;
        // len counts up to and including the first zero byte, or to the end if there is none, so
        // the result keeps a trailing NUL: for 41 42 00 43 it is "AB\0" and pos moves past the
        // zero. The text is decoded with the platform default charset.
        for (int i=pos;i<bytes.length;i++) {
        	len=i-pos+1;
        	if (bytes[i] == 0) {
        		break;
        	}
        }
        byte[] strBytes = new byte[len];
		System.arraycopy(bytes, pos, strBytes, 0, len);
        pos+=len;
        return new String(strBytes);
    }
	
	public int getPosition(){
		return pos;
	}
	
	public String toHexString(){
		// Only the unread part is shown, and pos is not moved.
		byte[] bytes=new byte[this.bytes.length-pos];
		System.arraycopy(this.bytes, pos, bytes, 0, this.bytes.length-pos);
		return new ByteBuffer(bytes).toHexString();
	}
	
	public String toString(){
		return new StringBuilder("0x").append(toHexString()).toString();
	}
	
	/**
	 * Same round trip as the ByteBuffer demo, but the reader comes from getByteReader rather than
	 * from hex text.
	 */
	public static void main(String[] args) {
		System.out.println(new ByteBuffer().appendHex("800000000000000000").getByteReader().readLong());
		ByteBuffer bb = new ByteBuffer();
		byte[] bs = new byte[2];
		bs[1] = 1;
		bb.append(true).append((byte) 1).append(bs)
				.append(Integer.MIN_VALUE).append(Long.MIN_VALUE).append(Short.MIN_VALUE)
				.append("12345678").append("12345678",10).append("12345678",5)
				.appendHex("20150818095500").appendHex("20150818095500", 2).appendHex("20150818095500", 10)
				.appendUnsignedInteger(4294967295l).appendUnsignedShort(65535);
		System.out.println(bb.toString());
		ByteReader reader=bb.getByteReader();
		System.out.println(reader.readBoolean());
		System.out.println(new ByteBuffer(reader.readByte()).toString());
		System.out.println(reader.readBytes(2).toString());
		System.out.println(reader.readInteger());
		System.out.println(reader.readLong());
		System.out.println(reader.readShort());
		System.out.println(reader.readString().trim());
		System.out.println(reader.readBytes(10).stringValue().trim());
		System.out.println(reader.readBytes(5).stringValue().trim());
		System.out.println(reader.readBytes(7).toHexString());
		System.out.println(reader.readBytes(2).toHexString());
		System.out.println(reader.readBytes(10).toHexString());
		System.out.println(reader.readUnsignedInteger());
		System.out.println(reader.readUnsignedShort());
	}
		
}
