/*
 * Performs login against a CAS server and picks the enterprise the session enters. bvLogin clears
 * CAS cookies, then checkCasAccount fetches the CAS login page, analysisCasLoginResponse scrapes
 * its hidden form fields, and the credentials are posted back with them. The enterprise list is
 * then fetched, getFinalEntpId chooses a target, and ChangeEnterpriseJob switches to it, with
 * retryChangeEntp trying the other companies on error 1001. Every request goes through
 * LbRestMethodProxy with methods of the nested RestAPI interface, whose ServerName annotations
 * route them to the CAS address held by ServerAddrMgr. checkCasSession replays the login
 * parameters stored in SessionManager when a page turns out to be the CAS login form.
 */
package com.selroria.lbcommon.network.UnifiedAuth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.rest.LbRestMethodProxy;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.Logger;
import com.path.android.jobqueue.Job;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class CasAuthMgr {

    /**
     * Shared by the GET and POST annotations in RestAPI and by getCasLoginURL, so it has to stay a
     * compile-time constant.
     */
    private static final String CAS_LOGIN_PATH = "login";

    /**
     * Eagerly created single instance; bvLogin itself calls resetCASCookie through it.
     */
    static private CasAuthMgr _instance = new CasAuthMgr();

    public static CasAuthMgr Instance() {
        return _instance;
    }

    /**
     * 登录CAS认证系统
     *
     * @param arg
     * @param job              是否允许中断登录
     * @param isSendBroadcast  是否发送账户改变时广播
     * @param loginRes         登录结果
     */
    public boolean bvLogin(LoginEvent.LoginArg arg, Job job, boolean isSendBroadcast, LoginEvent.LoginRes loginRes) {
        // Returns true only when every step succeeds; a null argument or a cancelled job returns
        // false without touching loginRes, while a failed request copies the server error message
        // into loginRes.
        boolean isOK = false;
        do {
            if (loginRes == null || arg == null) {
                break;
            }

            // Cookies for the CAS host are cleared first so that checkCasAccount does not find an
            // earlier CAS session and skip posting these credentials.
            CasAuthMgr.Instance().resetCASCookie();

            // Cancellation is checked between the network steps; a cancelled job ends the login
            // with false and leaves loginRes as it was.
            if (job != null && job.isCancelled()) {
                break;
            }

            RestInvoker.RestResult restResult = checkCasAccount(arg.username, arg.password, arg.productId);
            if (!restResult.isSucc) {
                loginRes.isSucc = false;
                loginRes.errMsg = restResult.errMsg;
                break;
            }

            if (job != null && job.isCancelled()) {
                break;
            }

            LoginEvent.GetEnterpriseListParam param = new LoginEvent.GetEnterpriseListParam(arg);
            // The list request is resolved by name through reflection, so the string has to match
            // the RestAPI method name and the parameter class.
            restResult = LbRestMethodProxy.callMethod(CasAuthMgr.RestAPI.class, RestInvoker.getMethod(RestAPI.class, "getEnterpristList", param.getClass()), param);

            if (!restResult.isSucc) {
                loginRes.isSucc = false;
                loginRes.errMsg = restResult.errMsg;
                break;
            }

            // The proxy puts the decoded body in result; for getEnterpristList that is the
            // enterprise list.
            List<LoginEvent.CompanyInfo> companyList = (List<LoginEvent.CompanyInfo>) restResult.result;
            if (companyList == null || companyList.size() == 0) {
                loginRes.isSucc = false;
                loginRes.errMsg = "企业列表信息为空！";

                break;
            }

            if (job != null && job.isCancelled()) {
                break;
            }

            // For a link startup whose target enterprise is missing, this marks loginRes as failed
            // and clears isTargetCropExist.
            loginRes.isTargetCropExist = true;
            // Returns arg.targetCropId when that id is listed, otherwise the choice of
            // getDirectLoginEid; e.g. the list [-1, 42] with no target gives 42.
            Integer chooseCorpId = getFinalEntpId(arg, loginRes, companyList);
            if (!loginRes.isTargetCropExist) {
                break;
            }

            ChangeEntpResult changeEntpResult = null;
            // Switching into the chosen enterprise completes the login; on success its result
            // later supplies the role and user name.
            restResult = ChangeEnterpriseJob.restChangeEnterprise(chooseCorpId, false);
            if (!restResult.isSucc) {
                //错误码1001时尝试切换到其他企业
                if (restResult.errCode == 1001 && companyList.size() > 1) {
                    changeEntpResult = retryChangeEntp(companyList, chooseCorpId);
                    restResult  = changeEntpResult.response;
                    chooseCorpId = changeEntpResult.corpId;
                }
            }

            // Only from here does loginRes.isSucc reflect the switch; on success the session is
            // recorded and the broadcasts go out before the result object is built.
            loginRes.isSucc = restResult.isSucc;
            if (!restResult.isSucc) {
                loginRes.errMsg = restResult.errMsg;
                break;
            }

            // Broadcasting also records the login parameters, company list and chosen enterprise
            // in SessionManager, which checkCasSession later reads back; callers passing false,
            // such as checkCasSession, leave the stored session untouched.
            if (isSendBroadcast) {
                LoginEvent.LoginParam loginParam = new LoginEvent.LoginParam();
                loginParam.convert(arg);
                SessionManager.getInstance().setLoginParam(loginParam);
                SessionManager.getInstance().setCompanyList(companyList);
                SessionManager.getInstance().setCurrentEnterpriseId(chooseCorpId);
                //发送登录广播
                Context context = AppContext.getContext();
                if (context != null) {
                    Intent intent = null;

                    intent = new Intent();
                    // Two broadcasts go out in order: account changed with the user name, then
                    // enterprise changed with the chosen id.
                    intent.setAction("com.selroria.account.changed");
                    intent.putExtra("userName", param.userName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.sendBroadcast(intent);

                    intent = new Intent();
                    intent.setAction("com.selroria.enterprise.changed");
                    intent.putExtra("eid", chooseCorpId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.sendBroadcast(intent);
                }
            }

            // The successful switch result is cast to PdsLoginResult; the session timeout is fixed
            // at 20 rather than read from the server.
            ChangeEnterpriseEvent.PdsLoginResult result = (ChangeEnterpriseEvent.PdsLoginResult) restResult.result;
            loginRes.result = new LoginEvent.LoginInfo();
            loginRes.result.companyList = companyList;
            loginRes.result.rolename = result.roleName;
            loginRes.result.userName = result.username;
            loginRes.result.sessionTimeout = 20;
            loginRes.isTargetCropExist = true;
            isOK = true;

        } while (false);

        return isOK;
    }

    // 检查CAS session, 需要重新登录时使用保存的登录参数登录
    public boolean checkCasSession(InputStream stream) {
        do {
            StringBuffer ltValue = new StringBuffer();
            StringBuffer executionValue = new StringBuffer();
            StringBuffer eventIdValue = new StringBuffer();
            StringBuffer submitValue = new StringBuffer();

            // Only a result of 1, meaning the stream holds the CAS login form with all hidden
            // fields, triggers a new login; 0 (session message) and -1 (empty or unparsable)
            // return false.
            int result = analysisCasLoginResponse(stream, ltValue, executionValue, eventIdValue, submitValue);
            if (result != 1) {
                break;
            }

            LoginEvent.LoginRes loginRes = new LoginEvent.LoginRes();
            // The stored parameters are replayed with the current enterprise id, so the new login
            // targets the same enterprise; without stored parameters loginArg stays null and
            // bvLogin returns false at once.
            LoginEvent.LoginParam loginParam = SessionManager.getInstance().getLoginParam();
            LoginEvent.LoginArg loginArg = null;
            if (loginParam != null) {
                loginArg = loginParam.convert(SessionManager.getInstance().getCurrentEnterpriseId());
            }

            // Broadcast is off, so SessionManager is not rewritten and no change is announced; a
            // fresh LoginRes is passed and dropped, so only the boolean reaches the caller.
            return bvLogin(loginArg, null, false, new LoginEvent.LoginRes());

        } while (false);

        return false;
    }


    /**
     * web方式访问CAS服务
     *
     * @param casUsername
     * @param casPassword
     * @param productId
     */
    protected RestInvoker.RestResult checkCasAccount(String casUsername, String casPassword, Integer productId) {
        // First a GET of the CAS login page; its raw body is parsed for the hidden form values
        // that the POST has to echo back.
        RestInvoker.RestResult restResult = LbRestMethodProxy.callMethod(
                RestAPI.class,
                RestInvoker.getMethod(RestAPI.class, "getCheckAccountArg", null));

        if (restResult.isSucc) {
            StringBuffer ltValue = new StringBuffer();
            StringBuffer executionValue = new StringBuffer();
            StringBuffer eventIdValue = new StringBuffer();
            StringBuffer submitValue = new StringBuffer();

            // The body is closed in finally whether parsing succeeds or throws; after an exception
            // result stays -1 and is reported as a parse failure.
            ResponseBody responseBody = (ResponseBody) restResult.result;

            int result = -1;
            try {
                result = analysisCasLoginResponse(responseBody.byteStream(), ltValue, executionValue, eventIdValue, submitValue);
            } catch (Exception e) {
                Logger.error("network", e);
            } finally {
                if (responseBody != null) {
                    responseBody.close();
                }
            }

            // Result -1 turns the successful GET into a failure with a fixed message; result 0
            // keeps the GET result as success, so no credentials are posted.
            if (result == -1) {
                //解析码验平台登录返回错误
                restResult.isSucc = false;
                restResult.errMsg = "解析CAS服务器请求参数异常！";

                Logger.log("network", restResult.errMsg);

            } else if (result == 0) {
                //session还存在
                restResult.isSucc = true;

            } else {
                // Result 1: the credentials are posted as a form together with lt, execution,
                // _eventId and submit taken from the page, and the response of this POST becomes
                // the returned result.
                restResult = LbRestMethodProxy.callMethod(RestAPI.class,
                        RestInvoker.getMethodEx(RestAPI.class,
                                "checkAccount",
                                String.class, String.class, String.class, String.class,
                                String.class, String.class, Integer.class
                        ),
                        casUsername,
                        casPassword,
                        ltValue.toString(),
                        executionValue.toString(),
                        eventIdValue.toString(),
                        submitValue.toString(),
                        productId);
            }

        }

        // When the GET itself fails its result is returned untouched.
        return restResult;
    }

    public void resetCASCookie() {
        //重置cookie
        try {
            // The CAS address is parsed only for its host; a missing or malformed address ends in
            // the catch and is only logged.
            String addStr = ServerAddrMgr.Instance().get(CSProtocol.SERVAL_NAME_CAS);
            URL url = new URL(addStr);
            OkHttpClientMgr.Instance().resetCookieByDomain(url.getHost());

        } catch (Exception e) {
            Logger.error("dorvan", "reset caseserver cooike faild ", e);
        }
    }


    public String getCasLoginURL() {
        // Plain concatenation: the stored CAS address has to end with a path separator for login
        // to become its last segment, and a missing address yields the text null followed by
        // login.
        return ServerAddrMgr.Instance().get(CSProtocol.SERVAL_NAME_CAS) + CAS_LOGIN_PATH;
    }

    /**
     * Static, unlike the other calls; requests the CAS heartBeat endpoint and returns the proxy
     * result without inspecting it.
     */
    public static RestInvoker.RestResult keepAlive() {
        return LbRestMethodProxy.callMethod(
                CasAuthMgr.RestAPI.class,
                RestInvoker.getMethod(RestAPI.class, "keepAlive", null)
        );
    }

    //解析CAS服务器登录时的Html响应流，获得参数变量
    protected int analysisCasLoginResponse(InputStream htmlResponse, StringBuffer ltValue, StringBuffer executionValue,
                                           StringBuffer eventIdValue, StringBuffer submitValue) {
        // Returns -1 for an empty, unreadable or unparsable page, 0 when the page reports an
        // existing CAS session, and 1 when lt, execution and _eventId were all found; values are
        // appended to the caller's buffers, so they should arrive empty.
        int result = -1;
        StringBuilder sb = new StringBuilder();
        do {
            String ltParam = "name=\"lt\" value=\"";
            String executionParam = "name=\"execution\" value=\"";
            String eventIdParam = "name=\"_eventId\" value=\"";

            try {
                byte[] buffer = new byte[4096];
                int len = -1;
                // The whole stream is read into memory in 4096-byte chunks, each decoded with the
                // platform default charset.
                while ((len = htmlResponse.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, len));
                }

                if (sb.length() <= 0) {
                    break;
                }

                // 验证session是否存在
                if (sb.indexOf("You have successfully logged into the Central Authentication Service") != -1) {
                    result = 0;
                    break;
                }

                // Each value is the text between its pattern and the next double quote, e.g.
                // name="lt" value="LT-1" gives LT-1; when a pattern is absent its position is -1,
                // the check skips it and that buffer stays empty.
                int ltPos1 = sb.indexOf(ltParam);
                int ltPos2 = sb.indexOf("\"", ltPos1 + ltParam.length());
                if (ltPos1 >= 0 && ltPos2 > ltPos1)
                    ltValue.append(sb.substring(ltPos1 + ltParam.length(), ltPos2));

                int executionPos1 = sb.indexOf(executionParam);
                int executionPos2 = sb.indexOf("\"", executionPos1 + executionParam.length());
                if (executionPos1 >= 0 &&
                        executionPos2 > executionPos1)
                    executionValue.append(sb.substring(executionPos1 + executionParam.length(), executionPos2));

                int eventIdPos1 = sb.indexOf(eventIdParam);
                int eventIdPos2 = sb.indexOf("\"", eventIdPos1 + eventIdParam.length());
                if (eventIdPos1 >= 0 &&
                        eventIdPos2 > eventIdPos1)
                    eventIdValue.append(sb.substring(eventIdPos1 + eventIdParam.length(), eventIdPos2));

                // submit is a fixed value rather than scraped, so once parsing gets this far
                // success depends only on the three scraped fields.
                submitValue.append("submit");
            } catch (Exception e) {
                Logger.error("network", e);
            }

            if (!TextUtils.isEmpty(ltValue) &&
                    !TextUtils.isEmpty(executionValue) &&
                    !TextUtils.isEmpty(eventIdValue) &&
                    !TextUtils.isEmpty(submitValue)) {
                result = 1;
            }

            // On failure the full page text is written to the log.
            if (result == -1) {
                Logger.log("network", sb.toString());
            }
        } while (false);

        return result;
    }


    /**
     * 登录临时账号如果原有2个企业时直接进入非个人企业
     */
    protected int getDirectLoginEid(List<LoginEvent.CompanyInfo> companyList) {
        // Defaults to the first company; the list must not be empty, which bvLogin checks before
        // this is reached.
        int result = companyList.get(0).enterpriseId;
        //如果存在个人企业
        if (companyList.size() == 2 && hasDemoDept(companyList)) {
            for (LoginEvent.CompanyInfo info : companyList) {
                if (info.enterpriseId == -1) {
                    continue;
                }
                result = info.enterpriseId;
            }
        }
        return result;
    }

    /**
     * 存在公司跟个人企业的情况
     *
     * @return true 存在公司跟个人企业
     * false 不是这种情况
     */
    protected boolean hasDemoDept(List<LoginEvent.CompanyInfo> list) {
        // True only for a two-entry list containing an entry whose enterpriseId is -1.
        boolean flag = false;

        if (list.size() == 2) {
            //如果存在个人企业
            for (LoginEvent.CompanyInfo info : list) {
                if (info.enterpriseId == -1) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Pairs the last change-enterprise response with a company id, so bvLogin can update both
     * after retrying.
     */
    private static class ChangeEntpResult {
        public RestInvoker.RestResult response;
        public int corpId;
    }

    private ChangeEntpResult retryChangeEntp(List<LoginEvent.CompanyInfo> companyList, int chooseCorpId) {
        RestInvoker.RestResult rc = null;
        ChangeEntpResult changeEntpResult = new ChangeEntpResult();
        int newChooseCorp = chooseCorpId;
        if (companyList != null && companyList.size() > 1) {
            // Tries each company other than chooseCorpId in list order, stopping at the first
            // success or at any error other than 1001; if every attempt fails with 1001, the last
            // response and the id of the last entry visited are returned.
            for (int i = 0; i < companyList.size(); i++) {
                int tmpCorpId = companyList.get(i).enterpriseId;
                newChooseCorp = tmpCorpId;
                if (tmpCorpId == chooseCorpId) {
                    continue;
                }
                rc = ChangeEnterpriseJob.restChangeEnterprise(tmpCorpId, false);
                if (rc.isSucc) {
                    break;
                }
                //其他错误，不再重试
                if (!rc.isSucc && rc.errCode != 1001) {
                    break;
                }
                if (!rc.isSucc && rc.errCode == 1001) {
                    continue;
                }
            }
        }
        changeEntpResult.response = rc;
        changeEntpResult.corpId = newChooseCorp;
        return changeEntpResult;
    }

    //return the final company id
    private int getFinalEntpId(LoginEvent.LoginArg arg, LoginEvent.LoginRes loginRes,
                               List<LoginEvent.CompanyInfo> companyList) {
        // A listed target id is kept; otherwise the scan leaves chooseCorpId null, since each
        // non-matching entry resets it and only a match breaks out of the loop.
        Integer chooseCorpId = arg.targetCropId;

        // 如果要登录某个特定的企业 且该企业存在的情况下
        if (chooseCorpId != null) {
            Iterator<LoginEvent.CompanyInfo> it = companyList.iterator();
            while (it.hasNext()) {
                if (it.next().enterpriseId == arg.targetCropId.intValue()) {
                    chooseCorpId = arg.targetCropId;
                    break;
                } else {
                    // 企业列表中没有先中的企业
                    chooseCorpId = null;
                }
            }

            //没有对应的企业
            if (chooseCorpId == null) {
                //打开链接方式启动
                if (arg.isLinkStartup) {
                    // For a link startup the missing target is a failure: loginRes is marked and
                    // the unlisted target id is returned, which bvLogin discards after seeing
                    // isTargetCropExist false.
                    loginRes.isSucc = false;
                    loginRes.isTargetCropExist = false;
                    loginRes.errMsg = "invalid target enterprise id";
                    return arg.targetCropId;
                } else {
                    //普通打开方式,启动应用
                    chooseCorpId = getDirectLoginEid(companyList);
                }
            }

        } else {
            // With no target the choice falls to getDirectLoginEid, as it also does for an
            // unlisted target outside a link startup.
            chooseCorpId = getDirectLoginEid(companyList);
        }
        return chooseCorpId;
    }

    /**
     * Request declarations invoked by name through LbRestMethodProxy; each carries ServerName CAS,
     * so ServerAddrMgr.getRestEndpoint resolves them all to the CAS address rather than the LBBV
     * default.
     */
    protected interface RestAPI {
        /**
         * 1.1 获取登录校验信息
         */
        @ServerName(CSProtocol.SERVAL_NAME_CAS)
        @GET(CAS_LOGIN_PATH)
        Call<ResponseBody> getCheckAccountArg();

        /**
         * 1.2 码验平台web登录
         *
         * @param username
         * @param password
         * @param ltValue
         * @param executionValue
         * @param eventIdValue
         * @param submitValue
         */
        @ServerName(CSProtocol.SERVAL_NAME_CAS)
        @FormUrlEncoded
        @POST(CAS_LOGIN_PATH)
        Call<ResponseBody> checkAccount(
                @Field("username") String username,
                @Field("password") String password,
                @Field("lt") String ltValue,
                @Field("execution") String executionValue,
                @Field("_eventId") String eventIdValue,
                @Field("submit") String submitValue,
                @Field("productId") Integer productId
        );

        /**
         * 1.3 获取企业
         */
        @ServerName(CSProtocol.SERVAL_NAME_CAS)
        @POST("rs/casLogin/companyList")
        Call<List<LoginEvent.CompanyInfo>> getEnterpristList(@Body LoginEvent.GetEnterpriseListParam arg);


        /**
         * 3.1 CAS保活接口
         */
        @GET("rs/casLogin/heartBeat")
        @ServerName(CSProtocol.SERVAL_NAME_CAS)
        Call<ResponseBody> keepAlive();
    }
}
