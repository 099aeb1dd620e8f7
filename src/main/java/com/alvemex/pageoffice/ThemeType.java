/*
 * Control themes: a custom style or one of two preset styles.
 */
package com.alvemex.pageoffice;

/**
 * 控件的主题样式
 */
public enum ThemeType {
	CustomStyle,
	Office2007,
	Office2010
}
