/*
 * Vendor choice: AutoSelect is written as ordinal 0 and MSOffice as ordinal 1.
 */
package com.alvemex.pageoffice;

/**
 * Office 软件的厂商（写入的值为顺序，默认值在首位）
 */
public enum OfficeVendorType {
	AutoSelect,
	MSOffice
}
