/*
 * Builds the same workbook through the new writer and the old one and checks the XML each puts in
 * a hidden view-state field. newGeneration fills one sheet with a styled, submit-named cell, a
 * formula cell, a one-row table, a defined-name cell holding an image path and an added sheet,
 * then decodes the field. workbookWriterXml parses that XML and checks its attributes, and
 * oldWorkbookWritesTheSameXml requires the old writer to produce the identical string. Two further
 * tests cover submit-name uniqueness and address checks.
 */
package com.alvemex.pageoffice.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.excelwriter.StringCodec;
import com.alvemex.pageoffice.excelwriter.Workbook;
import com.alvemex.pageoffice.wordreader.TextCodec;

/** The XML that both workbook writer generations put into their __VIEWSTATEPOXLS field. */
class ExcelWritersTest {

	/** The inner XML of a view-state field, whose value runs to the end (its tail is hidden). */
	static String viewState(String html) {
		// The field must open the output, or the substring taken below would start in the wrong
		// place.
		assertTrue(html.startsWith("<input type=\"hidden\" name=\"__VIEWSTATEPOXLS\""), html);
		// The 7 skips the value=" prefix, and everything from there to the end goes to the
		// decoder.
		return TextCodec.decodeScrambled(html.substring(html.indexOf("value=\"") + 7));
	}

	static String newGeneration() {
		WorkbookWriter wb = new WorkbookWriter();
		SheetWriter sheet = wb.openSheet("Sheet1");
		ExcelCellWriter cell = sheet.openCell("b2");
		cell.setValue("v");
		cell.setBackColor(Color.RED);
		cell.setHorizontalAlignment(XlHAlign.xlHAlignCenter);
		cell.getFont().setBold(true);
		cell.getBorder().setLineColor(Color.BLUE);
		cell.setSubmitName("total");
		sheet.openCellRC(3, 1).setFormula("SUM(B2)");
		// The new writer gets a lower-case range while the old writer below uses A5:B6, yet both
		// must produce the same XML, so the case of the range does not reach the output.
		ExcelTableWriter table = sheet.openTable("a5:b6");
		table.setSubmitName("items");
		table.getDataFields().get(0).setValue("x");
		table.getDataFields().get(1).setValue("y");
		table.getDataFields().setKeyValue("k1");
		// One nextRow before close gives RowsCount 1 and DataValues of a single x TAB y CRLF row,
		// even though the range spans two rows.
		table.nextRow();
		table.close();
		// The relative image path in the value is resolved against the page's directory when the
		// XML is written.
		sheet.openCellByDefinedName("Amount").setValue("[image]img/a.png[/image]");
		wb.createSheet("New", SheetInsertType.AfterSheet, "Sheet1");
		// An empty first argument gives the view-state field; the second argument is the page path
		// that relative image paths are resolved against.
		return viewState(wb.toString("", "/app/doc/page.jsp"));
	}

	@Test
	void workbookWriterXml() throws Exception {
		String xml = newGeneration();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
		assertEquals("ExcelWriter", root.getNodeName());
		Element cell = (Element) root.getElementsByTagName("Cell").item(0);
		assertEquals("B2", cell.getAttribute("Name"));
		// Color.RED is written as 255 and Color.BLUE as 16711680 (255 × 65536), so red sits in the
		// low byte and blue in the third.
		assertEquals("255", cell.getAttribute("BackColor"));
		// -4108 is the number written for xlHAlignCenter.
		assertEquals("-4108", cell.getAttribute("HAlign"));
		assertEquals("total", StringCodec.decodeBase64Utf8(cell.getAttribute("SubmitName")));
		assertEquals("1", ((Element) cell.getElementsByTagName("Font").item(0)).getAttribute("Bold"));
		assertEquals("16711680", ((Element) cell.getElementsByTagName("Border").item(0)).getAttribute("Color"));
		// Cells appear in open order, so item 1 is the openCellRC cell, and setFormula stored its
		// text with a leading =.
		assertEquals("=SUM(B2)", StringCodec.decodeBase64Utf8(((Element) root.getElementsByTagName("Cell").item(1)).getAttribute("Value")));
		Element table = (Element) root.getElementsByTagName("Table").item(0);
		assertEquals("1", table.getAttribute("RowsCount"));
		assertEquals("x\ty\r\n", StringCodec.decodeBase64Utf8(table.getElementsByTagName("DataValues").item(0).getTextContent()));
		assertEquals("k1", table.getElementsByTagName("KeyField").item(0).getTextContent());
		Element named = (Element) root.getElementsByTagName("Cell").item(2);
		// The defined name is stored in lower case: Amount becomes amount.
		assertEquals("amount", StringCodec.decodeBase64Utf8(named.getAttribute("DefinedName")));
		// /app/doc/page.jsp puts the page in /app/doc/, so img/a.png becomes /app/doc/img/a.png.
		assertEquals("[image]/app/doc/img/a.png[/image]", StringCodec.decodeBase64Utf8(named.getAttribute("Value")));
		// Sheet item 1 is the sheet that createSheet added after Sheet1.
		Element added = (Element) root.getElementsByTagName("Sheet").item(1);
		assertEquals("AfterSheet", added.getAttribute("InsertType"));
		assertEquals("Sheet1", StringCodec.decodeBase64Utf8(added.getAttribute("RelativeSheetName")));
	}

