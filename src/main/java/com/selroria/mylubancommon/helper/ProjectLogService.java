/*
 * Tags user operation logs with the current branch's id and then hands them to the inherited
 * LogService, and holds the label tables that callers use to build those logs. Callers get the
 * shared instance from getInstance. They fill a SendLogInfoEvent.BVUserOperLog whose functionGroup
 * is made from labels such as MainTab or FunctionModule, optionally joined with joinWithArrow, and
 * pass it to addLog. addLog reads BranchCache at call time, so the branch config has to be
 * available before any project-related log is added. The enums map each constant to the fixed
 * string that is written into log fields.
 */
package com.selroria.mylubancommon.helper;

import android.text.TextUtils;

import com.selroria.lbcommon.userlog.LogService;
import com.selroria.lbcommon.userlog.SendLogInfoEvent;
import com.selroria.mylubancommon.cache.BranchCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides only addLog; everything else, including how logs are stored or sent, is inherited from
 * LogService unchanged.
 */
public class ProjectLogService extends LogService{

    /**
     * Built eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one object.
     */
    private static ProjectLogService _instance = new ProjectLogService();

    /**
     * Hides LogService.getInstance, whose instance is a plain LogService and would skip addLog below.
     */
    public static ProjectLogService getInstance() {
        return _instance;
    }

    /**
     * Builds a path-style string by appending target after an arrow. For example,
     * joinWithArrow("工程", "打开工程") returns "工程→打开工程". Because TextUtils.isEmpty treats null and ""
     * alike, joinWithArrow("工程", null) and joinWithArrow("工程", "") both return "工程" unchanged.
     */
    public static String joinWithArrow(String source,String target) {
        if(!TextUtils.isEmpty(target)) {
            // Separator is the single character "→". addLog tests with contains, so a project
            // label anywhere in a joined path still triggers tagging.
            source += "→" + target;
        }
        return source;
    }

    /**
     * Changes the passed log object in place before delegating, so the caller's own instance ends
     * up carrying the branch id.
     */
    @Override
    public void addLog(SendLogInfoEvent.BVUserOperLog log) {

        String functionGroup = log.functionGroup;
        // Substring match, not equality: any group containing "项目" or "工程" qualifies, including a
        // joined path such as "工程→打开工程" and a group built from FunctionModule.PROJ, which shares
        // the label "工程". A log without a group (ToolbarLog's, but for the model) goes on untagged.
        if(functionGroup != null && (functionGroup.contains(MainTab.DEPT.getLabel()) || functionGroup.contains(MainTab.PROJ.getLabel()))) {
            // Because the match is on substrings, FunctionModule labels can also qualify. QUALITY
            // ("市政工程量") contains "工程" and ATTENTION_PROJECT_LIST ("关注项目列表") contains "项目", so both
            // are tagged, while DOC ("资料") is not.
            List<String> ids = new ArrayList<>();
            // Reads the branch config on every call rather than keeping a copy, so each log gets
            // whichever branch is current when addLog runs.
            ids.add(BranchCache.getInstance().getConfig().id);
            // Replaces any operdeptIds already set on the log with this one-entry list instead of
            // adding to it.
            log.operdeptIds = ids;
        }
        // Reached on both paths, so logs that are not tagged still go to the parent service;
        // tagging can only happen before this call.
        super.addLog(log);
    }

