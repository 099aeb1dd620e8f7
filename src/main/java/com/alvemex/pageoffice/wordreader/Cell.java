/*
 * Wraps one cell element of a parsed reader document, exposing its row, column and text and the
 * shapes nested inside it. The coordinates and raw value are read from attributes once, at
 * construction. The text is Base64-decoded on each getValue call. The shape list is built on first
 * use and then cached, and openShape relies on getShapes having filled that field.
 */
package com.alvemex.pageoffice.wordreader;

import java.util.ArrayList;

@Deprecated
public class Cell {

	int rowIndex;
	int columnIndex;

	private ArrayList shapes = null;
	private String value;	
	private org.w3c.dom.Node node;

	Cell(org.w3c.dom.Node  node) {
		this.node = node;
		this.rowIndex = 1;
		this.columnIndex = 1;
		this.value = "";

		// A missing attribute comes back as an empty string, so parseInt throws here; the defaults
		// of 1 above are always overwritten when construction succeeds.
		String str = ((org.w3c.dom.Element) this.node).getAttribute("R");
		this.rowIndex = Integer.parseInt(str);
		str = ((org.w3c.dom.Element) this.node).getAttribute("C");
		this.columnIndex = Integer.parseInt(str);
		this.value = ((org.w3c.dom.Element) this.node).getAttribute("V");
	}
	
	public ArrayList getShapes() {
		if (shapes == null) {
			shapes = new ArrayList();
			org.w3c.dom.NodeList nd = ((org.w3c.dom.Element) node).getElementsByTagName("Shapes");
			if (nd.getLength() > 0) {
				org.w3c.dom.Node pt = nd.item(0);
				nd = pt.getChildNodes();
				if (nd.getLength() > 0) {
					for (int i = 0; i < nd.getLength(); i++) {
						pt = nd.item(i);
						Shape table = new Shape(pt);
						shapes.add(table);
					}
				}
			}
		}
		return shapes;
	}

	public String getValue() {
		return TextCodec.decode(value);
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}
	
	public Shape openShape(int index) {
		try {
			// Indexes are 1-based: index 1 maps to list position 0, while 0, negatives or anything
			// past the size throw.
			if (index > this.getShapes().size() || index <= 0) {
				Exception e;
				String info = "index = \"" + index + "\" 的Shape不存在。";
				e = new Exception(info);
				throw e;
			}
			return (Shape) this.shapes.get(index - 1);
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
