/*
 * Gives read access to one Sheet element of submitted workbook XML: its name, the cells and tables
 * it holds, and the sheet-wide values and texts from its first DataValues element. Cells and
 * tables can be found by address, which builds a new uncached reader on each call, or by name,
 * which first searches the cache newest first and then the sheet's direct child elements,
 * comparing the encoded name with each SubmitName attribute. getCells and getTables cover every
 * descendant element instead and refill the caches. A name that matches nothing throws an
 * unchecked exception.
 */
package com.alvemex.pageoffice.excel;

import com.alvemex.pageoffice.wordreader.TextCodec;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one Sheet element of the submitted workbook XML. ExcelCellReader and ExcelTableReader wrappers are created on
 * demand and kept in cells and tables, so repeated lookups by name return the same object.
 */
public class SheetReader
{
		/**
		 * Stored in encoded form; getName decodes it on every call.
		 */
		protected String name;
		private Node node;
        /**
         * The name lookups search these lists newest first and append each wrapper they build.
         */
        private ArrayList cells = new ArrayList();
        private ArrayList tables = new ArrayList();
        /**
         * Both counts include every descendant ExcelCellReader or ExcelTableReader element, while the open methods scan
         * only direct children of the sheet node.
         */
        private int cellCount;
        private int tableCount;
        /**
         * valueRange, values and texts stay null unless the sheet has a DataValues element.
         */
        CellRange valueRange;
        String[] values;
        String[] texts;

        /**
         * The descendant counts taken here are the targets getCells and getTables compare their
         * caches against.
         */
        SheetReader(Node sheetNode, String sheetName)
        {
            this.name = sheetName;
            this.node = sheetNode;
            NodeList nodeList;
            cellCount = ((Element)node).getElementsByTagName("Cell").getLength();
            tableCount = ((Element)node).getElementsByTagName("Table").getLength();
            valueRange = null;
            // Only the first DataValues element is read. Splitting with limit -1 keeps trailing
            // empty strings, so "a\r\nb\r\n" gives three entries, the last one empty.
            nodeList = ((Element)node).getElementsByTagName("DataValues");
            if (nodeList.getLength() > 0)
            {
                Node dataValues = nodeList.item(0);
                valueRange = new CellRange(((Element)dataValues).getAttribute("RangeAddress"));
                values = TextCodec.decode(((Element)dataValues).getAttribute("Values")).split("\r\n", -1);
                texts = TextCodec.decode(((Element)dataValues).getAttribute("Texts")).split("\r\n", -1);
            }
        }

        public String getName()
        {
            return TextCodec.decode(name);
        }

