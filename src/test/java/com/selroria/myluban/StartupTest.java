/*
 * Robolectric tests of how the app is entered: StartupActivity from the launcher or with push
 * extras, JumpLinkActivity from a VIEW link, and WelcomeActivity's choice between the guide and
 * login. Each test starts an entry screen and reads the next intent the app started, checking its
 * target class, flags and the extras it hands on. Before each test the session is signed out and
 * the runtime permissions are granted; after each, Screens.closeAll tears the screens down. The
 * class-wide StubServer is used only where a test signs in.
 */
package com.selroria.myluban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.guide.NewFunctionNavigationActivity;
import com.selroria.myluban.common.SearchExtra;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.login.JumpLinkActivity;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.myluban.login.StartupActivity;
import com.selroria.myluban.login.WelcomeActivity;
import com.selroria.mylubancommon.util.AppPrefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Start-up by launcher, by push and by web link, and the welcome screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Started once for the class; used only by the push tests that sign in.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signedOut() {
        // A null login param makes the session signed out, so startup goes through welcome unless
        // a test signs in itself.
        SessionManager.getInstance().setLoginParam(null);
        // Granted up front so no step here depends on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void close() {
        Screens.closeAll();
    }

    static Intent startup(Intent intent) {
        // setClass fixes the target, so tests can build intents with only extras or an action;
        // returns null if nothing starts within 2 s.
        Screens.start(StartupActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), StartupActivity.class));
        return Screens.nextStarted(2000);
    }

    /** Welcome after its fade-in: the screen it opens. */
    static Intent welcome(Intent intent) {
        Screens.start(WelcomeActivity.class, intent);
        // 3100 ms of main-looper time lets the welcome screen's delayed posts run before its next
        // start is read.
        Screens.pass(3100);
        return Screens.nextStarted(2000);
    }

    @Test
    public void launcherOpensWelcomeWhichShowsTheGuideOnceThenLogin() {
        Intent welcome = startup(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // On a first install, welcome opens the guide and clears the first-install flag (checked
        // next), so the same welcome intent then opens login.
        assertEquals(NewFunctionNavigationActivity.class.getName(), welcome(welcome).getComponent().getClassName());
        assertFalse(AppPrefs.isFirstInstall());
        Intent login = welcome(welcome);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default is true, so the assertion also fails if the extra is missing.
        assertFalse(login.getBooleanExtra("push_startup_flag", true));
    }

    /**
     * A push message of type 1: enterprise_id is a string, en_name appears in the switch dialog's
     * text, and co_id is handed on to home.
     */
    static Bundle push(String enterpriseId) {
        Bundle msg = new Bundle();
        msg.putInt("pushtype", 1);
        msg.putString("enterprise_id", enterpriseId);
        msg.putString("en_name", "星筑示范设计院");
        msg.putString("receiver_name", Screens.USER);
        msg.putString("co_id", "co-1001");
        return msg;
    }

    @Test
    public void pushWhenSignedOutSignsInToTheMessagesEnterprise() throws Exception {
        // Skips the guide so welcome goes straight to login.
        AppPrefs.setFirstInstall(false);
        Intent welcome = startup(new Intent().putExtra("startup_type", 1).putExtra("msg_info", push("102")));
        assertTrue(welcome.getBooleanExtra("push_startup_flag", false));
        Intent login = welcome(welcome);
        // The push bundle travels from startup through welcome to login.
        assertEquals("102", login.getBundleExtra("msg_info").getString("enterprise_id"));

        Screens.pointAt(server.getBaseUrl());
        Intent home = Screens.signInOn(Screens.open(login), Screens.USER, Screens.PASSWORD);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("co-1001", home.getBundleExtra("msg_info").getString("co_id"));
        // Plain sign-in as demo selects 101 (next test), so 102 here shows the sign-in followed
        // the message's enterprise.
        assertEquals(102, SessionManager.getInstance().getCurrentEnterpriseId());
    }

    @Test
    public void pushWhenSignedInOpensHomeOrSwitchesEnterpriseFirst() throws Exception {
        Screens.signIn(server.getBaseUrl());
        assertEquals(101, SessionManager.getInstance().getCurrentEnterpriseId());

        Intent home = startup(new Intent().putExtra("startup_type", 1).putExtra("msg_info", push("101")));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Same enterprise as the session: home opens at once with exactly CLEAR_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

        // For another enterprise nothing starts; a dialog asks first, and only its positive button
        // switches.
        assertEquals(null, startup(new Intent().putExtra("startup_type", 1).putExtra("msg_info", push("102"))));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("当前登录的企业不是\"星筑示范设计院\"，是否切换？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home = Screens.nextStarted(20000);
        // The switch restarts home with CLEAR_TASK among its flags, and the session now holds 102.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(102, SessionManager.getInstance().getCurrentEnterpriseId());
    }

    static String b64(String s) {
        // URL-safe and unwrapped, so each encoded value sits in a query string as is; bytes use
        // the default charset.
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    static Intent link(String uri) {
        Screens.start(JumpLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // Returns null if the link screen starts nothing within 1 s, as on a rejected link.
        return Screens.nextStarted(1000);
    }

    @Test
    public void webLinksStartTheAppWithTheirParameters() {
        // A bv4phone link has plain query values, with ename percent-encoded; it becomes
        // startup_type 2 carrying a SearchExtra.
        Intent web = link("bv4phone://open?opt=1&eid=102&ename=%E8%AE%BE%E8%AE%A1%E9%99%A2&coid=co-1001");
        assertEquals(2, web.getIntExtra("startup_type", 0));
        SearchExtra extra = (SearchExtra) web.getSerializableExtra("key_web_param");
        assertEquals(Integer.valueOf(102), extra.extraId);
        assertEquals("设计院", extra.extraName);
        assertEquals("co-1001", extra.extraValue);

        // A scheme_selroria link carries Base64 values; it becomes startup_type 1 with a
        // push-style msg_info bundle.
        Intent app = link("scheme_selroria://bimview4phone/28?tp=" + b64("1") + "&en=" + b64("设计院") + "&ei=" + b64("102")
                + "&ru=" + b64("demo") + "&coid=" + b64("co-1001"));
        assertEquals(1, app.getIntExtra("startup_type", 0));
        assertEquals("co-1001", app.getBundleExtra("msg_info").getString("co_id"));
        assertEquals("102", app.getBundleExtra("msg_info").getString("enterprise_id"));

        // opt 9 is rejected with the error toast and starts nothing.
        assertEquals(null, link("bv4phone://open?opt=9&eid=102"));
        assertEquals("启动参数异常！", ShadowToast.getTextOfLatestToast());
        // Cleared so the next check sees a fresh toast, not the one just shown.
        ShadowToast.reset();
        // The same link as the accepted one but without ename is also rejected.
        assertEquals(null, link("bv4phone://open?opt=1&eid=102&coid=co-1001"));
        assertEquals("启动参数异常！", ShadowToast.getTextOfLatestToast());

        // a web link when signed out goes through welcome to login, carrying its parameters
        AppPrefs.setFirstInstall(false);
        // The accepted web intent is reused: signed out, startup leads to welcome, which opens
        // login.
        Intent login = welcome(startup(web));
        assertNotNull(login.getSerializableExtra("key_web_param"));
    }

    @Test
    public void anAppLinkMissingItsNodeTypeShowsTheErrorToast() {
        // With tp 2 and pn and pid but no coid, the link is rejected with the same toast.
        assertEquals(null, link("scheme_selroria://bimview4phone/28?tp=" + b64("2") + "&en=" + b64("设计院") + "&ei=" + b64("102")
                + "&ru=" + b64("demo") + "&pn=" + b64("一号楼") + "&pid=" + b64("p-1")));
        assertEquals("启动参数异常！", ShadowToast.getTextOfLatestToast());
    }
}
