/*
 * Builds the XML description of one worksheet inside a shared DOM document. The constructor
 * appends a Sheet element to the document root, and later calls add attributes to that element or
 * hand it to new cell and table writers. Cells are opened by A1-style address, by 1-based row and
 * column, or by defined name. Tables are opened by range address, or by a defined name plus a size
 * counted from A1. Each new writer receives this sheet's shared list of writers and is then
 * appended to it, and bad input is reported by throwing a checked Exception through sneakyThrow.
 */
package com.alvemex.pageoffice.excel;

import com.alvemex.pageoffice.excelwriter.StringCodec;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 工作表对象。
 */
public class SheetWriter {

    protected String name;

    private Document document;

    private Element sheetElement;

    private ArrayList cellWriters = new ArrayList();
    private ArrayList tableWriters = new ArrayList();

    /**
     * The constructor's defaults for these flags are not written to the element. An attribute
     * appears only after its setter runs, and it holds the literal text true or false.
     */
    private boolean readOnly;
    private boolean autoFit;
    private boolean allowAdjustRC;

    /**
     * The document must already have a root element, since the Sheet element is appended to it at
     * once.
     */
    SheetWriter(Document document, String name) {
        this.name = name;
        this.readOnly = true;
        this.autoFit = false;
        this.allowAdjustRC = false;
        this.document = document;
        sheetElement = this.document.createElement("Sheet");
        String nameAtt = name;
        sheetElement.setAttribute("Name", nameAtt);
        this.document.getDocumentElement().appendChild(sheetElement);
    }

    /**
     * Marks this sheet as one to be inserted. The type is written through String.valueOf, and the
     * neighbouring sheet name is passed through StringCodec.encodeBase64Utf8 first.
     */
    final void setInsertPosition(SheetInsertType type, String borderSheetName) {
        sheetElement.setAttribute("NewSheet", "true");
        sheetElement.setAttribute("InsertType", String.valueOf(type));
        sheetElement.setAttribute("RelativeSheetName",
                StringCodec.encodeBase64Utf8(borderSheetName));
    }

    public String getName() {
        // The stored name is returned through StringCodec.decodeBase64Utf8, while the constructor
        // writes it to the Name attribute exactly as it was passed.
        return StringCodec.decodeBase64Utf8(this.name);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        sheetElement.setAttribute("ReadOnly",
                this.readOnly ? "true" : "false");
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
        sheetElement.setAttribute("AutoFit", this.autoFit ? "true" : "false");
    }

    public void setAllowAdjustRC(boolean allowAdjustRC) {
        this.allowAdjustRC = allowAdjustRC;
        sheetElement.setAttribute("AllowAdjustRC",
                this.allowAdjustRC ? "true" : "false");
    }

    private ExcelCellWriter createCellWriter(String cellName) {
        // Upper-casing makes a1 and A1 yield the same cell name. openCell validates the address
        // before this, on the text as given.
        cellName = cellName.toUpperCase();
        ExcelCellWriter cellWriter = new ExcelCellWriter(document, sheetElement,
                cellName, cellWriters);
        cellWriters.add(cellWriter);
        return cellWriter;
    }

    public ExcelCellWriter openCell(String cellAddress) {
        if (!CellRange.isValid(cellAddress)) {
            throw sneakyThrow(new Exception(
                    "参数 CellAddress 格式有误或者已经超出Excel允许的范围。CellAddress 的格式形如：\"A2\" 。"));
        }
        return createCellWriter(cellAddress);
    }

    public ExcelCellWriter openCellRC(int rowNumber, int colNumber) {
        // Rows 1 to 65536 and columns 1 to 676 are accepted; zero, negative or larger values
        // throw.
        if (colNumber > 0 && rowNumber > 0 && colNumber <= 676
                && rowNumber <= 65536) {
            String colAddress;
            // Past column 26 the first letter is 'A' + (col-1)/26 - 1 and the second is 'A' +
            // (col-1)%26. For col 28, 27/26 = 1 gives 'A' and 27%26 = 1 gives 'B', so row 5
            // becomes AB5; col 676 gives YZ.
            if (colNumber > 26) {
                colAddress = String
                        .valueOf((char) (65 + ((colNumber - 1) / 26) - 1))
                        + String
                                .valueOf((char) (65 + ((colNumber - 1) % 26)));
            } else {
                colAddress = String
                        .valueOf((char) (65 + ((colNumber - 1) % 26)));
            }
            String cellAddress = colAddress + String.valueOf(rowNumber);
            return createCellWriter(cellAddress);
        } else {
            throw sneakyThrow(new Exception("参数 row = " + String.valueOf(rowNumber)
                    + "，col = " + String.valueOf(colNumber) + " 超出Excel允许的范围。"));
        }
    }

