package com.selroria.mylubancommon.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileTypeUtils {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("bmp", "dib", "gif", "jfif", "jpe", "jpeg",
            "jpg", "png", "tif", "tiff");
    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)+");

    /**
     * True for an image file extension, given without the dot and in any case.
     */
    public static boolean isImage(String extension) {
        return extension != null && IMAGE_EXTENSIONS.contains(extension.toLowerCase());
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
