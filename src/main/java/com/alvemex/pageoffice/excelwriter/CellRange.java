/*
 * Parses spreadsheet references such as "B3:D10" into one-based column and row numbers and checks
 * them against sheet limits. The constructor fills the four public bounds, leaving any part it
 * cannot read at 0, and isValid rejects zero, out-of-limit or reversed bounds. The static helpers
 * repeat the same letter-and-digit parsing on a single cell, and isValidRange joins two
 * hasColumnAndRow checks to recognize range-like text.
 */
package com.alvemex.pageoffice.excelwriter;

@Deprecated
public class CellRange
    {
        /**
         * Returns 0 for any text Integer.parseInt rejects, so an unreadable row reads as zero and
         * fails the later checks.
         */
        private static int parseNumber(String s)
        {
            try
            {
                return Integer.parseInt(s);
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        public int startColumn;
        public int startRow;
        public int endColumn;
        public int endRow;


        public CellRange(String s)
        {
            startColumn = 0;
            startRow = 0;
            endColumn = 0;
            endRow = 0;
            // Only exactly two colon-separated parts are parsed; otherwise all four bounds stay 0.
            String[] temps = s.split(":");
            if (temps.length == 2) {
                String startCell = temps[0];
                String endCell = temps[1];

            byte[] c = startCell.getBytes();
             // A side needs two or more characters starting with an uppercase letter, which also
             // makes reading c[1] safe; anything else leaves that side at zero.
             if (startCell.length() >= 2 && c[0] >= (byte)'A' && c[0] <= (byte)'Z')
            {
                int pos = 1;
                if (c[1] >= (byte)'A' && c[1] <= (byte)'Z')
                {
                    // Two letters give 26*first + second, so "AB" is 26*1+2 = 28; a single letter
                    // alone, e.g. "D", is 4.
                    startColumn = 26*(c[0] - (byte)'A' + 1) + (c[1] - (byte)'A' + 1);
                    pos = 2;// 有第二级列号
                }
                else
                {
                    startColumn = (c[0] - (byte)'A' + 1);
                }
                // The text after the letters is the row; a third letter, as in "AAB1", leaves
                // "B1", which parses to 0.
                startCell = startCell.substring(pos);
                if (startCell.length() > 0)
                {
                    startRow = parseNumber(startCell);
                }
            }
            c = endCell.getBytes();
            if (endCell.length() >= 2 && c[0] >= (byte)'A' && c[0] <= (byte)'Z')
            {
                int pos = 1;
                if (c[1] >= (byte)'A' && c[1] <= (byte)'Z')
                {
                    endColumn = 26*(c[0] - (byte)'A' + 1) + (c[1] - (byte)'A' + 1);
                    pos = 2;// 有第二级列号
                }
                else
                {
                    endColumn = (c[0] - (byte)'A' + 1);
                }
                endCell = endCell.substring(pos);
                if (endCell.length() > 0)
                {
                    endRow = parseNumber(endCell);
                }
            }
            }
        }

        /**
         * True only for positive, ordered bounds within 676 columns and 65536 rows.
         */
        public final boolean isValid()
        {
            if (startColumn <= 0 || startRow <= 0 || endColumn <= 0 || endRow <= 0)
            {
                return false;
            }
            // The 676 cap admits two-letter columns up to "YZ" (26*25+26 = 676); "ZZ" computes to
            // 702 and fails.
            if (startColumn > 676 || endColumn > 676 || startRow > 65536 || endRow > 65536)
            {
                return false;
            }
            if (endRow < startRow || endColumn < startColumn)
            {
                return false;
            }
            return true;
        }

        /**
         * Same parse as the constructor plus the bounds of isValid: "C5" passes, while "C0" or
         * "c5" fails.
         */
        public static boolean isValidCell(String s)
        {
            int col = 0;
            int row = 0;
            if (s.length() >= 2 && s.charAt(0) >= 'A' &&
                    s.charAt(0) <= (byte)'Z')
            {
                int pos = 1;
                if (s.charAt(1) >= 'A' &&
                        s.charAt(1) <= (byte)'Z')
                {
                    col = 26*((byte)s.charAt(0) - (byte)'A' + 1) + ((byte)s.charAt(1) - (byte)'A' + 1);
                    pos = 2;
                }
                else
                {
                    col = ((byte)s.charAt(0) - (byte)'A' + 1);
                }
                s = s.substring(pos);
                if (s.length() > 0)
                {
                    row = parseNumber(s);
                }
            }

            if (col <= 0 || row <= 0 || col > 676 || row > 65536)
            {
                return false;
            }
            return true;
        }

        /**
         * Like isValidCell without upper bounds: only a leading uppercase letter and a positive
         * row are required.
         */
        public static boolean hasColumnAndRow(String s)
        {
            int col = 0;
            int row = 0;
            if (s.length() >= 2 && s.charAt(0) >= 'A' &&
                    s.charAt(0) <= (byte)'Z')
            {
                int pos = 1;
                if (s.charAt(1) >= 'A' &&
                        s.charAt(1) <= (byte)'Z')
                {
                    col = 26*((byte)s.charAt(0) - (byte)'A' + 1) + ((byte)s.charAt(1) - (byte)'A' + 1);
                    pos = 2;
                }
                else
                {
                    col = ((byte)s.charAt(0) - (byte)'A' + 1);
                }
                s = s.substring(pos);
                if (s.length() > 0)
                {
                    row = parseNumber(s);
                }
            }

            if (col <= 0 || row <= 0)
            {
                return false;
            }
            return true;
        }


        public static boolean isValidRange(String s)
        {
            // No colon, or a colon at index 0, is rejected before any splitting.
            int colon = s.indexOf(":");
	    String startCell = "";
	    String[] temps;
            if (colon > 0)
            {
		// The -1 limit keeps trailing empty parts, so "A1:" yields an empty end that then fails,
		// and "A1:B2:C3" yields three parts and is rejected.
		temps = s.split(":",-1);
		if (temps.length ==2)
		{
			startCell = temps[0];
		}
		else
		{
			return false;
		}
            }
            else
            {
                return false;
            }
            if (!hasColumnAndRow(startCell))
            {
                return false;
            }
	    // Both ends are checked only for a column and a positive row, not for order or sheet
	    // limits.
	    return hasColumnAndRow(temps[1]);
        }
    }
