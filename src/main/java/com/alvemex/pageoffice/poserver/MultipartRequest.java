/*
 * Collects the files of a multipart request into lists keyed by form field name, reading each part
 * fully into memory. parse is the only way to fill an instance: it returns null for non-multipart
 * requests, checks sizes against maxBytes, skips parts that carry no file and appends the rest in
 * arrival order. The two getters then expose the field names and the files under one name.
 */
package com.alvemex.pageoffice.poserver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * multipart/form-data 请求中上传的文件，按表单域名称分组（基于 Servlet 的 request.getParts()，
 * 注册 Servlet 时需配置 multipart-config）。
 */
public class MultipartRequest {
	/**
	 * LinkedHashMap keeps field names in the order their first file arrived.
	 */
	private final Map<String, List<UploadedFile>> files = new LinkedHashMap<String, List<UploadedFile>>();

	/**
	 * 解析请求。
	 * @param request 请求
	 * @param maxBytes 请求内容的最大长度
	 * @return 请求不是 multipart 时返回 null
	 * @throws Exception 超过最大长度或解析失败时抛出
	 */
	public static MultipartRequest parse(HttpServletRequest request, int maxBytes) throws Exception {
		String contentType = request.getContentType();
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return null;
		}
		// The check uses the declared length; a request whose length is unknown reports -1 and
		// passes, leaving only the per-part limit below.
		if (request.getContentLengthLong() > maxBytes) {
			throw new Exception("上传的内容超过了最大长度 " + maxBytes + " 字节");
		}
		MultipartRequest multi = new MultipartRequest();
		for (Part part : request.getParts()) {
			// A part without a submitted file name is an ordinary form field and is skipped.
			if (part.getSubmittedFileName() == null) {
				continue;
			}
			if (part.getSize() > maxBytes) {
				throw new Exception("上传的文件超过了最大长度 " + maxBytes + " 字节");
			}
			UploadedFile file = new UploadedFile();
			file.fileName = part.getSubmittedFileName();
			file.contentType = part.getContentType();
			InputStream in = part.getInputStream();
			// readAllBytes holds the whole file in memory, bounded by the size check above.
			file.data = in.readAllBytes();
			in.close();
			// Several files under one field name accumulate in the same list.
			List<UploadedFile> named = multi.files.get(part.getName());
			if (named == null) {
				named = new ArrayList<UploadedFile>();
				multi.files.put(part.getName(), named);
			}
			named.add(file);
		}
		return multi;
	}

	/** 含有上传文件的表单域名称 */
	public Enumeration getParameterNames() {
		return Collections.enumeration(files.keySet());
	}

	/** 表单域中上传的文件，没有时为空数组 */
	public UploadedFile[] getFiles(String name) {
		List<UploadedFile> named = files.get(name);
		// A new array is returned each time, so changing it does not touch the stored list.
		return named == null ? new UploadedFile[0] : named.toArray(new UploadedFile[0]);
	}
}
