/*
 * Reads one submitted data region from a DOM element. The Value attribute is decoded once at
 * construction, while getName decodes the stored name on every call and drops its first three
 * characters. getFileBytes decodes the element's first child text with commons-codec Base64.
 * getTables and getShapes wrap the children of the first Tables or Shapes element on their first
 * call and cache the lists, which openTable and openShape index from 1.
 */
package com.alvemex.pageoffice.word;

import org.apache.commons.codec.binary.Base64;

import java.util.ArrayList;

public class DataRegionReader {

	private ArrayList tables = null;
	private ArrayList shapes = null;
	String name;
	private String value;	
	private org.w3c.dom.Node node;
	
	/**
	 * name is kept as given and decoded on demand. The Value attribute is decoded now, and
	 * a missing one becomes "".
	 */
	DataRegionReader(org.w3c.dom.Node node, String name) {
		this.name = name;
		this.node = node;
		this.value = "";
		String str = ((org.w3c.dom.Element)node).getAttribute("Value");
		if (str != null) {
			this.value = EncodingUtil.decodeBase64(str);
		}
	}

	public String getName() {
		String str = EncodingUtil.decodeBase64(name);
		// A decoded name shorter than three characters makes substring throw
		// StringIndexOutOfBoundsException.
		return str.substring(3);
	}

	public String getValue() {
		return value;
	}

	public byte[] getFileBytes() {
		byte[] fileBytes = null;
		// Any exception here, such as a missing first child, is swallowed and null is returned.
		try {
			String fileString = ((org.w3c.dom.Element) node).getFirstChild().getNodeValue();
			fileBytes = Base64.decodeBase64(fileString);
		} catch (Exception ex) {
		}
		return fileBytes;
	}

	public ArrayList getTables() {
		if (tables == null) {
			tables = new ArrayList();
			org.w3c.dom.NodeList nd = ((org.w3c.dom.Element) node).getElementsByTagName("Tables");
			if (nd.getLength() > 0) {
				org.w3c.dom.Node pt = nd.item(0);
				org.w3c.dom.NodeList pts = pt.getChildNodes();
				if (pts.getLength() > 0) {
					// Every child node is wrapped whatever its DOM node type, and the list is
					// built only once per reader.
					for (int i = 0; i < pts.getLength(); i++) {
						pt = pts.item(i);
						WordTableReader table = new WordTableReader(pt);
						tables.add(table);
					}
				}
			}
		}
		return tables;
	}

	public ArrayList getShapes() {
		if (shapes == null) {
			shapes = new ArrayList();
			org.w3c.dom.NodeList nd = ((org.w3c.dom.Element) node).getElementsByTagName("Shapes");
			if (nd.getLength() > 0) {
				org.w3c.dom.Node pt = nd.item(0);
				org.w3c.dom.NodeList pts = pt.getChildNodes();
				if (pts.getLength() > 0) {
					for (int i = 0; i < pts.getLength(); i++) {
						pt = pts.item(i);
						WordShapeReader table = new WordShapeReader(pt);
						shapes.add(table);
					}
				}
			}
		}
		return shapes;
	}

	public WordTableReader openTable(int index) {
		try {
			// Indexes run from 1 to size, so with three tables both 0 and 4 throw; calling
			// getTables first fills this.tables before the get below.
			if (index > this.getTables().size() || index <= 0) {
				Exception e;
				String info = "index = \"" + index + "\" 的表格不存在。";
				e = new Exception(info);
				throw e;
			}
			return (WordTableReader) this.tables.get(index - 1);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	public WordShapeReader openShape(int index) {
		try {
			if (index > this.getShapes().size() || index <= 0) {
				Exception e;
				String info = "index = \"" + index + "\" 的Shape不存在。";
				e = new Exception(info);
				throw e;
			}
			return (WordShapeReader) this.shapes.get(index - 1);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
