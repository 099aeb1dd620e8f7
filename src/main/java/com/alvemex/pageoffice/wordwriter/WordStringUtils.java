/*
 * Supplies the string and file helpers used by the wordwriter classes. These cover UTF-8 Base64
 * encoding and decoding, the encoding of serialized XML for the hidden form field, and extraction
 * of a path from [image], [word] or [excel] tagged text. They also cover copying a file into a
 * shared temporary folder. The Base64 helpers return an empty string on failure instead of
 * throwing.
 */
package com.alvemex.pageoffice.wordwriter;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Random;

/**
 * 字符串相关的工具类
 */
final class WordStringUtils {

	/**
	 * Encodes the UTF-8 bytes of the text. Any exception, including a NullPointerException from a
	 * null argument, yields an empty string.
	 */
	static String encodeBase64(String Base64String) {
		try {
			return Base64.encodeBase64String(Base64String.getBytes("UTF-8"));
		} catch (Exception e1) {
			return "";
		}
	}

	static String decodeBase64(String Base64_String) {
		try {
			// Decodes to bytes and reads them as UTF-8. Any exception yields an empty string, so a
			// caller cannot tell a failure from an empty value.
			byte[] aBuffer = Base64.decodeBase64(Base64_String);
			return new String(aBuffer, 0, aBuffer.length, "UTF-8");
		} catch (Exception e1) {
			return "";
		}
	}
	
	/**
	 * Transforms each UTF-8 byte by its position before Base64 encoding, using wrapping byte
	 * arithmetic: odd indexes drop by 2, and even indexes drop by 3 and are then XORed with 73.
	 * For example, '<' (60) at index 0 becomes 57 ^ 73 = 112, and '?' (63) at index 1 becomes 61.
	 */
	static String encodeViewState(String stringVal) {
		byte[] viewState = stringVal.getBytes(StandardCharsets.UTF_8);
		byte[] encodeBytes = new byte[viewState.length];
		int x;
		for (x = 0; x < viewState.length; ++x) {
			if ((x % 2) != 0) {
				encodeBytes[x] = (byte) (viewState[x] - 2);
			} else {
				encodeBytes[x] = (byte) ((viewState[x] - 3) ^ 73);
			}
		}

		return Base64.encodeBase64String(encodeBytes);
	}
	
	static String extractTagContent(String content) {
		String lowercaseContent = content.toLowerCase();
		String Result = "";
		// Tag names are matched on a lowercase copy, but the result is cut from the original, so
		// the path keeps its case. For [image], the path starts after the first ] at or beyond
		// index 6, which allows attributes: [image w=1]a.png[/image] gives a.png, and
		// [word]x.doc[/word] gives x.doc. A missing or misplaced closing tag gives an empty
		// string.
		if (((lowercaseContent.indexOf("[image]") == 0) || (lowercaseContent.indexOf("[image ") == 0)) && (lowercaseContent.indexOf("[/image]") > 7)) {
			Result = content.substring(lowercaseContent.indexOf(']', 6) + 1, lowercaseContent.indexOf("[/image]"));
		} else if ((lowercaseContent.indexOf("[word]") == 0) && (lowercaseContent.indexOf("[/word]") > 6)) {
			Result = content.substring(6, lowercaseContent.indexOf("[/word]"));
		} else if ((lowercaseContent.indexOf("[excel]") == 0) && (lowercaseContent.indexOf("[/excel]") > 7)) {
			Result = content.substring(7, lowercaseContent.indexOf("[/excel]"));
		}
		return Result;
	}
	
	/**
	 * Returns eight characters, each chosen independently from the 62 letters and digits with a
	 * fresh java.util.Random.
	 */
	private static String randomAlphanumeric(int count) {
        String possibleChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random rgen = new Random();
        StringBuilder sb = new StringBuilder(8);
        for (int i=0; i<8; i++) {
            char nextChar = possibleChars.charAt(rgen.nextInt(possibleChars.length()));
            sb.append(nextChar);
        }
        return sb.toString();
    }
	
	/**
	 * Copies the file into a shared ~potemp folder under java.io.tmpdir and returns only the new
	 * file's name, not its path. Callers have to rebuild the full path from the same folder.
	 */
	static String copyToTempFile( String sourceFileFullPath ) throws IOException
    {
        String rev = null;
        //服务器临时文件下载路径
        String tempfile_path = System.getProperty("java.io.tmpdir") + File.separator + "~potemp"; 
        File tempPath = new File(tempfile_path);
        if(!tempPath.exists()){
            tempPath.mkdir();
        }
        //定时删除临时文件（2天前）
        File[] files = tempPath.listFiles();
        if(files!=null){
            // Before copying, every entry in the folder last modified more than 172800 seconds
            // (two days) ago is deleted, so the folder is pruned as a side effect of each copy.
            Instant twoDayBeforeInstant = Instant.now().minusSeconds(24*60*60*2);
            for(File curFile:files){
                // a file that another request deleted meanwhile has no time: it is skipped
                Instant curFileTimeInstant = Instant.ofEpochMilli(curFile.lastModified());
                if(curFileTimeInstant.isAfter(Instant.EPOCH) && curFileTimeInstant.isBefore(twoDayBeforeInstant)){
                    curFile.delete();
                }
            }
        }
        
        String tempfile_name = "~pos" + randomAlphanumeric(8) + ".tmp";
        File tempFile = new File(tempfile_path, tempfile_name);
        // 复制文件到临时文件
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            Files.copy(Paths.get(sourceFileFullPath), out);
        }
        rev = tempFile.getName();
        
        return rev;
    }
}
