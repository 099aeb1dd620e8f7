/*
 * Ordinals run 0 for Auto, 1 for AtLeast and 2 for Exactly.
 */
package com.alvemex.pageoffice.word;

/**
 * 表格行高的规则（顺序即写入的值）
 */
public enum WdRowHeightRule {
	wdRowHeightAuto,
	wdRowHeightAtLeast,
	wdRowHeightExactly
}
