/*
 * Supplies a fixed server version string, which PDFCtrlPHP shows in its HTML.
 */
package com.alvemex.pageoffice;

public class PoSysInfo {

    private static String serverVersion = "6.5.0.1";

    public static String getServerVersion() {
        return serverVersion;
    }
}
