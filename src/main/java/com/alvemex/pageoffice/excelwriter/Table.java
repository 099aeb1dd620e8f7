/*
 * Builds one "Table" XML element under a given parent and fills it with spreadsheet data for a
 * cell range. Setters write formatting attributes onto the element as soon as they are called,
 * while nextRow copies the current values and colors of a DataFieldCollection, sized to the range
 * width, into buffers and resets the fields. close turns those buffers into DataValues, KeyField,
 * DataBackColor and DataForeColor children and marks the table closed, after which getDataFields,
 * nextRow, close and merge throw. Within this class the shared tables list is read only by
 * setSubmitName to keep submit names unique, and merge must come before any nextRow.
 */
package com.alvemex.pageoffice.excelwriter;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Deprecated
public class Table {

    private Document document;
    private Element tableElement;
    private boolean readOnly;
    private boolean unlimited;
    protected String rangeAddress;
    private String submitName;
    private String definedName;
    /**
     * Row-major snapshot of field values: the value for row r and field c sits at index
     * fieldCount*r + c.
     */
    private ArrayList values;
    private StringBuffer keyValues;
    /**
     * Holds "row,column,color," triples in sheet coordinates; the matching count decides whether
     * close emits the element.
     */
    private StringBuffer foreColorData;
    private int foreColorCount;
    private StringBuffer backColorData;
    private int backColorCount;
    private int rowCount;
    private boolean closed;
    private CellRange range;
    private Color foreColor;
    private Color backColor;
    private double rowHeight;
    private double columnWidth;
    private Border border;
    private DataFieldCollection dataFields;
    private ArrayList tables;
    private Font font;
    private XlHAlign horizontalAlignment;
    private XlVAlign verticalAlignment;
    private String numberFormatLocal;

    Table(Document document, Element node, String rangeAddress, boolean unlimited, ArrayList tables) {
        this.values = new ArrayList(2000);
        this.tables = tables;
        this.document = document;
        keyValues = new StringBuffer();
        foreColorData = new StringBuffer();
        foreColorCount = 0;
        backColorData = new StringBuffer();
        backColorCount = 0;
        rowCount = 0;
        border = null;
        backColor = null;
        foreColor = null;
        rowHeight = 0;
        columnWidth = 0;
        this.rangeAddress = rangeAddress;
        submitName = "";
        definedName = "";
        readOnly = false;
        this.unlimited = unlimited;
        font = null;
        horizontalAlignment = XlHAlign.xlHAlignLeft;
        verticalAlignment = XlVAlign.xlVAlignTop;
        numberFormatLocal = "";
        tableElement = this.document.createElement("Table");
        tableElement.setAttribute("RangeAddress", this.rangeAddress);

        node.appendChild(tableElement);
        range = new CellRange(rangeAddress);
        // The field count is the range width, e.g. "B3:D10" gives 4-2+1 = 3 fields; an unparsed
        // address leaves both columns 0 and gives 1.
        int columnsCount = range.endColumn - range.startColumn + 1;
        dataFields = new DataFieldCollection(columnsCount);
        closed = false;
    }

    /**
     * Same setup as the first constructor but also records a defined name, which setSubmitName
     * compares together with the range address.
     */
    Table(Document document, Element node, String rangeAddress, boolean unlimited, ArrayList tables, String definedName) {
        this.values = new ArrayList(2000);
        this.tables = tables;
        this.document = document;
        keyValues = new StringBuffer();
        foreColorData = new StringBuffer();
        foreColorCount = 0;
        backColorData = new StringBuffer();
        backColorCount = 0;
        rowCount = 0;
        border = null;
        backColor = null;
        foreColor = null;
        rowHeight = 0;
        columnWidth = 0;
        this.rangeAddress = rangeAddress;
        submitName = "";
        this.definedName = definedName;
        readOnly = false;
        this.unlimited = unlimited;
        font = null;
        horizontalAlignment = XlHAlign.xlHAlignLeft;
        verticalAlignment = XlVAlign.xlVAlignTop;
        numberFormatLocal = "";
        tableElement = this.document.createElement("Table");
        tableElement.setAttribute("RangeAddress", this.rangeAddress);

        node.appendChild(tableElement);
        tableElement.setAttribute("DefinedName", StringCodec.encodeBase64Utf8(this.definedName));// 当前Table的range在excel中定义的名称。

        node.appendChild(tableElement);
        range = new CellRange(rangeAddress);
        int columnsCount = range.endColumn - range.startColumn + 1;
        dataFields = new DataFieldCollection(columnsCount);
        closed = false;
    }

