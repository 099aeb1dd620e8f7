/*
 * Wraps one table element, reading its index and its row and column counts once at construction.
 * Cell readers are built lazily on the first getCells call, one for each descendant Cell element,
 * and then cached; openCellRC searches that cached list by row and column.
 */
package com.alvemex.pageoffice.word;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordTableReader {
	
	private int index;
	private int columnsCount;
    private int rowsCount;
	private Node tableNode;
	private ArrayList cells;

	WordTableReader(Node tableNode) {
		this.cells = null;
		this.tableNode = tableNode;
		index = 1;
		// All three attributes must be integer text, or construction fails with
		// NumberFormatException.
		index = Integer.parseInt(((Element) this.tableNode).getAttribute("Index"));
		columnsCount = Integer.parseInt(((Element) this.tableNode).getAttribute("ColsCount"));
		rowsCount = Integer.parseInt(((Element) this.tableNode).getAttribute("RowsCount"));
	}

    /** 
     * 获取表格索引：例如, 若当前表格为文档中的第一个表格，其索引值为1。
     * @return 返回表格索引。
     */	
	public int getIndex() {
		return index;
	}

    /** 
     * 获取表格的列总数
     * @return 返回表格的列总数
     */	
	public int getColumnsCount() {
		return columnsCount;
	}

    /** 
     * 获取表格的行总数
     * @return 返回表格的行总数
     */	
	public int getRowsCount() {
		return rowsCount;
	}	

    /** 
     * 获取表格中所有单元格集合
     * @return 返回表格中的所有单元格集合
     */	
	public ArrayList getCells() {
		if (cells == null)
		{
		    this.cells= new ArrayList();
			// getElementsByTagName searches all descendants, so Cell elements nested below direct
			// children are included too, in document order.
			NodeList cellNodes = ((Element) this.tableNode).getElementsByTagName("Cell");
			if (cellNodes != null) {
				int i = 0;
				while (i < cellNodes.getLength()) {
					Node cellNode = cellNodes.item(i);
					WordCellReader cr = new WordCellReader(cellNode);
					cells.add(cr);
					i = i + 1;
				}
			}
		}
		return cells;
	}
  
    /** 
     * 根据指定行、列获取对应的单元格对象。从1开始计数。
     * @return 返回指定行、列的单元格对象。
     */
	public WordCellReader openCellRC(int row, int col)
	{
		if (row <= 0 || col <= 0)
		{
			// Rows and columns count from 1, so zero or negative values fail at once without
			// scanning.
			throw sneakyThrow(new Exception("row = \"" + row + "\"，col = \"" + col + "\" 的单元格不存在。"));
		}
		boolean hasCell = false;
		// Calling getCells first fills the cache, so this.cells is non-null in the loop. The scan
		// runs from the last cell backward, so if two cells share a row and column the later one
		// is returned.
		int currentIndex=this.getCells().size() - 1;
		while(currentIndex >= 0)
		{
			WordCellReader cellItem = (WordCellReader) this.cells.get(currentIndex);
			if (cellItem.rowIndex == row && cellItem.columnIndex == col)
			{
				hasCell = true;
				break;
			}
			currentIndex = currentIndex - 1;
		}
		if (hasCell)
        {
           return (WordCellReader)this.cells.get(currentIndex);
		}
		else
        {
           throw sneakyThrow(new Exception("row = \"" + row + "\"，col = \"" + col + "\" 的单元格不存在。"));
		}
	}

	// 抛出受检异常而无需在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
