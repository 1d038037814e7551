/*
 * Tests ExcelUtils end to end: cell values read as text, a template filled and sent through a mock
 * servlet response, .xls and .xlsx sheets built from beans with titles, widths and per-column
 * converters, and files written into folders that may not exist yet. The output is checked by
 * parsing the written bytes again with WorkbookFactory. Each test sends POI temporary files to its
 * own folder, so the .xlsx writers can be shown to leave none behind, and the shared Date
 * converter must be the same object before and after each writer call.
 */
package cn.zalvodex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.TempFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ExcelUtilsTest {

	/**
	 * A fresh folder for each test, removed afterwards, holds the templates and the written files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** POI's temporary files go in this folder, so a test sees what a writer leaves there. */
	private File poiFiles;

	@Before
	public void keepPoiFilesInTmp() throws Exception {
		poiFiles = tmp.newFolder("poifiles");
		TempFile.setTempFileCreationStrategy(new TempFile.DefaultTempFileCreationStrategy(poiFiles));
	}

	@After
	public void restorePoiFiles() {
		TempFile.setTempFileCreationStrategy(new TempFile.DefaultTempFileCreationStrategy());
	}

	/**
	 * A fixed instant; expected date texts are formatted from it with SimpleDateFormat in the
	 * default time zone.
	 */
	private static final Date DAY = new Date(1700000000000L);

	/** The example's bean with two Date properties. */
	public static class Person extends Example.Item {
		public Person(String name, int count) {
			super(name, count);
		}

		/**
		 * born and joined return the same instant, so one expected text serves both date columns.
		 */
		public Date getBorn() {
			return DAY;
		}

		public Date getJoined() {
			return DAY;
		}
	}

	/**
	 * ann holds count 3 and bob count 12, so 12 marks bob's row.
	 */
	private static final Collection<Person> PEOPLE = Arrays.asList(new Person("ann", 3), new Person("bob", 12));

	private static String text(Sheet sheet, int row, int column) {
		return ExcelUtils.getStringCellValue(sheet.getRow(row).getCell(column));
	}

	/**
	 * Closes the stream in finally, even when parsing fails.
	 */
	private static Sheet sheetOf(InputStream in) throws Exception {
		try {
			return WorkbookFactory.create(in).getSheetAt(0);
		} finally {
			in.close();
		}
	}

	/**
	 * A sent workbook must carry the download content type, and its body is parsed back to the
	 * first sheet.
	 */
	private static Sheet sentSheet(MockHttpServletResponse response) throws Exception {
		assertEquals("application/force-download", response.getContentType());
		return sheetOf(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	/**
	 * Builds a one-sheet .xls whose cell A1 holds Report, so a test can check that the template's
	 * content survives.
	 */
	private File template() throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		workbook.createSheet().createRow(0).createCell(0).setCellValue("Report");
		File file = tmp.newFile("template.xls");
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		return file;
	}

	@Test
	public void cellsReadAsText() {
		Sheet sheet = new HSSFWorkbook().createSheet();
		Row row = sheet.createRow(0);
		// Whole numbers must read without a decimal part or an exponent, a date cell with built-in
		// format 14 as yyyy-MM-dd, and text trimmed; a blank cell and a null cell both give an
		// empty string.
		row.createCell(0).setCellValue(12.0);
		row.createCell(1).setCellValue(123456789012.0);
		Cell date = row.createCell(2);
		date.setCellValue(DAY);
		CellStyle style = sheet.getWorkbook().createCellStyle();
		style.setDataFormat((short) 14);
		date.setCellStyle(style);
		row.createCell(3).setCellValue(true);
		row.createCell(4).setCellValue("  ann ");
		row.createCell(5);

		assertEquals("12", ExcelUtils.getStringCellValue(row.getCell(0)));
		assertEquals("123456789012", ExcelUtils.getStringCellValue(row.getCell(1)));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(DAY), ExcelUtils.getStringCellValue(date));
		assertEquals("true", ExcelUtils.getStringCellValue(row.getCell(3)));
		assertEquals("ann", ExcelUtils.getStringCellValue(row.getCell(4)));
		assertEquals("", ExcelUtils.getStringCellValue(row.getCell(5)));
		assertEquals("", ExcelUtils.getStringCellValue(null));
		// isNum accepts a plain signed decimal but not scientific notation, which isENum accepts.
		assertTrue(ExcelUtils.isNum("-1.5"));
		assertFalse(ExcelUtils.isNum("1.5E10"));
		assertTrue(ExcelUtils.isENum("1.5E10"));
	}

	@Test
	public void templateIsFilledAndSent() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The empty property name leaves column 1 empty, and startRow 2 puts ann in row 2 and bob
		// in row 3, below the template's row 0, so row 1 stays absent.
		ExcelUtils.buildExcelDocument(template().getPath(), "report.xls", new String[] { "name", "", "count" },
				PEOPLE, 2, new MockHttpServletRequest(), response);

		assertEquals("attachment; filename=report.xls", response.getHeader("Content-disposition"));
		Sheet sheet = sentSheet(response);
		assertEquals("Report", text(sheet, 0, 0));
		assertNull(sheet.getRow(1));
		assertEquals("ann", text(sheet, 2, 0));
		assertEquals("", text(sheet, 2, 1));
		assertEquals("12", text(sheet, 3, 2));
	}

	/**
	 * A missing template path surfaces as FileNotFoundException instead of an empty download.
	 */
	@Test(expected = FileNotFoundException.class)
	public void missingTemplateThrows() throws Exception {
		ExcelUtils.buildExcelDocument(new File(tmp.getRoot(), "none.xls").getPath(), "report.xls",
				new String[] { "name" }, PEOPLE, 0, new MockHttpServletRequest(), new MockHttpServletResponse());
	}

	/**
	 * Three converters for four properties: only born, at index 2, has one; joined has null and
	 * count lies past the end of the array.
	 */
	private static final String[] PROPERTIES = { "name", "joined", "born", "count" };
	private static final Converter[] CONVERTERS = { null, null, new DateConverter() };

	static {
		((DateConverter) CONVERTERS[2]).setPattern("dd/MM/yyyy");
	}

	/**
	 * Checks the cells that the title fallback, datePattern and the converters make. The Date
	 * column without a converter comes first, so it is read before any converter has run.
	 */
	private static void assertConverted(Sheet sheet) {
		assertEquals("Name", text(sheet, 0, 0));
		// A null title falls back to the property name joined.
		assertEquals("joined", text(sheet, 0, 1));
		assertEquals("ann", text(sheet, 1, 0));
		// joined has no converter, so it gets the date-and-time text, while born uses the
		// dd/MM/yyyy converter.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DAY), text(sheet, 1, 1));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(DAY), text(sheet, 1, 2));
		assertEquals("12", text(sheet, 2, 3));
	}

	@Test
	public void excel2003IsMadeWithTitlesWidthsAndConverters() throws Exception {
		// The Date converter found in ConvertUtils before the call must be the same object
		// afterwards, so the per-column converters must not replace it.
		Converter shared = ConvertUtils.lookup(Date.class);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A null width leaves column 0 at its default, and column 1 is set to 4000.
		ExcelUtils.createExcel2003Document("people.xls", "people", PROPERTIES, new String[] { "Name", null },
				new Integer[] { null, 4000 }, CONVERTERS, PEOPLE, new MockHttpServletRequest(), response);

		assertEquals("attachment; filename=people.xls", response.getHeader("Content-disposition"));
		Sheet sheet = sentSheet(response);
		assertEquals("people", sheet.getSheetName());
		assertEquals(4000, sheet.getColumnWidth(1));
		assertConverted(sheet);
		assertSame(shared, ConvertUtils.lookup(Date.class));
	}

	@Test
	public void excel2007IsMadeTheSameWay() throws Exception {
		Converter shared = ConvertUtils.lookup(Date.class);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With a null file name the header is just attachment, with no filename; the single title
		// leaves the other columns to fall back to property names.
		ExcelUtils.createExcel2007Document(null, null, PROPERTIES, new String[] { "Name" }, null, CONVERTERS,
				PEOPLE, new MockHttpServletRequest(), response);

		assertEquals("attachment", response.getHeader("Content-disposition"));
		assertConverted(sentSheet(response));
		assertSame(shared, ConvertUtils.lookup(Date.class));
		// No POI temporary file may remain once the .xlsx has been sent.
		assertEquals(0, poiFiles.list().length);
	}

	@Test
	public void excel2007IsWrittenIntoANewNestedFolder() throws Exception {
		// reports/2026 does not exist yet, so the writer has to create both folders.
		File dir = new File(tmp.getRoot(), "reports/2026");
		Converter shared = ConvertUtils.lookup(Date.class);
		// Two titles and one width for three properties; born, the third, gets the dd/MM/yyyy
		// converter at index 2.
		ExcelUtils.writeExcel2007Document(dir.getPath(), "people.xlsx", "people", new String[] { "name", "count", "born" },
				new String[] { "Name", "Count" }, new Integer[] { 5000 }, CONVERTERS, PEOPLE);
		assertSame(shared, ConvertUtils.lookup(Date.class));
		assertEquals(0, poiFiles.list().length);

		Sheet sheet = sheetOf(new FileInputStream(new File(dir, "people.xlsx")));
		assertEquals("people", sheet.getSheetName());
		assertEquals(5000, sheet.getColumnWidth(0));
		assertEquals("Count", text(sheet, 0, 1));
		assertEquals("bob", text(sheet, 2, 0));
		assertEquals("12", text(sheet, 2, 1));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(DAY), text(sheet, 2, 2));
	}

	/**
	 * Writes with the properties name, empty and count, asserts that the writer reports success,
	 * and reads back the first sheet.
	 */
	private Sheet writeXls(String dir, String templet, String[] titles, int startRow) throws Exception {
		File path = new File(tmp.getRoot(), dir);
		assertTrue(ExcelUtils.writeExcelDocument(path.getPath(), templet, "people.xls", "people",
				new String[] { "name", "", "count" }, titles, PEOPLE, startRow, null, null));
		return sheetOf(new FileInputStream(new File(path, "people.xls")));
	}

	@Test
	public void xlsIsWrittenWithTitles() throws Exception {
		// Titles take row 0 and the data starts at startRow 1.
		Sheet sheet = writeXls("reports/2026", null, new String[] { "Name", "", "Count" }, 1);
		assertEquals("Name", text(sheet, 0, 0));
		assertEquals("Count", text(sheet, 0, 2));
		assertEquals("ann", text(sheet, 1, 0));
		assertEquals("", text(sheet, 1, 1));
		assertEquals("12", text(sheet, 2, 2));
	}

	@Test
	public void xlsIsWrittenWithoutTitlesFromStartRow() throws Exception {
		// Without titles row 0 stays absent and the data starts at row 2.
		Sheet sheet = writeXls("plain", null, null, 2);
		assertNull(sheet.getRow(0));
		assertEquals("ann", text(sheet, 2, 0));
		assertEquals("12", text(sheet, 3, 2));
	}

	@Test
	public void xlsIsWrittenFromATemplate() throws Exception {
		// Row 0 of the template keeps Report and the data fills from row 1.
		Sheet sheet = writeXls("filled", template().getPath(), null, 1);
		assertEquals("Report", text(sheet, 0, 0));
		assertEquals("ann", text(sheet, 1, 0));
		assertEquals("12", text(sheet, 2, 2));

		// A missing template makes writeExcelDocument return false, whereas buildExcelDocument
		// throws.
		assertFalse(ExcelUtils.writeExcelDocument(tmp.getRoot().getPath(), "none.xls", "people.xls", null,
				new String[] { "name" }, null, PEOPLE, 0, null, null));
	}
}
