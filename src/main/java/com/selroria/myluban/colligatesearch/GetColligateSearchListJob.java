/*
 * Runs the combined search as a background job: doExecute forwards its parameter, which must be a
 * ColligateSearchParam, to a POST request built from the Rest interface. The status of the call is
 * filled into the result, and the response bean is copied over only on success. The method is
 * looked up by the name getColligateSearchList, so renaming it in Rest breaks that lookup.
 */
package com.selroria.myluban.colligatesearch;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** 全局搜索job */
public class GetColligateSearchListJob extends ParamJob {

  @Override protected Object doExecute(Object o) throws Throwable {
    return executeColligateSearch(o);
  }

  public GetColligateSearchListJob(Object o) {
    super(o);
  }

  protected ColligateSearchEvent.ColligateSearchResult executeColligateSearch(Object param) throws Throwable {
    ColligateSearchEvent.ColligateSearchResult result = new ColligateSearchEvent.ColligateSearchResult();
    RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(Rest.class,
            RestInvoker.getMethodEx(Rest.class, "getColligateSearchList", ColligateSearchEvent.ColligateSearchParam.class),
            (ColligateSearchEvent.ColligateSearchParam)param);
    result.fill(restResult);
    if (result.isSucc) {
      result.searchResult = (ColligateSearchEvent.ColligateSearchBean)restResult.result;
    }
    return result;
  }

  public interface Rest {

    @POST("rs/bvm/projectinfo/colligatesearch")
    Call<ColligateSearchEvent.ColligateSearchBean> getColligateSearchList(@Body ColligateSearchEvent.ColligateSearchParam param) throws Exception;

  }

}
