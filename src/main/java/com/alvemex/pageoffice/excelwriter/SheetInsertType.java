/*
 * Picks before or after the neighbouring sheet; Sheet.setInsertPosition writes the constant's
 * name.
 */
package com.alvemex.pageoffice.excelwriter;

/**
 * 新建工作表的插入位置（写入的是常量名）
 */
public enum SheetInsertType {
	BeforeSheet,
	AfterSheet
}
