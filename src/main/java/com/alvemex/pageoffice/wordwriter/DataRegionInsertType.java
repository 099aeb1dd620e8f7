/*
 * Insert positions whose constant names DataRegion.setInsertPosition writes verbatim as the
 * InsertType attribute.
 */
package com.alvemex.pageoffice.wordwriter;

/**
 * 数据区域的插入位置
 */
public enum DataRegionInsertType {
	BeforeDataRegion,
	AfterDataRegion
}
