/*
 * Loads the collaborations linked to a PDF drawing from the bimco service. The job argument is a
 * GetPdfDrawingCoListParam whose inner arg is the request body, while isFirst and isEdited are
 * carried through to the GetPdfDrawingCoListResult. On success the list inside the returned
 * PdfDrawingRelevanceCo becomes pdfDrawingCoInfos.
 */
package com.selroria.drawings.job;

import com.selroria.drawings.jobparam.PdfDrawingEvent.GetPdfDrawingCoListArg;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetPdfDrawingCoListParam;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetPdfDrawingCoListResult;
import com.selroria.drawings.jobparam.PdfDrawingEvent.PdfDrawingRelevanceCo;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetPdfDrawingCoListJob extends ParamJob {
    public GetPdfDrawingCoListJob(Object lParam) {
        super(lParam);
    }

    @Override
    protected Object doExecute(Object args) throws Throwable {
        return queryPdfCoList(args);
    }

    protected GetPdfDrawingCoListResult queryPdfCoList(Object arg) {
        final GetPdfDrawingCoListResult event = new GetPdfDrawingCoListResult();
        final GetPdfDrawingCoListParam param = (GetPdfDrawingCoListParam)arg;
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
            RestInvoker.getMethodEx(Rest.class, "getPdfDrawingCoList", GetPdfDrawingCoListArg.class), param.arg
        );
        event.fill(result);
        // Unlike GetDwgCoListJob, the flags are copied before the success check, so they reach the
        // receiver even on failure.
        event.isFirst = param.isFirst;
        event.isEdited = param.isEdited;
        if (event.isSucc) {
            final PdfDrawingRelevanceCo pdfDrawingRelevanceCo = (PdfDrawingRelevanceCo)result.result;
            // A successful call with no body leaves pdfDrawingCoInfos at its default, and no
            // marker colors are applied here.
            if (pdfDrawingRelevanceCo != null) {
                event.pdfDrawingCoInfos = pdfDrawingRelevanceCo.list;
            }
        }

        return event;
    }

    public interface Rest {
        @ServerName("bimco")
        @POST("rs/co/listCollaborationByDrawing")
        Call<PdfDrawingRelevanceCo> getPdfDrawingCoList(@Body GetPdfDrawingCoListArg param) throws Exception;
    }
}