    public ExcelCellWriter openCellByDefinedName(String definedName) {
        // Names holding $, ! or : are refused, and accepted names are lower-cased, so Total and
        // TOTAL give the same name.
        if (definedName.indexOf("$") >= 0 || definedName.indexOf("!") >= 0
                || definedName.indexOf(":") >= 0) {
            throw sneakyThrow(new Exception("DefinedName格式错误，请重新命名。"));
        }
        definedName = definedName.toLowerCase();
        // The list comes before the name here, while createCellWriter passes the address before
        // the list, so a different ExcelCellWriter constructor is chosen.
        ExcelCellWriter cellWriter = new ExcelCellWriter(document, sheetElement,
                cellWriters, definedName);
        cellWriters.add(cellWriter);
        return cellWriter;
    }

    private ExcelTableWriter createTableWriter(String rangeAddress,
            boolean readOnly) {
        // The range is validated through CellRange as given, and only then upper-cased for the
        // writer.
        CellRange cellRange = new CellRange(rangeAddress);
        if (!cellRange.isValid()) {
            throw sneakyThrow(new Exception(
                    "参数 RangeAddress 格式有误或者已经超出Excel允许的范围。RangeAddress 的格式形如：\"A2:E3\" 。"));
        }
        rangeAddress = rangeAddress.toUpperCase();
        ExcelTableWriter tableWriter = new ExcelTableWriter(document,
                sheetElement, rangeAddress, readOnly, tableWriters);
        tableWriters.add(tableWriter);
        return tableWriter;
    }

    public ExcelTableWriter openTable(String rangeAddress) {
        return createTableWriter(rangeAddress, true);
    }

    public ExcelTableWriter openTable(String rangeAddress, boolean readOnly) {
        return createTableWriter(rangeAddress, readOnly);
    }

    private ExcelTableWriter createTableWriterByRange(String definedName,
            int row, int col, boolean readOnly) {
        // Only the end corner is moved from A1:A1, so row and col act as a size: row 3 and col 28
        // become A1:AB3 once getRangeAddress formats it.
        CellRange cellRange = new CellRange("A1:A1");
        cellRange.endRow = row;
        cellRange.endCol = col;
        if (cellRange.isValid()) {
            String rangeAddress = getRangeAddress(cellRange);
            ExcelTableWriter tableWriter = new ExcelTableWriter(document,
                    sheetElement, rangeAddress, readOnly, tableWriters,
                    definedName);
            tableWriters.add(tableWriter);
            return tableWriter;
        } else {
            throw sneakyThrow(new Exception("参数 Row 或 Col 已经超出Excel最大允许的范围。"));
        }
    }

    /**
     * Uses the openCellRC letter arithmetic for both corners; for example, start row 2 col 3 and
     * end row 10 col 28 give C2:AB10.
     */
    private String getRangeAddress(CellRange cellRange) {
        String firstColAddress, lastColAddress;
        if (cellRange.startCol > 26) {
            firstColAddress = String
                    .valueOf((char) (65 + ((cellRange.startCol - 1) / 26) - 1))
                    + String.valueOf((char) (65 + ((cellRange.startCol - 1) % 26)));
        } else {
            firstColAddress = String
                    .valueOf((char) (65 + ((cellRange.startCol - 1) % 26)));
        }
        if (cellRange.endCol > 26) {
            lastColAddress = String
                    .valueOf((char) (65 + ((cellRange.endCol - 1) / 26) - 1))
                    + String.valueOf((char) (65 + ((cellRange.endCol - 1) % 26)));
        } else {
            lastColAddress = String
                    .valueOf((char) (65 + ((cellRange.endCol - 1) % 26)));
        }

        String rangeAddress = firstColAddress + String.valueOf(cellRange.startRow)
                + ":" + lastColAddress + String.valueOf(cellRange.endRow);
        return rangeAddress;
    }

    /**
     * Checks and lower-cases the name as openCellByDefinedName does, then opens a read-only table.
     * The overload below only adds the readOnly choice.
     */
    public ExcelTableWriter openTableByDefinedName(String definedName, int row,
            int col) {
        if (definedName.indexOf("$") >= 0 || definedName.indexOf("!") >= 0
                || definedName.indexOf(":") >= 0) {
            throw sneakyThrow(new Exception("definedName格式错误，请重新命名。"));
        }
        definedName = definedName.toLowerCase();
        return createTableWriterByRange(definedName, row, col, true);
    }

    public ExcelTableWriter openTableByDefinedName(String definedName, int row,
            int col, boolean readOnly) {
        if (definedName.indexOf("$") >= 0 || definedName.indexOf("!") >= 0
                || definedName.indexOf(":") >= 0) {
            throw sneakyThrow(new Exception("DefinedName格式错误，请重新命名。"));
        }
        definedName = definedName.toLowerCase();
        return createTableWriterByRange(definedName, row, col, readOnly);
    }

    // 不声明地抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each caller, so the checked Exception escapes with
        // no throws clause. The RuntimeException return type is never produced and only lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
