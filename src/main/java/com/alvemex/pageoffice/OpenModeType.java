/*
 * Open modes for the doc, xls, ppt, vsd and mpp types, from normal editing to restricted modes.
 */
package com.alvemex.pageoffice;

/**
 * 文档的打开模式（写入的是常量名）
 */
public enum OpenModeType {
	docNormalEdit,
	docReadOnly,
	docRevisionOnly,
	docAdmin,
	docCommentOnly,
	docSubmitForm,
	docHandwritingOnly,
	xlsNormalEdit,
	xlsReadOnly,
	xlsSubmitForm,
	pptNormalEdit,
	pptReadOnly,
	vsdNormalEdit,
	mppNormalEdit
}
