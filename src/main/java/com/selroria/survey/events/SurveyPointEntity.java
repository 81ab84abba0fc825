/*
 * Carries the planned survey points of one project department. RequestArg names the department,
 * Data holds the points, and Result bundles them with the department info; if fetching the
 * department fails, its error text goes into getDeptErrorMsg. SurveyPointInfo is Parcelable, so
 * its fields are written and read in one fixed order.
 */
package com.selroria.survey.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;

/**
 * 计划勘测点列表
 */
public class SurveyPointEntity {

    public static class RequestArg {
        public String deptId;
    }

    public static class Data {
        public ArrayList<SurveyPointInfo> items = new ArrayList<>();
    }

    public static class SurveyPointInfo implements Parcelable {
        public String id;
        public String no;       // 点号
        public String lat;
        public String lon;
        public int status;      // 0 未勘测，其他 已勘测

        public SurveyPointInfo() {
        }

        /**
         * Must read in exactly the order writeToParcel writes: id, no, lat, lon, status. A
         * different order would shift values into the wrong fields.
         */
        protected SurveyPointInfo(Parcel in) {
            id = in.readString();
            no = in.readString();
            lat = in.readString();
            lon = in.readString();
            status = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(no);
            dest.writeString(lat);
            dest.writeString(lon);
            dest.writeInt(status);
        }

        @Override
        public int describeContents() {
            // None of the fields is a file descriptor, so no content flags are set.
            return 0;
        }

        /**
         * Android looks up this CREATOR field to rebuild single instances and arrays from a
         * Parcel.
         */
        public static final Creator<SurveyPointInfo> CREATOR = new Creator<SurveyPointInfo>() {
            @Override
            public SurveyPointInfo createFromParcel(Parcel in) {
                return new SurveyPointInfo(in);
            }

            @Override
            public SurveyPointInfo[] newArray(int size) {
                return new SurveyPointInfo[size];
            }
        };
    }

    /** 勘测点列表及项目部信息；项目部信息获取失败时 getDeptErrorMsg 为其错误信息 */
    public static class Result extends RestInvoker.RestStatus {
        public Data responseResult;
        public DeptInfoEntity.DeptInfo deptInfo;
        public String getDeptErrorMsg;
    }
}
