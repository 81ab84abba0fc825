/*
 * Fetches the documents linked to a component and groups them by relType. doExecute passes the
 * SearchDocInfoByComponentParam to searchDocByHandle, which posts it through
 * LbRestMethodProxy.callMethod to the endpoint declared by the SearchDocByHandle Retrofit
 * interface. It then fills a SearchDocByHandleEvent with the grouped DocType lists and the raw
 * list, or with error details.
 */
package com.selroria.mylubancommon.jobs;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.DocType;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.events.SearchDocByHandleEvent;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 构件查询相关资料
 */

public class SearchDocByHandleJob extends ParamJob {

    /**
     * The method is looked up by the string "getDocInfosByHandle" through RestInvoker.getMethod,
     * so renaming it breaks the call.
     */
    public interface SearchDocByHandle {
        // 相关资料
        @POST("rs/pds/docinfos/SearchByComponent")
        Call<List<GetProjDocEvent.DocInfo>> getDocInfosByHandle(@Body SearchDocByHandleEvent.SearchDocInfoByComponentParam param) throws Exception;
    }

    public SearchDocByHandleJob(SearchDocByHandleEvent.SearchDocInfoByComponentParam param) {
        super(param);
    }

    protected SearchDocByHandleEvent searchDocByHandle(Object param) throws Throwable {
        RestInvoker.RestResult invokeResult = LbRestMethodProxy.callMethod(SearchDocByHandle.class,
                RestInvoker.getMethod(SearchDocByHandle.class, "getDocInfosByHandle", (SearchDocByHandleEvent.SearchDocInfoByComponentParam)param), (SearchDocByHandleEvent.SearchDocInfoByComponentParam)param
        );

        SearchDocByHandleEvent result = new SearchDocByHandleEvent();

        if (invokeResult.isSucc) {
            // Unchecked cast: invokeResult.result is taken to be the List returned by the Retrofit
            // call.
            List<GetProjDocEvent.DocInfo> docInfos = (List<GetProjDocEvent.DocInfo>) invokeResult.result;

            if (docInfos != null && !docInfos.isEmpty()) {
                // 根据relType分类
                List<DocType> docTypes = new ArrayList<>();
                List<GetProjDocEvent.DocInfo> _3DDocList = new ArrayList<>();
                List<GetProjDocEvent.DocInfo> _2DDocList = new ArrayList<>();
                List<GetProjDocEvent.DocInfo> videoDocList = new ArrayList<>();
                // Items whose relType is not 2, 3 or 4 fall into no group, but they still appear
                // in docInfos.
                for (GetProjDocEvent.DocInfo e : docInfos) {
                    if (e.relType == 2) {
                        _3DDocList.add(e);
                    } else if (e.relType == 3) {
                        _2DDocList.add(e);
                    } else if (e.relType == 4) {
                        videoDocList.add(e);
                    }
                }
                // Groups are added in the order 4, 2, 3, and only when non-empty. For example, two
                // relType 2 items and one relType 4 item give [DocType(4), DocType(2)].
                if(!videoDocList.isEmpty()) {
                    docTypes.add(new DocType(4, videoDocList));
                }
                if(!_3DDocList.isEmpty()) {
                    docTypes.add(new DocType(2, _3DDocList));
                }
                if(!_2DDocList.isEmpty()) {
                    docTypes.add(new DocType(3, _2DDocList));
                }

                result.isSucc = true;
                result.result = docTypes;
                result.docInfos = docInfos;
            } else {
                // A null or empty list still counts as success, with result null and errMsg
                // holding the notice. Callers must therefore check result, not isSucc alone.
                result.isSucc = true;
                result.errMsg = "构件关联资料为空";
                result.result = null;
            }


        } else {
            result.isSucc = false;
            result.errorCode = invokeResult.errCode;
            // The server's message is used when present. The fallback text covers a null or empty
            // message.
            if (invokeResult.errMsg != null && !invokeResult.errMsg.isEmpty()) {
                result.errMsg = invokeResult.errMsg;
            } else {
                result.errMsg = "查询关联资料失败";
            }

        }

        // Copied in both branches so the caller knows whether the failure was already handled.
        result.isExceptionHandled = invokeResult.isExceptionHandled;

        return result;
    }

    @Override
    protected Object doExecute(Object eventArg) throws Throwable {
        return searchDocByHandle(eventArg);
    }
}
