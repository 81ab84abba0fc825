/*
 * Sends either the install-part (az) or the class (cc) quantity query, chosen by the param's isAZ
 * flag, and turns the returned nested lists into row objects for a list. doExecute picks the
 * endpoint and its matching request body and copies the call status into the result. On success it
 * walks the response, using level1 and level2 for the upper rows and building third-level rows
 * inline. Both the raw response list and the built rows are kept on the result, so a caller can
 * use either.
 */
package com.selroria.bimview4phone.jobs;

import com.chad.library.a.a.c.c;
import com.selroria.bimview4phone.events.QualityEntity;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Counts the finished quantities of a project in a date range, by class and subclass (and by
 * installation part first in AZ mode), and flattens them into expandable rows. A row's key is
 * the names above it joined with its own, the key FinishedQualityActivity files the subclass
 * filters under.
 */
public class GetQualityJob extends ParamJob {
    public GetQualityJob(QualityEntity.GetQualityParam param) {
        super(param);
    }

    /**
     * Both endpoints return nested lists: cc returns classes with their subclasses, and az adds
     * one more level of install parts above the classes.
     */
    public interface Api {
        @POST("rs/bvm/quantity/cc")
        Call<List<QualityEntity.ProjectQuantityCcVO>> cc(@Body QualityEntity.QueryCcCompleteInfoParam param) throws Exception;

        @POST("rs/bvm/quantity/az")
        Call<List<QualityEntity.ProjectQuantityAzVO>> az(@Body QualityEntity.QueryAzCcCompleteInfoParam param) throws Exception;
    }

    @Override
    protected Object doExecute(Object param) throws Throwable {
        QualityEntity.GetQualityParam p = (QualityEntity.GetQualityParam) param;
        QualityEntity.GetQualityResult res = new QualityEntity.GetQualityResult();
        // Each branch passes the body that matches its endpoint: azParam for az and param for cc;
        // the other body is not sent.
        RestInvoker.RestResult result = p.isAZ
                ? LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "az", p.azParam), p.azParam)
                : LbRestMethodProxy.callMethodV2(Api.class, RestInvoker.getMethod(Api.class, "cc", p.param), p.param);
        res.fill(result);
        // On failure the result carries only the status copied by fill; azList, ccList and
        // quantityList stay unset.
        if (!result.isSucc) {
            return res;
        }
        List<c> rows = new ArrayList<>();
        if (p.isAZ) {
            res.azList = (List<QualityEntity.ProjectQuantityAzVO>) result.result;
            for (QualityEntity.ProjectQuantityAzVO az : res.azList) {
                QualityEntity.QuantityLevel1 lv1 = level1(az.name, az.total, az.fsCount, az.ctFsCount);
                // A null child list is skipped, which leaves a row with no sub-items instead of
                // failing.
                if (az.projectQuantityAzCcList != null) {
                    for (QualityEntity.ProjectQuantityAzCcVO cc : az.projectQuantityAzCcList) {
                        // Keys are plain concatenations with no separator: install part "1F" and
                        // class "Wall" give "1FWall", and subclass "Brick" under that class gives
                        // "1FWallBrick".
                        QualityEntity.QuantityLevel2 lv2 = level2(cc.name, az.name + cc.name, cc.total, cc.fsCount, cc.ctFsCount);
                        if (cc.projectQuantityAzCcSccList != null) {
                            for (QualityEntity.ProjectQuantityAzCcSccVO scc : cc.projectQuantityAzCcSccList) {
                                QualityEntity.QuantityLevel3 lv3 = new QualityEntity.QuantityLevel3();
                                lv3.name = scc.scc;
                                lv3.key = az.name + cc.name + scc.scc;
                                lv3.total = scc.total;
                                lv3.fsCount = scc.fsCount;
                                lv3.ctFsCount = scc.ctFsCount;
                                lv2.addSubItem(lv3);
                            }
                        }
                        lv1.addSubItem(lv2);
                    }
                }
                rows.add(lv1);
            }
        } else {
            res.ccList = (List<QualityEntity.ProjectQuantityCcVO>) result.result;
            for (QualityEntity.ProjectQuantityCcVO cc : res.ccList) {
                QualityEntity.QuantityLevel1 lv1 = level1(cc.name, cc.total, cc.fsCount, cc.ctFsCount);
                if (cc.projectQuantityCcSccList != null) {
                    for (QualityEntity.ProjectQuantityCcSccVO scc : cc.projectQuantityCcSccList) {
                        // In cc mode the subclass rows are level two and are keyed by class name
                        // plus subclass name, so "Wall" and "Brick" give "WallBrick".
                        lv1.addSubItem(level2(scc.scc, cc.name + scc.scc, scc.total, scc.fsCount, scc.ctFsCount));
                    }
                }
                rows.add(lv1);
            }
        }
        res.quantityList = rows;
        return res;
    }

    /**
     * Level-one rows get no key here; only level-two and level-three rows are keyed.
     */
    private static QualityEntity.QuantityLevel1 level1(String name, Integer total, Integer fsCount, Integer ctFsCount) {
        QualityEntity.QuantityLevel1 row = new QualityEntity.QuantityLevel1();
        row.name = name;
        row.total = total;
        row.fsCount = fsCount;
        row.ctFsCount = ctFsCount;
        return row;
    }

    private static QualityEntity.QuantityLevel2 level2(String name, String key, Integer total, Integer fsCount, Integer ctFsCount) {
        QualityEntity.QuantityLevel2 row = new QualityEntity.QuantityLevel2();
        row.name = name;
        row.key = key;
        row.total = total;
        row.fsCount = fsCount;
        row.ctFsCount = ctFsCount;
        return row;
    }
}
