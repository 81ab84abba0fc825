/*
 * Argument and result for preparing a PDF for preview. The argument locates the local copy under
 * userProDocDir/pdfUuid/pdfName, gives optional download options, and says whether to fetch
 * annotations for coid. The result carries the name, the annotation list, a map from signature
 * uuid to image source, and sign info.
 */
package com.selroria.lbcommon.business.previewpdf;

import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitPDFInfoEvent extends RestInvoker.RestStatus {

    public FormPDFInfo result;

    public static class FormPDFInfo implements Serializable {
        public String pdfName;
        public List<GetDocModifysEvent.CoDocModifyResult> coDocModifyResult;
        public Map<String, ImageLoaderHelper.ImageSource> pathCache = new HashMap<>();
        public GetSignatureEvent.SignInfo signInfo;
    }

    public static class Arg {
        public String pdfUuid;
        public String pdfName;
        public String userProDocDir;
        public FileDownloader.DownloadOptions limitArg;
        public String coid;
        public boolean shouldGetModify;
    }
}
