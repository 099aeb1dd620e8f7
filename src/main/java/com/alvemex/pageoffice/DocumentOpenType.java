/*
 * The three document kinds that the control can open.
 */
package com.alvemex.pageoffice;

/**
 * 打开的文档类型
 */
public enum DocumentOpenType {
	Word,
	Excel,
	PowerPoint
}