    /**
     * Module labels returned by getLabel. Several are exactly equal to MainTab labels (PROJ "工程",
     * DYNAMIC "动态", ACCOUNT "我的"), so a group string alone does not show which enum produced it.
     * SAVE_FLOW's label is "智能省流量", longer than its doc comment suggests.
     */
    public enum FunctionModule {
        /** 工程 */
        PROJ("工程"),
        /** 资料 */
        DOC("资料"),
        /** 我的 */
        ACCOUNT("我的"),
        /** 综合搜索 */
        MULTIPLE_SEARCH("综合搜索"),
        /** 反查 */
        LOCATION("反查"),
        /** 工具栏按钮 */
        TOOLBAR("工具栏按钮"),
        /** 录音 */
        RECORD("录音"),
        /** 省流量 */
        SAVE_FLOW("智能省流量"),
        /** 协作 */
        CO("协作"),
        /** 推送 */
        PUSH("推送"),
        /** 动态 */
        DYNAMIC("动态"),
        /** 巡检**/
        PATROL("巡检"),
        /** 市政工程量**/
        QUALITY("市政工程量"),
        /** 施工图纸 **/
        CONSTRUCTION_DRAWING("施工图纸"),
        /** 消耗量 **/
        CONSUMPTION("消耗量"),
        /** BIM **/
        BIM("BIM"),
        //** 任务 **/
        TASK("任务"),
        //** 论坛 **/
        BBS("论坛"),
        //** 模型 **/
        MODEL("模型"),
        //** 构件 **/
        COMP("构件"),
        //** 监控 **/
        MONITOR("监控"),
        //** 在线预览 **/
        ONLINE_PREVIEW("在线预览"),
        //** 关注项目列表 **/
        ATTENTION_PROJECT_LIST("关注项目列表"),
        //** 更多模块 **/
        MORE_MODULE("更多模块"),
        //** 审批操作 **/
        APPROVAL_OPERATION("审批操作"),
        //** 流程图 **/
        FLOWCHART("流程图"),
        //** 电子签名 **/
        SIGNATURE("电子签名");

        /**
         * Fixed per constant. Groups built from these labels are matched by content in addLog, so
         * editing a label's text can change which logs get the branch id.
         */
        private final String label;

