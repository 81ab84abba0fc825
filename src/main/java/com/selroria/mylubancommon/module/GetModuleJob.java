/*
 * Fetches the module list with one GET request and returns the result. If the call succeeds, it
 * first hands the list to ModuleManager. doExecute ignores its parameter and ends in the same
 * static fetchModules that other code can call directly.
 */
package com.selroria.mylubancommon.module;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public class GetModuleJob extends ParamJob {
    public interface GetModule {
        @GET("rs/bvm/module/listModule")
        Call<List<ModuleEntity.ModuleServer>> getModule() throws Exception;
    }

    protected GetModuleJob() {
        super(null);
    }

    protected ModuleEntity.ModuleResult fetchModulesWith(Object param) throws Throwable {
        return fetchModules();
    }

    public static ModuleEntity.ModuleResult fetchModules() {
        ModuleEntity.ModuleResult moduleResult = new ModuleEntity.ModuleResult();
        // fill copies the call's status into moduleResult. modules is read from the raw result
        // only when isSucc is true, so a failed call never reaches ModuleManager.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(GetModule.class, RestInvoker.getMethod(GetModule.class, "getModule", null));
        moduleResult.fill(restResult);
        if (moduleResult.isSucc) {
            moduleResult.modules = (ArrayList<ModuleEntity.ModuleServer>) restResult.result;
            ModuleManager.getInstance().applyModuleResult(moduleResult);
        }
        return moduleResult;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        return fetchModulesWith(param);
    }
}
