/*
 * Records content and formatting for one table cell as a Cell element with Row and Col attributes,
 * appended to the parent as soon as the writer is built. Later calls only add attributes to that
 * same element, or create helpers that share it. setValue stores a Base64-encoded Value; the font,
 * paragraph, shading and border getters each create their helper once; setVerticalAlignment writes
 * a numeric code. mergeTo adds a separate Cell element in front of this one.
 */
package com.alvemex.pageoffice.word;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordCellWriter {
	private Document document;
	private Element cellElement;
	private Element parentElement;
	protected String m_value;
	protected int m_Row, m_Col;
    private WordFont font;
    private WordParagraphFormat paragraphFormat;
    private WordShading shading;
    private WdCellVerticalAlignment verticalAlignment;
    private WordBorder border;
    
    
	WordCellWriter(Document document, Element parentElement, int row, int col) {
		this.document = document;
		this.parentElement = parentElement;
		m_value = "";
		m_Row = row;
		m_Col = col;
		font = null;
		paragraphFormat = null;
		shading = null;
		verticalAlignment = WdCellVerticalAlignment.wdCellAlignVerticalTop;
		border = null;
		
		cellElement = this.document.createElement("Cell");
		cellElement.setAttribute("Row", String.valueOf(m_Row));
		cellElement.setAttribute("Col", String.valueOf(m_Col));
		parentElement.appendChild(cellElement);
	}
	
	public void setValue(String value) {
		try {
			// An empty string is replaced by a fixed marker before encoding. A null value throws
			// NullPointerException at the equals call.
			if (value.equals(""))
				this.m_value = "~E$";
			else {
				this.m_value = value;
				String url = EncodingUtil.extractTagContent(value);
				if (!url.equals("")) {
					int index = url.indexOf(":\\");
					if (index < 0)
						index = url.indexOf("file://");
					if (index >= 0) {
						String id, docName;
						String s1 = url;
						index = s1.indexOf("file://");
						if (index >= 0)
							s1 = s1.substring(7);
						int i = s1.lastIndexOf("/");
						int j = s1.lastIndexOf("\\");
						if (i < j)
							i = j;
						docName = s1.substring(i + 1);

						File htmlFile = new File(s1);
						// The path must exist on the server's disk, or setValue throws.
						if (!htmlFile.exists())
							throw new Exception("服务器磁盘文件 \"" + s1 + "\" 不存在。");
						
						s1 = "file=" + EncodingUtil.copyToTempFile(s1) + "&"
								+ "contenttype=application/octet-stream&" + "filename=" + docName;
						id = EncodingUtil.encodeShifted(s1);
						// The encoded id has +, / and = rewritten as -A, -S and -X so it can sit
						// in a query string. Every occurrence of the path in the value is then
						// replaced by the {POServerPage} link.
						id = id.replace("+", "-A");
						id = id.replace("/", "-S");
						id = id.replace("=", "-X");
						this.m_value = value.replace(url, "{POServerPage}?pgop=opendiskdoc&id=" + id);
					}
				}

			}
			this.m_value = EncodingUtil.encodeBase64(this.m_value);
			cellElement.setAttribute("Value", this.m_value);
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	public WordFont getFont() {
        if (font == null)
        	font = new WordFont(this.document, cellElement);
        return font;
    }
	
	public WordParagraphFormat getParagraphFormat() {
        if (paragraphFormat == null)
        	paragraphFormat = new WordParagraphFormat(this.document, cellElement);
        return paragraphFormat;
    }
	
	public WordShading getShading() {
        if (shading == null)
        	shading = new WordShading(this.document, cellElement);
        return shading;
    }
	
	public WordBorder getBorder() {
        if (border == null)
        	border = new WordBorder(this.document, cellElement);
        return border;
    }
	
    public void setVerticalAlignment(WdCellVerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        String alignment = "0";
        switch (this.verticalAlignment) {
            case wdCellAlignVerticalTop:
            	 alignment = "0";
                 break;
            case wdCellAlignVerticalCenter:
            	 alignment = "1";
                 break;
            case wdCellAlignVerticalBottom:
            	 // Bottom maps to 3, not 2; any other constant keeps the default 0.
            	 alignment = "3";
                 break;
            default:
                break;
        }
        cellElement.setAttribute("VerticalAlignment", alignment);
    }
    
    public void mergeTo(int row,int col) {
        Element cell = this.document.createElement("Cell");
        cell.setAttribute("Row", String.valueOf(m_Row));
        cell.setAttribute("Col", String.valueOf(m_Col));
        // The merge element repeats this cell's Row and Col and is placed before this cell's own
        // element. Each call adds another such element.
        this.parentElement.insertBefore(cell,this.cellElement);
        cell.setAttribute("MergeToRow", String.valueOf(row));
        cell.setAttribute("MergeToCol", String.valueOf(col));
    }

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
