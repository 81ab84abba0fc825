/*
 * Checks the app update flow, signing in before every test. check builds an update-check argument
 * from the demo login arguments with a chosen client version and runs CheckAppUpdateJob: 5.10.0
 * yields no update data, while 0.9.0 yields version 1.0.0. The upgrade tests hand that result to
 * AppUpgradeService.doUpgrade on a bare activity and inspect the latest dialog. A normal upgrade
 * downloads into the cache dir and starts an install intent, a forced one ignores back and hides
 * its close button, and a degrade notice without download info offers to reinstall. The last test
 * gives a forced downgrade to RestUtil.handleEnterpriseUpdate and reads the uninstall target it
 * sets.
 */
package com.selroria.lbcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.update.CheckAppUpdateJob;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.business.upgrade.AppUpgradeService;
import com.selroria.mylubancommon.network.RestUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The app update check (CheckAppUpdateJob) and the upgrade (AppUpgradeService): download, then install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Before
    public void signIn() throws Exception {
        Backend.signIn();
    }

    static AccountSetEvent.CheckAppUpdateResV2 check(String version) throws Exception {
        // The update argument is built from the same login arguments as the demo user's sign-in,
        // with only the client version overridden.
        CheckAppUpdateParam.CheckAppUpdatArg arg = new CheckAppUpdateParam.CheckAppUpdatArg(Backend.arg("demo123"));
        arg.clientVersion = version;
        return Backend.run(new CheckAppUpdateJob(arg), AccountSetEvent.CheckAppUpdateResV2.class);
    }

    @Test
    public void upToDateIsACheckWithoutUpdate() throws Exception {
        AccountSetEvent.CheckAppUpdateResV2 res = check("5.10.0");
        // A current version still succeeds; having no update shows as null data, not as a failure.
        assertTrue(res.success);
        assertNull(res.data);
    }

    @Test
    public void upgradeDownloadsAndInstallsTheNewVersion() throws Exception {
        CheckAppUpdateParam.CheckAppUpdateRes update = check("0.9.0").data;
        assertEquals("1.0.0", update.version);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = activity.getCacheDir();
        // The third argument is the directory the APK is downloaded into.
        AppUpgradeService.doUpgrade(activity, update, dir.getPath());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("V 1.0.0", ((TextView) dialog.findViewById(R.id.tv_app_version)).getText().toString());
        dialog.findViewById(R.id.tv_app_upgrade).performClick();

        Intent install = null;
        // Up to 300 rounds of 100 ms, about 30 s, idling the main looper each time so posted
        // download callbacks run, until the activity has started something.
        for (int i = 0; i < 300 && install == null; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            install = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is named after its MD5 plus ".apk", and its bytes must equal those the store
        // keeps under the file's UUID.
        File apk = new File(dir, update.versionDownloadInfo.fileMD5 + ".apk");
        assertArrayEquals(Backend.server().store().bytes(update.versionDownloadInfo.fileUUID), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void forcedUpgradeCannotBeClosed() throws Exception {
        CheckAppUpdateParam.CheckAppUpdateRes update = check("0.9.0").data;
        // Changed only on the local result after the check; the server is not asked again.
        update.forced = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpgradeService.doUpgrade(activity, update, activity.getCacheDir().getPath());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        // Back is swallowed by a forced upgrade, so the dialog is still showing afterwards.
        assertTrue(dialog.isShowing());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.iv_app_close).getVisibility());
    }

    @Test
    public void degradeNoticeWithoutDownloadInfoShowsItsDialog() throws Exception {
        CheckAppUpdateParam.CheckAppUpdateRes update = check("0.9.0").data;
        update.degrade = true;
        update.versionDownloadInfo = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpgradeService.doUpgrade(activity, update, activity.getCacheDir().getPath());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("重新安装", ((TextView) dialog.findViewById(R.id.tv_app_upgrade)).getText().toString());
    }

    @Test
    public void forcedDowngradeBelowTheInstalledCloudAppUninstallsIt() throws Exception {
        CheckAppUpdateParam.CheckAppUpdateRes update = check("0.9.0").data;
        // Version 4.4.10 with degrade and forced together makes handleEnterpriseUpdate set
        // uninstallApk to a package URI string.
        update.version = "4.4.10";
        update.degrade = true;
        update.forced = true;
        RestUtil.handleEnterpriseUpdate(Robolectric.buildActivity(Activity.class).setup().get(), update);
        assertEquals("package:com.selroria.bimview4phone", update.uninstallApk);
    }
}
