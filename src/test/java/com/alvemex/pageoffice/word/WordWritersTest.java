/*
 * Builds the same Word document through the new writer and the old one and checks the XML each
 * puts in a hidden view-state field. Both tests set up a styled Title region, a merged and aligned
 * cell in a table of a second region, a watermark, a template region definition and a page break.
 * They then decode the field with viewState and run the same assertDocument checks. Further tests
 * cover resolving a relative image against the page path and the rule that a region holds either a
 * value or a table.
 */
package com.alvemex.pageoffice.word;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.alvemex.pageoffice.wordwriter.WordDocument;

/** The XML that both writer generations put into their __VIEWSTATEPODOC field. */
class WordWritersTest {
	/**
	 * Passed as the first toString argument; with it the writers give the field, and with an empty
	 * one they give their class name.
	 */
	static final String KEY = "3D44AFF7A708";

	/** The inner XML of a view-state field. */
	static Element viewState(String html) throws Exception {
		assertTrue(html.startsWith("<input type=\"hidden\" name=\"__VIEWSTATEPODOC\""), html);
		// The value runs from after value=" to the last quote, so the tag's closing quote is left
		// out.
		String value = html.substring(html.indexOf("value=\"") + 7, html.lastIndexOf('"'));
		String xml = EncodingUtil.decodeShifted(value);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
	}

	/**
	 * Returns the first element with the tag anywhere below e, and fails the test if there is
	 * none.
	 */
	static Element first(Element e, String tag) {
		Element found = (Element) e.getElementsByTagName(tag).item(0);
		assertNotNull(found, tag);
		return found;
	}

	static void assertDocument(Element root) {
		// Regions appear in open order: Title first, Items second, the page break third.
		Element title = (Element) root.getElementsByTagName("DataRegion").item(0);
		assertEquals("PO_Title", EncodingUtil.decodeBase64(title.getAttribute("Name")));
		assertEquals("Hello", EncodingUtil.decodeBase64(title.getAttribute("Value")));
		assertEquals("1", first(title, "Font").getAttribute("Bold"));
		// Bold true and wdAlignParagraphCenter are both written as 1.
		assertEquals("1", first(title, "ParagraphFormat").getAttribute("Alignment"));
		// Color.BLUE is written as 255 × 65536 = 16711680.
		assertEquals("16711680", first(title, "Shading").getAttribute("BackgroundPatternColor"));
		Element table = first(root, "Table");
		assertEquals("1", table.getAttribute("Index"));
		// mergeTo(1, 2) is written as its own Cell element, with MergeToCol 2, ahead of the Cell
		// that holds the value.
		Element merge = (Element) table.getElementsByTagName("Cell").item(0);
		assertEquals("2", merge.getAttribute("MergeToCol"));
		Element cell = (Element) table.getElementsByTagName("Cell").item(1);
		assertEquals("c11", EncodingUtil.decodeBase64(cell.getAttribute("Value")));
		assertEquals("1", cell.getAttribute("VerticalAlignment"));
		assertEquals("Draft", EncodingUtil.decodeBase64(first(root, "WaterMark").getAttribute("Text")));
		assertEquals("Caption", EncodingUtil.decodeBase64(first(first(root, "Template"), "DefineDataRegion").getAttribute("Caption")));
		// insertPageBreak adds a region named $PageBreak after the two opened regions.
		assertEquals("$PageBreak", EncodingUtil.decodeBase64(((Element) root.getElementsByTagName("DataRegion").item(2)).getAttribute("Name")));
	}

	@Test
	void wordDocumentWriterXml() throws Exception {
		WordDocumentWriter doc = new WordDocumentWriter();
		DataRegionWriter title = doc.openDataRegion("Title");
		title.setValue("Hello");
		title.getFont().setBold(true);
		title.getParagraphFormat().setAlignment(WdParagraphAlignment.wdAlignParagraphCenter);
		title.getShading().setBackgroundPatternColor(Color.BLUE);
		WordCellWriter cell = doc.openDataRegion("Items").openTable(1).openCellRC(1, 1);
		cell.setValue("c11");
		cell.setVerticalAlignment(WdCellVerticalAlignment.wdCellAlignVerticalCenter);
		cell.mergeTo(1, 2);
		doc.getWaterMark().setText("Draft");
		doc.getTemplate().defineDataRegion("Title", "Caption");
		doc.insertPageBreak();
		// An empty key gives the class name instead of the field.
		assertEquals(WordDocumentWriter.class.getName(), doc.toString("", "/app/page.jsp"));
		assertDocument(viewState(doc.toString(KEY, "/app/page.jsp")));
	}

	@Test
	void oldWordDocumentWritesTheSameXml() throws Exception {
		WordDocument doc = new WordDocument();
		com.alvemex.pageoffice.wordwriter.DataRegion title = doc.openDataRegion("Title");
		title.setValue("Hello");
		title.getFont().setBold(true);
		title.getParagraphFormat().setAlignment(WdParagraphAlignment.wdAlignParagraphCenter);
		title.getShading().setBackgroundPatternColor(Color.BLUE);
		com.alvemex.pageoffice.wordwriter.Cell cell = doc.openDataRegion("Items").openTable(1).openCellRC(1, 1);
		cell.setValue("c11");
		cell.setVerticalAlignment(com.alvemex.pageoffice.wordwriter.WdCellVerticalAlignment.wdCellAlignVerticalCenter);
		cell.mergeTo(1, 2);
		doc.getWaterMark().setText("Draft");
		doc.getTemplate().defineDataRegion("Title", "Caption");
		doc.insertPageBreak();
		assertEquals(WordDocument.class.getName(), doc.toString("", "/app/page.jsp"));
		assertDocument(viewState(doc.toString(KEY, "/app/page.jsp")));
	}

	@Test
	void relativeImageInRegionIsResolvedAgainstThePage() throws Exception {
		WordDocumentWriter doc = new WordDocumentWriter();
		doc.openDataRegion("Logo").setValue("[image]img/logo.png[/image]");
		// The page /app/doc/page.jsp sits in /app/doc/, so img/logo.png becomes
		// /app/doc/img/logo.png.
		Element region = first(viewState(doc.toString(KEY, "/app/doc/page.jsp")), "DataRegion");
		assertEquals("[image]/app/doc/img/logo.png[/image]", EncodingUtil.decodeBase64(region.getAttribute("Value")));
	}

	@Test
	void tableCannotBeOpenedAfterAValueNorAValueSetAfterATable() {
		DataRegionWriter region = new WordDocumentWriter().openDataRegion("R");
		region.setValue("text");
		// Once a value is set the region refuses a table, and once a table is opened it refuses a
		// value.
		assertThrows(Exception.class, () -> region.openTable(1));
		DataRegionWriter other = new WordDocumentWriter().openDataRegion("S");
		other.openTable(1);
		assertThrows(Exception.class, () -> other.setValue("x"));
	}
}
