/*
 * Turns a string into an upper-case key. Whitespace is dropped and Latin letters are upper-cased.
 * Each character from 128 up is replaced by the first toneless, upper-case Hanyu Pinyin reading
 * that pinyin4j gives, which is the full syllable and not only its initial. Any other character
 * becomes "#".
 */
package com.selroria.libfriend.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

    public static String toPinyinInitials(String source) {
        // Null or empty input yields "#", but whitespace-only input yields an empty string.
        if (source == null || source.isEmpty()) {
            return "#";
        }
        HanyuPinyinOutputFormat hanyuPinyinOutputFormat = new HanyuPinyinOutputFormat();
        hanyuPinyinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        hanyuPinyinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder builder = new StringBuilder();
        char[] chars = source.toCharArray();
        if (chars == null) {
            return "#";
        }
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (Character.isWhitespace(c)) {
                continue;
            } else if (c >= 'A' && c <= 'Z') {
                builder.append(c);
            } else if (c >= 'a' && c <= 'z') {
                // Subtracting 32 maps 'a'..'z' onto 'A'..'Z'; for example 'b' (98) becomes 'B'
                // (66).
                builder.append((char) (c - 32));
            } else if (c < -127 || c >= 128) {
                String pinyinStr = "";
                try {
                    String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c, hanyuPinyinOutputFormat);
                    if (pinyinArray != null && pinyinArray.length >= 1) {
                        pinyinStr = pinyinArray[0];
                    } else {
                        pinyinStr = "#";
                    }
                    builder.append(pinyinStr);
                } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                    badHanyuPinyinOutputFormatCombination.printStackTrace();
                    builder.append(pinyinStr);
                }
            } else {
                builder.append("#");
            }
        }
        return builder.toString();
    }
}
