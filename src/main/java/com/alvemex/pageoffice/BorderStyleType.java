/*
 * Border styles for the control. Only one style is defined.
 */
package com.alvemex.pageoffice;

/**
 * 控件的边框样式（写入的值为顺序，默认值在首位）
 */
public enum BorderStyleType {
	BorderFlat
}
