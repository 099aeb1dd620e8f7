/*
 * DataRegionWriter.setInsertPosition writes the constant's name as the InsertType attribute.
 */
package com.alvemex.pageoffice.word;

/**
 * 数据区域的插入位置
 */
public enum DataRegionInsertType {
	BeforeDataRegion,
	AfterDataRegion
}
