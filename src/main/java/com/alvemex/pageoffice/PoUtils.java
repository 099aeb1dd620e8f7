/*
 * Static helpers for the PDF control: Base64 text conversion, the byte transform behind the hidden
 * form fields, extension checks, and copying a disk file into a shared temp folder. copyToTempFile
 * clears old files from that folder on each call before it writes the new copy.
 */
package com.alvemex.pageoffice;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Random;

final class PoUtils {

    /**
     * Encodes the UTF-8 bytes; a null value throws inside the try and yields an empty string.
     */
    static String toBase64(String value) {
        try {
            return Base64.encodeBase64String(value.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reverses toBase64 and returns an empty string when decoding throws.
     */
    static String fromBase64(String value) {
        try {
            byte[] data = Base64.decodeBase64(value);
            return new String(data, 0, data.length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Transforms the UTF-8 bytes one by one, then Base64 encodes them: bytes at odd positions drop
     * by 2, and bytes at even positions drop by 3 and are XORed with 73, with the cast back to
     * byte wrapping any overflow. For "AB", 65 becomes (65-3)^73 = 119 and 66 becomes 64.
     */
    static String encodeParam(String param) {

        int key = 73;
        byte[] slpr = param.getBytes(StandardCharsets.UTF_8);
        byte[] klpr = new byte[slpr.length];

        for (int i = 0; i < slpr.length; i++) {
            if (((i) % (2) != 0)) {
                klpr[i] = (byte) (slpr[i] - 2);
            } else {
                klpr[i] = (byte) ((slpr[i] - 3) ^ key);
            }
        }
        return Base64.encodeBase64String(klpr);

    }

    static String getFileExtension(String file) {
        // The extension includes the dot and keeps its case, so report.PDF gives .PDF; a name with
        // no dot gives an empty string.
        int idx = file.lastIndexOf(".");
        if (idx >= 0) {
            return file.substring(idx);
        }

        return "";
    }

    static boolean isOfficeFile(String file) {
        String filter = ";.doc;.docx;.docm;.dot;.dotx;.dotm;.xls;.xlsx;.xlsm;.ppt;"
                + ".pptx;.pptm;.rtf;.wps;.et;.vsd;.mpp;.pdf;.htm;.html;.mht;.xml;"
                + ".png;.thmx;.jpg;.bmp;.wmf;.emf;.gif;.mso;.wmz;.css;.js;.ofd;";
        // Wrapping the argument in semicolons lets only whole entries match, so .doc does not hit
        // .docx; the argument is an extension with its dot, compared in lower case.
        int idx = filter.indexOf(';' + file.toLowerCase() + ';');
        if (idx >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns eight characters drawn from the 62 letters and digits.
     */
    private static String randomToken(int num) {
        String chs = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random r = new Random();
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(chs.charAt(r.nextInt(chs.length())));
        }
        return sb.toString();
    }

    static String copyToTempFile(String filename) throws IOException {
        String output = System.getProperty("java.io.tmpdir");
        // All copies share one ~potemp folder under the JVM temp directory, created with mkdir
        // when missing.
        String tmpDir = output + File.separator + "~potemp";
        File fTmpDir = new File(tmpDir);
        if (!fTmpDir.exists()) {
            fTmpDir.mkdir();
        }
        File[] lst = fTmpDir.listFiles();
        if (lst != null) {
            // 172800 seconds is 48 hours; files last changed before that are deleted before each
            // new copy.
            Instant dateBeforeTwoDay = Instant.now().minusSeconds(172800);
            for (File file : lst) {
                // a file that another request deleted meanwhile has no time: it is skipped
                Instant fi = Instant.ofEpochMilli(file.lastModified());
                if (fi.isAfter(Instant.EPOCH) && fi.isBefore(dateBeforeTwoDay)) {
                    file.delete();
                }
            }
        }
        String tmpFileName = "~pos" + randomToken(8) + ".tmp";
        File fTmp = new File(tmpDir, tmpFileName);
        // try-with-resources closes the stream even when the copy fails; a missing source makes
        // Files.copy throw, which reaches the caller as an IOException.
        try (FileOutputStream out = new FileOutputStream(fTmp)) {
            Files.copy(Paths.get(filename), out);
        }
        // Only the bare file name is returned, not the folder path.
        return fTmp.getName();
    }

}
