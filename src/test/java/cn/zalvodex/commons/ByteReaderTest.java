/*
 * Checks ByteReader on hex text and on byte arrays: signed and unsigned reads, the position and
 * remaining count, a failed read that keeps the position, skipping that stops at the end, and
 * readString both before and at the end.
 */
package cn.zalvodex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteReaderTest {

	@Test
	public void readsFromHexText() {
		ByteReader reader = new ByteReader("ff0001fffffffe6869");
		// ff reads as -1, 0001 as 1 and fffffffe as 4294967294, so 1 + 2 + 4 = 7 bytes are used
		// and 6869 is what remains.
		assertEquals(-1, reader.readByte());
		assertEquals(1, reader.readUnsignedShort());
		assertEquals(4294967294L, reader.readUnsignedInteger());
		assertEquals(7, reader.getPosition());
		assertEquals("0x6869", reader.toString());
		assertTrue(reader.hasNext(2));
		assertFalse(reader.hasNext(3));
		// without a terminator the string takes the rest
		assertEquals("hi", reader.readString());
	}

	@Test
	public void readBytesPastTheEndThrowsAndKeepsThePosition() {
		ByteReader reader = new ByteReader(new byte[] { 1, 2, 3 });
		reader.readByte();
		try {
			// Only two bytes remain after the first read, so asking for three throws and the
			// position stays at 1.
			reader.readBytes(3);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		assertEquals(1, reader.getPosition());
		assertEquals("0203", reader.readBytes(2).toHexString());
	}

	@Test
	public void ignoreBytesStopsAtTheEnd() {
		ByteReader reader = new ByteReader(new byte[] { 1, 2, 3 });
		assertEquals(2, reader.ignoreBytes(1).readByte());
		// A skip larger than what is left stops at the length, 3, instead of failing; a negative
		// count is refused.
		reader.ignoreBytes(10);
		assertEquals(3, reader.getPosition());
		assertFalse(reader.hasNext());
		try {
			reader.ignoreBytes(-1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readStringAtTheEndGivesNull() {
		ByteReader reader = new ByteBuffer().append("ab").getByteReader();
		assertEquals("ab", reader.readString().trim());
		// Once every byte is consumed, readString gives null rather than an empty string.
		assertNull(reader.readString());
	}
}
