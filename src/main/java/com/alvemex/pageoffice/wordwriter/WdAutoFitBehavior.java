/*
 * Table.setDimensions writes the ordinal, so wdAutoFitWindow becomes "2".
 */
package com.alvemex.pageoffice.wordwriter;

/**
 * 表格的自动调整方式（顺序即写入的值）
 */
public enum WdAutoFitBehavior {
	wdAutoFitFixed,
	wdAutoFitContent,
	wdAutoFitWindow
}
