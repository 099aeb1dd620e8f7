/*
 * Ordinals run 0 for Auto, 1 for Percent and 2 for Points.
 */
package com.alvemex.pageoffice.word;

/**
 * 首选宽度的单位（写入的值为顺序加一）
 */
public enum WdPreferredWidthType {
	wdPreferredWidthAuto,
	wdPreferredWidthPercent,
	wdPreferredWidthPoints
}
