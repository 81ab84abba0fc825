/*
 * Groups the plain data holders and int constant sets that GraphSurfaceView exchanges with its
 * native graph methods. Argument objects such as GraphInitArg, LoadInfoV2 and CameraMakerAttr are
 * passed into native calls. Result objects such as LoadResult, TreeItemRes, CompInfo,
 * GetFloorResult and EnterSGDRegionShowModeResult are the declared return types of those calls.
 * The constant sets are static final ints in nested classes, not enums, so they travel as plain
 * int parameters. All fields are public and have no accessors.
 */
package com.selroria.mylubancommon.graph;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Final and holding only nested types, so it serves purely as a namespace and is never
 * instantiated for data.
 */
public final class GraphDefine
{
    /**
     * One tree entry. A list of these comes back in TreeItemRes.items from WT_GetTreeItem.
     */
    public static class TreeItem
    {
        public String    strText;
        public long  key;
        public boolean isLeaf;
        public boolean visalbe;

    }

    /**
     * Declared return type of graph_WT_GetTreeItems. The items list is built entirely on the
     * native side.
     */
    public static class TreeItemRes {
        public int eType;
        public ArrayList<TreeItem> items;
    }



    /**
     * Serializable, so it and its subclass AliasNode can pass through Java serialization.
     * LoadInfoV2.list holds values of this type.
     */
    public static class NValue implements Serializable
    {
        public int type;
        public String rawVal;
    };
    /**
     * Recursive node: child holds further AliasNode entries, so a whole alias tree can hang from
     * each entry of GraphInitArg.pAliasNodes.
     */
    public static class AliasNode extends NValue
    {
        public String aliasName;
        public ArrayList<AliasNode> child;
    }
    /**
     * Codes run from 0 to 13 with no gaps. An int field left unset defaults to 0, which reads as
     * NT_UNKNOW.
     */
    public static class Node_Type
    {
        public static final int NT_UNKNOW          = 0;

        public static final int NT_FLOOR           = 1;
        public static final int NT_BIG_CATALOG     = 2;
        public static final int NT_SMALL_CATALOG   = 3;
        public static final int NT_COMPONENT       = 4;
        public static final int NT_COMPONENT_2     = 5;
        public static final int NT_COMPONENT_GUID  = 6;
        public static final int NT_SGD_TYPE        = 7;
        public static final int NT_SGD_NAME        = 8;
        public static final int NT_MAJOR           = 9;
        public static final int NT_SYSTEM_NUMBER   = 10;
        public static final int NT_SEARCH          = 11;
        public static final int NT_SYSNAME_1       = 12;
        public static final int NT_SYSNAME_2       = 13;



    };


    public static class LIST_TYPE
    {
        public static final int LT_MARK        = 0;
        public static final int LT_WHITE_LIST  = 1;
        public static final int LT_SELECTED    = 2;
    }

    public static class LOAD_MODE
    {
        public static final int LM_SINGLE_FLOOR    = 0;
        public static final int LM_SGD_REGION      = 1;
        public static final int LM_NODE_MODE       = 2;
    }

    public static class GRAPH_EVENT_TYPE
    {
        public static final int EVENT_NONE                         = 0;
        public static final int EVENT_INIT_GRAPH_DATA_COMPLET      = 1;
        public static final int EVENT_MAKE_TREE_COMPLET            = 2;

    }

    /**
     * The values are not contiguous. Nothing here is assigned 4, so a value of 4 has no name in
     * this set.
     */
    public static class TREE_TYPE
    {
        public static final int TGR_COMPONENTSHOW_FLOOR_TREE   = 0;
        public static final int TG_BUILDSECTION_BUILD_TREE     = 1;
        public static final int A_COMPONENTSHOW_FLOOR_TREE     = 2;
        public static final int A_SYSTEMSHOW_SYSTEM_TREE       = 3;
        public static final int SGD_REGION_TJ_TREE             = 5;
        public static final int SGD_REGION_A_TREE              = 6;
        public static final int NODE_MODEL_TREE                = 7;
        public static final int TEKLA_TREE                     = 8;
    }

    public static class ESAViewType
    {
        public static final int eOverlookViewType   = 0;
        public static final int eBottomViewType     = 1;
        public static final int eLeftViewType       = 2;
        public static final int eRightViewType      = 3;
        public static final int eFrontViewType      = 4;
        public static final int eBackViewType       = 5;
        public static final int eNorthEastViewType  = 6;
        public static final int eNorthWestViewType  = 7;
        public static final int eSouthEastViewType  = 8;
        public static final int eSouthWestViewType  = 9;
    }


