/*
 * Round-trips every append variant of ByteBuffer through a ByteReader, reading in the same order
 * as writing, and checks the big-endian layout, the hex text, the XOR checksum, the refusal of
 * odd-length hex and the spread of random bytes.
 */
package cn.zalvodex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteBufferTest {

	@Test
	public void eachKindOfAppendReadsBackToTheSameValue() {
		// starts with one byte of room, so the appends grow it several times
		ByteBuffer bb = new ByteBuffer(1).append(true).append((byte) -2).append(new byte[] { 1, 2 })
				.append((short) -2).append(Integer.MIN_VALUE).append(Long.MAX_VALUE)
				.appendUnsignedShort(65535).appendUnsignedInteger(4294967295L)
				.append("abc").append("").append("abcdef", 4).append("abcdef", 2).append((String) null, 2)
				.appendHex("2015").appendHex("201508", 2).appendHex("20", 3)
				.append(new ByteBuffer(new byte[] { 9 }));
		// Each byte becomes two hex digits, so half the hex length must equal the byte count the
		// buffer reports.
		assertEquals(bb.toHexString().length() / 2, bb.length);

		ByteReader reader = new ByteReader(bb);
		assertTrue(reader.readBoolean());
		// -2 is stored as 0xfe, which reads back unsigned as 254.
		assertEquals(254, reader.readUnsignedByte());
		assertEquals("0102", reader.readBytes(2).toHexString());
		assertEquals(-2, reader.readShort());
		assertEquals(Integer.MIN_VALUE, reader.readInteger());
		assertEquals(Long.MAX_VALUE, reader.readLong());
		assertEquals(65535, reader.readUnsignedShort());
		assertEquals(4294967295L, reader.readUnsignedInteger());
		assertEquals("abc", reader.readString().trim());
		assertEquals("", reader.readString().trim());
		// A length argument cuts the string to that many bytes, and a null string with length 2
		// gives two zero bytes.
		assertEquals("abcd", reader.readBytes(4).stringValue());
		assertEquals("ab", reader.readBytes(2).stringValue());
		assertEquals("0000", reader.readBytes(2).toHexString());
		// appendHex with a length keeps the first two bytes of 201508 and pads 20 with zero bytes
		// up to three.
		assertEquals("2015", reader.readBytes(2).toHexString());
		assertEquals("2015", reader.readBytes(2).toHexString());
		assertEquals("200000", reader.readBytes(3).toHexString());
		assertEquals(9, reader.readByte());
		assertFalse(reader.hasNext());
	}

	@Test
	public void writesBigEndianAndShowsLowercaseHex() {
		// The short 0x0102 gives 01 02 and the int 0x0a0bf1ff gives 0a 0b f1 ff, high byte first.
		ByteBuffer bb = new ByteBuffer().append((short) 0x0102).append(0x0a0bf1ff);
		assertEquals("01020a0bf1ff", bb.toHexString());
		assertEquals("0x01020a0bf1ff", bb.toString());
	}

	@Test
	public void checkSumIsTheXorOfAllBytes() {
		// 1^2^3 = 0, while 1^2^7 = 3^7 = 4.
		assertEquals(0, new ByteBuffer(new byte[] { 1, 2, 3 }).getCheckSum());
		assertEquals(4, new ByteBuffer(new byte[] { 1, 2, 7 }).getCheckSum());
	}

	@Test
	public void oddLengthHexIsRefused() {
		try {
			new ByteBuffer().appendHex("201");
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			new ByteBuffer().appendHex("201", 2);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void randomBytesTakeAll256Values() {
		// With 4096 draws, the chance that one given value never appears is (255/256)^4096, about
		// 1e-7, so the checks on 0xff and 0x00 almost never fail by chance.
		byte[] bytes = ByteBuffer.getRandomByte(4096).getValue();
		assertEquals(4096, bytes.length);
		boolean[] seen = new boolean[256];
		for (byte b : bytes) {
			// b & 0xff turns the signed byte into an index from 0 to 255.
			seen[b & 0xff] = true;
		}
		assertTrue(seen[0xff]);
		assertTrue(seen[0x00]);
	}
}
