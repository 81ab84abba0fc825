/*
 * A REST status whose result is the list of annotations on a document, fetched by the document's
 * uuid and coid. Each entry records who made it, when, its page and type, and then either text
 * fields (contents, font, size) or image fields (width, height, x and y). The fields use boxed
 * types, so values absent from the reply can stay null.
 */
package com.selroria.lbcommon.business.previewpdf;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

/**
 * 获取文件所有的批注信息
 */
public class GetDocModifysEvent extends RestInvoker.RestStatus {
    public static class Arg{
        public String uuid;
        public String coid;

    }
    public List<CoDocModifyResult> result;

    public static class CoDocModifyResult implements Serializable{
        public String username;
        public Long modifyTime;
        public String signatureUuid;
        public String signatureUrl;
        public Integer page;
        public Integer type; //1.梦批内容 2.签名
        //批注文本
        public String contents;
        public String font;
        public Integer fontSize;
        //图片批注
        public Integer width;
        public Integer height;
        public Double xAxis;
        public Double yAxis;
    }
}
