/*
 * Four constants, with ordinals from 0 (wdAdjustNone) to 3 (wdAdjustSameWidth).
 */
package com.alvemex.pageoffice.word;

/**
 * 调整列宽的方式（顺序即写入的值）
 */
public enum WdRulerStyle {
	wdAdjustNone,
	wdAdjustProportional,
	wdAdjustFirstColumn,
	wdAdjustSameWidth
}