        FunctionModule(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Tab labels. Only DEPT and PROJ are read in this class, as the two substrings addLog searches
     * for in a log's functionGroup.
     */
    public enum MainTab {
        /** 首页 */
        HOME("首页"),
        /** 动态 */
        DYNAMIC("动态"),
        /** 新建 */
        CREATE("新建"),
        /** 好友 */
        FRIEND("好友"),
        /** 我的 */
        ACCOUNT("我的"),
        /** 项目 */
        DEPT("项目"),
        /** 工程 */
        PROJ("工程"),
        /** 登陆界面 */
        LOGIN("登陆界面"),
        /** 文件查看 */
        FILE_LOOK("文件查看"),
         /**审批**/
        APPROVE("审批"),
        /** 协作**/
        COLLABORATION("协作");

        /**
         * Changing the text of DEPT or PROJ directly changes which logs addLog tags, since those
         * strings are what it matches against.
         */
        private final String label;

        MainTab(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }


    /**
     * Operation labels, and they are not unique. LOCATION, PATROL_LOCATION, CHECK_MODEL and
     * CHECKMODEL_MONITOR all give "反查模型". CREATE_CO and LAUNCH_CO both give "新建协作", LAUNCH_PROCESS
     * and APPROVE_ADD both give "新建审批", and several photo actions share "照片编辑". A label therefore
     * cannot be mapped back to a single constant.
     */
    public enum OperationType {
        OPEN_PROJ("打开工程"),
        SEARCH_PROJ("搜索工程"),
        SEARCH_COMP("搜索构件"),
        OPERA_GRAPH("操作图形"),
        EDIT_ATTR("编辑属性"),
        PROJ_DOCLIST("工程资料列表"),
        SEARCH_DOC("搜索资料"),
        COMP_DOC("构件相关资料"),
        LOGOUT("注销账号"),
        CHANGE_ENTERP("切换企业"),
        CLEAR_CACHE("清除缓存"),
        SET_HEAD("设置头像"),
        CHECK_UPDATE("检查更新"),
        USER_ARGEEMENT("用户协议"),
        QRCODE_COMP("二维码定位构件"),
        LOCATION_COMP("反查构件"),
        ADD_COMPSTATE("添加构件状态"),
        EDIT_COMPSTATE("编辑构件状态"),
        DELETE_COMPSTATE("删除构件状态"),
        FINISH_COMPSTATE("完成构件状态"),
        PROBLEM_LIST("查看问题列表"),
        PROBLEM_DETAIL("查看问题详情"),
        ADD_PROBLEM("添加问题"),
        EDIT_PROBLEM("编辑问题"),
        RECTIFY_PROBLEM("整改问题"),
        SHARE_PROBLEM("分享问题"),
        MULTIPLE_SEARCH("综合搜索"),
        SPECIAL_BTN("专项功能"),
        SEARCH_PROBLEM("搜索问题"),
        ADD_RECORD("添加录音"),
        EDIT_RECORD("编辑录音"),
        PLAY_RECORD("播放录音"),
        LOAD_GRAPH("加载模型"),
        OPERT_GRAPH("操作模型"),
        SAVE_FLOW("智能省流量"),

        CREATE_CO("新建协作"),
        LOOK_CO("查看协作"),
        OPERA_CO("协作操作"),
        ADD_APPROVE("添加审批意见"),
        ADD_UPDATE("添加更新"),
        DY("查看资料动态"),
        PUSH("推送"),
        NOTIFY_CENTER("通知中心"),
        SEARCH_NODE("搜索节点"),
        DOWNLOAD_MANAGER("文件管理"),
        GPS_SWITCH("地理位置开关"),
        SEARCH_CO("搜索协作"),
        SEARCH_DY("搜索动态"),
        GRAPH_SHOW_CONTROL("模型显示控制"),
        AXIS_NET_SHOW("轴网显隐"),
        FEEDBACK("意见反馈"),
        COMMIT_FEEDBACK("提交反馈"),
        NO_DISTURB("消息免扰"),
        UPLOAD_DOC("资料上传"),
        LOCATION("反查模型"),
        DOWNLOAD("下载"),
        DELETE_TAG("删除标签"),
        EDIT_TAG("编辑标签"),
        ADD_TAG("新增标签"),
        CHANGE_MODEL_LOAD("局部/整层模型"),
        DOC_RENAME("资料重命名"),
        OPEN_DOC("查看资料"),
        COMP_ATTR_EXPAN("构件属性展开/收缩"),
        LOOK_DY_DETAIL("点击查看"),
        OFFLINE_TASK("离线任务"),
        MINITE_ON_OFF("精确到到分钟开关"),
        SINGLE_CILCK("点选模型"),
        MUTIL_CLICK("多选模型"),
        DOWNLOAD_DOC("下载资料"),
        LOOK_DOC_ATTR("查看资料属性"),
        PHOTO_EDIT_DOC("照片编辑"),
        //巡检
        LOOK_PATROL("巡检"),
        PATROL_LOCATION("反查模型"),
        LOOK_PATROL_LOG("巡检历史记录查看"),
        ADD_PATROL("添加巡检记录"),
        DELETE_OFFLINE("离线任务-单个删除"),
        UPLOAD_OFFLINE("离线任务-单个上传"),
        ONEKEY_CLEAR("离线任务-一键清空"),
        ONEKEY_UPLOAD("离线任务-一键上传"),
        LOCATION_DETAIL_PATROL("定位详情查看"),
        LOCATION_REFRESH_PATROL("定位刷新"),
        PHOTO_DELETE_PATROL("图片删除"),
        PHOTO_RENAME_PATROL("图片重命名"),
        PHOTO_EDIT_PATROL("照片编辑"),
        LOCATION_FAIL_PATROL("定位失败提示"),
        LOOK_QUALITY("工程量查看"),
        CHANGE_DATE("工程量查看-切换日期"),
        CHANGE_CLASS("工程量查看-切换大类"),
        LOOK_DRAWING("查看图纸"),
        RECENTLY_OPEN_DRAWING("最近打开"),
        ALL_DRAWING("全部图纸"),
        DOWNLOAD_DRAWING("下载"),
        DETAIL_DRAWING("详情"),
        SEARCH_DRAWING("搜索"),
        FILTER_DRAWING("筛选"),
        LAYER_DRAWING("图层"),
        LAYOUT_DRAWING("布局"),
        FUNCTION_DRAWING("功能"),
        LAUNCH_CO("新建协作"),
        LAUNCH_PROCESS("新建审批"),
        OPEN_DWG_DRAWING("dwg图纸查看情况"),
        OPEN_PDF_DRAWING("pdf图纸查看情况"),
        //消耗量
        CONSUMPTION("消耗量"),
        TYPE_FILTER_CONSUMPTION("数据统计类型筛选"),
        TIME_FILTER_CONSUMPTION("数据统计时间筛选"),
        ADD_DYNAMIC_CONSUMPTION("录入动态"),
        DYNAMIC_SEARCH_CONSUMPTION("动态搜索"),
        DYNAMIC_FILTER_CONSUMPTION("动态筛选"),
        DETAIL_CONSUMPTION("消耗量详情查看"),
        EDIT_CONSUMPTION("编辑"),
        LOOK_DYNAMIC_CONSUMPTION("动态查看"),
        ADD_CONSUMPTION("添加消耗量"),
        TYPE_CHOOSE_CONSUMPTION("消耗类型选择"),
        ADD_GROUP_CONSUMPTION("消耗量组别添加"),
        DELETE_GROUP_CONSUMPTION("消耗量组别删除"),
        RELATION_CONSUMPTION("关联性选择"),
        SEE_CONSUMPTION_DETAIL("查看消耗量详情"),
        ADD_FRIEND("新建好友"),
        LOOK_FRIEND("查看好友"),
        EDIT_FRIEND("编辑信息"),
        DELETE_FRIEND("删除好友"),
        ADD_ORGLIST_FRIEND("从企业中添加好友"),
        AGREE_ADD("同意添加"),
        APPLY_DELETE("删除申请"),
        ADD_TOPIC("新建话题-快速新建"),
        ADD_TASK("新建任务-快速新建"),
        ADD_CO("新建协作-快速新建"),
        QUICK_UPLOAD_DOC("上传资料-快速上传"),
        BIM_ADD_CO("新建协作-BIM模型"),
        BIM_ADD_DOC("新建资料-BIM模型"),
        BIM_ADD_PATROL("新建巡检-BIM模型"),
        BIM_ADD_COMSUMPTION("新建消耗量-BIM模型"),
        CLICK_PROJ("点击项目"),
        SELECT_ENTERPRISE("切换企业"),
        CLICK_BIM("点击BIM"),
        CLICK_TASK("点击任务"),
        CLICK_CO("点击协作"),
        CLICK_TOPIC("点击话题"),
        CLICK_PATROL("点击巡检"),
        CLICK_COMSUMPTION("点击消耗量"),
        CLICK_DWG("点击图纸"),
        CLICK_DOC("点击资料"),
        SETTOP_DEPT("置顶项目部"),
        UNSETTOP_DEPT("取消置顶项目部"),
        HIDE_DEPT("隐藏项目部"),
        UNHIDE_DEPT("取消隐藏项目部"),
        CLICK_MULSEARCH("点击综合搜索"),
        CLICK_ATTENTION("关注"),
        CLICK_TOP("点击置顶"),
        MORE("更多"),
        EDIT("编辑"),
        MODULE_SORT("模块排序"),
        RECOMMEND_MODULE("推荐模块"),
        SWITCH_PROG("切换项目"),
        OPEN_FILTER("筛选-筛选项"),
        FILTER_SEARCH("筛选-搜索"),
        SWITCH_BIM_MODUL("BIM模块"),
        LOOK_RECENTLY("查看最近打开"),
        LOOK_PROJ("查看工程"),
        LOOK_MODEL("查看模型"),
        CHANGE_FLOOR("切换楼层"),
        SWITCH_CO_MODUL("协作模块"),
        CO_LOOK("查看协作"),
        EDIT_CO("编辑协作"),
        DELETE_CO("删除协作"),
        COMMENT_CO("评论协作"),
        LOOK_DYNA("查看动态"),
        CHECK_MODEL("反查模型"),
        PHOTO_DELETE_CO("图片删除"),
        PHOTO_RENAME_CO("图片重命名"),
        PHOTO_EDIT_CO("照片编辑"),
        PHOTO_ADD_UPDATE_CO("添加更新"),
        ADD_TROUBLE_PROBLEM("添加隐患问题"),
        SWITCH_TASK_MODUL("任务模块"),
        EDIT_TASK("编辑任务"),
        DELET_TASK("删除任务"),
        QUICK_COMPLETE_TASK("快速完成"),
        COMPLETE_TASK("完成"),
        COMMENT_TASK("评论任务"),
        SWITCH_BBS_MODUL("论坛模块"),
        LOOK_TOPIC("查看话题"),
        GIVE_A_LIKE_TOPIC("点赞话题"),
        COMMENT_TOPIC("评论话题"),
        EDIT_TOPIC("编辑话题"),
        SETTOP_TOPIC("置顶话题"),
        DELETE_TOPIC("删除话题"),
        PHOTO_DELETE_TOPIC("图片删除"),
        PHOTO_RENAME_TOPIC("图片重命名"),
        PHOTO_EDIT_TOPIC("照片编辑"),
        COMMENT_CAMERA("评论-拍照"),
        COMMENT_PHOTO("评论-图片"),
        LOOK_COMP_ATTR("查看属性"),
        LOOK_COMP_STATE("查看状态"),
        LOOK_COMP_CONSUMER("查看消耗量"),
        LOOK_MODEL_ATTR("查看构件属性"),
        LOOK_MODEL_STATE("查看构件状态"),
        LOOK_MODEL_CO("查看构件协作"),
        LOOK_MODEL_COMSU("查看构件消耗量"),
        LOOK_MODEL_DOC("查看构件资料"),
        QUICK_REGISTER("快速注册"),
        VERIFY_SUCCESS("验证码验证成功"),
        FORGET_PASSWORD("忘记密码"),
        MODIFY_PASSWORD("修改密码确认"),
        CLICK_MONITOR("监控按钮"),
        SEARCH_MONITOR("搜索"),
        VIDEO_MONITOR("视频画面（横屏查看）"),
        CHECKMODEL_MONITOR("反查模型"),
        CLICK_ONLINE_PREVIEW("在线预览按钮"),
        DOWNLOAD_ONLINE_PREVIEW("下载"),
        OTHERAPP_OPEN_ONLINE_PREVIEW("用其他应用打开"),
        //审批 电子签名 流程图
        APPROVE_ADD("新建审批"),
        APPROVE_BACK("审批人-退回"),
        APPROVE_COPYTO("审批人-抄送"),
        APPROVE_SUBMIT("新建时-提交"),
        APPROVE_COMMENT("被抄送人-评论"),
        APPROVE_REVOCATION("发起人-撤销"),
        LOOK_FLOWCHART("查看流程图"),
        SIGNATURE_COMMENT("电子签名-签署意见"),
        SIGNATURE_FONTSET("电子签名-字体调整"),
        SIGNATURE_ADD("电子签名-点击添加签名"),
        SIGNATURE_HELP("电子签名-帮助"),
        SIGNATURE_APPLY("电子签名-使用签名");



        /**
         * Set once in the constructor and returned as-is by getLabel, so each constant's text is
         * fixed for the life of the process.
         */
        private final String label;

        OperationType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }



    /**
     * 日志服务相关字段
     */
    public enum LogParamKey {
        OPENTYPE("opentype"),
        SUCCESS("success"),
        PROJTYPE("projtype"),
        USAGETIME("usagetime"),
        SEARCHKEY("searchkey"),
        OPERTYPE("opertype"),
        CACHESIZE("cachesize"),
        SEARCHTYPE("searchtype"),
        SEARCHCOND("searchcond"),
        SHARETYPE("sharetype"),
        SEARCHSELECT("searchselect"),
        USAGEFUNCTION("usagefunction"),
        SPEECHTIME("speechtime"),
        SPEECHTYPE("speechtype"),
        UPDATETYPE("updatetype"),
        FLOORREGION("floorregion"),
        OPEROBJ("operobj"),
        SELECTTYPE("selecttype"),
        FILESIZE("filesize"),
        COTYPE("coType"),
        HASSIGN("hasSigner"),
        SETDEADLINE("setDeadLine"),
        DOCSOURCE("docSource"),
        VIEWCODETAIL("viewCoDetail"),
        OPERATIONTYPE("operationType"),
        SIGNATURE("signature"),
        HASPIC("hasPic"),
        VIEWTENDS("viewTends"),
        VIEWMSG("viewMsg"),
        VIEWENTERPRISETENDS("viewEnterpriseTends"),
        RELTYPE("docRela"),
        PICQUALITY("picQuality"),
        PICTYPE("picType"),
        PICNUM("picNum"),
        TOMINUTE("toMinutes"),
        LOGTYPE("origin"),
        FUNC("func"),
        SELCCONSUMETYPE("selcConsumeType"),
        SELCRELATETYPE("selcRelateType")
        ;


        /**
         * getKey returns this string, which is not always the constant name in lower case. LOGTYPE
         * gives "origin", RELTYPE gives "docRela", HASSIGN gives "hasSigner" and TOMINUTE gives
         * "toMinutes", and letter case varies ("coType" beside "opentype"). Keys have to be used
         * exactly as written here.
         */
        private final String key;

        LogParamKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

}
