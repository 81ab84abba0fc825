package com.selroria.myluban.session;

import com.selroria.bimview4phone.network.projdoc.upload.DocUploadDBHelper;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;

/**
 * Session helpers of the login screen.
 */
public class SessionHelper {

    /**
     * The server address the login screen registered as CAS (without a trailing "/").
     */
    public static String getServerAddr() {
        return SessionManager.getInstance().getCasServerAddress();
    }

    /**
     * Login arguments of this app (product 28, android). The enterprise last used by this account
     * on this server is asked for again; -100 (none, or the target view was cancelled) asks for none.
     */
    public static LoginEvent.LoginArg createLoginArg(String serverAddr, String userName, String password) {
        LoginEvent.LoginArg arg = new LoginEvent.LoginArg();
        arg.username = userName;
        arg.password = password;
        arg.version = AppPackageUtils.getPackageName();
        arg.platform = "android";
        arg.productId = 28;
        arg.hardwareCodes = DeviceUtil.getMachineCode(AppContext.getContext());
        int lastEntId = AppPrefs.getLastEntId(serverAddr, userName);
        if (lastEntId != -100) {
            arg.targetCropId = lastEntId;
        }
        return arg;
    }

    /**
     * Upload records left unfinished by an earlier run are set to failed, so the signed-in user
     * sees them in the upload list and can start them again. The records are kept per enterprise,
     * not per user.
     */
    public static void syncUploadRecords(String userName) {
        DocUploadDBHelper.updateUnDoneUploadRecords();
    }
}
