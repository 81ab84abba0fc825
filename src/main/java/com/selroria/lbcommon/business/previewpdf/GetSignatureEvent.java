/*
 * A REST status carrying a signature for a coid: the signature image's size, uuid, md5 and url,
 * all kept as strings, plus a signPath.
 */
package com.selroria.lbcommon.business.previewpdf;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;

/**
 *获取签名
 */
public class GetSignatureEvent extends RestInvoker.RestStatus{
    public static class Arg{
        public String coid;
    }
    public SignInfo result;

    public static class SignInfo implements Serializable{
        public SignatureInfo signatureInfo;
        public String signPath;
    }

    public static class SignatureInfo implements Serializable{
        public String size;
        public String uuid;
        public String md5;
        public String url;
    }
}
