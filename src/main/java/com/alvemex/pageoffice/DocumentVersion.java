/*
 * Format versions for new documents: a 2003 or 2007 variant of each kind.
 */
package com.alvemex.pageoffice;

/**
 * 新建文档的版本
 */
public enum DocumentVersion {
	Word2003,
	Excel2003,
	PowerPoint2003,
	Word2007,
	Excel2007,
	PowerPoint2007
}
