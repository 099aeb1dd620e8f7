/*
 * Builds each page control inside a registered page of the shared app, with the ctrl query
 * parameter choosing which one, and checks the decoded view-state XML for resolved paths, theme
 * and toolbar settings. The variants whose names end in PHP are built with no request, taking
 * script name, host and server page from setters, and their relative paths resolve against the
 * script's folder. The last tests feed FileSaverPHP a hand-built save body and check which bodies
 * it accepts and which it refuses.
 */
package com.alvemex.pageoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alvemex.ExampleApp;
import com.alvemex.pageoffice.excel.WorkbookWriter;
import com.alvemex.pageoffice.excelwriter.Workbook;
import com.alvemex.pageoffice.word.WordDocumentWriter;
import com.alvemex.pageoffice.wordwriter.WordDocument;

/** The page controls as a user's page creates them. */
class ControlsTest {
	static ExampleApp app;

	@BeforeAll
	static void start() throws Exception {
		app = new ExampleApp(null);
		// a user's page: ?ctrl= picks the control
		app.addPage("/doc/page.jsp", (req, resp) -> {
			// A missing ctrl makes the switch on a null String throw, which the page turns into an
			// "error: " reply; any unmatched value, such as "pdf", reaches the default branch.
			switch (req.getParameter("ctrl")) {
			case "filemaker":
				FileMakerCtrl fm = new FileMakerCtrl(req);
				// Relative names resolve against the page's folder, so this one appears as /doc/
				// followed by the name, non-ASCII characters included.
				fm.setSaveFilePage("保存.jsp");
				fm.setFileTitle("Report");
				fm.fillDocument("tpl/report.doc", DocumentOpenType.Word);
				return fm.getHtml();
			case "filemaker-http":
				FileMakerCtrl bad = new FileMakerCtrl(req);
				// A save page starting with http is refused, and the exception's message becomes
				// the page's reply.
				bad.setSaveFilePage("http://elsewhere/save.jsp");
				bad.fillDocument("tpl/report.doc", DocumentOpenType.Word);
				return bad.getHtml();
			case "writers":
				StringBuilder html = new StringBuilder();
				// Each writer gets its own control, so the four outputs are separated by
				// "\n----\n" and a fifth part holds the refusal of a plain String.
				for (Object writer : new Object[] { new WordDocumentWriter(), new WordDocument(), new WorkbookWriter(), new Workbook() }) {
					FileMakerCtrl ctrl = new FileMakerCtrl(req);
					ctrl.setWriter(writer);
					ctrl.fillDocument("tpl/report.doc", DocumentOpenType.Word);
					html.append(ctrl.getHtml()).append("\n----\n");
				}
				try {
					new FileMakerCtrl(req).setWriter("not a writer");
				} catch (Exception e) {
					html.append("error: ").append(e.getMessage());
				}
				return html.toString();
			// Reached for "pdf" and any other unmatched value.
			default:
				PDFCtrl pdf = new PDFCtrl(req);
				pdf.setTheme(ThemeType.Office2010);
				pdf.setMenubar(true);
				pdf.addCustomToolButton("Print", "doPrint()", 6);
				pdf.webOpen("files/a.pdf");
				return pdf.getHtml();
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		app.stop();
	}

	/**
	 * Fails on any non-200 status with the body as the message.
	 */
	static String page(String ctrl) throws Exception {
		String[] r = app.request("GET", "/doc/page.jsp?ctrl=" + ctrl, null, null);
		assertEquals("200", r[0], r[1]);
		return r[1];
	}

	@Test
	void fileMakerCtrlFillsAWordTemplate() throws Exception {
		String html = page("filemaker");
		assertTrue(html.contains("<poapi id='filemakerctrl'"), html);
		String xml = ExampleApp.viewState(html, "__VIEWSTATEPOCTRL");
		// The template path is resolved against /doc/ and the title is stored Base64-encoded.
		assertTrue(xml.contains("/doc/tpl/report.doc"), xml);
		assertTrue(xml.contains("/doc/保存.jsp"), xml);
		assertTrue(xml.contains(PoUtils.toBase64("Report")), xml);
	}

	@Test
	void saveFilePageStartingWithHttpIsRefused() throws Exception {
		String html = page("filemaker-http");
		// The refusal reaches the client as the text the page wrote after "error: ".
		assertTrue(html.startsWith("error: PageOffice服务器端只支持"), html);
	}

	@Test
	void pdfCtrlOpensAPdfWithButtonAndTheme() throws Exception {
		String xml = ExampleApp.viewState(page("pdf"), "__VIEWSTATEPOCTRL");
		assertTrue(xml.contains("/doc/files/a.pdf"), xml);
		assertTrue(xml.contains("doPrint()"), xml);
		// The XML stores settings as numbers: Office2010 as 2 and the enabled menubar as 1.
		assertTrue(xml.contains("<Theme>2</Theme>"), xml);
		assertTrue(xml.contains("<Menubar>1</Menubar>"), xml);
	}

	@Test
	void fileMakerCtrlPhp() {
		FileMakerCtrlPHP fm = new FileMakerCtrlPHP();
		// With no request, the script name supplies the folder, so "tpl/report.doc" resolves to
		// "/doc/tpl/report.doc".
		fm.setPHP_SCRIPT_NAME("/doc/page.php");
		fm.setServerPage("/poserver.zz");
		fm.setSaveFilePage("save.php");
		fm.fillDocument("tpl/report.doc", DocumentOpenType.Word);
		String xml = ExampleApp.viewState(fm.getHtml(), "__VIEWSTATEPOCTRL");
		assertTrue(xml.contains("/doc/tpl/report.doc"), xml);
		assertTrue(xml.contains("/doc/save.php"), xml);
	}

	@Test
	void pdfCtrlPhp() {
		PDFCtrlPHP pdf = new PDFCtrlPHP();
		pdf.setPHP_SCRIPT_NAME("/doc/page.php");
		// CustomStyle appears as Theme 0 in the XML checked below.
		pdf.setPHP_HTTP_HOST("localhost:8080");
		pdf.setServerPage("/poserver.zz");
		pdf.setTheme(ThemeType.CustomStyle);
		pdf.addCustomToolButton("Print", "doPrint()", 6);
		pdf.webOpen("files/a.pdf");
		String xml = ExampleApp.viewState(pdf.getHtml(), "__VIEWSTATEPOCTRL");
		assertTrue(xml.contains("/doc/files/a.pdf"), xml);
		assertTrue(xml.contains("doPrint()"), xml);
		assertTrue(xml.contains("<Theme>0</Theme>"), xml);
	}

	@Test
	void pageOfficeCtrlPhpOpensAndCompares() {
		PageOfficeCtrlPHP po = new PageOfficeCtrlPHP();
		po.setPHP_SCRIPT_NAME("/doc/page.php");
		po.setPHP_HTTP_HOST("localhost:8080");
		po.setServerPage("/poserver.zz");
		po.webOpen("files/a.doc", OpenModeType.docNormalEdit, "Tom");
		String xml = ExampleApp.viewState(po.getHtml(), "__VIEWSTATEPOCTRL");
		assertTrue(xml.contains("docNormalEdit") && xml.contains("/doc/files/a.doc"), xml);
		PageOfficeCtrlPHP cmp = new PageOfficeCtrlPHP();
		cmp.setPHP_SCRIPT_NAME("/doc/page.php");
		cmp.setPHP_HTTP_HOST("localhost:8080");
		cmp.setServerPage("/poserver.zz");
		// Both compared files are resolved against the script's folder and appear in one view
		// state.
		cmp.wordCompare("files/a.doc", "files/b.doc", OpenModeType.docReadOnly, "Tom");
		xml = ExampleApp.viewState(cmp.getHtml(), "__VIEWSTATEPOCTRL");
		assertTrue(xml.contains("/doc/files/a.doc") && xml.contains("/doc/files/b.doc"), xml);
	}

	@Test
	void setWriterAppendsWhatEachWriterGenerationEmits() throws Exception {
		// Splitting gives five parts: one per writer in array order, then the error text.
		String[] parts = page("writers").split("\n----\n");
		// the Word writers answer the controls' (hidden) key with their class name
		assertTrue(parts[0].contains("</p></div>") && parts[0].contains(WordDocumentWriter.class.getName()), parts[0]);
		assertTrue(parts[1].contains(WordDocument.class.getName()), parts[1]);
		// the workbook writers answer it with their view state
		assertTrue(ExampleApp.viewState(parts[2], "__VIEWSTATEPOXLS").contains("<ExcelWriter>"), parts[2]);
		assertTrue(ExampleApp.viewState(parts[3], "__VIEWSTATEPOXLS").contains("<ExcelWriter>"), parts[3]);
		// The refusal message starts with the rejected object's class name.
		assertTrue(parts[4].startsWith("error: java.lang.String"), parts[4]);
	}

	/**
	 * Builds a save body: "POST" and CRLF, a File1 element whose content and local name are
	 * Base64, FileSize as the content's character count, one HTML field with Base64 id and value,
	 * and Base64 document text. The field value is URL-encoded before Base64, so "My%20doc" is
	 * read back as "My doc".
	 */
	static String saveBody(String fileName, String content) {
		return "POST\r\n<File1 dt:dt=\"bin.base64\" FileName=\"" + fileName + "\" LocalFileName=\"" + PoUtils.toBase64("C:\\docs\\" + fileName)
				+ "\" HtmlFolder=\"\" FileSize=\"" + content.length() + "\">" + PoUtils.toBase64(content)
				+ "\r\n</File1><HTMLFields><Field Id=\"" + PoUtils.toBase64("TITLE") + "\">" + PoUtils.toBase64("My%20doc")
				+ "</Field></HTMLFields><DocumentText>" + PoUtils.toBase64("body text") + "</DocumentText></root>";
	}

	@Test
	void fileSaverPhpSavesTheFileAndReadsFields(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		FileSaverPHP saver = new FileSaverPHP();
		// load must come first; the getters and saveToFile read what it parsed from the body.
		saver.load(saveBody("a.doc", "hello"));
		assertEquals("a.doc", saver.getFileName());
		saver.saveToFile(dir.resolve("a.doc").toString());
		assertEquals("hello", Files.readString(dir.resolve("a.doc")));
		// The field was sent with id TITLE, yet the lookup by "title" finds it.
		assertEquals("My doc", saver.getFormField("title"));
		assertEquals("body text", saver.getDocumentText());
		assertEquals("<!--PageOffice_ServerPage_SaveOK_6E93-->", saver.close());
	}

	@Test
	void fileSaverPhpRefusesOtherBodies() {
		// A body as short as "short" is refused outright.
		assertThrows(Exception.class, () -> new FileSaverPHP().load("short"));
		// A reader body is refused with a message that names WordDocumentReader, and a save body
		// for an .exe name is refused as well.
		Exception e = assertThrows(Exception.class, () -> new FileSaverPHP().load("POST\r\n<WordReader>xxxxxxxxxxxxxxxxxxxxxxxx</WordReader>\r\n"));
		assertTrue(e.getMessage().contains("WordDocumentReader"));
		assertThrows(Exception.class, () -> new FileSaverPHP().load(saveBody("a.exe", "x")));
	}
}
