/*
 * A plain mutable holder: public fields, with no methods or checks.
 */
package com.alvemex.pageoffice.poserver;

/**
 * 上传的文件（multipart/form-data 中的一个文件部分）。
 */
public class UploadedFile {
	public String fileName;
	public String contentType;
	public byte[] data;
}
