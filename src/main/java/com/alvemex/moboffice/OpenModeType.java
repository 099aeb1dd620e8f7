/*
 * Open modes: normal edit or read-only for doc, xls and ppt, and read-only for pdf.
 */
package com.alvemex.moboffice;

/**
 * 文档的打开模式（写入的是常量名）
 */
public enum OpenModeType {
	docNormalEdit,
	docReadOnly,
	xlsNormalEdit,
	xlsReadOnly,
	pptNormalEdit,
	pptReadOnly,
	pdfReadOnly
}
