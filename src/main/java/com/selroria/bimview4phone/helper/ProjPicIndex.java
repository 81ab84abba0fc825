/*
 * Keeps a JSON index of a project's pictures in the model config table, stored under one fixed key
 * next to a model file uuid. buildPicJson turns project file info into the index, savePicIndex
 * writes it, queryPicIndex reads it back, and parsePicList turns it into file info items.
 * createDotView makes a small dot view.
 */
package com.selroria.bimview4phone.helper;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProRateInfoEvent;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModelCfgDao;
import com.selroria.mylubancommon.database.ModelCfg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjPicIndex {

    /**
     * 保存项目图片索引
     */
    public static void savePicIndex(String modelFileUuid, GetProRateInfoEvent.ProjectTotalFileInfo s) {
        // The JSON is built before the try, so a null s throws NullPointerException to the caller
        // instead of being logged.
        String picJson = buildPicJson(s);
        // Database errors are logged and swallowed, so the caller gets no sign that the write
        // failed.
        try {
            ModelCfgDao refManager = DaoManager.getInstance().getModelCfgDao();
            ModelCfg bean = new ModelCfg();
            bean.setModelFileUuid(modelFileUuid);
            bean.setKey("index_project_pics");
            bean.setValue(picJson);
            refManager.insertOrReplace(bean);
        } catch (Exception e) {
            Logger.log("zl", Logger.getStackTraceString(e));
        }
    }

    /**
     * 查询项目图片索引
     */
    public static String queryPicIndex(String modelFileUuid) {
        try {
            ModelCfgDao refManager = DaoManager.getInstance().getModelCfgDao();
            // unique throws if more than one row matches. That exception is caught and logged, and
            // the method then returns an empty string, the same as when no row is found.
            ModelCfg bean = refManager.queryBuilder().
                    where(ModelCfgDao.Properties.modelFileUuid.eq(modelFileUuid)).
                    where(ModelCfgDao.Properties.key.eq("index_project_pics")).
                    unique();
            if (null != bean) {
                // A stored null value is also returned as an empty string.
                return bean.getValue() == null ? "" : bean.getValue();
            }
        } catch (Exception e) {
            Logger.log("zl", Logger.getStackTraceString(e));
        }

        return "";
    }

    public static List<GetProRateInfoEvent.BVProjFileInfo> parsePicList(String indexJson) {
        List<GetProRateInfoEvent.BVProjFileInfo> list = new ArrayList<>();
        if (indexJson == null || indexJson.isEmpty()) {
            return list;
        }

        try {
            // A malformed string, a missing pics array or a missing field throws JSONException,
            // which is logged. Items parsed before the failure are still returned.
            JSONObject jsonObject = new JSONObject(indexJson);
            JSONArray array = jsonObject.getJSONArray("pics");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                GetProRateInfoEvent.BVProjFileInfo item = new GetProRateInfoEvent.BVProjFileInfo();
                // Reads the keys written by buildPicJson, with Describe going into fileName.
                item.fileUuid = (String)json.get("FileUUID");
                item.fileName = (String)json.get("Describe");
                item.updateTime = (String)json.get("UpdateTime");
                list.add(item);
            }
        } catch (JSONException e) {
            Logger.log("zl", Logger.getStackTraceString(e));
        }

        return list;
    }


    /**
     * 生成图片索引 JSON：{ "pics":[{"FileUUID":"","Describe":"","UpdateTime":""}, ...]}
     */
    public static String buildPicJson(GetProRateInfoEvent.ProjectTotalFileInfo s) {
        // Adds entries in a fixed order: big project picture, thumbnail state, then progress
        // state, each only when it is present. The first two use fixed Describe labels.
        String result = "";
        result= "{ \"pics\":[";
        if(null != s.projPic_big) {
            String s1_big = "{\"FileUUID\":\"" + s.projPic_big.fileUuid + "\",\"Describe\":\"实体模型\",\"UpdateTime\":\"" + s.projPic_big.updateTime + "\"}";
            result += s1_big;
        }

        if(null != s.state_thumb) {
            String s1_thumb = "{\"FileUUID\":\"" + s.state_thumb.fileUuid + "\",\"Describe\":\"沙盘模型\",\"UpdateTime\":\"" + s.state_thumb.updateTime + "\"}";
            // A comma goes first unless the text still ends in the opening bracket. With only
            // state_thumb set, the text has one entry and no leading comma.
            result += (result.endsWith("[") ? "" : ",") + s1_thumb;
        }

        if(null != s.state_progress) {
            // The progress entry's Describe is its file name with the extension removed.
            String fileName = FileUtil.getFileNameWithoutExtension(s.state_progress.fileName);
            String s1_progress = "{\"FileUUID\":\"" + s.state_progress.fileUuid + "\",\"Describe\":\"" + fileName + "\",\"UpdateTime\":\""+ "" + "\"}";
            result += (result.endsWith("[") ? "" : ",") + s1_progress;
        }

        // With no pictures the result is {"pics":[]} after the leading space, which parsePicList
        // reads as an empty list.
        result += "]}";

        return result;
    }

    public static View createDotView(Context context) {
        // A 10dp square with 5dp side margins, so two adjacent dots sit 10dp apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2px(context, 10), DensityUtil.dp2px(context, 10));
        params.setMargins(DensityUtil.dp2px(context, 5), 0, DensityUtil.dp2px(context, 5), 0);
        View new_view = new View(context);
        new_view.setLayoutParams(params);
        new_view.setBackgroundResource(R.drawable.dot_normal);
        new_view.setPadding(DensityUtil.dp2px(context, 20), 0, DensityUtil.dp2px(context, 20), 0);
        return new_view;
    }
}
