package com.alvemex.pageoffice;

/**
 * PDF 文档的打开模式
 */
public enum PDFOpenModeType {
	pdfViewOnly
}
