/*
 * Request and result payload for adding a patrol record over REST. Arg carries the record details,
 * the linked project and component, location, photos and offline task info. RsLogId returns
 * created log ids in two lists, and PatrolState maps each patrol state between an int code and a
 * display label.
 */
package com.selroria.bimview4phone.events;

import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddPatrolEvent extends RestInvoker.RestStatus {
    public Arg arg;
    public boolean isLaunchCo;
    public RsLogId result;

    public static class RsLogId implements Serializable {
        public List<String> nRsLogIds;
        public List<String> yRsLogIds;
    }

    public static class Arg extends PatrolEntity.RsLogParam {
        public boolean isLaunchCo;
        public String patrolName;
        public String patrolDes;
        public String remark;
        public List<PatrolEntity.RsLogDataLocal> RsLogDataList;
        public List<PatrolEntity.RsTaskBean> canAddRsMarks;
        /**
         * Starts as an empty list, so photos can be added without a null check.
         */
        public List<Attachments.AttachmentItem> photoInfos = new ArrayList<>();

        public CreateCollaborationEvent.ProjInfo projInfo;
        public GraphDefine.CompInfo compInfo;

        public double longitude;
        public double latitude;
        public String address;

        public boolean isOffline = false;
        public String offlineTaskId;
    }

    public static enum PatrolState {
        READY(-1, "待巡检"),
        PASS(0, "正常"),
        ERROR(1, "异常");

        private int value;
        private String name;

        /**
         * Maps a label back to its code. Any unknown label yields -1, the same code as READY. A
         * null label throws NullPointerException from the string switch.
         */
        public static int getValue(String name) {
            switch (name) {
                case "待巡检":return READY.valueOf();
                case "正常":return PASS.valueOf();
                case "异常":return ERROR.valueOf();
            }
            return -1;
        }

        /**
         * Inverse of getValue: codes other than -1, 0 and 1 return null.
         */
        public static String getName(int value) {
            switch (value) {
                case -1:return READY.nameOf();
                case 0:return PASS.nameOf();
                case 1:return ERROR.nameOf();
            }
            return null;
        }

        private PatrolState(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Returns the numeric code; for example, ERROR gives 1.
         */
        public int valueOf() {
            return this.value;
        }

        public String nameOf() {
            return this.name;
        }
    }
}
