/*
 * Reads a byte array bit by bit from a cursor, in big-endian bit order by default. Each
 * constructor expands the bytes into a boolean array with one entry per bit through toArray, and
 * readByte and readBoolean then take entries at pos and advance it. Endianness may only be
 * switched while pos is still 0, because the array is rebuilt and must line up with pos from the
 * first bit. hasNext and ignoreBits test or move the cursor, and toString prints the unread bits
 * as 0s and 1s.
 */
package cn.zalvodex.commons;

import java.lang.reflect.Array;
import java.util.Arrays;

/**位读取器
 */
public class BitReader {

	/** 原始数据 */
	private byte[]  value;
	/** 原始数据转换后的boolean数组 */
	private boolean[] booleanArr;
	/**
	 * Index of the next bit to read in booleanArr; reads and skips only move it forward.
	 */
	private int pos=0;
    /** 原始数据对应bit的位数 */
	private int bitSize;
	/** 是否为大端模式 */
	private boolean isBigEndian=true;
	

    
    /** 初始化byte */
    public BitReader(byte[] value){
    	// A null or empty array leaves bitSize at 0, so hasNext reports false for any len.
    	if(value==null||value.length<1)return;
    	this.value = value;
    	this.bitSize=value.length*8;
    	this.booleanArr=toArray();
    }
    
    /** 初始化byte */
    public BitReader(byte _byte){
    	this.value = new byte[1];
    	this.value[0]=_byte;
    	this.bitSize=8;
    	this.booleanArr=toArray();
    }
    
    /**设置字节对齐模式，true大端模式，false小端模式*/
    public void setIsBigEndian(boolean isBigEnden) throws Exception{
        // Rebuilding is allowed only at pos 0: in big-endian mode toArray drops the bits already
        // read, so an array built later would no longer be indexed by pos.
        if(pos==0){
        	isBigEndian=isBigEnden;
        	booleanArr=toArray();
        }else{
        	throw new Exception("isBigEndian cannot be changed After the data has been read");
        }
    }
    
    /**跳过指定位数*/
    public BitReader ignoreBits(int len){
    	if(len<0){
    		throw new IllegalArgumentException("invallid param \"len\" : "+len+", minimum value is 0");
    	}
    	// When fewer than len bits remain, pos jumps by a whole bitSize, landing at or past the
    	// end so hasNext then reports false; one byte with ignoreBits(9) leaves pos at 8.
    	if(len>0&&!hasNext(len)){
    		pos+=bitSize;
    	}else{
    		pos+=len;
    	}
    	return this;
    }
    
    
    public boolean isBigEndian(){
    	return this.isBigEndian;
    }
    
    public boolean hasNext(int len){
    	if(len<1){
    		throw new IllegalArgumentException("invallid param \"len\" : "+len+",len Should be an int greater than 0");	
    	}
    	// True only if len more bits remain: with 16 bits and pos 12, len 4 fits but len 5 does
    	// not.
    	if(bitSize-pos-len<0){
    		return false;	
    	}
    	return true;
    }
    
    public boolean hasNext(){
    	return hasNext(1);
    }
    
    public boolean[] toArray(){
    	// Little-endian reads from the end of the big-endian bits, so all of them are laid out and
    	// the unread part is taken after reversing.
    	int length=isBigEndian?bitSize-pos:bitSize;
    	boolean[] arr=new boolean[length];
    	int _pos = length - 1;
    	// Bytes are walked from last to first and each byte from its lowest bit, filling arr from
    	// its end, so arr comes out most significant bit first; 0x23 gives 00100011. In big-endian
    	// mode _pos runs out after bitSize-pos bits, which keeps only the unread tail.
    	for (int i = value.length - 1; i >= 0; i--) {
    		byte val = value[i];
    		for (int j = 0;_pos>=0 && j < 8; _pos--,j++) {
    			arr[_pos] = (val & 1) == 1;
                val = (byte) (val >> 1);
    		}
    	}
    	if (isBigEndian){
    		return arr;
    	}
    	// Little-endian is the full big-endian layout reversed and then cut at pos, so 0x23 gives
    	// 11000100.
    	return Arrays.copyOfRange(invertArray(arr), pos, bitSize);
    }
    
    @Override
    public String toString(){
		StringBuffer sb=new StringBuffer();
		// toArray depends on pos, so only the unread bits are printed.
		for(boolean b:toArray()){
			sb.append(b?1:0);
		}
		return sb.toString();
	}
    
    /**
     * Works on any array type, primitive ones too, through reflection, and returns a reversed copy
     * while leaving the argument unchanged; a non-array argument makes Array.getLength throw
     * IllegalArgumentException.
     */
    public static <T> T invertArray(T array) { 
		int len = Array.getLength(array); 
		Class<?> classz = array.getClass().getComponentType();
		Object dest = Array.newInstance(classz, len);
		//将原数组拷贝到新数组中再逆序
		System.arraycopy(array, 0, dest, 0, len); 
		Object temp; 
		for (int i = 0; i < len / 2; i++) { 
			temp = Array.get(dest, i); 
			Array.set(dest, i, Array.get(dest, len - i - 1)); 
			Array.set(dest, len - i - 1, temp); 
		}
		return (T) dest; 
	} 
    
    /** 读取任意多个位区间的Byte数据，不足8 bit的前面补零<br>
     * @param len 要读取的位数，大于0
     * */
    public byte readByte(int len){
    	if(len<1){
    		throw new ArrayIndexOutOfBoundsException("len Should be an int greater than 0");	
    	}
    	if(len+pos>bitSize){
    		throw new ArrayIndexOutOfBoundsException("not enough data");	
    	}
    	
    	byte _byte=0;
    	// Each bit is shifted in from the right, so fewer than 8 bits end up zero-padded on the
    	// left, and the byte compound assignment keeps only the last 8 bits when len exceeds 8.
    	// Bits 1,0,1 give 0x05.
    	for(int i=0;i<len;i++){
    		_byte<<=1;
    		_byte^=(booleanArr[pos++]?1:0);
    	}
    	return _byte;
    }
    
    public boolean readBoolean(){
    	if(pos>=bitSize){
    		throw new ArrayIndexOutOfBoundsException("not enough data");	
    	}else{
    		return booleanArr[pos++];
    	}
    }
    
    /**
     * Demo on F1 F2 F3: three 4-bit reads give 0x0f, 0x01 and 0x0f, the next four booleans are
     * false, false, true, false, and the last two reads give 0x0f and 0x03.
     */
    public static void main(String[] args) throws Exception{
    	
    	byte[] val = new byte[] { (byte) 0xf1, (byte) 0xf2, (byte) 0xf3};
    	BitReader reader=new BitReader(val);
    	System.out.println(reader.toString());
    	System.out.println(new ByteBuffer(reader.readByte(4)).toString());
    	System.out.println(new ByteBuffer(reader.readByte(4)).toString());
    	System.out.println(new ByteBuffer(reader.readByte(4)).toString());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(new ByteBuffer(reader.readByte(4)).toString());
    	System.out.println(new ByteBuffer(reader.readByte(4)).toString());
    	System.out.println();
    	
    	reader=new BitReader((byte) 0x23);
    	System.out.println(reader.toString());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println(reader.readBoolean());
    	System.out.println();
    	
    	byte[] data=new byte[]{1};
    	BitReader reader2=new BitReader(data);
    	System.out.println(reader2.ignoreBits(9).hasNext());
    }
}
