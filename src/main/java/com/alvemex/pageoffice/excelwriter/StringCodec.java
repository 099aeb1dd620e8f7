/*
 * Static helpers for the writer: UTF-8 Base64 encoding and decoding that return an empty string on
 * any failure, a byte-wise scrambling before Base64, and extraction of the text wrapped in
 * [image], [word] or [excel] tags.
 */
package com.alvemex.pageoffice.excelwriter;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

public final class StringCodec {

    public static String encodeBase64Utf8(String value) {
        try {
            return (Base64.encodeBase64String(value.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    public static String decodeBase64Utf8(String str) {
        try {
            byte[] b = Base64.decodeBase64(str);
            return (new String(b, 0, b.length, "UTF-8"));
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Uses UTF-8 and treats even and odd byte positions
     * differently.
     */
    public static String scramble(String value) {
        byte[] s = value.getBytes(StandardCharsets.UTF_8);
        byte[] d = new byte[s.length];

        for (int i = 0; i < s.length; i++) {
            // Odd positions lose 2; even ones lose 3 and are then XORed with 0x49, with results
            // wrapping within a byte.
            if (i % 2 != 0) {
                d[i] = (byte) (s[i] - 2);
            } else {
                d[i] = (byte) ((s[i] - 3) ^ 0x49);
            }
        }

        return Base64.encodeBase64String(d);

    }

    public static String extractTaggedContent(String content) {
        String s = "";
        // Tags match in any case through the lowercased copy, but the result is cut from the
        // original text and keeps its case.
        String c = content.toLowerCase();
        if ((c.indexOf("[image]") == 0 || c.indexOf("[image ") == 0) && c.indexOf("[/image]") > ("[image]").length()) {
            // Image tags may carry attributes, so the text starts after the first ']' from index
            // 6: "[Image w=5]a.png[/image]" gives "a.png".
            s = content.substring(c.indexOf(']', 6) + 1, c.indexOf("[/image]"));
        } else if (c.indexOf("[word]") == 0 && c.indexOf("[/word]") > ("[word]").length()) {
            s = content.substring(("[word]").length(), c.indexOf("[/word]"));
        } else if (c.indexOf("[excel]") == 0 && c.indexOf("[/excel]") > ("[excel]").length()) {
            s = content.substring(("[excel]").length(), c.indexOf("[/excel]"));
        }
        return s;
    }

}
