package com.alvemex.pageoffice.excel;

/**
 * Parses an "A1:C5" style address into one-based columns and rows, as excelwriter.CellRange does
 * (which does the parsing). Any part it cannot read stays 0. The text is upper-cased first, so
 * either case is accepted.
 */
public class CellRange
    {
        public int startCol;
        public int startRow;
        public int endCol;
        public int endRow;
        /** The same bounds under the names the readers use, as parsed. */
        public int firstRow;
        public int firstColumn;
        public int lastRow;
        public int lastColumn;


        public CellRange(String s)
        {
            com.alvemex.pageoffice.excelwriter.CellRange parsed = new com.alvemex.pageoffice.excelwriter.CellRange(s.toUpperCase());
            firstRow = startRow = parsed.startRow;
            firstColumn = startCol = parsed.startColumn;
            lastRow = endRow = parsed.endRow;
            lastColumn = endCol = parsed.endColumn;
        }

        /**
         * True only for nonzero, ordered bounds within 676 columns and 65536 rows. Reads the
         * start/end fields, which a writer may change after parsing.
         */
        public final boolean isValid()
        {
            if (startCol == 0 || startRow == 0 || endCol == 0 || endRow == 0)
            {
                return false;
            }
            if (startCol > 676 || endCol > 676 || startRow > 65536 || endRow > 65536)
            {
                return false;
            }
            if (endRow < startRow || endCol < startCol)
            {
                return false;
            }
            return true;
        }

        /**
         * A single cell address within the bounds of isValid().
         */
        public static boolean isValid(String s)
        {
            return com.alvemex.pageoffice.excelwriter.CellRange.isValidCell(s.toUpperCase());
        }

        /** A column and a row, without upper bounds: what the readers take for an address. */
        public static boolean isCellReference(String s)
        {
            return com.alvemex.pageoffice.excelwriter.CellRange.hasColumnAndRow(s.toUpperCase());
        }

        /**
         * One colon, with a cell reference on each side.
         */
        public static boolean isValidRange(String s)
        {
            return com.alvemex.pageoffice.excelwriter.CellRange.isValidRange(s.toUpperCase());
        }
    }
