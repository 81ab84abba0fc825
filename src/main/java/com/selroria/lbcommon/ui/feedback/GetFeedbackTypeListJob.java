package com.selroria.lbcommon.ui.feedback;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Fetches the feedback types for one product id and returns them to subscribers as a
 * GetFeedbackTypeListResult.
 */
public class GetFeedbackTypeListJob extends ParamJob<FeedbackEvent.GetFeedbackTypeListResult> {

    /**
     * Instantiates a new get feedback type list job.
     *
     * @param param the param
     */
    public GetFeedbackTypeListJob(Object param) {
        super(param);
    }


    @Override
    protected FeedbackEvent.GetFeedbackTypeListResult doExecute(Object arg) throws Throwable {
        // The job parameter must be an Integer product id, or this cast throws.
        Integer productId = (Integer) arg;
        FeedbackEvent.GetFeedbackTypeListResult vo = new FeedbackEvent.GetFeedbackTypeListResult();
        final RestInvoker.RestResult result = LbRestMethodProxy.callMethodV2(GetFeedbackTypeList.class,
                RestInvoker.getMethod(GetFeedbackTypeList.class, "getFeedbackProblemTypeList", productId),
                productId);
        vo.fill(result);

        // On failure typeList stays null, and the activity ignores failed results.
        if (result.isSucc) {
            // The unchecked cast relies on the Retrofit call being declared to return
            // List<ProblemTypeInfo>.
            vo.typeList = (List<FeedbackEvent.ProblemTypeInfo>) result.result;
        }
        return vo;

    }

    /**
     * The interface Get feedback type list.
     */
    public interface GetFeedbackTypeList {
        /**
         * Gets feedback problem type list.
         *
         * @param productId the product id
         * @return the feedback problem type list
         * @throws Exception the exception
         */
        @GET("rest/feedback/pdsclient/problem/type/{productId}")
        @ServerName("feedback")
        Call<List<FeedbackEvent.ProblemTypeInfo>> getFeedbackProblemTypeList(@Path("productId") Integer productId) throws Exception;
    }
}