	@Test
	void oldWorkbookWritesTheSameXml() throws Exception {
		Workbook wb = new Workbook();
		com.alvemex.pageoffice.excelwriter.Sheet sheet = wb.openSheet("Sheet1");
		com.alvemex.pageoffice.excelwriter.Cell cell = sheet.openCell("B2");
		cell.setValue("v");
		cell.setBackColor(Color.RED);
		cell.setHorizontalAlignment(com.alvemex.pageoffice.excelwriter.XlHAlign.xlHAlignCenter);
		cell.getFont().setBold(true);
		cell.getBorder().setLineColor(Color.BLUE);
		cell.setSubmitName("total");
		sheet.openCellRC(3, 1).setFormula("SUM(B2)");
		com.alvemex.pageoffice.excelwriter.Table table = sheet.openTable("A5:B6");
		table.setSubmitName("items");
		table.getDataFields().get(0).setValue("x");
		table.getDataFields().get(1).setValue("y");
		table.getDataFields().setKeyValue("k1");
		table.nextRow();
		table.close();
		sheet.openCellByDefinedName("Amount").setValue("[image]img/a.png[/image]");
		wb.createSheet("New", com.alvemex.pageoffice.excelwriter.SheetInsertType.AfterSheet, "Sheet1");
		// Both generations must yield the identical decoded string, not merely equivalent XML.
		assertEquals(newGeneration(), viewState(wb.toString("", "/app/doc/page.jsp")));
		// A non-empty first argument makes the old writer return its class name instead of the
		// field.
		assertEquals(Workbook.class.getName(), wb.toString("other", "/app/doc/page.jsp"));
	}

	@Test
	void submitNameIsUniqueByValueNotByIdentity() {
		SheetWriter sheet = new WorkbookWriter().openSheet("S");
		sheet.openCell("A1").setSubmitName("name");
		// new String gives equal but distinct objects; the same cell may take the same name again
		// because names and addresses are compared by value, not identity.
		sheet.openCell(new String("A1")).setSubmitName(new String("name"));
		assertThrows(Exception.class, () -> sheet.openCell("B1").setSubmitName("name"));
		// A submit name that reads as a cell address is refused.
		assertThrows(Exception.class, () -> sheet.openCell("A2").setSubmitName("B7"));
		sheet.openCellByDefinedName("Amount").setSubmitName("amount");
		sheet.openCellByDefinedName("Tax").setSubmitName("tax");
		// Defined-name cells follow the same uniqueness rule, in both generations.
		assertThrows(Exception.class, () -> sheet.openCellByDefinedName("Fee").setSubmitName("amount"));
		com.alvemex.pageoffice.excelwriter.Sheet old = new Workbook().openSheet("S");
		old.openCellByDefinedName("Amount").setSubmitName("amount");
		old.openCellByDefinedName("Tax").setSubmitName("tax");
		assertThrows(Exception.class, () -> old.openCellByDefinedName("Fee").setSubmitName("amount"));
		ExcelTableWriter t = sheet.openTable("C1:D2");
		t.setSubmitName("t1");
		// Reopening the same range with an equal string keeps t1. Another table may not take t1,
		// and this table may not be renamed to t2.
		sheet.openTable(new String("C1:D2")).setSubmitName("t1");
		assertThrows(Exception.class, () -> sheet.openTable("E1:F2").setSubmitName("t1"));
		assertThrows(Exception.class, () -> sheet.openTable("C1:D2").setSubmitName("t2"));
	}

	@Test
	void badAddressesAreRefused() {
		SheetWriter sheet = new WorkbookWriter().openSheet("S");
		assertThrows(Exception.class, () -> sheet.openCell("A0"));
		assertThrows(Exception.class, () -> sheet.openTable("B2:A1"));
		// Row 0, a range that ends before it starts, column 677 and a defined name containing !
		// are each refused.
		assertThrows(Exception.class, () -> sheet.openCellRC(1, 677));
		assertThrows(Exception.class, () -> sheet.openCellByDefinedName("a!b"));
	}
}
