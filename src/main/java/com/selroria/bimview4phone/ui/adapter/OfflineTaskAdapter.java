/*
 * Binds stored PatrolOfflinePoint records one row each: the proxy id becomes the title, the local
 * creation time a formatted date, and the status code a label from stateText.
 */
package com.selroria.bimview4phone.ui.adapter;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.helper.BvPhoneTool;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.helper.UploadStatus;

import java.util.List;

/**
 * Offline patrols waiting for upload: the point code, when it was recorded and its upload state.
 */
public class OfflineTaskAdapter extends c_2<PatrolOfflinePoint> {

    public OfflineTaskAdapter(int layoutResId, List<PatrolOfflinePoint> data) {
        super(layoutResId, data);
    }

    @Override
    protected void a(e_2 holder, PatrolOfflinePoint task) {
        // The title is the fixed prefix followed directly by the proxy id; a null creation time
        // shows as empty text.
        holder.a(R.id.tv_patrol_name, "离线巡检" + task.getProxyId())
                .a(R.id.tv_patrol_createtime, task.getLocalCreateTime() == null ? "" : BvPhoneTool.formatMillisDate(task.getLocalCreateTime()))
                .a(R.id.tv_patrol_state, stateText(task.getStatus()));
    }

    /**
     * A null status counts as DEFAULT. The code is compared in turn with UPLOADING, FAILED,
     * FILE_MISSING and MARK_UNMATCH, and any other value, DEFAULT included, gets "待上传".
     */
    private static String stateText(Integer count) {
        int code = count == null ? UploadStatus.DEFAULT.getCode() : count;
        if (code == UploadStatus.UPLOADING.getCode()) return "上传中";
        if (code == UploadStatus.FAILED.getCode()) return "上传失败";
        if (code == UploadStatus.FILE_MISSING.getCode()) return "文件丢失";
        if (code == UploadStatus.MARK_UNMATCH.getCode()) return "类型不匹配";
        return "待上传";
    }
}
