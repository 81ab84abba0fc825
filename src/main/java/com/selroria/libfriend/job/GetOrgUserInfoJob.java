/*
 * Looks up one member's details by epid, deptId and username with a GET on the LBBV server. In the
 * CLOUD product type, it then asks EditFriendJob.checkAccount about the member's account. The
 * request's deptId and portraitId are copied onto the returned bean. The check's outcome sets the
 * bean's isCanAdd and isCheckAccount flags. The check is skipped when the member is the logged-in
 * user, so those flags are not set then.
 */
package com.selroria.libfriend.job;

import android.util.Base64;

import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.ServerName;
import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.util.AppPackageUtils;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * <p>获取协同人员信息的任务</p>
 */

public class GetOrgUserInfoJob extends ParamJob {
    public interface Rest {
        @ServerName("LBBV")
        @GET("rs/bvm/projectinfo/getOrgUserInfo/{epid}/{deptId}/{username}")
        Call<EpOrgDeptListEntity.OrgUserInfoBean> getOrgUserInfo(@Path("epid") Integer epid, //
                                                                 @Path("deptId") String deptId, //
                                                                 @Path("username") String username) throws Exception;
    }

    public GetOrgUserInfoJob(Object param) {
        super(param);
    }

    @Override
    protected Object doExecute(final Object param) throws Throwable {
        return queryOrgUserInfo(param);
    }

    protected EpOrgDeptListEntity.OrgUserInfoResult queryOrgUserInfo(final Object param) throws Throwable {
        EpOrgDeptListEntity.OrgUserInfoResult result = new EpOrgDeptListEntity.OrgUserInfoResult();
        EpOrgDeptListEntity.OrgUserInfoParam p = (EpOrgDeptListEntity.OrgUserInfoParam) param;
        // getMethodEx matches the Integer, String, String signature of getOrgUserInfo, and the
        // arguments are passed in that same order.
        RestInvoker.RestResult rr = LbRestMethodProxy.callMethodV2(Rest.class, RestInvoker.<Rest>getMethodEx(Rest
                        .class, "getOrgUserInfo",
                Integer.class, String.class, String.class), p.epid, p.deptId, p.username);
        result.fill(rr);
        if (result.isSucc) {
            result.orgUserInfo = (EpOrgDeptListEntity.OrgUserInfoBean) rr.result;
            if (null != result.orgUserInfo) {
                // These values come from the request and replace whatever the server returned.
                result.orgUserInfo.deptId = p.deptId;
                result.orgUserInfo.portraitId = p.portraitId;
            }
            // Outside CLOUD no account check runs, and the flags keep whatever the server response
            // gave.
            if (AppPackageUtils.getProductType() == ProductType.CLOUD) {
                String selfAccount = SessionManager.getInstance().getUsername();
                // A null session username does not skip the check; only an exact match with the
                // member's username does.
                if (null != result.orgUserInfo && (null == selfAccount || !selfAccount.equals(result.orgUserInfo
                        .username))) {
                    String base64Account = result.orgUserInfo.username;
                    // Base64.DEFAULT inserts line breaks and ends with one; the regex strips
                    // whitespace (and '*'), so "ab" encodes to "YWI=" plus a newline and is sent
                    // as "YWI=".
                    base64Account = Base64.encodeToString(base64Account.getBytes(), Base64.DEFAULT);
                    base64Account = base64Account.replaceAll("[\\s*\t\n\r]", "");
                    RestInvoker.RestResult accountCheckResponse = EditFriendJob.checkAccount(base64Account);
                    // A successful check means the member can be added and isCheckAccount is
                    // cleared.
                    if (accountCheckResponse.isSucc) {
                        if (null != result.orgUserInfo) {
                            result.orgUserInfo.isCanAdd = true;
                            result.orgUserInfo.isCheckAccount = false;
                        }
                    } else {
                        // A failure reported with HTTP status 200 marks the member as not addable;
                        // any other failure leaves adding allowed but sets isCheckAccount.
                        if (accountCheckResponse.httpStatusCode == 200) {
                            if (null != result.orgUserInfo) {
                                result.orgUserInfo.isCanAdd = false;
                                result.orgUserInfo.isCheckAccount = false;
                            }
                        } else {
                            if (null != result.orgUserInfo) {
                                result.orgUserInfo.isCanAdd = true;
                                result.orgUserInfo.isCheckAccount = true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
