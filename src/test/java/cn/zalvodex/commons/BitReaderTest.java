/*
 * Checks BitReader against hand-worked bit patterns: reading fields of up to eight bits and single
 * bits in order, skipping, an endianness that can only be chosen before the first read, a failed
 * read that leaves the position where it was, and array reversal.
 */
package cn.zalvodex.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BitReaderTest {

	@Test
	public void readsBitFieldsAndBooleansOfTwoBytes() {
		// 0xf1 0xa2 is 11110001 10100010, so the fields split it as 1111 = 0x0f, 0001 = 0x01, then
		// 1, then 0, then 100010 = 0x22, which uses all 16 bits.
		BitReader reader = new BitReader(new byte[] { (byte) 0xf1, (byte) 0xa2 });
		assertEquals("1111000110100010", reader.toString());
		assertEquals(16, reader.toArray().length);
		assertEquals(0x0f, reader.readByte(4));
		assertEquals(0x01, reader.readByte(4));
		assertTrue(reader.readBoolean());
		assertFalse(reader.readBoolean());
		assertEquals(0x22, reader.readByte(6));
		assertFalse(reader.hasNext());
	}

	@Test
	public void ignoreBitsAndHasNext() {
		BitReader reader = new BitReader(new byte[] { 0x00, 0x0f });
		// Skipping 12 of the 16 bits leaves exactly the four ones of 0x0f, so four more bits are
		// available but five are not.
		reader.ignoreBits(12);
		assertTrue(reader.hasNext(4));
		assertFalse(reader.hasNext(5));
		assertEquals(0x0f, reader.readByte(4));
		// skipping past the end leaves nothing to read
		assertFalse(new BitReader((byte) 1).ignoreBits(9).hasNext());
	}

	@Test
	public void littleEndianReversesTheBitsWhenSetBeforeReading() throws Exception {
		// The sixteen bits 0000000110000000 read the same in both directions: seven zeros, two
		// ones, seven zeros.
		BitReader reader = new BitReader(new byte[] { 0x01, (byte) 0x80 });
		reader.setIsBigEndian(false);
		assertFalse(reader.isBigEndian());
		assertEquals("0000000110000000", reader.toString());
		assertEquals(0x00, reader.readByte(7));
		assertTrue(reader.readBoolean());
		assertTrue(reader.readBoolean());
	}

	@Test
	public void setIsBigEndianAfterAReadThrows() {
		BitReader reader = new BitReader((byte) 0x01);
		reader.readBoolean();
		try {
			reader.setIsBigEndian(false);
			fail();
		} catch (Exception expected) {
		}
		// The refused switch leaves the default big-endian order in place.
		assertTrue(reader.isBigEndian());
	}

	@Test
	public void readPastTheEndThrowsAndKeepsThePosition() {
		BitReader reader = new BitReader((byte) 0x81);
		assertTrue(reader.readBoolean());
		try {
			// 0x81 is 10000001, so seven bits remain after the first read and an eight-bit read
			// fails; the following seven-bit read still starts at bit 1 and gives 0000001 = 0x01.
			reader.readByte(8);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		assertEquals(0x01, reader.readByte(7));
		try {
			reader.readBoolean();
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void invertArrayReturnsAReversedCopy() {
		int[] ints = { 1, 2, 3 };
		assertArrayEquals(new int[] { 3, 2, 1 }, BitReader.invertArray(ints));
		// The input array keeps its original order.
		assertArrayEquals(new int[] { 1, 2, 3 }, ints);
	}
}
