/*
 * Wraps one cell element of a parsed data-region document for reading. The constructor copies its
 * R, C and V attributes, and getValue Base64-decodes V on each call. getShapes lazily wraps the
 * children of the first nested Shapes element in WordShapeReader objects, and openShape serves
 * them by 1-based position.
 */
package com.alvemex.pageoffice.word;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordCellReader {
    private Node node;
    int rowIndex;
    int columnIndex;
    private String value;
    private ArrayList shapes = null;
	
	WordCellReader(Node node){
		this.node=node;
		// These defaults are overwritten at once. A missing or non-numeric R or C attribute makes
		// parseInt throw NumberFormatException, because DOM getAttribute returns an empty string
		// for an absent attribute.
		this.rowIndex=1;
	    this.columnIndex=1;	
		this.value="";
		this.rowIndex=Integer.parseInt(((Element) this.node).getAttribute("R"));
		this.columnIndex=Integer.parseInt(((Element) this.node).getAttribute("C"));	
		this.value=((Element) this.node).getAttribute("V");
	}
	
	public ArrayList getShapes(){
		// The list is built once and cached. Every child node of Shapes, including whitespace text
		// nodes, becomes a WordShapeReader.
		if(shapes == null){
			shapes=new ArrayList();
			NodeList shapeNodes = ((Element) this.node)
					.getElementsByTagName("Shapes");
			NodeList shapes;
			if(shapeNodes.getLength()>0){
				shapes = shapeNodes.item(0).getChildNodes();
				if(shapes.getLength()>0){
					Node shapeNode;
					WordShapeReader wordShapeReader;
					for(int i = 0;i<shapes.getLength();i++){
						shapeNode = shapes.item(i);
						wordShapeReader=new WordShapeReader(shapeNode);
						this.shapes.add(wordShapeReader);
					}
				}
			}
		}
		return shapes;
	}
	
	public String getValue() {
        return EncodingUtil.decodeBase64(value);
    }
	
	public int getRowIndex() {
        return rowIndex;
    }
	
	public int getColumnIndex() {
        return columnIndex;
    }
	
    public WordShapeReader openShape(int shapeIndex) {
    	try {
    		// Positions are 1-based: with three shapes, index 1 returns list item 0, while 0 or 4
    		// throws.
    		if (shapeIndex > this.getShapes().size() || shapeIndex<=0)
    			throw new Exception("index = \"" + shapeIndex + "\" 的Shape不存在。");
    		return (WordShapeReader)shapes.get(shapeIndex-1);
    	} catch (Throwable ex) {
    		throw sneakyThrow(ex);
    	}
    }

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
