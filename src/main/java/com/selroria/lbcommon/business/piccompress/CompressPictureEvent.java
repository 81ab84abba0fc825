/*
 * Data types for picture compression: the argument names a source picture, its big-image and
 * thumbnail paths and a level, and the result adds a success flag.
 */
package com.selroria.lbcommon.business.piccompress;

import com.selroria.lubanmobile.job.RestInvoker;

/**
 * 压缩图片
 */
public class CompressPictureEvent {

    public static class CompressPicArg {

        public String path;
        public String bigImagePath;
        public String thumbImagePath;
        /**
         * CompressPicJob writes the big image only for 2; any other value makes a thumbnail only.
         */
        public int quality = 2; // 1 为不压缩 ， 2 压缩
    }

    public static class CompressPicRes extends RestInvoker.RestStatus{

        public boolean success;
    }
}
