/*
 * Grows a byte array as values are appended and hands out copies of the bytes written so far. The
 * public length counts the bytes in use, while value may hold spare capacity that expandCapacity
 * enlarges on demand. Each typed append encodes its value into a small array, big-endian for
 * numbers, and passes it to append(byte[]) or append(byte), where bytes are actually stored. The
 * result is read out with getValue, as hex or text, or handed to ByteReader, whose read methods
 * decode the same layouts.
 */
package cn.zalvodex.commons;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Random;

/**字节写入器
 */
public class ByteBuffer {

	/**
	 * Number of bytes written; entries of value beyond this index are spare capacity.
	 */
	public int length=0;
	private byte[] value;
        
    public ByteBuffer() {
    	this.value = new byte[16];
    }
    
    public ByteBuffer(byte b) {
    	// One byte plus the usual 16 spare bytes.
    	this.value = new byte[17];
    	this.append(b);
    }
    
	public ByteBuffer(byte[] value) {
		// A null array is treated as empty, giving 16 bytes of capacity and length 0.
		if (value == null) {
			value = new byte[0];
		}
		this.value = new byte[value.length+16];
		this.append(value);
	}
	
	public ByteBuffer(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("invalid param \"capacity\" : " + capacity);
		}
		this.value = new byte[capacity];
	}
	
	
	public static ByteBuffer getRandomByte(int length){
		byte[] b = new byte[length];
		for(int i=0;i<length;i++){
			// nextInt(256) yields 0 to 255, which the cast maps onto the full signed byte range.
			b[i]=(byte) new Random().nextInt(256);
		}
		return new ByteBuffer(b);
	}
	
	public ByteBuffer append(ByteBuffer buffer){
		return append(buffer.getValue());
	}
	
	public ByteBuffer append(boolean b){
		return append((byte) (b ? 1 : 0));
	}
	
	public ByteBuffer append(short s){
		byte[] bytes=new byte[2];
		// Bytes are filled from the end while shifting right, so the high byte comes first: 0x1234
		// becomes 12 34 and Short.MIN_VALUE becomes 80 00.
		for (int k = 2; k > 0; k--) {
		    bytes[k - 1] = (byte) s;
		    s >>= 8;
		}
		return append(bytes);
	}
	
	public ByteBuffer appendUnsignedShort(int i) {
		byte[] bytes=new byte[2];
		// Only the low 16 bits are written, so 65535 becomes FF FF and larger values are cut to
		// those bits.
		for (int k = 2; k > 0; k--) {
		    bytes[k - 1] = (byte) i;
		    i >>= 8;
		}
		return append(bytes);
	}

	public ByteBuffer append(int i) {
		byte[] bytes=new byte[4];
		// Four bytes, high first: Integer.MIN_VALUE becomes 80 00 00 00.
		for (int k = 4; k > 0; k--) {
		    bytes[k - 1] = (byte) i;
		    i >>= 8;
		}
		return append(bytes);
	}
	
	public ByteBuffer appendUnsignedInteger(long l) {
		byte[] bytes=new byte[4];
		// Low 32 bits only; 4294967295 becomes FF FF FF FF, which ByteReader.readUnsignedInteger
		// turns back into the same long.
		for (int k = 4; k > 0; k--) {
		    bytes[k - 1] = (byte) l;
		    l >>= 8;
		}
		return append(bytes);
	}
	
	public ByteBuffer append(long l) {
		byte[] bytes=new byte[8];
		// Eight bytes, high first, the layout ByteReader.readLong expects.
		for (int k = 8; k > 0; k--) {
		    bytes[k - 1] = (byte) l;
		    l >>= 8;
		}
		return append(bytes);
	}
	
	/**末尾补0x00*/
	public ByteBuffer append(String str) {
	    // Text is encoded with the platform default charset and followed by one 0x00, which is
	    // where ByteReader.readString stops; null or empty text writes only that 0x00.
	    if(str==null||"".equals(str)){
	    	return append((byte) 0x00);
	    }
	    return append(str.getBytes()).append((byte) 0x00);
	}
	
	public ByteBuffer append(String str,int len) {
	    // Writes exactly len bytes: null or empty text gives len zeros, longer text is cut after
	    // len bytes, shorter text is followed by zeros, and no terminator is added. With
	    // "12345678", len 10 gives the 8 bytes plus two zeros and len 5 gives 31 32 33 34 35.
	    if(str==null||str.length()<1){
	    	return append(new byte[len]);
	    }
	    byte[] strBytes=str.getBytes();
	    byte[] bytes=new byte[len];
	    int strlen=strBytes.length<len?strBytes.length:len;
	    System.arraycopy(strBytes,0,bytes,0,strlen);
	    return append(bytes);
	}
	
	public ByteBuffer appendHex(String hexstr){
		if(hexstr.length()%2!=0){
			throw new NumberFormatException("hexstr length cannot be an odd number");
		}
		ByteBuffer bytes=new ByteBuffer(hexstr.length()/2);
		// Each pair of characters is one byte in base 16, so "2015" gives 20 15; a non-hex pair
		// makes Integer.parseInt throw NumberFormatException.
		for(int i=0;i<hexstr.length();i+=2){
			bytes.append((byte)Integer.parseInt(hexstr.substring(i,i+2),16));
		}
		return append(bytes);
	}
	
	public ByteBuffer appendHex(String hexstr,int len){
		if(hexstr.length()%2!=0){
			throw new NumberFormatException("hexstr length cannot be an odd number");
		}
		int tempLen=hexstr.length();
		byte[] coverBytes;
		// Writes exactly len bytes: hex longer than that is cut to its first len bytes and shorter
		// hex is padded with zeros. "20150818095500" holds 7 bytes, so len 2 gives 20 15 and len
		// 10 adds three zero bytes.
		if(len*2<tempLen){
			tempLen=len*2;
			coverBytes=new byte[0];
		}else{
			coverBytes=new byte[len-hexstr.length()/2];
		}
		ByteBuffer bytes=new ByteBuffer(len);
		for(int i=0;i<tempLen;i+=2){
			bytes.append((byte)Integer.parseInt(hexstr.substring(i,i+2),16));
		}
		bytes.append(coverBytes);
		return append(bytes);
	}

    public ByteBuffer append(byte _byte) {
		int newLength = length + 1;
		// Grows only when the new byte would not fit in the current capacity.
		if (newLength > value.length) {
			expandCapacity(newLength);
		}
		value[length] = _byte;
		length = newLength;
		return this;
    }

    public ByteBuffer append(byte[] bytes) {
		// Null or empty input is a no-op and returns the buffer unchanged.
		if (bytes == null || bytes.length < 1) {
			return this;
		}
		int newLength = length + bytes.length;
		if (newLength > value.length) {
			expandCapacity(newLength);
		}
		System.arraycopy(bytes, 0, value, length, bytes.length);
		length = newLength;
		return this;
    }
    
    private void expandCapacity(int minCapacity) {
		// Capacity roughly doubles, (16+1)*2 = 34 for a full 16-byte buffer, and the +1 lets a
		// zero-capacity buffer grow. A negative result means int overflow and is capped at
		// Integer.MAX_VALUE, and a larger minCapacity wins over the doubled size.
		int newCapacity = (value.length + 1) * 2;
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		} else if (minCapacity > newCapacity) {
			newCapacity = minCapacity;
		}
		value = Arrays.copyOf(value, newCapacity);
    }
    
	public byte getCheckSum() {
		byte[] bytes = this.getValue();
		// XOR of all written bytes; at least one byte is required, since on an empty buffer
		// bytes[0] throws ArrayIndexOutOfBoundsException.
		byte checkSum = bytes[0];
		for (int i = 1; i < bytes.length; i++) {
			checkSum ^= bytes[i];
		}
		return checkSum;
	}
    
    public byte[] getValue() {
		// A new array of exactly length bytes, so changes to it do not reach the buffer.
		byte[] val = new byte[length];
		System.arraycopy(this.value, 0, val, 0, length);
		return val;
	}

	/** 返回字符串内容，默认按"utf-8"格式解码 */
	public String stringValue() {
		// UTF-8 is a charset every Java platform must support, so the null return is not reached
		// in practice.
		try {
			return new String(this.getValue(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
	/**返回字符串内容,charet为字符解码方式如"utf-8"*/
	public String stringValue(String charSet) throws UnsupportedEncodingException {
		return new String(this.getValue(),charSet);
	}
	
	public String toHexString() {
		byte[] bytes = getValue();
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int l4 = bytes[i] & 0xf;
			// The mask is needed because >> on a negative byte sign-extends: 0xF1 shifts to -1 and
			// masks to f, giving "f1".
			int h4 = (bytes[i] >> 4) & 0xf;
			str.append(Integer.toHexString(h4));
			str.append(Integer.toHexString(l4));
		}
		return str.toString();
	}
	
	public String toString(){
		return new StringBuilder("0x").append(toHexString()).toString();
	}
	
	public ByteReader getByteReader(){
		// The reader gets a snapshot, so later appends do not reach it.
		return new ByteReader(getValue());
	}
	
	public static void main(String[] args) {
		// Nine hex bytes, of which readLong takes the first eight and prints Long.MIN_VALUE. The
		// rest writes a sample of each append and reads it back in the same order through a reader
		// built from the hex text.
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
		ByteReader reader=new ByteReader(bb.toHexString());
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
		
		System.out.println();
	}

}
