/*
 * Loads a project's tag list and refreshes the shared TaskCache. getTaskTagList GETs
 * rest/task/tag/{projId}, removes every tag already in TaskCache.addedTags, and replaces
 * TaskCache.tagList with what is left. The same filtered list is returned in the result.
 */
package com.selroria.libtask.jobs;

import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libtask.filter.TaskCache;
import com.selroria.libtask.jobparam.TaskEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.network.RestUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Rest Request, use token.
 */
public class GetTaskTagListJob extends ParamJob {
    @Override
    protected Object doExecute(Object param) throws Throwable {
        return getTaskTagList(param);
    }

    /**
     * The project id given here becomes the param used as the {projId} path value.
     */
    public GetTaskTagListJob(String projectId) {
        super(projectId);
    }

    protected TaskEntity.GetTaskTagListResult getTaskTagList(Object param) throws Throwable {
        TaskEntity.GetTaskTagListResult result = new TaskEntity.GetTaskTagListResult();
        RestInvoker.RestResult apiResult = RestUtil.callMethodForToken(
                GetTaskTagList.class,
                RestInvoker.getMethod(GetTaskTagList.class, "getTagList",
                        String.class),
                param);
        result.fill(apiResult);
        if (result.isSucc) {
            result.tagList = (ArrayList<String>) apiResult.result;
            // The cache is cleared only after a successful call, so a failed request leaves the
            // previous tags in place.
            TaskCache.getInstance().tagList.clear();
            Iterator<String> iterator = result.tagList.iterator();
            // Filtering removes entries from result.tagList itself through the iterator, so the
            // result holds the filtered list too. For example, server tags [a, b, c] with
            // addedTags {b} leave [a, c] in both the result and the cache.
            while (iterator.hasNext()) {
                String tag = iterator.next();
                if (TaskCache.getInstance().addedTags.contains(tag)) {
                    iterator.remove();
                }
            }
            TaskCache.getInstance().tagList.addAll(result.tagList);
        }
        return result;
    }

    public interface GetTaskTagList {
        @ServerName("myluban")
        @GET("rest/task/tag/{projId}")
        Call<List<String>> getTagList(@Path("projId") String projectId) throws Exception;
    }
}
