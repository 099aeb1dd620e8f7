/*
 * Checks that the workbook readers decode a posted body, built the way a client sends it, and that
 * every reader gives the same results. The body is made of base64 attributes inside a scrambled
 * wrapper. It is posted to two servlet pages that wrap the new and the old reader, and it is also
 * loaded directly into the two PHP-style readers. Each reader's output is flattened by read into
 * one pipe-separated line and compared against READ, so any drift in a cell, table row, field or
 * closing marker shows up as a string mismatch. A last test checks refused bodies and range
 * errors.
 */
package com.alvemex.pageoffice.excel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;
import com.alvemex.pageoffice.excelreader.Workbook;
import com.alvemex.pageoffice.excelreader.WorkbookPHP;
import com.alvemex.pageoffice.excelwriter.StringCodec;

/** The workbook readers on a body built as the client posts it. */
class ExcelReadersTest {
	/**
	 * Shared by every test: started once in start and stopped in stop, so the pages registered
	 * there serve all requests.
	 */
	static ExampleApp app;

	static String b64(String s) {
		return StringCodec.encodeBase64Utf8(s);
	}

	/**
	 * Three rows of two tab-separated columns with CRLF between rows; they fill A1:B3, so row 1 is
	 * a1/b1 and row 3 is a3/b3.
	 */
	static final String ROWS = "a1\tb1\r\na2\tb2\r\na3\tb3";
	/**
	 * Cell B2 carries the submit name total, and the table items covers rows 2 and 3 with one key
	 * per row, tab-separated in KeyField; the field id is upper case and its value is URL-encoded.
	 */
	static final String INNER = "<Workbook><Sheet Name=\"" + b64("Sheet1") + "\"><DataValues RangeAddress=\"A1:B3\" Values=\""
			+ b64(ROWS) + "\" Texts=\"" + b64(ROWS) + "\"/><Cell Name=\"B2\" SubmitName=\"" + b64("total")
			+ "\"/><Table RangeAddress=\"A2:B3\" SubmitName=\"" + b64("items") + "\" RowsCount=\"2\"><KeyField>键1\tk2</KeyField></Table>"
			+ "</Sheet><HTMLFields><Field Id=\"" + b64("CITY") + "\">" + b64("Bei%20jing") + "</Field></HTMLFields></Workbook>";
	/**
	 * The readers expect the scrambled inner XML wrapped in an ExcelReader element.
	 */
	static final String BODY = "<ExcelReader>" + StringCodec.scramble(INNER) + "</ExcelReader>";
	/**
	 * One sheet, its name, total read through B2 gives b2, B1 gives b1, then each table row as
	 * first value, second text and key, then the URL-decoded field found as city although its id
	 * is CITY, and last the marker that closing the reader yields.
	 */
	static final String READ = "1|Sheet1|b2|b1|items:a2,b2,键1;a3,b3,k2;|Bei jing|<!--PageOffice_ServerPage_SaveOK_6E93-->";

	/** What a save page reads, as text. */
	static String read(SheetReader sheet, int sheets, String field) {
		// Reads total by submit name and B1 by address, so both lookup paths are covered.
		StringBuilder b = new StringBuilder(sheets + "|" + sheet.getName() + "|" + sheet.openCell("total").getValue() + "|"
				+ sheet.openCell("B1").getValue() + "|");
		ExcelTableReader table = sheet.openTable("items");
		b.append(table.getSubmitName()).append(':');
		// Walks the table until getEOF; with RowsCount 2 this gives a2,b2,键1; then a3,b3,k2; and
		// each row's key comes from the matching KeyField entry.
		for (; !table.getEOF(); table.nextRow())
			b.append(table.getDataFields().get(0).getValue()).append(',').append(table.getDataFields().get(1).getText())
					.append(',').append(table.getDataFields().getKeyValue()).append(';');
		// Closes only the table; the caller closes the workbook, which supplies the marker.
		table.close();
		return b.append('|').append(field).append('|').toString();
	}

