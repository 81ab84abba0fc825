/*
 * Carries a material record lookup: GetMaterialsInfoParam names a ppId and a record id, and
 * GetMaterialsInfoResult returns the record as MaterialsGroupEntity groups of MaterialsChildEntity
 * name-value rows. MaterialsInfoEntity holds a single record with fixed fields, a map of extra
 * attrs and a list of AttachmentsBean files. MaterialsColumns describes a column by name, field
 * name and fixed and show flags.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MaterialsInfoEvent {
    public static class GetMaterialsInfoParam {
        public Integer ppId;
        public String id;

        public GetMaterialsInfoParam(Integer ppId, String id) {
            this.ppId = ppId;
            this.id = id;
        }
    }

    public static class GetMaterialsInfoResult extends RestInvoker.RestStatus {
        public List<MaterialsGroupEntity> groupEntityList;
    }

    public static class MaterialsGroupEntity {
        public String mGroupName;
        public List<MaterialsChildEntity> mItemList;

        /**
         * Creates mItemList empty, so rows can be added right away without a null check.
         */
        public MaterialsGroupEntity(String groupName) {
            mGroupName = groupName;
            mItemList = new ArrayList<>();
        }

    }

    /**
     * type takes one of the three constants here; being a primitive int, it stays 0, matching none
     * of them, until set.
     */
    public static class MaterialsChildEntity {
        public static final int BASE_TYPE = 1;
        public static final int COSTOM_TYPE = 2;
        public static final int ATTACH_TYPE = 3;
        public String name;
        public String value;
        public int type;
        public AttachmentsBean attachment;
    }

    public static class MaterialsColumns {

        public boolean fixed;
        public String name;
        public boolean show;
        public String fieldName;
    }


    // 取单个
    public static class MaterialsInfoEntity {

        public int epid;
        public int ppid;
        public String brand;
        public String origin;
        public int amount;
        public String num;
        public String categoryName;
        public String unit;
        public String qrcode;
        public String createdBy;
        public String categoryId;
        public double quantity;
        public String remark;
        public String spec;
        public long createdDate;
        public String material;
        public String lastModifiedBy;
        public String contract;
        public int price;
        public String id;
        public String supplier;
        public long timeIn;
        public long lastModifiedDate;
        public String batch;
        /**
         * Extra key-value pairs beyond the fixed fields above.
         */
        public Map<String, String> attrs;
        public List<AttachmentsBean> attachments;
    }

    public static class AttachmentsBean {

        public String fileMd5;
        public String fileUUID;
        public String fileName;
        public int fileSize;
    }
}
