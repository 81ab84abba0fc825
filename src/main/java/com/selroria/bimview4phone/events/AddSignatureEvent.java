/*
 * Payloads for adding a signature. A local request/response pair takes a file path and name and
 * returns a uuid, and an HTTP request describes the image by uuid, size, dimensions and md5.
 * Picture describes a stored image with its thumbnail.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

public class AddSignatureEvent {
    public static class LocalRequestArg {
        public String path;
        public String fileName;
    }

    public static class LocalResponseResult extends RestInvoker.RestResult {
        public String uuid;
    }

    public static class HttpRequestArg {
        public String signName;
        public String uuid;
        public int width;
        public int height;
        public Long size;
        public String md5;
    }

    public static class HttpResponseResult extends RestInvoker.RestResult {
    }

    public static class Picture {
        public String name;
        public String uuid;
        public String md5;
        public Long size;
        public String thumbnailUuid;
        public String thumbnailMd5;
        public Long thumbnailSize;

        /**
         * Equality and hashCode use md5 alone, so two Pictures with the same md5 match even when
         * their names or uuids differ.
         */
        @Override
        public boolean equals(Object o) {
            Picture picture = (Picture) o;
            return md5.equals(picture.md5);
        }

        @Override
        public int hashCode() {
            return md5.hashCode();
        }
    }
}
