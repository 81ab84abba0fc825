/*
 * Fetches the attributes shared by several selected components and regroups them for display. The
 * request goes to the multicompInfo endpoint through LbRestMethodProxy. CompInfoHelper expands the
 * response node into CompInfoEntity rows, rows with the same group name are merged, and groups are
 * listed in the order they first appear. The success flag, error text, error code and
 * exception-handled flag are copied onto the MultiCompInfoEvent that is returned.
 */
package com.selroria.bimview4phone.jobs;

import com.selroria.bimview4phone.helper.CompInfoHelper;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CompInfoEntity;
import com.selroria.mylubancommon.events.MultiCompInfoEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SearchMultiCompInfoJob extends ParamJob {

    public interface SearchMultiCompInfo {
        @POST("rs/sl/comp/multicompInfo") Call<MultiCompInfoEvent.AttrMultiNode> queryMultiCompAttr(
                @Body MultiCompInfoEvent.MultiCompAttrParam param) throws Exception;
    }

    @Override protected Object doExecute(Object o) throws Throwable {
        return searchMultiCompInfo(o);
    }

    public SearchMultiCompInfoJob(MultiCompInfoEvent.MultiCompAttrParam param) {
        super(param);
    }

    protected MultiCompInfoEvent searchMultiCompInfo(Object o) throws Throwable{

        MultiCompInfoEvent.MultiCompAttrParam param = (MultiCompInfoEvent.MultiCompAttrParam)o;
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethodV2(SearchMultiCompInfo.class,
                RestInvoker.getMethod(SearchMultiCompInfo.class, "queryMultiCompAttr", param), param);

        MultiCompInfoEvent multiCompInfoEvent = new MultiCompInfoEvent();

        if (restResult.isSucc) {
            MultiCompInfoEvent.AttrMultiNode attrMultiNode = (MultiCompInfoEvent.AttrMultiNode) restResult.result;
            // A successful call with an empty body still counts as success: the event carries a
            // null result and a message saying no shared attributes were found.
            if(attrMultiNode == null) {
                multiCompInfoEvent.isSucc = true;
                multiCompInfoEvent.result = null;
                multiCompInfoEvent.errMsg = "没有查询到共有属性";
                return multiCompInfoEvent;
            }
            List<CompInfoEntity> compInfoEntities = new ArrayList<CompInfoEntity>();
            compInfoEntities.addAll(CompInfoHelper.buildMultiCompInfoEntities(attrMultiNode));

            //转化为最终需要的数据
            List<String> groupNames = new ArrayList<String>();
            // groupNames keeps first-seen order, because the HashMap below keeps no order of its
            // own.
            for(CompInfoEntity compInfoEntity : compInfoEntities) {
                if(!groupNames.contains(compInfoEntity.mGroupName)) {
                    groupNames.add(compInfoEntity.mGroupName); //获取组名
                }
            }

            //合并
            Map<String, List> compInfoItemEntityMap=new HashMap<String, List>();
            // The first row of each group supplies the map's list object, and later rows' items
            // are appended into that same list, so that row's mItemList is changed in place. For
            // example, rows A[a1], B[b1], A[a2] give A→[a1, a2] and B→[b1].
            for(CompInfoEntity compInfoEntity : compInfoEntities) {
                if(!compInfoItemEntityMap.containsKey(compInfoEntity.mGroupName)) {
                    compInfoItemEntityMap.put(compInfoEntity.mGroupName, compInfoEntity.mItemList);
                } else {
                    List mItemEntities =  compInfoItemEntityMap.get(compInfoEntity.mGroupName);
                    List items = compInfoEntity.mItemList;
                    mItemEntities.addAll(items);
                }
            }

            // Each group name is a map key, so this builds one merged entity per group in
            // groupNames order, giving [A:[a1, a2], B:[b1]] for the example above. flagPostion
            // always equals result.size(), so each add appends.
            List<CompInfoEntity> result=new ArrayList<CompInfoEntity>();
            int flagPostion=0;
            for(int i=0; i<groupNames.size(); i++){
                for(Map.Entry<String, List> entry:compInfoItemEntityMap.entrySet()){
                    if(entry.getKey().equals(groupNames.get(i))){
                        CompInfoEntity compInfoEntity = new CompInfoEntity();
                        compInfoEntity.mGroupName = entry.getKey();
                        compInfoEntity.mItemList = entry.getValue();
                        result.add(flagPostion, compInfoEntity);
                        flagPostion++;
                        break;
                    }
                }
            }
            if (attrMultiNode.attrTmplList != null) {
                multiCompInfoEvent.attrTmplList = attrMultiNode.attrTmplList;
            }
            multiCompInfoEvent.isSucc = true;
            multiCompInfoEvent.result = result;
            multiCompInfoEvent.uuid = attrMultiNode.uuid;
        } else {
            multiCompInfoEvent.isSucc = false;
            // An empty or missing server message is replaced by a generic message saying the
            // shared-attribute query failed.
            if (restResult.errMsg == null || restResult.errMsg.isEmpty()) {
                multiCompInfoEvent.errMsg = "查询公有属性信息失败";
            } else {
                multiCompInfoEvent.errMsg = restResult.errMsg;
            }
            multiCompInfoEvent.errorCode = restResult.errCode;
        }
        multiCompInfoEvent.isExceptionHandled = restResult.isExceptionHandled;
        return multiCompInfoEvent;
    }
}
