/*
 * Declares one border type, xlFullGrid, whose ordinal is 0.
 */
package com.alvemex.pageoffice.excel;

/**
 * 边框类型（写入的值为顺序）
 */
public enum XlBorderType {
	xlFullGrid
}
