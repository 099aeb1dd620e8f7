/*
 * ordinal() follows declaration order, from wdLineSpaceSingle at 0 to wdLineSpaceMultiple at 5.
 */
package com.alvemex.pageoffice.word;

/**
 * 行距（顺序即写入的值）
 */
public enum WdLineSpacing {
	wdLineSpaceSingle,
	wdLineSpace1pt5,
	wdLineSpaceDouble,
	wdLineSpaceAtLeast,
	wdLineSpaceExactly,
	wdLineSpaceMultiple
}
