/*
 * Two loading modes: Signer is written as ordinal 0 and Admin as ordinal 1.
 */
package com.alvemex.pageoffice;

/**
 * 手写签名控件的加载模式（写入的值为顺序）
 */
public enum HtmlSignMode {
	Signer,
	Admin
}
