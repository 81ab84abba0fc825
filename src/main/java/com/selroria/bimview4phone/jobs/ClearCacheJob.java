/*
 * Wipes locally held data in one pass: cached files, keyword search history, the patrol, document
 * and browsing tables, and all pending document uploads, then reports success.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadMgr;
import com.selroria.bimview4phone.ui.activity.SettingActivity;
import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.mylubancommon.helper.SearchHelper;

public class ClearCacheJob extends ParamJob {

    @Override
    protected Object doExecute(Object o) throws Throwable {
        return clearCache(o);
    }

    public ClearCacheJob() {
        super(null);
    }

    /**
     * The steps run in a fixed sequence with no per-step error handling. A step that throws ends
     * the job before success is set; otherwise the result is always marked successful. Cancelling
     * uploads runs last.
     */
    protected AccountSetEvent.ClearCacheRes clearCache(Object o) throws Throwable {

        AccountSetEvent.ClearCacheRes clearCacheResult = new AccountSetEvent.ClearCacheRes();

        SettingActivity.clearCacheFiles();
        SearchHelper.clearKeywordHistory();
        //清空巡检数据库数据
        BvPhoneTool.clearAllPatrolData();
        //清空文档缓存数据库数据
        BvPhoneTool.clearDocTables();
        //清空浏览数据库数据
        BvPhoneTool.clearLocalCache();

        //清空文档正在上传数据库数据
        DocUploadMgr.getInstance().cancelAllUpload(true);

        clearCacheResult.success = true;
        return clearCacheResult;
    }
}
