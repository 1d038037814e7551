/*
 * Turns collections of beans into Excel sheets and reads single cells back as text. Each writer
 * walks the collection once, writing one row per bean and one cell per entry of properties, so
 * column order follows the properties array. Each cell is read as a String through BeanUtils by
 * property name, using the converter registered for the value's type. The static block sets the
 * shared Date format when the class loads, while a column's own converter is used from a registry
 * made for that call. The 2003 writers build an HSSF workbook, optionally from a template's first
 * sheet, and the 2007 writers stream rows through SXSSF; results go either to the servlet response
 * as an attachment or to a file under a given directory.
 */
package cn.zalvodex.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.ConvertUtilsBean2;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtils {
	private static Logger logger = LoggerFactory.getLogger(ExcelUtils.class);

	/**
	 * Read only by the static block, so each Date exported through the shared BeanUtils becomes
	 * text with date and time to the second.
	 */
	private static final String datePattern = "yyyy-MM-dd HH:mm:ss";

	static {
		// BeanUtils makes text through the converter registered for the value's type, so Date
		// gets the shared datePattern.
		BeanUtilsBean.setInstance(new BeanUtilsBean2());
		DateConverter dc = new DateConverter();
		dc.setPattern(datePattern);
		ConvertUtils.register(dc, Date.class);
	}

	/**
	 * True for an optional sign followed by digits with an optional fraction, or by a fraction
	 * alone: "12.0", "-3" and "+.5" match, while "1e5" and "1,000" do not. getStringCellValue uses
	 * it so that only numeric text loses a trailing ".0".
	 */
	public static boolean isNum(String str) {
		return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
	}

	public static boolean isENum(String str) {
		// Matches text such as "1.5E10" or "-1.5E10" as produced by Double.toString. The mantissa
		// needs at least two digits and the dot is unescaped, so any single character may sit
		// there; a negative exponent never matches.
		return str.matches("^(-?(\\d+.?\\d+)[Ee]{1}(\\d+))$");
	}

	/**
	 * Returns the cell as trimmed text and never returns null; a null or blank cell gives "".
	 * Formula and error cells fall to the default and also give "".
	 */
	public static String getStringCellValue(Cell cell) {
		// Starting at "" lets a null cell, which skips the switch, still reach trim without a
		// null.
		String strCell = "";
		if (cell != null)
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_BLANK:
				strCell = "";
				break;
			case Cell.CELL_TYPE_STRING:
				strCell = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_NUMERIC:
				// A numeric cell with a date format becomes the day alone, losing any time of day;
				// if reading or formatting fails, the error is logged and the cell gives "".
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					try {
						SimpleDateFormat dFmt = new SimpleDateFormat(
								"yyyy-MM-dd");
						strCell = dFmt.format(cell.getDateCellValue());
					} catch (Exception e) {
						logger.error("error:", e);
					}

				} else {
					// String.valueOf of a double gives "42.0" for 42 and "1.2345678901E10" for
					// 12345678901, which the two steps below turn back into "42" and
					// "12345678901".
					strCell = String.valueOf(cell.getNumericCellValue());
				}
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				strCell = String.valueOf(cell.getBooleanCellValue());
				break;
			default:
				strCell = "";
			}
		strCell = strCell.trim();
		// drop the ".0" that numeric cells get for whole numbers
		if ((strCell.endsWith(".0")) && (isNum(strCell))) {
			strCell = strCell.substring(0, strCell.length() - 2);
		}

		if (isENum(strCell))
			try {
				// The "#" pattern prints the whole number with no grouping and no exponent,
				// rounding any fraction away; a parse failure leaves the text as it was.
				DecimalFormat df = new DecimalFormat("#");
				strCell = df.format(Double.parseDouble(strCell));
			} catch (Exception e) {
			}
		return strCell;
	}

	/**
	 * Fills the first sheet of the template workbook from startRow down, one row per bean, and
	 * sends the whole workbook to the response as a download. Values are plain text cells, with
	 * Dates formatted by the shared pattern.
	 */
	public static void buildExcelDocument(String templetFile, String fileName,
			String[] properties, Collection data, int startRow,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(templetFile));

		HSSFSheet hssfsheet = workbook.getSheetAt(0);

		if (hssfsheet == null) {
			hssfsheet = workbook.createSheet();
		}

		int i = startRow;

		if (data != null) {
			Iterator iterator = data.iterator();

			while (iterator.hasNext()) {
				Object obj = iterator.next();

				HSSFRow hssfrow = hssfsheet.createRow(i);

				for (int j = 0; j < properties.length; j++) {
					HSSFCell hssfcell = hssfrow.createCell(j);

					// A blank property name gives an empty cell, so later columns keep their
					// positions and a template column can be left untouched by value.
					if (StringUtils.isNotBlank(properties[j]))
						hssfcell.setCellValue(BeanUtils.getProperty(obj,
								properties[j]));
					else {
						hssfcell.setCellValue("");
					}
				}

				i++;
			}
		}

		// Headers are set before the workbook is written, since writing to the output stream may
		// commit the response.
		response.setContentType("application/force-download");

		if (StringUtils.isNotEmpty(fileName))
			response.setHeader("Content-disposition", "attachment; filename="
					+ new String(fileName.getBytes("gbk"), "iso8859-1"));
		else {
			response.setHeader("Content-disposition", "attachment");
		}
		workbook.write(response.getOutputStream());
	}

	/**
	 * Builds a new sheet with an optional title row followed by one row per bean and sends it as
	 * an attachment. The title row has one cell per property, and a missing or null title falls
	 * back to the property name: properties {"name","age"} with titles {"Name"} give the headers
	 * "Name" and "age". A column with a non-null entry in widths gets that width, and any other
	 * column is sized to its content.
	 */
	public static void createExcel2003Document(String fileName,
			String sheetName, String[] properties, String[] titles,
			Integer[] widths, Converter[] converters, Collection data,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet hssfsheet;
		if (StringUtils.isNotEmpty(sheetName))
			hssfsheet = workbook.createSheet(sheetName);
		else {
			hssfsheet = workbook.createSheet();
		}
		// Row index shared by the title and data loops: data starts at row 0 without titles and at
		// row 1 with them.
		int i = 0;

		if ((titles != null) && (titles.length > 0)) {
			HSSFRow hssfrow = hssfsheet.createRow(i);
			for (int j = 0; j < properties.length; j++) {
				HSSFCell hssfcell = hssfrow.createCell(j);
				if ((titles.length > j) && (titles[j] != null))
					hssfcell.setCellValue(titles[j]);
				else {
					hssfcell.setCellValue(properties[j]);
				}
				if ((widths != null) && (widths.length > j)
						&& (widths[j] != null))
					hssfsheet.setColumnWidth(j, widths[j].intValue());
				else {
					hssfsheet.autoSizeColumn(j);
				}
			}

			i++;
		}

		// Column converters go in a registry of this call alone, so the shared one is neither
		// changed nor raced by another export.
		BeanUtilsBean beanUtils = new BeanUtilsBean(new ConvertUtilsBean2(),
				BeanUtilsBean.getInstance().getPropertyUtils());
		if (data != null) {
			Iterator iterator = data.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				HSSFRow hssfrow = hssfsheet.createRow(i);
				for (int j = 0; j < properties.length; j++) {
					HSSFCell hssfcell = hssfrow.createCell(j);
					if ((converters != null) && (converters.length > j)
							&& (converters[j] != null)) {
						// use the column's converter for this one read, in this call's own registry
						Class propertytype = PropertyUtils.getPropertyType(obj,
								properties[j]);
						// The converter is registered for the property's declared type just before
						// each read, so two columns of the same type can each use their own
						// converter; the latest registration serves the read that follows it.
						beanUtils.getConvertUtils().register(converters[j], propertytype);
						hssfcell.setCellValue(beanUtils.getProperty(obj,
								properties[j]));
					} else {
						// Columns without a converter read through the shared BeanUtils, so they
						// use the process-wide converters, such as the Date pattern from the
						// static block, and none registered above.
						hssfcell.setCellValue(BeanUtils.getProperty(obj,
								properties[j]));
					}
					// Widths are set only while filling row index 0 or 1: the first data row after
					// a title row, or the first two rows when there is none. Auto-sizing here
					// measures only the cells written so far.
					if ((i == 0) || (i == 1))
						if ((widths != null) && (widths.length > j)
								&& (widths[j] != null))
							hssfsheet.setColumnWidth(j, widths[j].intValue());
						else
							hssfsheet.autoSizeColumn(j);
				}
				i++;
			}
		}
		response.setContentType("application/force-download");

		if (StringUtils.isNotEmpty(fileName))
			response.setHeader("Content-disposition", "attachment; filename="
					+ new String(fileName.getBytes("gbk"), "iso8859-1"));
		else {
			response.setHeader("Content-disposition", "attachment");
		}
		workbook.write(response.getOutputStream());
	}

	public static void createExcel2007Document(String fileName,
			String sheetName, String[] properties, String[] titles,
			Integer[] widths, Converter[] converters, Collection data,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The streaming workbook keeps the latest 1000 rows in memory and flushes older ones to
		// temporary files, so a large collection need not fit in memory at once; flushed rows can
		// no longer be changed.
		SXSSFWorkbook workbook = new SXSSFWorkbook(1000);
		Sheet sheet;
		if (StringUtils.isNotEmpty(sheetName))
			sheet = workbook.createSheet(sheetName);
		else {
			sheet = workbook.createSheet();
		}
		int i = 0;

		if ((titles != null) && (titles.length > 0)) {
			Row hssfrow = sheet.createRow(i);
			for (int j = 0; j < properties.length; j++) {
				Cell hssfcell = hssfrow.createCell(j);
				if ((titles.length > j) && (titles[j] != null))
					hssfcell.setCellValue(titles[j]);
				else {
					hssfcell.setCellValue(properties[j]);
				}
				if ((widths != null) && (widths.length > j)
						&& (widths[j] != null))
					sheet.setColumnWidth(j, widths[j].intValue());
				else {
					sheet.autoSizeColumn(j);
				}
			}

			i++;
		}

		// Column converters go in a registry of this call alone, so the shared one is neither
		// changed nor raced by another export.
		BeanUtilsBean beanUtils = new BeanUtilsBean(new ConvertUtilsBean2(),
				BeanUtilsBean.getInstance().getPropertyUtils());
		if (data != null) {
			Iterator iterator = data.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				Row hssfrow = sheet.createRow(i);
				for (int j = 0; j < properties.length; j++) {
					Cell hssfcell = hssfrow.createCell(j);
					if ((converters != null) && (converters.length > j)
							&& (converters[j] != null)) {
						Class propertytype = PropertyUtils.getPropertyType(
								obj, properties[j]);
						beanUtils.getConvertUtils().register(converters[j], propertytype);
						hssfcell.setCellValue(beanUtils.getProperty(obj,
								properties[j]));
					} else {
						hssfcell.setCellValue(BeanUtils.getProperty(obj,
								properties[j]));
					}
					// Same width rule as the 2003 export, except that a column with no width gets
					// 3000, in units of 1/256 of a character, about 11 characters wide.
					if ((i == 0) || (i == 1))
						if ((widths != null) && (widths.length > j)
								&& (widths[j] != null))
							sheet.setColumnWidth(j, widths[j].intValue());
						else
							sheet.setColumnWidth(j, 3000);
				}
				obj = null;
				i++;
			}
		}
		data = null;
		response.setContentType("application/force-download");

		if (StringUtils.isNotEmpty(fileName))
			response.setHeader("Content-disposition", "attachment; filename="
					+ new String(fileName.getBytes("gbk"), "iso8859-1"));
		else {
			response.setHeader("Content-disposition", "attachment");
		}
		workbook.write(response.getOutputStream());
		// removes the temporary files that the streaming workbook flushed its rows to
		workbook.dispose();
	}

	/**
	 * Same sheet layout and converter rules as createExcel2007Document, but writes to fileName
	 * inside filePath, creating that directory and any missing parents first.
	 */
	public static void writeExcel2007Document(String filePath, String fileName,
			String sheetName, String[] properties, String[] titles,
			Integer[] widths, Converter[] converters, Collection data)
			throws Exception {
		SXSSFWorkbook workbook = new SXSSFWorkbook(1000);
		Sheet sheet;
		if (StringUtils.isNotEmpty(sheetName))
			sheet = workbook.createSheet(sheetName);
		else {
			sheet = workbook.createSheet();
		}
		int i = 0;

		if ((titles != null) && (titles.length > 0)) {
			Row hssfrow = sheet.createRow(i);
			for (int j = 0; j < properties.length; j++) {
				Cell hssfcell = hssfrow.createCell(j);
				if ((titles.length > j) && (titles[j] != null))
					hssfcell.setCellValue(titles[j]);
				else {
					hssfcell.setCellValue(properties[j]);
				}
				if ((widths != null) && (widths.length > j)
						&& (widths[j] != null))
					sheet.setColumnWidth(j, widths[j].intValue());
				else {
					sheet.autoSizeColumn(j);
				}
			}

			i++;
		}

		// Column converters go in a registry of this call alone, so the shared one is neither
		// changed nor raced by another export.
		BeanUtilsBean beanUtils = new BeanUtilsBean(new ConvertUtilsBean2(),
				BeanUtilsBean.getInstance().getPropertyUtils());
		if (data != null) {
			Iterator iterator = data.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				Row hssfrow = sheet.createRow(i);
				for (int j = 0; j < properties.length; j++) {
					Cell hssfcell = hssfrow.createCell(j);

					if ((converters != null) && (converters.length > j)
							&& (converters[j] != null)) {
						Class propertytype = PropertyUtils.getPropertyType(obj,
								properties[j]);
						beanUtils.getConvertUtils().register(converters[j], propertytype);
						hssfcell.setCellValue(beanUtils.getProperty(obj,
								properties[j]));
					} else {
						hssfcell.setCellValue(BeanUtils.getProperty(obj,
								properties[j]));
					}
					if ((i == 0) || (i == 1))
						if ((widths != null) && (widths.length > j)
								&& (widths[j] != null))
							sheet.setColumnWidth(j, widths[j].intValue());
						else
							sheet.setColumnWidth(j, 3000);
				}
				obj = null;
				i++;
			}
		}
		data = null;

		File file = new File(filePath);
		if ((!file.exists()) && (!file.isDirectory())) {
			file.mkdirs();
		}
		// FileOutputStream truncates an existing file of that name, so an earlier export under the
		// same name is replaced.
		OutputStream out = new FileOutputStream(new File(filePath + "/"
				+ fileName));
		workbook.write(out);
		// The temporary files are removed once the whole workbook has been written; a failure
		// while flushing or closing the stream is logged, not thrown.
		workbook.dispose();
		try {
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			logger.error("error:", e);
		}
	}

	/**
	 * Writes an HSSF workbook to path/fileName, either filled from a template or built fresh with
	 * styled titles. It reports the outcome instead of throwing: true only once the write
	 * completes, false when any step throws, with the exception printed. An IOException can still
	 * leave the method from flushing or closing the stream in the finally block.
	 */
	public static boolean writeExcelDocument(String path,
			String templetFile, String fileName, String sheetName,
			String[] properties, String[] titles, Collection<?> data,
			int startRow, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		boolean result = false;
		OutputStream out = null;
		HSSFWorkbook workbook = null;
		HSSFSheet hssfsheet = null;
		try {
			File file = new File(path);
			if ((!file.exists()) && (!file.isDirectory())) {
				file.mkdirs();
			}
			// With a template, data rows start at startRow. Without one, the titles, if any, go in
			// row 0 and data is written from startRow too, so startRow 0 would overwrite the titles.
			if (StringUtils.isNotEmpty(templetFile)) {
				workbook = new HSSFWorkbook(new FileInputStream(templetFile));

				hssfsheet = workbook.getSheetAt(0);

				if (hssfsheet == null) {
					hssfsheet = workbook.createSheet();
				}

				int i = startRow;

				if (data != null) {
					Iterator iterator = data.iterator();

					while (iterator.hasNext()) {
						Object obj = iterator.next();

						HSSFRow hssfrow = hssfsheet.createRow(i);

						for (int j = 0; j < properties.length; j++) {
							HSSFCell hssfcell = hssfrow.createCell(j);

							if (StringUtils.isNotBlank(properties[j]))
								hssfcell.setCellValue(BeanUtils.getProperty(
										obj, properties[j]));
							else {
								hssfcell.setCellValue("");
							}
						}

						i++;
					}
				}
			} else {
				workbook = new HSSFWorkbook();

				hssfsheet = workbook.createSheet(sheetName);

				if ((titles != null) && (titles.length > 0)) {
					HSSFRow hssfrow = hssfsheet.createRow(0);
					// Each title cell gets the grey, bold, centred title style and a fixed column
					// width of 5000, about 19 characters; the data rows are left unstyled.
					for (int i = 0; i < titles.length; i++) {
						HSSFCell hssfcell = hssfrow.createCell(i);
						HSSFCellStyle style = setTitleStyle(workbook, (short) 10, (short) 10, (short) 1);
						hssfsheet.setColumnWidth(i, 5000);
						hssfcell.setCellValue(titles[i]);
						hssfcell.setCellStyle(style);
					}
				}

				int j = startRow;
				if (data != null) {
					Iterator iterator = data.iterator();
					while (iterator.hasNext()) {
						Object obj = iterator.next();
						HSSFRow hssfrow2 = hssfsheet.createRow(j);
						// Cells follow properties, not titles, so the two arrays line up by index
						// alone.
						for (int k = 0; k < properties.length; k++) {
							HSSFCell hssfcell = hssfrow2.createCell(k);
							if (StringUtils.isNotBlank(properties[k]))
								hssfcell.setCellValue(BeanUtils.getProperty(
										obj, properties[k]));
							else {
								hssfcell.setCellValue("");
							}
						}
						j++;
					}
				}
			}
			out = new FileOutputStream( new File(path + "/" + fileName));
			workbook.write(out);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}
		return result;
	}

	/**
	 * Returns a title style with a solid 25% grey fill, a bold font and text centred both ways.
	 * Each call adds a new style and a new font to the workbook.
	 */
	private static HSSFCellStyle setTitleStyle(HSSFWorkbook workbook, short rgb, short fontHeight, short borderColor) {
		HSSFCellStyle style = workbook.createCellStyle();

		style.setFillForegroundColor(new HSSFColor.GREY_25_PERCENT().getIndex());
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		HSSFFont titleFont = workbook.createFont();
		titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		style.setFont(titleFont);
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		return style;
	}
}
