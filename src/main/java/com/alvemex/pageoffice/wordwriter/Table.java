/*
 * Represents one table inside a data region as a Table element, writing table-wide settings as
 * attributes and adding child elements for cells, columns, rows and row insert or remove requests.
 * openCellRC, openColumn and openRow cache what they create, so repeated calls for the same
 * position reuse one object and one element. Enum settings are written as ordinals, with the
 * preferred width type shifted by one.
 */
package com.alvemex.pageoffice.wordwriter;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Table {

	/**
	 * XML文档
	 */
	private Document document;
	/**
	 * 存放单元格标签的集合
	 */
	private ArrayList cells;
	/**
	 * 存放列标签的集合
	 */
	private ArrayList columns;
	/**
	 * 存放行标签的集合
	 */
	private ArrayList rows;
	/**
	 * 表格元素
	 */
	private Element tableElement;
	/**
	 * 表格索引
	 */
	private int index;
	/**
	 * 设置优选的表格宽度类型
	 */
	private WdPreferredWidthType preferredWidthType;
	/**
	 * 设置优选的表格宽度
	 */
	private float preferredWidth;
	/**
	 * 设置word文档中整个表格四个边框的线型、线粗、颜色
	 */
	private Border border;

	/**
	 * 构造函数（用来创建一个表格）
	 * 
	 * @param document
	 *            XML文档
	 * @param dataRegionElement
	 *            表格标签的上一级标签
	 * @param index
	 *            表格索引
	 */
	Table(Document document, Element dataRegionElement,
			int index) {
		// These lists cache the Cell, Column and Row objects made here; lookups scan them from the
		// end.
		this.cells = new ArrayList();
		this.columns = new ArrayList();
		this.rows = new ArrayList();

		this.document = document;
		this.index = index;
		this.preferredWidthType = WdPreferredWidthType.wdPreferredWidthAuto;
		this.preferredWidth = 0;
		this.border = null;

		this.tableElement = this.document.createElement("Table");
		this.tableElement.setAttribute("Index", String.valueOf(this.index));
		// The element is appended to the region element at once with its index; createTable passes
		// -1.
		dataRegionElement.appendChild(this.tableElement);

	}

	/**
	 * 设置word文档表格的行数、列数及列宽的自适应行为属性
	 * 
	 * @param rows
	 *            表格的行数
	 * @param columns
	 *            表格的列数
	 * @param behavior
	 *            表格的列宽自适应行为
	 */
	final void setDimensions(int rows, int columns, WdAutoFitBehavior behavior) {
		this.tableElement.setAttribute("NumRows", String.valueOf(rows));
		this.tableElement.setAttribute("NumColumns", String.valueOf(columns));
		// Behavior is written by ordinal; a second call overwrites all three attributes.
		this.tableElement.setAttribute("AutoFitBehavior",
				String.valueOf(behavior.ordinal()));
	}

	/**
	 * 获取表格索引
	 * 
	 * @return 表格索引
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * 获取word文档中整个表格四个边框的线型、线粗、颜色
	 * 
	 * @return 边框
	 */
	public Border getBorder() {
		if (border == null) {
			border = new Border(this.document, this.tableElement);
		}
		return border;
	}

	/**
	 * 设置优选的表格宽度类型
	 * 
	 * @param preferredWidthType
	 *            表格宽度类型
	 */
	public void setPreferredWidthType(WdPreferredWidthType preferredWidthType) {
		this.preferredWidthType = preferredWidthType;
		// The ordinal is shifted by one, so the first WdPreferredWidthType constant is written as
		// "1".
		this.tableElement.setAttribute("PreferredWidthType",
				String.valueOf(this.preferredWidthType.ordinal() + 1));
	}

	/**
	 * 设置优选的表格宽度
	 * 
	 * @param preferredWidth
	 *            表格宽度
	 */
	public void setPreferredWidth(float preferredWidth) {
		this.preferredWidth = preferredWidth;
		// String.valueOf of a float always has a decimal point: 100f is written as "100.0", 120.5f
		// as "120.5".
		this.tableElement.setAttribute("PreferredWidth",
				String.valueOf(this.preferredWidth));
	}

	/**
	 * 打开指定的单元格
	 * 
	 * @param row
	 *            行号
	 * @param col
	 *            列号
	 * @return 返回打开的单元格
	 */
	public Cell openCellRC(int row, int col) {
		if (cells.size() > 0) {
			for (int i = cells.size() - 1; i >= 0; i--) {
				Cell cell = (Cell) cells.get(i);
				// A cell matches only when both m_Row and m_Col are equal; otherwise a new Cell
				// element is appended to this table.
				if (cell.m_Row == row && cell.m_Col == col) {
					return cell;
				}
			}
		}
		Cell cell = new Cell(document, this.tableElement, row, col);
		cells.add(cell);
		return cell;
	}

	/**
	 * 在指定行后插入新行
	 * 
	 * @param dstCell
	 *            指定行
	 */
	public void insertRowAfter(Cell dstCell) {
		// Each call appends a new InsertRowAfter element after all earlier children, so repeated
		// calls request repeated insertions in call order; only the cell's Row and Col are
		// recorded.
		Element insertElement = this.document.createElement("InsertRowAfter");
		insertElement.setAttribute("Row", String.valueOf(dstCell.m_Row));
		insertElement.setAttribute("Col", String.valueOf(dstCell.m_Col));
		this.tableElement.appendChild(insertElement);
	}

	/**
	 * 打开指定列
	 * 
	 * @param index
	 *            列号
	 * @return 返回打开的列
	 */
	public Column openColumn(int index) {
		// Columns and rows are keyed by index like cells; the first request for an index creates
		// and appends the element.
		if (columns.size() > 0) {
			for (int i = columns.size() - 1; i >= 0; i--) {
				Column column = (Column) columns.get(i);
				if (column.getIndex() == index) {
					return column;
				}
			}
		}
		Column column = new Column(document, this.tableElement, index);
		columns.add(column);
		return column;
	}

	/**
	 * 打开指定行
	 * 
	 * @param index
	 *            行号
	 * @return 返回打开的行
	 */
	public Row openRow(int index) {
		if (rows.size() > 0) {
			for (int i = rows.size() - 1; i >= 0; i--) {
				Row row = (Row) rows.get(i);
				if (row.getIndex() == index) {
					return row;
				}
			}
		}
		Row row = new Row(document, this.tableElement, index);
		rows.add(row);
		return row;
	}

	/**
	 * 设置多行的高度
	 * 
	 * @param rowsHeight
	 *            多行的高度
	 * @param rowHeightRule
	 *            多行高度的设置方式
	 */
	public void setRowsHeight(float rowsHeight, WdRowHeightRule rowHeightRule) {
		this.tableElement.setAttribute("RowsHeight",
				String.valueOf(rowsHeight));
		this.tableElement.setAttribute("HeightRule",
				String.valueOf(rowHeightRule.ordinal()));
	}

	/**
	 * 设置多行的高度(默认的多行高度的设置方式为wdRowHeightAuto)
	 * 
	 * @param rowsHeight
	 *            多行的高度
	 */
	public void setRowsHeight(float rowsHeight) {
		this.tableElement.setAttribute("RowsHeight",
				String.valueOf(rowsHeight));
		// Same attributes as the two-argument form, with the ordinal of wdRowHeightAuto as the
		// rule.
		this.tableElement.setAttribute("HeightRule", String
				.valueOf(WdRowHeightRule.wdRowHeightAuto.ordinal()));
	}

	/**
	 * 设置多行的显示位置
	 * 
	 * @param rowsAlignment
	 *            多行的显示位置
	 */
	public void setRowsAlignment(WdRowAlignment rowsAlignment) {
		// wdAlignRowLeft is written as "0", wdAlignRowCenter "1", wdAlignRowRight "2".
		this.tableElement.setAttribute("RowsAlignment",
				String.valueOf(rowsAlignment.ordinal()));
	}

	/**
	 * 删除一行
	 * 
	 * @param dstCell
	 *            指定行
	 */
	public void removeRowAt(Cell dstCell) {
		// Like insertRowAfter, appends one RemoveRowAt element per call after any earlier
		// children.
		Element removeElement = this.document.createElement("RemoveRowAt");
		removeElement.setAttribute("Row", String.valueOf(dstCell.m_Row));
		removeElement.setAttribute("Col", String.valueOf(dstCell.m_Col));
		this.tableElement.appendChild(removeElement);
	}
}
