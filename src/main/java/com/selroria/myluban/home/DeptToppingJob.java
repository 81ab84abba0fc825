/*
 * Sends a DeptToppingEvent.Arg to the toppingDept endpoint and returns a DeptToppingEvent.Result
 * filled from the REST outcome; doExecute hands its argument to doTopping.
 */
package com.selroria.myluban.home;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class DeptToppingJob extends ParamJob {

  @Override
  protected Object doExecute(Object arg) throws Throwable {
    return doTopping(arg);
  }

  protected DeptToppingEvent.Result doTopping(Object arg) throws Throwable {
    // The argument must be a DeptToppingEvent.Arg; anything else fails this cast.
    DeptToppingEvent.Arg toppingArg = (DeptToppingEvent.Arg) arg;

    // The Rest method is looked up by the name toppingDept and the parameter type Arg, so renaming
    // it or changing its parameter breaks this call.
    RestInvoker.RestResult result = LbRestMethodProxy.callMethod(Rest.class,
        RestInvoker.getMethod(Rest.class, "toppingDept", DeptToppingEvent.Arg.class), toppingArg);
    DeptToppingEvent.Result r = new DeptToppingEvent.Result();
    r.fill(result);
    return r;
  }

  public DeptToppingJob(Object arg) {
    super(arg);
  }

  public interface Rest {
    /**
     * 项目部置顶和取消置顶
     */
    @POST("rs/bvm/deptTopping/toppingDept")
    Call<DeptToppingEvent.Result> toppingDept(@Body DeptToppingEvent.Arg arg);
  }

}
