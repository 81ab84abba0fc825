package com.selroria.mylubancommon.events;

import java.io.Serializable;

/**
 * Container for the serializable collaboration DTOs. Each field comment records the wire name and
 * type, which can differ from the Java field name. Boxed fields (Integer, Long) can be null, while
 * the boolean flags default to false.
 */
public class CollaborationEntity {
    /**
     * 协同绑定图纸信息——云加信息
     */
    public static class CoBind implements Serializable {
        //component_class (string, optional): 构件分类 ,
        public String compClass;

        //sub_class (string, optional): 子类分类 ,
        public String subClass;

        //component_handle (string, optional): 构件ID ,
        public String handle;

        //ppid (integer, optional): 项目ID ,
        public Integer ppid;

        //type (string, optional): OSS端项目分类 ,
        public String projType;

        //tree_node (string, optional): 树节点 ,
        public String treenode;

        //spec (string, optional): 规格 ,
        public String spec;

        //named_attr (string, optional): 专业 ,
        public String attrname;

        //floor (string, optional): 楼层
        public String floor;
    }

    /**
     * 协同绑定图纸信息——图云端信息
     */
    public static class DwgBind implements Serializable {
        //drawing_uuid (string, optional): 图纸ID ,
        public String drawingUuid;

        //drawing_name (string, optional): 图纸名称 ,
        public String drawingName;

        //drawing_suffix (string, optional): 图纸文件后缀 ,
        public String drawingSuffix;

        //drawing_id (string, optional): 图纸数据库ID
        public String drawingId;

        // 坐标点
        public double xaxis;
        /**
         * The coordinates are primitive doubles, so a missing value reads as 0.0 and cannot be
         * told apart from a real zero.
         */
        public double yaxis;
        public double zaxis;
    }

    /**
     * 协调信息
     */
    public static class BVCollaborationInfo implements Serializable {
        //coid (string, optional): 协调ID ,
        public String coid;

        //isRead (boolean, optional),//是否阅读过
        public boolean isRead;

        //isCreator (boolean, optional),//是否为创建的用户 ,
        public boolean isCreator;

        //name (string, optional): 协同名字 ,
        public String name;

        //status (string, optional): 协同状态 ,
        public String status;

        //isCollaborator (boolean, optional) //位是否为协调人
        public boolean isCollaborator;

        //markerId (integer, optional) 如果对应的是批注类型的协同， 标识批注的id（oss的批注id）,
        public Integer markerId;

        //thumbnailUuid (string, optional): 缩略图UUID 10 ,
        public String thumbnailUuid;

        //Extension（string,optional)
        public String extension;

        /**
         * url (string, optional): 协同下载的url 11 ,
         */
        public String url;

        /**
         * updateTime (integer, optional)  协同最后修改的时间
         */
        public Long updateTime;

        /**
         * typeId (string, optional)  协同的类型
         */
        public String typeId;

        /**
         * 是否具有查看协调人角色的权限
         */
        public int isSign;
    }


}
