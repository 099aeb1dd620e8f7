package com.alvemex.pageoffice;

/**
 * PageOffice系统信息。
 *
 */
public class PoSysInfo {

	//PageOffice Server 版本信息
    private static String serverVersion = "5.4.0.6";
    
    /**
     * 获取PageOffice Server 版本信息。
     */
    public static String getServerVersion() {
        return serverVersion;
    }
}
