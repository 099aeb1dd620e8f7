/*
 * Records table edits as a "Table" element with an Index attribute inside a shared DOM document.
 * Each setting is written as an attribute and each row operation as a child element. Cell, column
 * and row writers are created on first request, cached in lists and returned again for later
 * requests with the same coordinates, so repeated opens reuse one writer instead of adding
 * another. Enum settings are stored by ordinal, and every setter overwrites its attribute, so the
 * last call wins.
 */
package com.alvemex.pageoffice.word;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordTableWriter
{
    private Document m_Document;
    private Element m_Element;
    private int m_Index;
    /**
     * These caches are searched newest first by coordinates or index, and entries are never
     * removed.
     */
    private ArrayList m_CellWriteres = new ArrayList();
    private ArrayList m_ColumnWriters = new ArrayList();
    private ArrayList m_RowWriters = new ArrayList();
    /**
     * Defaults to auto width and 0, but no attribute is written until the matching setter is
     * called.
     */
    private WdPreferredWidthType m_PreferredWidthType;
    private float m_PreferredWidth;
    /**
     * Created lazily by getBorder, so a table whose border is never requested gets no border
     * writer.
     */
    private WordBorder m_Border;

    WordTableWriter(Document document, Element docElement, int index)
    {
        this.m_Document = document;
        this.m_Index = index;
        this.m_PreferredWidthType = WdPreferredWidthType.wdPreferredWidthAuto;
        this.m_PreferredWidth = 0;
        this.m_Border = null;

        // 创建Table元素
        this.m_Element = this.m_Document.createElement("Table");
        // The element is attached to the given parent at construction, so tables appear in the
        // document in the order their writers are created.
        this.m_Element.setAttribute("Index", String.valueOf(index));
        docElement.appendChild(this.m_Element);
    }

    final void setDimensions(int rows, int columns,
            WdAutoFitBehavior autoFitBehavior)
    {
        // Calling again replaces these three attributes rather than adding new ones.
        this.m_Element.setAttribute("NumRows", String.valueOf(rows));
        this.m_Element.setAttribute("NumColumns", String.valueOf(columns));
        // Stores the enum ordinal, so the first constant is written as "0".
        this.m_Element.setAttribute("AutoFitBehavior",
                String.valueOf(autoFitBehavior.ordinal()));
    }

    public int getIndex()
    {
        return this.m_Index;
    }

    public WordBorder getBorder()
    {
        // Repeated calls return the same border writer bound to this table element.
        if (this.m_Border == null)
        {
            this.m_Border = new WordBorder(this.m_Document, this.m_Element);
        }
        return this.m_Border;
    }

    /** Set Preferred Width Type */
    public void setPreferredWidthType(WdPreferredWidthType preferredWidthType)
    {
        this.m_PreferredWidthType = preferredWidthType;
        // Unlike the other enum attributes, this one is written as ordinal + 1, so the first
        // constant becomes "1".
        this.m_Element.setAttribute("PreferredWidthType",
                    String.valueOf(this.m_PreferredWidthType.ordinal() + 1));
    }

    /** Set Preferred Width */
    public void setPreferredWidth(float preferredWidth)
    {
        this.m_PreferredWidth = preferredWidth;
        // Written with float-to-string formatting, so 50 becomes "50.0".
        this.m_Element.setAttribute("PreferredWidth",
                String.valueOf(this.m_PreferredWidth));
    }

    /** Get cell writer according row,col */
    public WordCellWriter openCellRC(int row, int col)
    {
        if (this.m_CellWriteres.size() > 0)
        {
            // Scans from the newest writer backward. A new WordCellWriter is built and cached only
            // when no cached writer has the same row and column.
            for (int i = this.m_CellWriteres.size() - 1; i >= 0; i--)
            {
                WordCellWriter writer = (WordCellWriter) this.m_CellWriteres
                        .get(i);
                if ((writer.m_Row == row) && (writer.m_Col == col))
                {
                    return writer;
                }
            }
        }
        WordCellWriter writer = new WordCellWriter(this.m_Document,
                this.m_Element, row, col);
        this.m_CellWriteres.add(writer);
        return writer;
    }

    public void insertRowAfter(WordCellWriter cellWriter)
    {
        // Each call appends a new command element, even for the same cell, so duplicate calls give
        // duplicate elements in call order.
        Element element = this.m_Document.createElement("InsertRowAfter");
        element.setAttribute("Row", String.valueOf(cellWriter.m_Row));
        element.setAttribute("Col", String.valueOf(cellWriter.m_Col));
        this.m_Element.appendChild(element);
    }

    /** Get Column writer */
    public WordColumnWriter openColumn(int index)
    {
        // Uses the same lookup as openCellRC, keyed on the column index.
        if (this.m_ColumnWriters.size() > 0)
        {
            for (int i = this.m_ColumnWriters.size() - 1; i >= 0; i--)
            {
                WordColumnWriter writer = (WordColumnWriter) this.m_ColumnWriters
                        .get(i);
                if (writer.getIndex() == index)
                {
                    return writer;
                }
            }
        }
        WordColumnWriter writer = new WordColumnWriter(this.m_Document,
                this.m_Element, index);
        this.m_ColumnWriters.add(writer);
        return writer;
    }

    /** Get Row writer */
    public WordRowWriter openRow(int index)
    {
        // Uses the same newest-first lookup, keyed on the row index, and creates and caches a
        // writer only on a miss.
        if (this.m_RowWriters.size() > 0)
        {
            for (int i = this.m_RowWriters.size() - 1; i >= 0; i--)
            {
                WordRowWriter writer = (WordRowWriter) (this.m_RowWriters
                        .get(i));
                if (writer.getIndex() == index)
                {
                    return writer;
                }
            }
        }
        WordRowWriter writer = new WordRowWriter(this.m_Document,
                this.m_Element, index);
        this.m_RowWriters.add(writer);
        return writer;
    }

    public void setRowsHeight(float rowsHeight, WdRowHeightRule heightRule)
    {
        this.m_Element.setAttribute("RowsHeight", String.valueOf(rowsHeight));
        this.m_Element
                .setAttribute("HeightRule", String.valueOf(heightRule.ordinal()));
    }

    public void setRowsHeight(float rowsHeight)
    {
        this.m_Element.setAttribute("RowsHeight", String.valueOf(rowsHeight));
        // Without an explicit rule, the height rule is written as the ordinal of wdRowHeightAuto.
        this.m_Element.setAttribute("HeightRule",
                String.valueOf(WdRowHeightRule.wdRowHeightAuto.ordinal()));
    }

    public void setRowsAlignment(WdRowAlignment rowAlignment)
    {
        this.m_Element.setAttribute("RowsAlignment", String.valueOf(rowAlignment.ordinal()));
    }

    public void removeRowAt(WordCellWriter cellWriter)
    {
        // Like insertRowAfter, this records the cell's row and column rather than a row number
        // alone, and appends one element per call.
        Element element = this.m_Document.createElement("RemoveRowAt");
        element.setAttribute("Row", String.valueOf(cellWriter.m_Row));
        element.setAttribute("Col", String.valueOf(cellWriter.m_Col));
        this.m_Element.appendChild(element);
    }
}
