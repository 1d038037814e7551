/*
 * Runs the main methods of ByteBuffer, ByteReader and BitReader with System.out captured, and
 * checks chosen lines of what they print.
 */
package cn.zalvodex.commons;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DemoMainsTest {

	private interface Demo {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for an in-memory stream and restores it in finally, so a demo that throws
	 * cannot leave output redirected; trimming and splitting on any line break turns the text into
	 * lines whatever the line ending.
	 */
	private static String[] linesOf(Demo demo) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			demo.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString().trim().split("\\R");
	}

	@Test
	public void byteBufferAndByteReaderDemosReadTheirRecordBack() throws Exception {
		// Both demos must print the same values at indexes 0, 8 and 13 and on their last line.
		for (Demo demo : new Demo[] { () -> ByteBuffer.main(new String[0]), () -> ByteReader.main(new String[0]) }) {
			String[] lines = linesOf(demo);
			assertEquals(String.valueOf(Long.MIN_VALUE), lines[0]);
			assertEquals("12345678", lines[8]);
			assertEquals("20150818095500000000", lines[13]);
			assertEquals("65535", lines[lines.length - 1]);
		}
	}

	@Test
	public void bitReaderDemoReadsItsBits() throws Exception {
		String[] lines = linesOf(() -> BitReader.main(new String[0]));
		assertEquals("111100011111001011110011", lines[0]);
		assertEquals("0x03", lines[9]);
		assertEquals("00100011", lines[11]);
		assertEquals("false", lines[lines.length - 1]);
	}
}
