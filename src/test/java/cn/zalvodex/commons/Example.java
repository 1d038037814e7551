/*
 * Every read mirrors an earlier write: the sheet rows come back with the title row first, and the
 * record's short, string and byte are read in the order they were appended.
 */
package cn.zalvodex.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * What a caller does: writes beans to an .xlsx and reads its cells back, then writes a small
 * binary record and reads it back. The folder is the first argument, target/example by default.
 */
public class Example {

	/**
	 * Bean whose getters match the property names name and count that are passed to the writer.
	 */
	public static class Item {
		private String name;
		private int count;

		public Item(String name, int count) {
			this.name = name;
			this.count = count;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}
	}

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "target/example";
		// The two nulls sit in the slots where ExcelUtilsTest passes column widths and converters.
		ExcelUtils.writeExcel2007Document(dir, "items.xlsx", "items", new String[] { "name", "count" },
				new String[] { "Name", "Count" }, null, null,
				Arrays.asList(new Item("apple", 3), new Item("pear", 12)));
		// try-with-resources closes the file even when parsing fails.
		try (InputStream in = new FileInputStream(new File(dir, "items.xlsx"))) {
			Workbook workbook = WorkbookFactory.create(in);
			for (Row row : workbook.getSheetAt(0)) {
				System.out.println(ExcelUtils.getStringCellValue(row.getCell(0)) + "\t"
						+ ExcelUtils.getStringCellValue(row.getCell(1)));
			}
		}

		ByteBuffer record = new ByteBuffer().append((short) 2026).append("hello").appendHex("a5");
		System.out.println("record: " + record);
		ByteReader reader = record.getByteReader();
		// The string is trimmed after readString, as the reader tests do.
		System.out.println("short: " + reader.readShort() + ", string: " + reader.readString().trim());
		// 0xa5 is 10100101, so the high nibble prints 10 and the next bit prints false.
		BitReader bits = new BitReader(reader.readByte());
		System.out.println("bits: " + bits + ", high nibble: " + bits.readByte(4) + ", next bit: "
				+ bits.readBoolean());
	}
}