	/**
	 * Same flattening for the old Sheet and Table types, so both generations are held to one
	 * expected string.
	 */
	static String read(com.alvemex.pageoffice.excelreader.Sheet sheet, int sheets, String field) {
		StringBuilder b = new StringBuilder(sheets + "|" + sheet.getName() + "|" + sheet.openCell("total").getValue() + "|"
				+ sheet.openCell("B1").getValue() + "|");
		com.alvemex.pageoffice.excelreader.Table table = sheet.openTable("items");
		b.append(table.getSubmitName()).append(':');
		for (; !table.getEOF(); table.nextRow())
			b.append(table.getDataFields().get(0).getValue()).append(',').append(table.getDataFields().get(1).getText())
					.append(',').append(table.getDataFields().getKeyValue()).append(';');
		table.close();
		return b.append('|').append(field).append('|').toString();
	}

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
		app.addPage("/savexls", (req, resp) -> {
			WorkbookReader wb = new WorkbookReader(req, resp);
			// The print comes before wb.close, and the marker at the end of READ follows the
			// printed text, so it is written by the close.
			resp.getWriter().print(read(wb.openSheet("Sheet1"), wb.getSheets().size(), wb.getFormField("city")));
			wb.close();
			return null;
		});
		app.addPage("/savexls-old", (req, resp) -> {
			Workbook wb = new Workbook(req, resp);
			resp.getWriter().print(read(wb.openSheet("Sheet1"), wb.getSheets().size(), wb.getFormField("city")));
			wb.close();
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	@Test
	void workbookReaderReadsCellsTableAndFields() throws Exception {
		assertArrayEquals(new String[] { "200", READ }, app.request("POST", "/savexls", "text/xml", BODY));
	}

	@Test
	void oldWorkbookReadsTheSame() throws Exception {
		assertArrayEquals(new String[] { "200", READ }, app.request("POST", "/savexls-old", "text/xml", BODY));
	}

	@Test
	void phpReadersReadTheSame() {
		WorkbookReaderPHP wb = new WorkbookReaderPHP();
		wb.load(BODY);
		// The PHP readers return the marker from close instead of writing it, so it is appended
		// here to match READ.
		assertEquals(READ, read(wb.openSheet("Sheet1"), wb.getSheets().size(), wb.getFormField("city")) + wb.close());
		WorkbookPHP old = new WorkbookPHP();
		old.load(BODY);
		assertEquals(READ, read(old.openSheet("Sheet1"), old.getSheets().size(), old.getFormField("city")) + old.close());
	}

	@Test
	void readerRefusesOtherBodiesAndBadAddresses() throws Exception {
		// A body with another reader's root element is answered with text naming the class that
		// handles that body.
		assertTrue(app.request("POST", "/savexls", "text/xml", "<WordReader>x</WordReader>")[1].contains("WordDocumentReader"));
		assertTrue(app.request("POST", "/savexls", "text/xml", "<File1>x</File1>")[1].contains("FileSaver"));
		WorkbookReaderPHP wb = new WorkbookReaderPHP();
		wb.load(BODY);
		SheetReader sheet = wb.openSheet("Sheet1");
		// C9 lies outside A1:B3, and missing is neither an address nor a known submit name, so
		// both throw.
		assertThrows(Exception.class, () -> sheet.openCell("C9"));
		assertThrows(Exception.class, () -> sheet.openCell("missing"));
		// C2:D3 starts in column C, past the B that the data reaches, and gives this exact
		// message.
		Exception e = assertThrows(Exception.class, () -> sheet.openTable("C2:D3"));
		assertEquals("参数 rangeAddress 已超出当前Sheet的实际值范围。", e.getMessage());
		// A range inside the data opens: its first row is row 3, so the first field reads a3.
		// A2:B4 runs one row past the data and throws.
		assertEquals("a3", sheet.openTable("A3:B3").getDataFields().get(0).getValue());
		assertThrows(Exception.class, () -> sheet.openTable("A2:B4"));
		// A sheet with no DataValues still lets A1:B2 open, and it yields empty text rather than
		// an error.
		WorkbookReaderPHP empty = new WorkbookReaderPHP();
		empty.load("<ExcelReader>" + StringCodec.scramble("<Workbook><Sheet Name=\"" + b64("S") + "\"/></Workbook>") + "</ExcelReader>");
		assertEquals("", empty.openSheet("S").openTable("A1:B2").getDataFields().get(1).getText());
	}
}
