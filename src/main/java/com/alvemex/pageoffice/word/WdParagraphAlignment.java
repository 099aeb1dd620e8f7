/*
 * Six constants with ordinals 0 to 5 in declaration order, so inserting one shifts every later
 * ordinal.
 */
package com.alvemex.pageoffice.word;

/**
 * 段落对齐方式（顺序即写入的值）
 */
public enum WdParagraphAlignment {
	wdAlignParagraphLeft,
	wdAlignParagraphCenter,
	wdAlignParagraphRight,
	wdAlignParagraphJustify,
	wdAlignParagraphDistribute,
	wdAlignParagraphJustifyMed
}