        public ArrayList getCells()
        {
            ExcelCellReader cell;
            // The list is rebuilt only while the cache holds fewer wrappers than the descendant
            // count. The rebuild clears the list first, so wrappers cached earlier by openCell are
            // replaced, and later name lookups return the new ones. The caller receives the cache
            // list itself.
            if (cells.size() < cellCount)
            {
                cells.clear();
                NodeList nodeList = ((Element)node).getElementsByTagName("Cell");
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node cellNode = nodeList.item(i);
                    String submitName = ((Element)cellNode).getAttribute("SubmitName");
                    cell = new ExcelCellReader(this, cellNode, TextCodec.decode(submitName));
                    cells.add(cell);
                }
            }
            return cells;
        }

        public ArrayList getTables()
        {
            ExcelTableReader table;
            // Same rebuild rule as getCells, applied to Table elements.
            if (tables.size() < tableCount)
            {
                tables.clear();
                NodeList nodeList = ((Element)node).getElementsByTagName("Table");
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node tableNode = nodeList.item(i);
                    String submitName = ((Element)tableNode).getAttribute("SubmitName");
                    table = new ExcelTableReader(this, tableNode, TextCodec.decode(submitName));
                    tables.add(table);
                }
            }
            return tables;
        }

        /**
         * An address such as "A2" gets a fresh ExcelCellReader on every call and is never cached. Any other
         * string is looked up as a SubmitName.
         */
        public ExcelCellReader openCell(String cellAddress)
        {
            String key;
            Node child;
            // The address is checked in upper case but passed on in the case given. A string with
            // a column and row beyond 676 columns or 65536 rows throws instead of being looked up
            // as a name.
            if (CellRange.isCellReference(cellAddress))
            {
                key = cellAddress;
                if (!CellRange.isValid(key))
                    throw sneakyThrow(new Exception(
                        "参数 cellAddress 格式有误或者已经超出Excel允许的范围。CellAddress 的格式形如：\"A2\" 。"));
                return new ExcelCellReader(this, key);
            }
            else
            {
                key = cellAddress;
                // The name lookup is case-sensitive and tries cached wrappers before the XML.
                for (int i = cells.size() - 1; i >= 0; i--)
                {
                    ExcelCellReader cell = (ExcelCellReader)cells.get(i);
                    if (key.equals(cell.submitName))
                        return cell;
                }
                // Only direct children are scanned, and any element with a matching SubmitName
                // counts. The key is encoded first so it can be compared with the stored attribute
                // form.
                child = node.getFirstChild();
                String submitName = TextCodec.encode(key);
                for (; child != null; child = child.getNextSibling())
                {
                    if ((child.getNodeType() == Node.ELEMENT_NODE) && submitName.equals(((Element)child).getAttribute("SubmitName")))
                    {
                        ExcelCellReader cell = new ExcelCellReader(this, child, key);
                        cells.add(cell);
                        return cell;
                    }
                }
                if (child == null)
                    throw sneakyThrow(new Exception("SubmitName = \"" + key + "\" 的单元格不存在。请在打开文档的代码里为要提交的单元格定义 SubmitName 。"));
                else
                    return null;
            }
        }

        public ExcelCellReader openCellByDefinedName(String definedName)
        {
            // The name is lower-cased, and that form is used for the cache check, the attribute
            // comparison and the new wrapper's name. Callers may pass any case, but the XML must
            // carry the encoded lower-case name.
            String key = definedName.toLowerCase();
            Node child;
            for (int i = cells.size() - 1; i >= 0; i--)
            {
                ExcelCellReader cell = (ExcelCellReader)cells.get(i);
                if (key.equals(cell.submitName))
                {
                    return cell;
                }
            }
            child = node.getFirstChild();
            String submitName = TextCodec.encode(key);
            for (; child != null; child = child.getNextSibling())
            {
                if ((child.getNodeType() == Node.ELEMENT_NODE) && submitName.equals(((Element)child).getAttribute("SubmitName")))
                {
                    ExcelCellReader cell = new ExcelCellReader(this, child, key);
                    cells.add(cell);
                    return cell;
                }
            }
            if (child == null)
                throw sneakyThrow(new Exception(
                    "definedName = \"" + key + "\" 的单元格不存在。请在打开文档的代码里确认是否调用openCellByDefinedName打开了此名称的Cell。"));
            else
                return null;
        }

        public ExcelTableReader openTable(String tableAddress)
        {
            // A range such as "A2:E3" yields a new, uncached ExcelTableReader. Any other string falls through
            // to the SubmitName lookup.
            if (CellRange.isValidRange(tableAddress))
            {
                String key = tableAddress;
                // The inline test is the same as isValid(); for example, "C1:A5" parses but fails
                // because endCol < startCol.
                CellRange range = new CellRange(key);
                // The range must be non-empty, ordered and inside the column and row limits
                boolean valid = range.startCol != 0 && range.startRow != 0 && range.endCol != 0 && range.endRow != 0
                    ? range.startCol <= 676 && range.endCol <= 676 && range.startRow <= 65536 && range.endRow <= 65536
                        && range.endRow >= range.startRow && range.endCol >= range.startCol
                    : false;
                if (valid == false)
                {
                    throw sneakyThrow(new Exception(
                        "参数 RangeAddress 格式有误或者已经超出Excel允许的范围。RangeAddress 的格式形如：\"A2:E3\" 。"));
                }
                else
                {
                    // Unlike openCell, the address is upper-cased before the reader is built.
                    key = key.toUpperCase();
                    return new ExcelTableReader(this, key);
                }
            }
            // A single cell such as "A1" has no colon, so it is looked up as a SubmitName.
            return openTableBySubmitName(tableAddress);
        }

        public ExcelTableReader openTableBySubmitName(String tableName)
        {
            Node child;
            ExcelTableReader table;
            // An exact-case match, checked against cached readers first and then against direct
            // children, as in openCell.
            for (int i = tables.size() - 1; i >= 0; i--)
            {
                table = (ExcelTableReader)tables.get(i);
                if (tableName.equals(table.submitName))
                {
                    return table;
                }
            }
            child = node.getFirstChild();
            String submitName = TextCodec.encode(tableName);
            for (; child != null; child = child.getNextSibling())
            {
                if ((child.getNodeType() == Node.ELEMENT_NODE) && submitName.equals(((Element)child).getAttribute("SubmitName")))
                {
                    table = new ExcelTableReader(this, child, tableName);
                    tables.add(table);
                    return table;
                }
            }
            if (child == null)
                throw sneakyThrow(new Exception(" SubmitName = \"" +
                    tableName +
                    "\" 的 ExcelTableReader 不存在。请在打开文档的代码里为要提交的 ExcelTableReader 定义 SubmitName 。"));
            else
                return null;
        }

        public ExcelTableReader openTableByDefinedName(String definedName)
        {
            // The name is lower-cased as in openCellByDefinedName, so the cached reader is stored
            // under the lower-case form.
            String key = definedName.toLowerCase();
            Node child;
            for (int i = tables.size() - 1; i >= 0; i--)
            {
                ExcelTableReader table = (ExcelTableReader)tables.get(i);
                if (key.equals(table.submitName))
                {
                    return table;
                }
            }
            child = node.getFirstChild();
            String submitName = TextCodec.encode(key);
            for (; child != null; child = child.getNextSibling())
            {
                if ((child.getNodeType() == Node.ELEMENT_NODE) && submitName.equals(((Element)child).getAttribute("SubmitName")))
                {
                    ExcelTableReader table = new ExcelTableReader(this, child, key);
                    tables.add(table);
                    return table;
                }
            }
            if (child == null)
                throw sneakyThrow(new Exception(
                    " definedName = \"" +
                    key +
                    "\" 的 ExcelTableReader 不存在。请在打开文档的代码里确认是否调用openTableByDefinedName打开了此名称的Table。"));
            else
                return null;
        }

        // Rethrows any throwable, checked or not, without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            // The unchecked cast lets the throwable escape as it is; callers write throw
            // sneakyThrow(...) so the compiler sees each branch end in a throw.
            throw (T) thrown;
        }
}
