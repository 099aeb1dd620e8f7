package com.alvemex.pageoffice;

/**
 * PageOffice 控件（其类用于定位包内资源）
 */
public class PageOfficeCtrl {
}
