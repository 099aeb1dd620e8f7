/*
 * DataRegionWriter.createTable takes one and passes it to WordTableWriter.setDimensions.
 */
package com.alvemex.pageoffice.word;

/**
 * 表格的自动调整方式（顺序即写入的值）
 */
public enum WdAutoFitBehavior {
	wdAutoFitFixed,
	wdAutoFitContent,
	wdAutoFitWindow
}