    /**
     * Packs a color as red + green*256 + blue*65536, e.g. pure blue (0,0,255) gives 16711680; a
     * null color throws NullPointerException.
     */
    private static int colorToInt(Color color) {
        return color.getRed() + color.getGreen() * 256
                + color.getBlue() * 65536;
    }

    public String getRangeAddress() {
        return rangeAddress;
    }

    /**
     * The checked exception raised when closed here and in the other guarded methods reaches the
     * caller unwrapped through rethrow.
     */
    public DataFieldCollection getDataFields() {
        try {
            if (closed) {
                throw new Exception("表格已被关闭。");
            }
            return dataFields;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Created on the first call and reused, so later calls return the same Border.
     */
    public Border getBorder() {
        if (border == null) {
            border = new Border(document, tableElement);
        }
        return border;
    }

    public void setBackColor(Color color) {
        backColor = color;
        tableElement.setAttribute("BackColor", String.valueOf(colorToInt(backColor)));
    }

    public void setForeColor(Color color) {
        foreColor = color;
        tableElement.setAttribute("ForeColor", String.valueOf(colorToInt(foreColor)));
    }

    public void setRowHeight(double value) {
        rowHeight = value;
        // A non-positive height is stored but writes nothing, leaving any earlier RowHeight
        // attribute in place.
        if (rowHeight > 0) {
            tableElement.setAttribute("RowHeight", String.valueOf(rowHeight));
        }

    }

    public void setColumnWidth(double value) {
        columnWidth = value;
        if (columnWidth > 0) {
            tableElement.setAttribute("ColumnWidth", String.valueOf(columnWidth));
        }

    }

    public void setReadOnly(boolean state) {
        readOnly = state;
        tableElement.setAttribute("ReadOnly", readOnly?"true":"false");
    }

    public void setSubmitName(String value) {
        try {
            String s = value;
            // An empty name is ignored entirely.
            if (!s.equals("")) {
                // Names that look like a range, e.g. "A1:B2", are refused.
                if (CellRange.isValidRange(s)) {
                    throw new Exception("SubmitName不能定义为单元格区域引用字符串，请重新命名。");
                }
                if (tables.size() > 0) {
                    Table t = null;
                    // Scans the shared list from the newest table back to the oldest.
                    for (int i = tables.size() - 1; i >= 0; i--) {
                        t = (Table) tables.get(i);
                        // A table with another range or defined name must not already use this
                        // name.
                        if (!t.rangeAddress.equals(rangeAddress) || !t.definedName.equals(definedName)) {
                            if (s.equals(t.submitName)) {
                                throw new Exception("已经存在SubmitName= \"" + t.submitName + "\" 的 Table 。您需要为当前 Table 定义一个新的SubmitName。");
                            }
                        } else if (s.equals(t.submitName)) {
                            s = "";
                            break;
                        } else if (!t.submitName.equals("")) {
                            throw new Exception("当前 Table " + rangeAddress + " 已被定义SubmitName= \"" + t.submitName + "\"。 您不能为当前 Table 重复定义SubmitName。");
                        }
                    }
                }
            }
            if (!s.equals("")) {
                submitName = s;
                tableElement.setAttribute("SubmitName", StringCodec.encodeBase64Utf8(s));
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public Font getFont() {
        if (font == null) {
            font = new Font(document, tableElement);
        }
        return font;
    }

    public void setHorizontalAlignment(XlHAlign value) {
        horizontalAlignment = value;
        // Each listed enum constant maps to a fixed code string; any other constant keeps the same
        // code as xlHAlignLeft.
        String s = "-4131";
        switch (horizontalAlignment) {
            case xlHAlignLeft:
                s = "-4131";
                break;
            case xlHAlignCenter:
                s = "-4108";
                break;
            case xlHAlignRight:
                s = "-4152";
                break;
        }
        tableElement.setAttribute("HAlign", s);
    }

    public void setVerticalAlignment(XlVAlign value) {
        verticalAlignment = value;
        // Unlisted constants keep the same code as xlVAlignTop.
        String s = "-4160";
        switch (verticalAlignment) {
            case xlVAlignTop:
                s = "-4160";
                break;
            case xlVAlignCenter:
                s = "-4108";
                break;
            case xlVAlignBottom:
                s = "-4107";
                break;
        }
        tableElement.setAttribute("VAlign", s);
    }

    public void setNumberFormatLocal(String value) {
        numberFormatLocal = value;
        // Stored Base64-encoded as UTF-8, like the submit and defined names.
        tableElement.setAttribute("NumberFormatLocal", StringCodec.encodeBase64Utf8(numberFormatLocal));
    }

    public void nextRow() {
        try {
            if (closed) {
                throw new Exception("表格已被关闭。");
            }
            // Without unlimited, rows beyond the range height are dropped silently, e.g. "B3:D10"
            // accepts 10-3+1 = 8 rows and ignores a ninth call.
            if (!unlimited && rowCount >= range.endRow - range.startRow + 1) {
                return;
            }

            int i = 0;
            DataField field = null;
            for (i = 0; i < dataFields.size(); i++) {
                field = dataFields.get(i);

                // Every field contributes a value each row, keeping the flat list aligned with
                // fieldCount*row + field.
                values.add(field.value);
                if (field.backColor != null) {
                    // Colors use absolute sheet positions: in "B3:D10", row index 0 and field 1
                    // give "3,3,color,".
                    backColorData.append(String.valueOf(range.startRow + rowCount) + "," + String.valueOf(range.startColumn + i) + "," + String.valueOf(colorToInt(field.backColor)) + ",");
                    backColorCount++;
                }
                if (field.foreColor != null) {
                    foreColorData.append(String.valueOf(range.startRow + rowCount) + "," + String.valueOf(range.startColumn + i) + "," + String.valueOf(colorToInt(field.foreColor)) + ",");
                    foreColorCount++;
                }
                // Resetting after copying means each row starts from cleared fields.
                field.reset();
            }
            // Keys are collected only when the first row has a non-empty key; otherwise keyValues
            // stays empty and every later key is skipped. Tabs become spaces because a tab
            // separates keys.
            if (rowCount == 0 && !dataFields.m_KeyValue.equals("")) {
                keyValues.append(dataFields.m_KeyValue.replace('\t', ' '));
            } else if (keyValues.length() > 0) {
                keyValues.append('\t');
                keyValues.append(dataFields.m_KeyValue.replace('\t', ' '));
            }
            // Cleared so a row without its own key adds an empty entry rather than repeating the
            // previous one.
            dataFields.m_KeyValue = "";
            rowCount++;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void close() {
        try {
            if (closed) {
                throw new Exception("表格已被关闭。");
            }
            // RowsCount is written even with no rows, in which case no child elements are added.
            tableElement.setAttribute("RowsCount", String.valueOf(rowCount));
            if (rowCount > 0) {
                int numMergeFields = 0;
                int startColumn = 0;
                ArrayList startColumns = new ArrayList();
                ArrayList endColumns = new ArrayList();
                ArrayList sbs = new ArrayList();
                // group consecutive columns whose values go into one DataValues element
                for (int i = 0; i < dataFields.size(); i++) {
                    // Example: five fields with field 2 skipped yield runs 0-1 and 3-4; a skipped
                    // field 0 only moves the run start to 1.
                    if (dataFields.get(i).skipValue) {
                        if (i > 0 && !dataFields.get(i - 1).skipValue) {
                            int endColumn = i - 1;
                            if (endColumn >= startColumn) {
                                numMergeFields++;
                                startColumns.add(Integer.valueOf(startColumn));
                                endColumns.add(Integer.valueOf(endColumn));
                                sbs.add(new StringBuffer());
                            }
                        }
                        startColumn = i + 1;
                    }
                }
                // Records the last run when it reaches the final field.
                if (startColumn < dataFields.size()) {
                    numMergeFields++;
                    startColumns.add(Integer.valueOf(startColumn));
                    endColumns.add(Integer.valueOf(dataFields.size() - 1));
                    sbs.add(new StringBuffer());
                }
                if (numMergeFields > 0) {
                    int dfCount = dataFields.size();
                    for (int i = 0; i < rowCount; i++) {
                        for (int j = 0; j < numMergeFields; j++) {
                            StringBuffer sb = (StringBuffer) sbs.get(j);
                            // Within a run, the cells of one row are tab-separated and each row
                            // ends with CRLF, so a run holds one line per row.
                            for (int k = (Integer) startColumns.get(j); k <= (Integer)endColumns.get(j); k++) {
                                if (k > ((Integer) startColumns.get(j))) {
                                    sb.append('\t');
                                }
                                sb.append((String) values.get(dfCount * i + k));
                            }
                            sb.append("\r\n");
                        }
                    }
                    for (int j = 0; j < numMergeFields; j++) {
                        Element node = document.createElement("DataValues");
                        // Each run becomes one DataValues element whose Start and End are field
                        // indexes from 0, not sheet columns.
                        node.appendChild(document.createTextNode(StringCodec.encodeBase64Utf8(((StringBuffer) sbs.get(j)).toString())));
                        tableElement.appendChild(node);
                        node.setAttribute("Start", ((Integer) startColumns.get(j)).toString());
                        node.setAttribute("End", ((Integer) endColumns.get(j)).toString());
                    }
                }
                sbs.clear();

                // Key values are emitted only for tables that received a submit name.
                if (submitName.length() > 0) {
                    if (keyValues.length() > 0) {
                        Element element = document.createElement("KeyField");
                        element.appendChild(document.createTextNode(keyValues.toString()));
                        tableElement.appendChild(element);
                    }
                }
                if (backColorCount > 0) {
                    Element node = document.createElement("DataBackColor");
                    node.appendChild(document.createTextNode(backColorData.toString()));
                    tableElement.appendChild(node);
                }
                if (foreColorCount > 0) {
                    Element node = document.createElement("DataForeColor");
                    node.appendChild(document.createTextNode(foreColorData.toString()));
                    tableElement.appendChild(node);
                }
            }

            // Marking closed, releasing the fields and clearing values happen even with no rows; a
            // second close throws.
            closed = true;
            dataFields.release();
            values.clear();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void merge() {
        // The no-argument form writes Merge as "false".
        merge(false);
    }

    public void merge(boolean state) {
        try {
            if (closed) {
                throw new Exception("表格已被关闭。");
            }
            // Merging is allowed only before the first nextRow.
            if (rowCount > 0) {
                throw new Exception("如果您需要调用 merge() 方法，请不要在当前表格对象里填充任何数据。您可以重新打开表格再调用此方法。");
            }
            tableElement.setAttribute("Merge", state?"true":"false");
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler accepts throwing any
        // Throwable; the erased cast does nothing at runtime and the original exception propagates
        // unchanged. Returning RuntimeException lets callers write throw rethrow(...) to end a
        // branch.
        throw (T) thrown;
    }
}
