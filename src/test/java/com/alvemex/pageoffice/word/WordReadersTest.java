/*
 * Checks that the Word readers decode a posted body, built the way the client sends it. The body
 * goes through two servlet pages for the new and the old reader, and it is also loaded directly
 * into the two PHP-style readers. INNER holds one data region with a one-cell table and one form
 * field, each name and value base64-encoded. BODY wraps the shifted encoding of INNER in a
 * WordReader element. The pages print region count, name, value, table cell and field, then close,
 * so READ fixes both the values and the closing marker.
 */
package com.alvemex.pageoffice.word;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;
import com.alvemex.pageoffice.wordreader.WordDocument;
import com.alvemex.pageoffice.wordreader.WordDocumentPHP;

/** The Word readers on a body built as the client posts it. */
class WordReadersTest {
	static ExampleApp app;

	/** The data the client sends: a region with a table, and a form field. */
	static final String INNER = "<WordDocument><DataRegion Name=\"" + EncodingUtil.encodeBase64("PO_Title") + "\" Value=\""
			+ EncodingUtil.encodeBase64("Hello") + "\"><Tables><Table Index=\"1\" ColsCount=\"1\" RowsCount=\"1\"><Cell R=\"1\" C=\"1\" V=\""
			+ EncodingUtil.encodeBase64("c11") + "\"/></Table></Tables></DataRegion><HTMLFields><Field Id=\""
			+ EncodingUtil.encodeBase64("USERNAME") + "\">" + EncodingUtil.encodeBase64("Li%20Lei") + "</Field></HTMLFields></WordDocument>";
	/**
	 * The Word readers expect the shifted encoding inside a WordReader element, unlike the
	 * scrambled Excel body.
	 */
	static final String BODY = "<WordReader>" + EncodingUtil.encodeShifted(INNER) + "</WordReader>";

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
		app.addPage("/savedoc", (req, resp) -> {
			WordDocumentReader doc = new WordDocumentReader(req, resp);
			// Opened as Title although the region is stored as PO_Title: the reader adds the
			// prefix, and getName gives Title back.
			DataRegionReader title = doc.openDataRegion("Title");
			// The field id is USERNAME and the lookup is UserName, so fields match regardless of
			// case, and the %20 is URL-decoded to a space.
			resp.getWriter().print(doc.getDataRegions().size() + "|" + title.getName() + "|" + title.getValue() + "|"
					+ title.openTable(1).openCellRC(1, 1).getValue() + "|" + doc.getFormField("UserName") + "|");
			doc.close();
			return null;
		});
		app.addPage("/savedoc-old", (req, resp) -> {
			WordDocument doc = new WordDocument(req, resp);
			com.alvemex.pageoffice.wordreader.DataRegion title = doc.openDataRegion("Title");
			resp.getWriter().print(doc.getDataRegions().size() + "|" + title.getName() + "|" + title.getValue() + "|"
					+ title.openTable(1).openCellRC(1, 1).getValue() + "|" + doc.getFormField("UserName") + "|");
			doc.close();
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	/**
	 * Region count 1, then Title, Hello, cell c11 and Li Lei, then the marker from close.
	 */
	static final String READ = "1|Title|Hello|c11|Li Lei|<!--PageOffice_ServerPage_SaveOK_6E93-->";

	@Test
	void wordDocumentReaderReadsRegionsTableAndFields() throws Exception {
		assertArrayEquals(new String[] { "200", READ }, app.request("POST", "/savedoc", "text/xml", BODY));
	}

	@Test
	void oldWordDocumentReadsTheSame() throws Exception {
		assertArrayEquals(new String[] { "200", READ }, app.request("POST", "/savedoc-old", "text/xml", BODY));
	}

	@Test
	void phpReadersReadTheSame() {
		WordDocumentReaderPHP doc = new WordDocumentReaderPHP();
		doc.load(BODY);
		assertEquals("Hello", doc.openDataRegion("Title").getValue());
		assertEquals("c11", doc.openDataRegion("Title").openTable(1).openCellRC(1, 1).getValue());
		assertEquals("Li Lei", doc.getFormField("UserName"));
		// A custom result set before close adds a second marker, carrying the base64 text, after
		// the save-OK marker.
		doc.setCustomSaveResult("done");
		assertEquals("<!--PageOffice_ServerPage_SaveOK_6E93--><!--PageOffice_CustomSaveResult_F03E"
				+ EncodingUtil.encodeBase64("done") + "-->", doc.close());
		WordDocumentPHP old = new WordDocumentPHP();
		old.load(BODY);
		assertEquals("Hello", old.openDataRegion("Title").getValue());
		assertEquals("Li Lei", old.getFormField("UserName"));
		// The old PHP reader, given no custom result, closes with the save-OK marker only.
		assertEquals("<!--PageOffice_ServerPage_SaveOK_6E93-->", old.close());
	}

	@Test
	void readerRefusesOtherBodiesAndMissingRegions() throws Exception {
		// Bodies meant for another reader are answered with text naming the class that handles
		// them.
		assertTrue(app.request("POST", "/savedoc", "text/xml", "<ExcelReader>x</ExcelReader>")[1].contains("WorkbookReader"));
		assertTrue(app.request("POST", "/savedoc", "text/xml", "<File1>x</File1>")[1].contains("FileSaver"));
		// A WordReader body whose content does not decode to the document XML gives this exact
		// error text.
		assertEquals("error: Failed to decode data from WordDocument object.",
				app.request("POST", "/savedoc", "text/xml", "<WordReader>bm90IHhtbA==</WordReader>")[1]);
		WordDocumentReaderPHP doc = new WordDocumentReaderPHP();
		doc.load(BODY);
		Exception e = assertThrows(Exception.class, () -> doc.openDataRegion("Missing"));
		// The message names the prefixed region, PO_Missing.
		assertTrue(e.getMessage().contains("PO_Missing"));
	}
}
