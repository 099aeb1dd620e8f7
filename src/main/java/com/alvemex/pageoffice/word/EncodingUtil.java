/*
 * Provides the string encodings, tag parsing and temporary-file copy that the writers in this
 * package rely on. Plain Base64 over UTF-8 wraps attribute values. The shifted variant scrambles
 * bytes before Base64, and decodeShifted undoes it. copyToTempFile prunes a shared temp folder,
 * stores a copy under a random name and returns that name, which WordWaterMarkWriter embeds in a
 * link.
 */
package com.alvemex.pageoffice.word;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Random;

public final class EncodingUtil
{
    /**
     * Any exception, including the one raised by calling getBytes on a null input, yields an empty
     * string instead of propagating.
     */
    static String encodeBase64(String input)
    {
        try
        {
            return Base64.encodeBase64String(input.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            return "";
        }
    }

    static String decodeBase64(String encode)
    {
        try
        {
            byte[] bytes = Base64.decodeBase64(encode);
            // The decoded bytes are read as UTF-8, and any failure while decoding returns an empty
            // string.
            return new String(bytes, 0, bytes.length, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Odd-indexed bytes are shifted by 2, and even-indexed bytes are shifted by 3 and XORed,
     * before Base64. decodeShifted applies the inverse steps in reverse order. Both use UTF-8.
     */
    static String encodeShifted(String input)
    {
        // For "ab", byte 97 at index 0 becomes (97-3)^73 = 94^73 = 23 and byte 98 at index 1
        // becomes 96, and those two bytes are then Base64-encoded.
        byte[] oriBytes = input.getBytes(StandardCharsets.UTF_8);
        byte[] encodeBytes = new byte[oriBytes.length];
        for (int i = 0; i < oriBytes.length; i++)
        {
            if (i % 2 != 0)
            {
                // The byte cast wraps within the byte range, so 1 - 2 gives -1, and the +2 in
                // decodeShifted wraps it back to 1.
                encodeBytes[i] = (byte) (oriBytes[i] - 2);
            } else
            {
                encodeBytes[i] = (byte) ((oriBytes[i] - 3) ^ 73);
            }
        }
        return Base64.encodeBase64String(encodeBytes);
    }

    static String decodeShifted(String encode)
    {
        byte[] oriBytes, encodeBytes;
        try
        {
            encodeBytes = Base64.decodeBase64(encode);
            oriBytes = new byte[encodeBytes.length];
        }
        catch (Exception e)
        {
            return "";
        }
        // Runs the steps in reverse, so for index 0 the byte 23 becomes (23^73)+3 = 94+3 = 97,
        // which restores the original 'a'.
        for (int i = 0; i < encodeBytes.length; i++)
        {
            if (i % 2 != 0)
            {
                oriBytes[i] = (byte) (encodeBytes[i] + 2);
            } else
            {
                oriBytes[i] = (byte) ((encodeBytes[i] ^ 73) + 3);
            }
        }
        return new String(oriBytes, StandardCharsets.UTF_8);
    }

    static String extractTagContent(String fileContent)
    {
        // Tags are matched case-insensitively on a lowercased copy, and the positions found are
        // then used to cut the original string, so the content keeps its case.
        String lowerStr = fileContent.toLowerCase();
        String content = "";
        // Only a tag at position 0 counts. Input with no recognised opening tag, or whose closing
        // tag is missing or directly follows the opening one, returns an empty string.
        if (lowerStr.indexOf("[image]") == 0 || lowerStr.indexOf("[image ") == 0)
        {
            if (lowerStr.indexOf("[/image]") > 7)
            {
                // For an image tag the content starts after the first ']' at or after index 6,
                // which skips any attributes in the opening tag; e.g. "[Image src=x]data[/image]"
                // yields "data".
                content = fileContent.substring(lowerStr.indexOf(']', 6) + 1,
                        lowerStr.indexOf("[/image]"));

            }
        } else if (lowerStr.indexOf("[word]") == 0)
        {
            if (lowerStr.indexOf("[/word]") > 6)
            {
                // 6 is the length of "[word]", so "[word]abc[/word]" yields "abc", while
                // "[word][/word]" fails the check above and gives an empty string.
                content = fileContent.substring(6, lowerStr.indexOf("[/word]"));
            }

        } else if (lowerStr.indexOf("[excel]") == 0)
        {
            if (lowerStr.indexOf("[/excel]") > 7)
            {
                // 7 is the length of "[excel]", so the content starts right after the opening tag.
                content = fileContent
                        .substring(7, lowerStr.indexOf("[/excel]"));
            }
        }
        return content;
    }

    private static String randomSuffix(int strLength)
    {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // SecureRandom draws each of the 8 characters from the 62-character alphabet above.
        Random rand = new SecureRandom();
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++)
        {
            char ch = str.charAt(rand.nextInt(str.length()));
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Copy the selected file on server to the ~potemp directory,
     * removing files there that are older than 48 hours
     */
    public static String copyToTempFile(String filePath) throws IOException
    {
        // Files live in a "~potemp" folder under the JVM temp directory, which every call shares,
        // so the pruning below also removes copies made by earlier calls.
        String tempDir = System.getProperty("java.io.tmpdir") + File.separator
                + "~potemp";
        File fileDir = new File(tempDir);
        if (!fileDir.exists())
            fileDir.mkdir();
        File[] oldFiles = fileDir.listFiles();
        if (oldFiles != null)
        {
            // 48 * 3600 = 172800 seconds, and files last modified before that moment are deleted.
            Instant threshold = Instant.now().minusSeconds(48 * 3600);
            for (File file : oldFiles)
            {
                // a file that another request deleted meanwhile has no time: it is skipped
                Instant lastModified = Instant.ofEpochMilli(file.lastModified());
                if (lastModified.isAfter(Instant.EPOCH) && lastModified.isBefore(threshold))
                {
                    file.delete();
                }
            }
        }
        // Only the generated name, such as "~posAb3dE9xQ.tmp", is returned, not the full path, so
        // a caller has to resolve it against the same temp folder.
        String tempFileName = "~pos" + randomSuffix(8) + ".tmp";
        File file = new File(tempDir, tempFileName);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Try-with-resources closes the output even when the copy fails. A missing source
            // makes Files.copy throw IOException after the empty target file has already been
            // created.
            Files.copy(Paths.get(filePath), out);
        }
        return file.getName();
    }
}