    /**
     * Built by GraphSurfaceView.JNIGraphSelectedChanged and carried as Message.obj.
     * MessageCallback case 2 unpacks it into onSelecting.
     */
    public static class GraphSelectedChangedArg
    {
        public long graphKey;
        public boolean sel;
    }

    /**
     * Serializable, so it can be passed between components as a whole. graphKeyToGUID reads only
     * its guid field and returns null when the native lookup gives no object.
     */
    public static class CompInfo implements Serializable
    {
        public boolean isPartGUIDValid;
        public String compName; //构件名
        public String guid;     //构件guid
        public String major;    //专业
        public String floor;     //所属楼层
        public String floorAlias;
        public String bigCatalog; //大类
        public String bigCatalogAlias;
        public String smallCatalog; //小类
        public String sysNumber;        //系统编号
        public boolean isGraphPartMode;

    }

    public static class GRAPH_SHOW_TYPE
    {
        public static final int GST_COMPONENT      = 0; //构建
        public static final int GST_BUILDSECTION   = 1; //建面
        public static final int GST_SYSTEMSHOW     = 2;
        public static final int GST_SEARCH         = 3;
    }


    public static  class GRAPH_OPER_TYPE
    {
        public static final int eSelAreaOperType       = 0;
        public static final int eSelSingleType         = 1;
        public static final int eOrbitOperType         = 2;
        public static final int eZoomAreaOperType      = 3;
        public static final int eFlyOperType           = 4; //三维模式下的操作模式
        public static final int eCuttingSectionOperType= 5; //剖切
    };

    /**
     * Six image file names, two for each of the X, Y and Z axes. GraphResourceHelper.getSkyBoxInfo
     * fills it for setInitData.
     */
    public static class SkyBoxInfo
    {
        public String strOptXFileName;
        public String strNegXFileName;
        public String strOptYFileName;
        public String strNegYFileName;
        public String strOptZFileName;
        public String strNegZFileName;
    }

    /**
     * Passed to graph_InsertCameraMaker together with the select and save flags.
     */
    public static class CameraMakerAttr
    {
        public double xAxis;
        public double yAxis;
        public boolean isHighlight;
        public int floorLevelHeight;
        public String text;
        public String floor;
        public String unique;
        public String lev2CameraPicPath;
        public String lev1CameraPicPath;
    }

    /**
     * setInitData fills only fontDir and pSkyBoxPictures, and forces showAxis to true.
     * pAliasNodes, materialsDir and bgPicture stay null there.
     */
    public static class GraphInitArg
    {
        public ArrayList<AliasNode> pAliasNodes;
        public SkyBoxInfo pSkyBoxPictures;
        public String fontDir;
        public String materialsDir;
        public String bgPicture;
        public boolean showAxis;
    }

    /**
     * Declared return type of graph_GetFoorNameList. Check success before using floorList.
     */
    public static class GetFloorResult
    {
        public boolean success;
        public ArrayList<String> floorList;
    }

    public static class LoadType
    {
        public static final int LOAD_ALL_FLOOR = 0;
        public static final int LOAD_SINGLE_FLOOR = 1;
    }

    /**
     * Passed to graph_LoadLbgV2 together with the view itself. The two int fields hold plain codes
     * rather than typed constants.
     */
    public static class LoadInfoV2
    {
        public ArrayList<NValue> list;
        public String projFilePath;
        public String singleFloorName;
        public boolean axisVisable;
        public boolean hasSGDRegion;
        public boolean isEmptyProj;
        public int listType;
        public int loadMode;
    }

    /**
     * Declared return type of graph_LoadLbgV2.
     */
    public static class LoadResult
    {
        public boolean loadSuccess;
        public boolean hasSGDRegion;
        public boolean isEmptyProj;
    }

    /**
     * Declared return type of graph_EnterSGDRegionShowMode.
     */
    public static class EnterSGDRegionShowModeResult
    {
        public boolean success;
        public String  sgdRegionName;
        public String  sgdRegionType;

    }

    /**
     * Numbering starts at 1, so a default 0 matches no product type here.
     */
    public static class GraphProductType
    {
        public static final int TU_JIAN = 1;
        public static final int AN_ZHUANG = 2;
        public static final int GANG_JING = 3;
        public static final int REVIT = 4;
        public static final int TEKLA = 5;
    }

    /**
     * GEC_OK is 0, so a zero code means no error under this set.
     */
    public static class GraphErrorCode
    {
        public static final int GEC_OK = 0;
        public static final int GEC_NOT_LBG_FILE = 1;
        public static final int GEC_FILE_VER_TOO_HIGH = 2;
    }

}
