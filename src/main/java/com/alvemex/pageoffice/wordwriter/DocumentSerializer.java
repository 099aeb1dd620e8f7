/*
 * Writes a DOM tree as XML text to an output stream in UTF-8, so that WordDocument can embed it in
 * a page. serializeNode starts at the document node and recurses through elements and their
 * children. It prints an XML declaration first, writes attributes in name order through
 * sortAttributes, and passes text and attribute values through escapeXml. All output goes through
 * the one PrintWriter made in the constructor, which is flushed after each node, so the bytes are
 * in the stream once the call returns.
 */
package com.alvemex.pageoffice.wordwriter;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines code to serialize a DOM tree of a
 * WordDocument.
 */

final class DocumentSerializer {

	public DocumentSerializer(OutputStream aOutputStream) {
		// The writer encodes as UTF-8, which matches the encoding named in the declaration printed
		// for a document node. It is never closed here, so the caller owns the underlying stream.
		fPrinter = new PrintWriter(new OutputStreamWriter(aOutputStream, StandardCharsets.UTF_8));
	}

	/**
	 * Handles one node according to its DOM type and recurses into element children. Node types
	 * not listed below, such as comments, print nothing. A null node returns at once, which also
	 * covers a document with no root element.
	 */
	public final void serializeNode(Node node, String text, int ConsoleTabIndex) {
		if (node == null)
			return;
		String ConsoleTabStr = "";
		for (int i = 0; i < ConsoleTabIndex; i++)
			ConsoleTabStr += "";
		short type = node.getNodeType();
		switch (type) {
		// print document
		case Node.DOCUMENT_NODE: {
			// The declaration is printed with no newline, and then only the root element is
			// serialized, so nodes beside the root, such as top-level processing instructions, are
			// not written.
			fPrinter.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			serializeNode(((Document) node).getDocumentElement(), null, 0);
			fPrinter.flush();
			break;
		}
		// print element with attributes
		case Node.ELEMENT_NODE: {
			fPrinter.print(ConsoleTabStr + '<');
			fPrinter.print(node.getNodeName());
			Attr attrs[] = sortAttributes(node.getAttributes());
			for (int i = 0; i < attrs.length; i++) {
				Attr attr = attrs[i];
				// Attributes with an empty value are left out entirely, so an attribute set to an
				// empty string does not appear in the output.
				if (attr.getNodeValue().length() > 0) {
					fPrinter.print(' ');
					fPrinter.print(attr.getNodeName());
					fPrinter.print("=\"");
					fPrinter.print(escapeXml(attr.getNodeValue()));
					fPrinter.print('"');
				}
			}
			// The start tag is always closed with '>' and matched by an explicit end tag after the
			// switch, so even an empty element comes out as a start and end tag pair rather than a
			// self-closing tag.
			fPrinter.print('>');
			NodeList children = node.getChildNodes();
			if (children != null) {
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					serializeNode(children.item(i), null, ConsoleTabIndex + 2);
				}
			}
			break;
		}
		// handle entity reference nodes
		case Node.ENTITY_REFERENCE_NODE: {
			fPrinter.print('&');
			fPrinter.print(node.getNodeName());
			fPrinter.print(';');
			break;
		}
		// print cdata sections
		case Node.CDATA_SECTION_NODE: {
			fPrinter.print(ConsoleTabStr + "<![CDATA[");
			// CDATA content is printed as it is, without escaping; the section delimiters enclose
			// it.
			fPrinter.print(node.getNodeValue());
			fPrinter.print("]]>");
			break;
		}
		// print text
		case Node.TEXT_NODE: {
			// Text made only of whitespace is dropped. Any other text is printed escaped, with its
			// whitespace intact.
			if (node.getNodeValue().trim().length() > 0)
				fPrinter.print(ConsoleTabStr + escapeXml(node.getNodeValue()));
			break;
		}
		// print processing instruction
		case Node.PROCESSING_INSTRUCTION_NODE: {
			fPrinter.print(ConsoleTabStr + "<?");
			fPrinter.print(node.getNodeName());
			String data = node.getNodeValue();
			if (data != null && data.length() > 0) {
				fPrinter.print(' ');
				fPrinter.print(data);
			}
			fPrinter.print("?>");
			break;
		}
		}
		// The end tag is printed here, after the switch, so it follows all the children written
		// inside the element case.
		if (type == Node.ELEMENT_NODE) {
			fPrinter.print(ConsoleTabStr + "</");
			fPrinter.print(node.getNodeName());
			fPrinter.print('>');
		}
		fPrinter.flush();
	}

	/**
	 * Copies the attributes into an array and selection-sorts it by name with String.compareTo,
	 * which orders by UTF-16 code units, so uppercase names come before lowercase ones: for
	 * example Name, Value, id. A null map yields an empty array.
	 */
	private static Attr[] sortAttributes(NamedNodeMap attrs) {

		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		for (int i = 0; i < len - 1; i++) {
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++) {
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0) {
					name = curName;
					index = j;
				}
			}
			if (index != i) {
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}

		return (array);

	}

	/**
	 * Replaces <, >, & and the double quote with entity references and copies every other
	 * character unchanged, so the result fits both element text and a double-quoted attribute
	 * value. Null gives an empty string.
	 */
	private static String escapeXml(String aString) {
		StringBuffer stringBuffer = new StringBuffer();
		int stringLength = (aString != null) ? aString.length() : 0;
		for (int index = 0; index < stringLength; index++) {
			char charAt = aString.charAt(index);
			switch (charAt) {
			case '<': {
				stringBuffer.append("&lt;");
				break;
			}
			case '>': {
				stringBuffer.append("&gt;");
				break;
			}
			case '&': {
				stringBuffer.append("&amp;");
				break;
			}
			case '"': {
				stringBuffer.append("&quot;");
				break;
			}
			default: {
				stringBuffer.append(charAt);
			}
			}
		}
		return stringBuffer.toString();

	}

	private PrintWriter fPrinter;

}
