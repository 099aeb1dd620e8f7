/*
 * Serializes a W3C DOM tree to XML text on an output stream, and provides static helpers for UTF-8
 * Base64 conversion, a byte-shifting view state encoder and pulling text out of bracketed tags.
 * write and writeIndented both enter writeNode, which walks children depth first and prints each
 * node's markup to the one shared PrintWriter, flushing as it goes. Attributes come out in name
 * order through sortedAttributes, and attribute values and text pass through escapeXml.
 */
package com.alvemex.pageoffice.wordwriter;

import org.apache.commons.codec.binary.Base64;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlWriter {

	static String encodeBase64Utf8(String value)
			throws UnsupportedEncodingException {
		byte[] strUtf8 = value.getBytes("UTF-8");
		value = Base64.encodeBase64String(strUtf8);

		return value;
	}

	static String decodeBase64Utf8(String value)
			throws UnsupportedEncodingException {
		// Inverse of encodeBase64Utf8: Base64 text back to bytes, then those bytes read as UTF-8.
		byte[] strUtf8 = Base64.decodeBase64(value);
		value = new String(strUtf8, 0, strUtf8.length, "UTF-8");

		return value;
	}

	static String encodeViewState(String viewStateSrc) {
		byte[] srcBytes = viewStateSrc.getBytes();
		byte[] destBytes = new byte[srcBytes.length];
		// Each byte is shifted by its index parity before Base64: odd positions lose 2, even
		// positions lose 3 and are then XORed with 0x49; the cast keeps the result within one
		// byte.
		for (int i = 0; i < srcBytes.length; i++) {
			if (i % 2 != 0) {// odd index
				destBytes[i] = (byte) (srcBytes[i] - 2);
			} else {// even index
				destBytes[i] = (byte) ((srcBytes[i] - 3) ^ 0x49);
			}
		}

		return Base64.encodeBase64String(destBytes);
	}
	
	/**
	 * Matching ignores case but the returned text keeps its original case, and the opening tag
	 * must start at index 0; with no match the result is an empty string.
	 */
	static String extractTagContent(String tagText) {
		String tagContent = "";
		String lowerTagText = tagText.toLowerCase();			

		if ((lowerTagText.indexOf("[image]") == 0 || lowerTagText.indexOf("[image ") == 0)
				&& lowerTagText.indexOf("[/image]") > 7) {
			
			// The content starts after the first ']' found from index 6, so attributes are allowed
			// in the opening tag: for "[image width=5]a.png[/image]" that ']' is at 14 and
			// "[/image]" at 20, giving "a.png".
			tagContent = tagText
					.substring(1 + lowerTagText.indexOf(']', 6), lowerTagText
							.indexOf("[/image]"));
		} else if (lowerTagText.indexOf("[word]") == 0
				&& lowerTagText.indexOf("[/word]") > 6) {
			tagContent = tagText.substring(6, lowerTagText.indexOf("[/word]"));
		} else if (lowerTagText.indexOf("[excel]") == 0
				&& lowerTagText.indexOf("[/excel]") > 7) {
			tagContent = tagText.substring(7, lowerTagText.indexOf("[/excel]"));
		}
		return tagContent;
	}

	/**
	 * Shared by every writeNode call, so nested output lands in document order on one stream.
	 */
	PrintWriter writer;

	public XmlWriter(OutputStream out) {
		this.writer = new PrintWriter(out);
	}

	public void write(Node node) {
		writeNode(node, null, 0);
	}

	public void writeIndented(Node node, int indent) {
		writeNode(node, null, indent);
	}

	public void writeNode(Node node, String nsp, int indent) {
		if (node == null) {
			return;
		}
		String spacer = "";
		for (int i = 0; i < indent; i++) {
			spacer += "";
		}

		switch (node.getNodeType()) {
		// write a document
		case Node.DOCUMENT_NODE:
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// The prolog is written first, then only the root element; other top-level nodes of
			// the document are not visited.
			writeIndented(((Document) node).getDocumentElement(), 0);

			writer.flush();
			break;

		// write the element
		case Node.ELEMENT_NODE:
			// write the element header
			String name = node.getNodeName();
			writer.print(spacer + "<");
			writer.print(name);

			// write out the element attributes
			Attr[] attrs = sortedAttributes(node.getAttributes());
			for (int i = 0; i < attrs.length; i++) {
				Attr attr = (Attr) attrs[i];
				// Attributes whose value is empty are left out of the output entirely.
				if (attr.getNodeValue().length() > 0) {
					writer.print(' ');
					writer.print(attr.getNodeName());
					writer.print("=\"");
					writer.print(escapeXml(attr.getNodeValue()));
					writer.print('"');
				}
			}

			writer.print('>');
			// write out the element children
			NodeList children = node.getChildNodes();
			if (children != null) {
				int len = children.getLength();
				for (int i = 0; i < len; i++) {
					writeIndented(children.item(i), indent + 2);
				}
			}
			break;

		// handle entity reference nodes
		case Node.ENTITY_REFERENCE_NODE:
			writer.print('&');
			writer.print(node.getNodeName());
			writer.print(';');
			break;

		// print cdata sections
		case Node.CDATA_SECTION_NODE:
			writer.print(spacer + "<![CDATA[");
			// CDATA content is written raw, without escapeXml.
			writer.print(node.getNodeValue());
			writer.print("]]>");
			break;

		// print text
		case Node.TEXT_NODE:
			// Text that is only whitespace is dropped, so formatting whitespace in the source does
			// not reach the output.
			if (node.getNodeValue().trim().length() > 0)
				writer.print(spacer + escapeXml(node.getNodeValue()));
			break;

		// print processing instruction
		case Node.PROCESSING_INSTRUCTION_NODE:
			writer.print(spacer + "<?");
			writer.print(node.getNodeName());
			String text = node.getNodeValue();
			if (text != null && text.length() > 0) {
				writer.print(' ');
				writer.print(text);
			}
			writer.print("?>");
			break;
		}

		// The closing tag is written here, after the switch, so it follows all the recursively
		// written children.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			writer.print(spacer + "</");
			writer.print(node.getNodeName());
			writer.print('>');
		}

		writer.flush();
	}

	// Protected methods

	/** Returns a sorted list of attributes. */
	protected static Attr[] sortedAttributes(NamedNodeMap attrs) {
		// A null map yields an empty array, so callers can loop without a null check.
		int len = (attrs != null) ? attrs.getLength() : 0;
		Attr array[] = new Attr[len];
		for (int i = 0; i < len; i++) {
			array[i] = (Attr) attrs.item(i);
		}
		// Selection sort by String.compareTo, which orders names by UTF-16 code unit, so uppercase
		// names sort before lowercase ones.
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

	protected static String escapeXml(String s) {
		StringBuffer str = new StringBuffer();
		// A null input is treated as empty and returns "".
		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '&':
				str.append("&amp;");
				break;
			case '"':
				str.append("&quot;");
				break;
			default:
				str.append(ch);
			}
		}
		return (str.toString());
	}

}
