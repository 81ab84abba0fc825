/*
 * Robolectric tests of LoginActivity, all signing in at one StubServer started on a port the
 * system picks for the class. login() opens the screen with the account and password typed in;
 * each test then picks the server by typing it, choosing it from the saved list, saving an account
 * beforehand or calling Screens.pointAt. signedInAndSaved then checks that HomeActivity started
 * and that the session and AppPrefs kept the server and the user. After each test the open screens
 * are closed and the product type is set back to CLOUD, so a test that switched it to ENTERPRISE
 * does not leave it set for the next one.
 */
package com.selroria.myluban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.commondata.UserInfoExt;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.UserInfoDao;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.AppPrefs;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Signing in on the login screen (server typed, chosen, saved; wrong password), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Shared by every test of the class; port 0 means the URL must come from getBaseUrl.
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

    @After
    public void close() {
        Screens.closeAll();
        AppPackageUtils.setProductType(ProductType.CLOUD);
    }

    /**
     * Starts a fresh LoginActivity with an empty intent and fills in the two fields without
     * clicking login, leaving the server choice and the click to the caller.
     */
    static LoginActivity login(String user, String password) {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.account_edit_txt)).setText(user);
        ((EditText) login.findViewById(R.id.pwd_edit_txt)).setText(password);
        return login;
    }

    /**
     * Waits up to 20 seconds for the next started screen; a null intent becomes a null class name,
     * so a failed sign-in shows up as an assertion mismatch and not as a NullPointerException.
     */
    static void signedInAndSaved(String serverUrl) {
        Intent home = Screens.nextStarted(20000);
        assertEquals(HomeActivity.class.getName(), home == null ? null : home.getComponent().getClassName());
        // Sign-in must keep the session's CAS server address, the last user's login key and
        // server, and the server in the saved list that the list test reads back.
        assertEquals(serverUrl, SessionManager.getInstance().getCasServerAddress());
        assertEquals(Screens.USER, AppPrefs.getLastUserInfo().loginKey);
        assertEquals(serverUrl, AppPrefs.getLastUserInfo().getServerAddr());
        assertTrue(AppPrefs.getStatusList().contains(serverUrl));
    }

    @Test
    public void enterpriseProductSignsInAtTheTypedServer() {
        AppPackageUtils.setProductType(ProductType.ENTERPRISE);
        LoginActivity login = login(Screens.USER, Screens.PASSWORD);
        // The enterprise product shows the server row and hides the register link.
        assertEquals(View.VISIBLE, login.findViewById(R.id.lnly_server).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tv_goto_register).getVisibility());
        // typed without the scheme: the screen adds http://
        ((EditText) login.findViewById(R.id.server_edit_txt)).setText(server.getBaseUrl().substring("http://".length()) + "/");
        login.findViewById(R.id.login_btn).performClick();
        // The typed value is the base URL without its scheme and with a trailing slash, yet the
        // saved address must equal getBaseUrl, so the screen normalises what was typed.
        signedInAndSaved(server.getBaseUrl());
    }

    @Test
    public void enterpriseProductSignsInAtAServerChosenFromTheList() {
        AppPackageUtils.setProductType(ProductType.ENTERPRISE);
        // Two saved servers, with this test's server at position 1.
        AppPrefs.saveStatusList(Arrays.asList("http://10.0.0.9:8080", server.getBaseUrl()));
        LoginActivity login = login(Screens.USER, Screens.PASSWORD);
        ListView list = login.findViewById(R.id.server_lv);
        // Clicking the setting icon shows the saved-server list.
        login.findViewById(R.id.setting_iv).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // populateItems makes the ListView create its child rows, which getChildAt needs under
        // Robolectric.
        shadowOf(list).populateItems();
        assertEquals(server.getBaseUrl(), ((TextView) list.getChildAt(1).findViewById(R.id.server_address_item_tv)).getText().toString());
        // Clicking row 1 copies its address into the server field.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(server.getBaseUrl(), ((EditText) login.findViewById(R.id.server_edit_txt)).getText().toString());
        login.findViewById(R.id.login_btn).performClick();
        signedInAndSaved(server.getBaseUrl());
    }

    @Test
    public void savedAccountSignsInByItself() {
        UserInfoExt saved = new UserInfoExt();
        saved.setUserName(Screens.USER);
        saved.loginKey = Screens.USER;
        // The saved account holds Md5Utils.md5 of the password, not the password itself.
        saved.setPassword(Md5Utils.md5(Screens.PASSWORD));
        saved.setServerAddr(server.getBaseUrl());
        AppPrefs.saveLastUserInfo(saved);
        // Starting the screen with that saved user fills the account field and signs in without
        // any click.
        LoginActivity login = Screens.start(LoginActivity.class, new Intent());
        assertEquals(Screens.USER, ((EditText) login.findViewById(R.id.account_edit_txt)).getText().toString());
        signedInAndSaved(server.getBaseUrl());
    }

    @Test
    public void signInKeepsOnlyThePasswordsHashInTheAccountTable() {
        // Screens.pointAt supplies the server for the cloud product, whose screen hides the server
        // row.
        Screens.pointAt(server.getBaseUrl());
        login(Screens.USER, Screens.PASSWORD).findViewById(R.id.login_btn).performClick();
        signedInAndSaved(server.getBaseUrl());
        // The account table row for the user holds the same MD5 hash the saved-account test
        // stores.
        assertEquals(Md5Utils.md5(Screens.PASSWORD), DaoManager.getInstance().getUserInfoDao().queryBuilder()
                .where(UserInfoDao.Properties.UserName.eq(Screens.USER)).unique().getPassword());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Screens.pointAt(server.getBaseUrl());
        LoginActivity login = login(Screens.USER, "wrong-password");
        // the cloud product hides the server row and signs in at the saved address
        assertEquals(View.GONE, login.findViewById(R.id.lnly_server).getVisibility());
        login.findViewById(R.id.login_btn).performClick();
        // the busy indicator (a ProgressDialog) gives way to the message
        assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestDialog().isShowing(), 20000));
        // ProgressDialog is a subclass of AlertDialog, which is why the wait above rules it out
        // before the message is read here.
        assertEquals("用户名或密码错误", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // No screen starts within half a second, so a failed sign-in stays on the login screen.
        assertNull(Screens.nextStarted(500));
    }
}
