/*
 * Eighteen constants whose ordinal() follows declaration order, from wdUnderlineNone at 0 to
 * wdUnderlineDashLongHeavy at 17, so inserting a constant renumbers every later one.
 */
package com.alvemex.pageoffice.word;

/**
 * 下划线类型
 */
public enum WdUnderline {
	wdUnderlineNone,
	wdUnderlineSingle,
	wdUnderlineWords,
	wdUnderlineDouble,
	wdUnderlineDotted,
	wdUnderlineThick,
	wdUnderlineDash,
	wdUnderlineDotDash,
	wdUnderlineDotDotDash,
	wdUnderlineWavy,
	wdUnderlineDottedHeavy,
	wdUnderlineDashHeavy,
	wdUnderlineDotDashHeavy,
	wdUnderlineDotDotDashHeavy,
	wdUnderlineWavyHeavy,
	wdUnderlineDashLong,
	wdUnderlineWavyDouble,
	wdUnderlineDashLongHeavy
}
