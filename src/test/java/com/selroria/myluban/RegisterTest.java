/*
 * Robolectric tests of two account flows that start from the login screen, run against one
 * StubServer that the whole class shares. Each test taps a link on the login screen with fromLogin
 * and types a phone number. It passes the human check with askCode, reads the SMS code the server
 * stored with smsCode, and opens each started intent with Screens.open. Before each test, both the
 * session and the saved last-user info point at the server. After each test, Screens.closeAll
 * tears the screens down, so the login field is valid only inside the test that set it.
 */
package com.selroria.myluban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.commonui.view.ValidateJsBridge;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.myluban.register.ForgetPasswordActivity;
import com.selroria.myluban.register.RegisterActivity;
import com.selroria.myluban.register.ResetPasswordActivity;
import com.selroria.myluban.register.SetPasswordActivity;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Store;
import server.StubServer;

/** Register and set password, forgotten password and reset, from the login screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Shared by both tests; its store holds the SMS codes and users that the assertions read back.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // No fixed port is hard-coded; every later step reads the address back through getBaseUrl.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loginScreenKnowsTheServer() {
        // as after signing out: the session holds the server the login screen signs in at
        SessionManager.getInstance().setCasServerAddress(server.getBaseUrl());
        // The login screen uses the saved last-user server address and the session uses the CAS
        // address, so both must name this server.
        Screens.pointAt(server.getBaseUrl());
    }

    @After
    public void close() {
        // Tears down the screens this test started and clears cookies, so the next test starts
        // signed out.
        Screens.closeAll();
    }

    /**
     * Kept after fromLogin so the reset test can sign in again on the same login screen once the
     * reset screens finish.
     */
    LoginActivity login;

    /** Taps a link of the login screen; returns the screen it opens. */
    AppCompatActivity fromLogin(int link) throws Exception {
        login = Screens.start(LoginActivity.class, new Intent());
        login.findViewById(link).performClick();
        // A 10 s wait, because the link's handler may start the next screen only after the main
        // looper runs.
        Intent next = Screens.nextStarted(10000);
        assertNotNull(next);
        // Fails the test through assertNotNull if the link started nothing within the wait.
        return (AppCompatActivity) Screens.open(next);
    }

    static void type(AppCompatActivity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Asks for the SMS code: the human check page opens; the test does what the page does on success. */
    static void askCode(AppCompatActivity screen, String page) throws Exception {
        screen.findViewById(R.id.tv_get_verification_code).performClick();
        DialogFragment[] dialog = new DialogFragment[1];
        // The one-element array lets the lambda keep the fragment it found; waitFor runs the main
        // looper until the dialog tagged validateDialog is attached.
        assertTrue(Screens.waitFor(() -> (dialog[0] = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("validateDialog")) != null, 10000));
        WebView web = dialog[0].getView().findViewById(R.id.webView);
        // Proves the dialog loaded the given page from the app's assets and not some other URL.
        assertEquals("file:///android_asset/regist/html/" + page, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("regist/html/" + page)) {
            // The \A delimiter reads the whole asset as one token, so this checks that the page
            // itself calls validateSuccess; that is what makes calling the bridge directly below
            // match the real flow.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("ValidateDialog.validateSuccess()"));
        }
        ((ValidateJsBridge) shadowOf(web).getJavascriptInterface("ValidateDialog")).validateSuccess();
        // The wait ends once the app disables the code link, which the test uses as the sign that
        // the code request went out.
        assertTrue(Screens.waitFor(() -> !screen.findViewById(R.id.tv_get_verification_code).isEnabled(), 10000));
    }

    /** The code the SMS to that number carries. */
    static String smsCode(String mobile) {
        // Scans the smsCodes list in the server store and returns the first code sent to that
        // mobile, or null if none was sent.
        for (JsonElement c : server.store().list("smsCodes")) {
            if (c.getAsJsonObject().get("mobile").getAsString().equals(mobile)) return c.getAsJsonObject().get("code").getAsString();
        }
        return null;
    }

    static Intent next(AppCompatActivity screen, int button) {
        screen.findViewById(button).performClick();
        // Returns null if no screen starts within 10 s; callers then fail on getComponent.
        return Screens.nextStarted(10000);
    }

    @Test
    public void registerThenSetPassword() throws Exception {
        AppCompatActivity register = fromLogin(R.id.tv_goto_register);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.edt_phone, "13900000001");
        askCode(register, "regist.html");
        type(register, R.id.edt_verification, smsCode("13900000001"));
        // The protocol box must be ticked; without this tap, next would not lead to
        // SetPasswordActivity.
        register.findViewById(R.id.cb_agree_protocol).performClick();
        Intent set = next(register, R.id.tv_next);
        assertEquals(SetPasswordActivity.class.getName(), set.getComponent().getClassName());
        // The register screen finishes when it hands over, so back does not return to it.
        assertTrue(register.isFinishing());

        AppCompatActivity setPassword = (AppCompatActivity) Screens.open(set);
        type(setPassword, R.id.edt_password, "abc12345");
        setPassword.findViewById(R.id.tv_sure).performClick();
        // The screen finishing marks the end of the set-password request.
        assertTrue(Screens.waitFor(setPassword::isFinishing, 10000));
        assertEquals("设置密码成功", ShadowToast.getTextOfLatestToast());
        // The store keeps an MD5 of the password; the new user is looked up as "m" plus the
        // mobile, here m13900000001.
        assertTrue(Store.passwordMatches(server.store().user("m13900000001"), Md5Utils.md5("abc12345")));
    }

    @Test
    public void forgottenPasswordThenResetAndSignIn() throws Exception {
        AppCompatActivity forget = fromLogin(R.id.tv_forget_pwd);
        assertTrue(forget instanceof ForgetPasswordActivity);
        type(forget, R.id.edt_phone, "13800000000");
        askCode(forget, "verifyForget.html");
        // A wrong code first: the screen must stay put and show the error toast before the real
        // code is typed.
        type(forget, R.id.edt_verification, "000000");
        forget.findViewById(R.id.tv_next).performClick();
        assertTrue(Screens.waitFor(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()), 10000));
        type(forget, R.id.edt_verification, smsCode("13800000000"));
        // With the right code, the screen moves on to ResetPasswordActivity.
        Intent reset = next(forget, R.id.tv_next);
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());

        AppCompatActivity resetPassword = (AppCompatActivity) Screens.open(reset);
        type(resetPassword, R.id.edt_password, "newpass123");
        resetPassword.findViewById(R.id.tv_sure).performClick();
        assertTrue(Screens.waitFor(resetPassword::isFinishing, 10000));
        // After reset, the login screen from fromLogin is still alive, so the next step signs in
        // on it.
        assertEquals("重置密码成功", ShadowToast.getTextOfLatestToast());
        // back on the login screen: sign in with the new password
        assertEquals(HomeActivity.class.getName(), Screens.signInOn(login, Screens.USER, "newpass123").getComponent().getClassName());
    }
}
