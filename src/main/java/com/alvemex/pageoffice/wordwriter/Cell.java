/*
 * Builds one Cell element inside a table element and records on it the cell's value, vertical
 * alignment and merge requests as attributes. Table.openCellRC creates and caches instances, so
 * each row and column pair gets one object and one appended element. setValue rewrites a local
 * file path found by WordStringUtils.extractTagContent into a server-page address before encoding.
 * The lazily created Font, ParagraphFormat, Shading and Border all receive this same document and
 * cell element.
 */
package com.alvemex.pageoffice.wordwriter;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Cell {
	
    private Document doc;
    private Element cellElement;
    private Element parent;
    /** 文本内容 */
    protected String m_value;
    /** 单元格所在行 */
    protected int m_Row;
    /** 单元格所在列 */
    protected int m_Col;
    /** 填充内容在Word中的字体属性 */
    private Font font;
    /** 填充内容在Word中的段落属性 */
    private ParagraphFormat paragraphFormat;
    /** 填充内容在Word中的表格底纹属性 */
    private Shading shading;
    /** 单元格内容的垂直对齐方式 */
    private WdCellVerticalAlignment verticalAlignment;
    /** 单元格四个边框的线型、线粗、颜色 */
    private Border border;


    /**
     * 构造函数（用来创建一个单元格）
     *
     * @param document XML文档
     * @param parent 单元格标签的上级标签
     */
    Cell(Document document, Element parent, int row, int col) {
        this.doc = document;
        this.parent = parent;
        this.m_value = "";
        this.m_Row = row;
        this.m_Col = col;
        this.font = null;
        this.paragraphFormat = null;
        this.shading = null;
        this.verticalAlignment = WdCellVerticalAlignment.wdCellAlignVerticalTop;
        this.border = null;

        // Row and Col are written at once, so the element names its position even if nothing else
        // is ever set; Table reads m_Row and m_Col to find this cell again and for row insert or
        // remove requests.
        this.cellElement = this.doc.createElement("Cell");
        this.cellElement.setAttribute("Row", String.valueOf(row));
        this.cellElement.setAttribute("Col", String.valueOf(col));
        parent.appendChild(this.cellElement);
    }

    /**
     * 替换 word 文档指定内容为 RTF 格式的文本或者图片
     *
     * @param value RTF/图片路径
     */
    public void setValue(String value) {
        try {
            // An empty value is stored as "~E$" and skips the path handling below; a null value
            // throws NullPointerException here, which rethrow passes on unchanged.
            if (value.equals("")) {
                m_value = "~E$";
            } else {
                m_value = value;

                String fullPath;
                if (!(fullPath = WordStringUtils.extractTagContent(value)).equals("")) {
                    int i = fullPath.indexOf(":\\");
                    if (i < 0) {
                        i = fullPath.indexOf("file://");
                    }

                    if (i >= 0) {
                        //表示取到的是本地路径
                        String localPath = fullPath;
                        int j = fullPath.indexOf("file://");
                        if (j >= 0) {
                            localPath = localPath.substring(7);
                        }

                        j = localPath.lastIndexOf("/");
                        int backslashPos = localPath.lastIndexOf("\\");
                        if (j < backslashPos) {
                            j = backslashPos;
                        }
                        String fileName = localPath.substring(j + 1);

                        File file = new File(localPath); //校验路径有效性
                        if (!file.exists()) {
                            throw new Exception("服务器磁盘文件 \"" + localPath + "\" 不存在。");
                        }

                        String id = WordStringUtils.encodeViewState("file=" +
                                                  WordStringUtils.copyToTempFile(localPath) +
                                                  "&contenttype=application/octet-stream&filename=" +
                                                  fileName);
                        // After these replacements the id holds no '+', '/' or '=', characters
                        // that carry meaning in a URL query string.
                        id = id.replace("+", "-A");
                        id = id.replace("/", "-S");
                        id = id.replace("=", "-X");
                        // Every occurrence of the path inside the value is swapped for the
                        // server-page address, so the surrounding tag text is kept.
                        m_value = m_value.replace(fullPath,"{POServerPage}?pgop=opendiskdoc&id=" + id);
                    }
                }
            }
            // m_value now holds the encoded text rather than what the caller passed; each call
            // replaces the Value attribute.
            m_value = WordStringUtils.encodeBase64(m_value);
            this.cellElement.setAttribute("Value", m_value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * 填充内容在Word中的字体属性
     */
    public Font getFont() {
        if (font == null) {
            font = new Font(doc, cellElement);
        }
        return font;
    }

    /**
     * 填充内容在Word中的段落属性
     */
    public ParagraphFormat getParagraphFormat() {
        if (paragraphFormat == null) {
            paragraphFormat = new ParagraphFormat(doc, cellElement);
        }
        return paragraphFormat;
    }

    /**
     * 填充内容在Word中的表格底纹属性
     */
    public Shading getShading() {
        if (shading == null) {
            shading = new Shading(doc, cellElement);
        }
        return shading;
    }

    /**
     * 单元格四个边框的线型、线粗、颜色
     */
    public Border getBorder() {
        if (border == null) {
            border = new Border(doc, cellElement);
        }
        return border;
    }


    /**
     * 设置单元格内容的垂直对齐方式
     */
    public void setVerticalAlignment(WdCellVerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        // Top writes "0", Center "1" and Bottom "3"; any other constant falls to default and keeps
        // "0".
        String align = "0";
        switch (this.verticalAlignment) {

        case wdCellAlignVerticalTop:
            align = "0";
            break;
        case wdCellAlignVerticalCenter:
            align = "1";
            break;
        case wdCellAlignVerticalBottom:
            align = "3";
            break;
        default:
            break;
        }
        this.cellElement.setAttribute("VerticalAlignment", align);
    }

    /**
     * 用来合并单元格
     * 
     * @param mergeToRow 合并到的行
     * @param mergeToCol 合并到的列
     */
    public void mergeTo(int mergeToRow, int mergeToCol) {
        // A separate Cell element with this cell's Row and Col plus the merge target is inserted
        // just before this cell's own element, which stays in place; each call inserts one more
        // element.
        Element mergeElement = this.doc.createElement("Cell");
        mergeElement.setAttribute("Row", String.valueOf(m_Row));
        mergeElement.setAttribute("Col", String.valueOf(m_Col));
        this.parent.insertBefore(mergeElement, this.cellElement);
        mergeElement.setAttribute("MergeToRow", String.valueOf(mergeToRow));
        mergeElement.setAttribute("MergeToCol", String.valueOf(mergeToCol));
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave without a throws clause; the
        // method never returns, and its return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
