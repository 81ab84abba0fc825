/*
 * Maps lowercase file extensions, without a dot, to drawable resource ids for file-type icons. A
 * static initializer fills one shared HashMap when the class loads, with video, image, CAD,
 * document and archive entries. getIconResId reads from that map and falls back to a generic icon
 * for extensions it does not know.
 */
package com.selroria.lbcommon.fileicon;

import com.selroria.lbcommon.R;

import java.util.HashMap;
import java.util.Map;

public class FileIcons {
    /**
     * Shared lookup table; every key is a lowercase extension, so input has to be lowercased
     * before the lookup.
     */
    private static Map<String, Integer> iconMap;

    static {
        initIconMap();
    }

    /**
     * Builds a new map and assigns it to the field, so a repeat call rebuilds the table from
     * scratch rather than adding to the old one.
     */
    protected static void initIconMap() {
        iconMap = new HashMap<String, Integer>();

        //video
        iconMap.put("3gp", R.drawable.file_3gp);
        iconMap.put("asf", R.drawable.file_asf);
        iconMap.put("avi", R.drawable.file_avi);
        iconMap.put("dat", R.drawable.file_dat);
        iconMap.put("f4v", R.drawable.file_f4v);
        iconMap.put("flv", R.drawable.file_flv);
        iconMap.put("mkv", R.drawable.file_mkv);
        iconMap.put("mov", R.drawable.file_mov);
        iconMap.put("mp4", R.drawable.file_mp4);
        iconMap.put("rmvb", R.drawable.file_rmvb);
        iconMap.put("swf", R.drawable.file_swf);
        iconMap.put("wmv", R.drawable.file_wmv);
        iconMap.put("mpeg", R.drawable.file_mpeg);
        iconMap.put("vob", R.drawable.file_vob);
        iconMap.put("navi", R.drawable.file_navi);
        iconMap.put("mpg", R.drawable.file_mpg);
        iconMap.put("webm", R.drawable.file_webm);

        //image
        iconMap.put("bmp", R.drawable.file_bmp);
        iconMap.put("dib", R.drawable.file_dib);
        iconMap.put("gif", R.drawable.file_gif);
        iconMap.put("jfif", R.drawable.file_jfif);
        iconMap.put("jpe", R.drawable.file_jpe);
        iconMap.put("jpeg", R.drawable.file_jpeg);
        iconMap.put("jpg", R.drawable.file_jpg);
        iconMap.put("png", R.drawable.file_png);
        iconMap.put("tif", R.drawable.file_tif);
        iconMap.put("tiff", R.drawable.file_tiff);

        //cad
        iconMap.put("dwg", R.drawable.file_dwg);
        iconMap.put("dwl", R.drawable.file_dwl);
        iconMap.put("dws", R.drawable.file_dws);
        iconMap.put("dwt", R.drawable.file_dwt);
        iconMap.put("dxf", R.drawable.file_dxf);

        //Microsoft Documents
        iconMap.put("doc", R.drawable.file_doc);
        iconMap.put("docm", R.drawable.file_docm);
        iconMap.put("docx", R.drawable.file_docx);
        iconMap.put("dot", R.drawable.file_dot);
        iconMap.put("pdf", R.drawable.file_pdf);
        iconMap.put("pot", R.drawable.file_pot);
        iconMap.put("pps", R.drawable.file_pps);
        iconMap.put("ppt", R.drawable.file_ppt);
        iconMap.put("pptx", R.drawable.file_pptx);
        iconMap.put("rtf", R.drawable.file_rtf);
        iconMap.put("txt", R.drawable.file_txt);
        iconMap.put("xls", R.drawable.file_xls);
        iconMap.put("xlsx", R.drawable.file_xlsx);

        //Archive
        iconMap.put("7z", R.drawable.file_7z);
        iconMap.put("gzip", R.drawable.file_gzip);
        iconMap.put("rar", R.drawable.file_rar);
        iconMap.put("zip", R.drawable.file_zip);
        iconMap.put("xz", R.drawable.file_xz);
        iconMap.put("wim", R.drawable.file_wim);
        iconMap.put("trp", R.drawable.file_trp);
        iconMap.put("tar", R.drawable.file_tar);
        iconMap.put("lzh", R.drawable.file_lzh);
        iconMap.put("bzip2", R.drawable.file_bzip2);
    }

    /**
     * Lowercases first, so "JPG" and "jpg" both give file_jpg; an extension not in the map, such
     * as "exe" or ".jpg" with its dot, gives file_defult. Only a null argument skips the lookup
     * and returns the initial -1.
     */
    public static int getIconResId(String fileExt) {
        int resId = -1;
        if (fileExt != null) {
            fileExt = fileExt.toLowerCase();
            if (iconMap.containsKey(fileExt)) {
                resId = (int) iconMap.get(fileExt);
            } else {
                resId = R.drawable.file_defult;
            }
        }
        return resId;
    }
}
