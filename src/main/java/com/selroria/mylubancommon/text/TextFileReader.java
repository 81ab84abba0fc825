/*
 * Turns a text file into a simple HTML page. detectEncoding opens the file once, looks at its
 * first three bytes and picks a charset. readAsHtml then reopens the file with that charset and
 * wraps each line in a paragraph, after widening tabs to four spaces and escaping HTML. Errors are
 * printed rather than thrown, and whatever text was built so far is returned.
 */
package com.selroria.mylubancommon.text;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextFileReader {

    public static String readAsHtml(String file) {
        StringBuffer strBuffer = new StringBuffer();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try {
            strBuffer.append("<html><meta charset=\"utf-8\"><body>".toString());
            String line;
            fis = new FileInputStream(file);
            // The charset is chosen by a separate pass over the start of the file before this
            // reader decodes anything.
            isr = new InputStreamReader(fis, detectEncoding(file));
            reader = new BufferedReader(isr);
            while ((line = reader.readLine()) != null) {
                strBuffer.append("<p>".toString());
                if (line.contains("\t")) {
                    // Each tab becomes four spaces before escaping, so one tab adds four
                    // characters to the paragraph.
                    line = line.replace("\t", "    ");
                }
                // htmlEncode escapes characters such as < and &, so text from the file is shown as
                // text and cannot form tags.
                strBuffer.append(TextUtils.htmlEncode(line));
                strBuffer.append("</p>".toString());
            }
            strBuffer.append("</body></html>".toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed only if it was created, starting with the outermost reader.
            try {
                if (null != reader) {
                    reader.close();
                }
                if (null != isr) {
                    isr.close();
                }
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return strBuffer.toString();
    }

    // Picks the charset from the byte-order mark, GBK when there is none
    public static String detectEncoding(String filePath) {
        // GBK is the result when no byte-order mark matches or the file cannot be read.
        String code = "GBK";
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            byte[] head = new byte[3];
            // A file shorter than three bytes leaves the unread slots at 0, which none of the
            // checks below accept.
            in.read(head);
            // Java bytes are signed, so the byte-order-mark values are written as negative numbers
            // in these comparisons.
            if (head[0] == -1 && head[1] == -2) {
                code = "UTF-16";
            } else if (head[0] == -2 && head[1] == -1) {
                code = "Unicode";
            } else if (head[0] == -17 && head[1] == -69 && head[2] == -65) {
                code = "UTF-8";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return code;
    }
}
