package com.alvemex.pageoffice.word;

/**
 * 表格行的显示位置
 */
public enum WdRowAlignment {

	/**
	 * 居左
	 */
	wdAlignRowLeft,
	/**
	 * 居中
	 */
	wdAlignRowCenter,
	/**
	 * 居右
	 */
	wdAlignRowRight,
}
