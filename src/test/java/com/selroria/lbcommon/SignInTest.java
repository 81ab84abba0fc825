/*
 * Exercises sign-in against StubServer through the Backend helpers and checks what SessionManager
 * holds afterwards: enterprise id, role name, login parameters and auth codes. It covers the
 * update info returned on sign-in, a wrong password, an empty server address, a chosen or unknown
 * target enterprise, switching enterprise with ChangeEnterpriseJob, and sign-out.
 * CasAuthMgr.keepAlive serves as the probe of whether the session can still be used. It succeeds
 * after the server forgets the session while the login parameters are kept, and fails once
 * sign-out has cleared them.
 */
package com.selroria.lbcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.login.AccountSetLogoutJob;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.UnifiedAuth.CasAuthMgr;
import com.selroria.lubanmobile.network.OkHttpClientMgr;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Sign-in (LoginJob), the session SessionManager keeps, enterprise switch and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The singleton that the jobs write into, so assertions read exactly what sign-in stored.
     */
    final SessionManager session = SessionManager.getInstance();

    @Test
    public void signInChecksForAnUpdateAndKeepsTheSession() throws Exception {
        StubServer server = Backend.server();
        LoginEvent.LoginArg arg = Backend.arg("demo123");
        // A client version below the server's 1.0.0, so the sign-in response carries update info.
        arg.version = "0.9.0";
        LoginEvent.LoginRes res = Backend.login(server.getBaseUrl(), arg);
        assertTrue(res.errMsg, res.isSucc);
        assertEquals("1.0.0", res.checkAppUpdateRes.version);
        assertEquals(2, res.result.companyList.size());
        // With no target enterprise set, sign-in selects 101.
        assertEquals(101, session.getCurrentEnterpriseId());
        assertEquals("项目经理", session.getRoleName());
        assertEquals("demo", session.getLoginParam().username);
        assertTrue(CasAuthMgr.keepAlive().isSucc);

        // The server forgets the session: the next call signs in again with the kept arguments.
        server.store().endSession(OkHttpClientMgr.Instance().getHttpCookieByUrl(server.getBaseUrl()).value());
        assertTrue(CasAuthMgr.keepAlive().isSucc);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginEvent.LoginRes res = Backend.login(Backend.server().getBaseUrl(), Backend.arg("demo124"));
        assertFalse(res.isSucc);
        assertEquals("用户名或密码错误", res.errMsg);
    }

    @Test
    public void emptyServerAddressIsRefused() throws Exception {
        LoginEvent.LoginRes res = Backend.login("", Backend.arg("demo123"));
        assertFalse(res.isSucc);
        assertEquals("连接服务器失败，请检查服务器地址配置是否正确！", res.errMsg);
    }

    @Test
    public void signsIntoTheAskedEnterprise() throws Exception {
        LoginEvent.LoginArg arg = Backend.arg("demo123");
        // targetCropId selects which of the user's enterprises becomes current.
        arg.targetCropId = 102;
        assertTrue(Backend.login(Backend.server().getBaseUrl(), arg).isSucc);
        assertEquals(102, session.getCurrentEnterpriseId());

        // Opened from a link to an enterprise the user is not a member of.
        arg.targetCropId = 999;
        // Combined with a link start, an enterprise outside the user's list fails the sign-in and
        // clears isTargetCropExist.
        arg.isLinkStartup = true;
        LoginEvent.LoginRes res = Backend.login(Backend.server().getBaseUrl(), arg);
        assertFalse(res.isSucc);
        assertFalse(res.isTargetCropExist);
    }

    @Test
    public void switchesToAnEnterpriseOfTheUserOnly() throws Exception {
        Backend.signIn();
        ChangeEnterpriseEvent event = Backend.run(new ChangeEnterpriseJob(102), ChangeEnterpriseEvent.class);
        assertTrue(event.isSucc);
        assertEquals(102, session.getCurrentEnterpriseId());
        assertEquals("成员", session.getRoleName());
        assertEquals(Collections.singleton("27004001"), session.getAuthCodes());

        event = Backend.run(new ChangeEnterpriseJob(999), ChangeEnterpriseEvent.class);
        assertFalse(event.isSucc);
        // A refused switch reports error code 1001 and leaves the current enterprise at 102.
        assertEquals(1001, event.errCode);
        assertEquals(102, session.getCurrentEnterpriseId());
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        Backend.signIn();
        // A default LogoutArg is enough for the logout job.
        AccountSetEvent.LogoutRes res = Backend.run(new AccountSetLogoutJob(new AccountSetEvent.LogoutArg()), AccountSetEvent.LogoutRes.class);
        assertTrue(res.isSucc);
        assertNull(session.getLoginParam());
        assertNull(session.getCompanyList());
        // Nothing kept to sign in again with, so the session stays ended.
        assertFalse(CasAuthMgr.keepAlive().isSucc);
    }
}
