/*
 * Builds the PDF drawing list shown to the user and also offers a plain server query. The job path
 * casts its argument to GetPdfDrawingArg. Unless the request is filtered or a load-more, it first
 * pulls recently opened drawings through RecentPdfDrawingJob. It then posts arg_.param to the
 * listPdfDrawing endpoint and appends the server entries, each group wrapped by
 * DrawingUtils.wrapPdfItems with its scope. queryPdfDrawingListByParam makes the same server call
 * without the recent section or headers.
 */
package com.selroria.drawings.job;

import com.chad.library.a.a.c.c;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetPdfDrawingArg;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetPdfDrawingParam;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetPdfDrawingResult;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetRecentlyPdfDrawingParam;
import com.selroria.drawings.jobparam.PdfDrawingEvent.GetRecentlyPdfDrawingResult;
import com.selroria.drawings.jobparam.PdfDrawingEvent.PdfDrawingEntity;
import com.selroria.drawings.storage.DrawingUtils;
import com.selroria.drawings.ui.adapter.DwgFileAdapter.MenuItem;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GetPdfDrawingListJob extends ParamJob {
    public GetPdfDrawingListJob(final Object args) {
        super(args);
    }

    @Override
    protected Object doExecute(final Object arg) throws Throwable {
        return queryPdfDrawingList(arg);
    }

    /**
     * Builds one flat list for a multi-type adapter. It may start with a scope-0 "recently opened"
     * header and its items, then a scope-1 "all drawings" header and the server items.
     */
    protected GetPdfDrawingResult queryPdfDrawingList(final Object arg) throws Throwable {
        final GetPdfDrawingArg arg_ = (GetPdfDrawingArg)arg;
        final GetPdfDrawingResult event = new GetPdfDrawingResult();
        List<c> items = new ArrayList<>();
        // The recent section appears only on a plain first page, because a filtered view or a
        // load-more page skips it. Example: with isFiltered and isLoadMore both false and two
        // recent entries, items starts with a scope-0 header followed by two scope-0 items.
        if (!(arg_.isFiltered || arg_.isLoadMore)) {
            final GetRecentlyPdfDrawingParam param = new GetRecentlyPdfDrawingParam(arg_.isInit, arg_.param.deptId, arg_.ppid);
            final GetRecentlyPdfDrawingResult result = RecentPdfDrawingJob.getRecentlyPdfDrawing(param);
            // A null result or an empty list adds nothing, not even the header.
            if ((result != null && result.dwgEntityList != null) && !result.dwgEntityList.isEmpty()) {
                MenuItem item = new MenuItem();
                item.scope = 0;
                item.title = "最近打开";
                items.add(item);
                items.addAll(DrawingUtils.wrapPdfItems(result.dwgEntityList, 0));
            }
        }
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
            RestInvoker.getMethod(Rest.class, "getPdfDrawingList", arg_.param), arg_.param
        );
        // The recent section is built before this call, so it stays in items even when the server
        // call fails.
        event.fill(result);
        if (event.isSucc) {
            final List<PdfDrawingEntity> data = (List<PdfDrawingEntity>)result.result;
            // The scope-1 header is added only when not loading more and the page has data.
            // Load-more pages append items only.
            if (!arg_.isLoadMore && data != null && !data.isEmpty()) {
                MenuItem item = new MenuItem();
                item.scope = 1;
                item.title = "全部图纸";
                items.add(item);
            }
            // Server items are added at scope 1 whether or not the header was added.
            items.addAll(DrawingUtils.wrapPdfItems(data, 1));
        }
        // items is assigned on both success and failure, so pdfDrawingList is a list in either
        // case, though it may be empty.
        event.pdfDrawingList = items;
        return event;
    }

    public interface Rest {
        @POST("rs/pds/docinfos/listPdfDrawing")
        Call<List<PdfDrawingEntity>> getPdfDrawingList(@Body GetPdfDrawingParam arg) throws Exception;
    }

    /**
     * Returns plain entities in pdfList with no header or wrapping; on failure pdfList keeps the
     * new result's default.
     */
    public static GetPdfDrawingResult queryPdfDrawingListByParam(final GetPdfDrawingParam param) {
        final GetPdfDrawingResult event = new GetPdfDrawingResult();
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(Rest.class,
            RestInvoker.getMethod(Rest.class, "getPdfDrawingList", param), param
        );
        event.fill(result);
        if (event.isSucc) {
            event.pdfList = (List<PdfDrawingEntity>)result.result;
        }
        return event;
    }
}
