/*
 * Holds the fixed server version string printed in the control's placeholder.
 */
package com.alvemex.pageoffice;

public class PoSysInfo {
	private static String serverVersion = "6.1.0.1";
	
	public static String getServerVersion() {
		return serverVersion;
	}
	
}
