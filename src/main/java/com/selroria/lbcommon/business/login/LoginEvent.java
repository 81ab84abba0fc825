/*
 * Data types for the login flow: the caller's login arguments, the login result with its session
 * info, the server-address list, and request parameters derived from the arguments. LoginArg is
 * the central type. GetEnterpriseListParam and LoginParam are both built from it, and
 * LoginParam.convert turns a stored LoginParam back into a LoginArg aimed at a chosen enterprise.
 */
package com.selroria.lbcommon.business.login;

import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.List;

/**
 * 登录类事件集合
 *
 */
public class LoginEvent {
    /**
     * 登录参数
     *
     */
    public static class LoginArg {
        public String username;
        public String password;
        public String innetIp;
        public String version;
        public String hardwareCodes;
        public String platform;
        public Integer productId;
        /**
         * LoginParam.convert(int) sets this to pick the enterprise. LoginParam does not keep it
         * when it is built from a LoginArg.
         */
        public Integer targetCropId;
        public boolean isLinkStartup;
    }

    /**
     * 登录结果
     *
     */
    public static class LoginRes implements Serializable {
        public boolean isSucc = false;
        public LoginInfo result = null;
        public String errMsg = "";
        /**
         * 检查新版本结果
         */
        public CheckAppUpdateParam.CheckAppUpdateRes checkAppUpdateRes = null;
        /**
         * Defaults to true, so it reports a missing target enterprise only when it is explicitly
         * cleared.
         */
        public boolean isTargetCropExist = true;
    }

    /**
     * 登录信息
     *
     */
    public static class LoginInfo implements Serializable {
        public String userName;
        public Integer sessionTimeout;
        public String rolename;
        public List<CompanyInfo> companyList;

        @Override
        public String toString() {
            // Prints userName under the label userId and leaves out the company list.
            return "userId = " + userName + " sessionTimeout = " + sessionTimeout + " rolename = " + rolename;
        }
    }

    /**
     * 获取服务器地址结果
     *
     */
    public static class GetServerUrlResult extends RestInvoker.RestResult {
        /**
         * GetServerUrlJob sets this when the address endpoint returns 404. In that case isSucc is
         * still true, so login goes on to an upgrade check.
         */
        public boolean isTryUpgradeApp;
    }

    /**
     * 服务器地址信息
     *
     */
    public static class ServerAddr {
        public String serverName;
        public String serverURL;
    }

    /**
     * 获取企业列表参数
     *
     */
    public static class GetEnterpriseListParam extends CheckAppUpdateParam.CheckAppUpdatArg {
        public String token;
        public String systemVersion;
        public String phoneModel;
        public String phoneCpu;

        public String innetIp;
        public String hardwareCodes;

        /**
         * Fills the inherited update-check fields from the login arguments and adds device details
         * from android.os.Build. username maps to userName, and version maps to clientVersion.
         */
        public GetEnterpriseListParam(LoginArg arg) {
            systemVersion = android.os.Build.VERSION.RELEASE;
            phoneModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

            this.userName = arg.username;
            this.password = arg.password;
            this.productId = arg.productId;
            this.clientVersion = arg.version;
            this.platform = arg.platform;

            this.innetIp = arg.innetIp;
            this.hardwareCodes = arg.hardwareCodes;

            // On API 21 and later, every supported ABI is joined with ";", so arm64-v8a and
            // armeabi-v7a give "arm64-v8a;armeabi-v7a". This needs at least one ABI, because an
            // empty array makes the end index -1 and substring throws.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                StringBuilder cpuBuilder = new StringBuilder();
                for (String supportAbi : android.os.Build.SUPPORTED_ABIS) {
                    cpuBuilder.append(supportAbi);
                    cpuBuilder.append(";");
                }
                phoneCpu = cpuBuilder.substring(0, cpuBuilder.length() - 1);
            } else {
                phoneCpu = android.os.Build.CPU_ABI;
            }
        }
    }

    public static class LoginParam {
        public Integer pid;
        public String username;
        public String password;
        public String version;

        public String innetIp;
        public String hardwareCodes;
        public String platform;

        /**
         * Keeps the fields needed to log in again; targetCropId and isLinkStartup are not stored.
         */
        public void convert(LoginArg loginArg) {
            this.username = loginArg.username;
            this.password = loginArg.password;
            this.version = loginArg.version;
            this.innetIp = loginArg.innetIp;
            this.hardwareCodes = loginArg.hardwareCodes;
            this.platform = loginArg.platform;
            this.pid = loginArg.productId;
        }

        /**
         * Rebuilds a LoginArg from the stored fields with the given enterprise id, so
         * isLinkStartup comes back false.
         */
        public LoginArg convert(int targetCropId) {
            LoginArg loginArg = new LoginArg();
            loginArg.username = this.username;
            loginArg.password = this.password;
            loginArg.version = this.version;
            loginArg.innetIp = this.innetIp;
            loginArg.hardwareCodes = this.hardwareCodes;
            loginArg.platform = this.platform;
            loginArg.productId = this.pid;
            loginArg.targetCropId = targetCropId;
            return loginArg;
        }
    }

    public static class CompanyInfo implements Serializable {
        public int enterpriseId;
        public String enterpriseName;
    }

}
