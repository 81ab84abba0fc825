package com.selroria.myluban;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.myluban.login.LoginActivity;
import com.selroria.mylubancommon.commondata.UserInfoExt;
import com.selroria.mylubancommon.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens under Robolectric: starts activities, follows those they start, reads texts. */
public class Screens {
    public static final String USER = "demo", PASSWORD = "demo123";

    /** The app's own setting that points it at a server: the last user's saved server address. */
    public static void pointAt(String serverUrl) {
        UserInfoExt ext = new UserInfoExt();
        ext.setServerAddr(serverUrl);
        AppPrefs.saveLastUserInfo(ext);
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Destroys the activities started here (so they leave the event bus) and drops unfollowed starts. */
    public static void closeAll() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        started.clear();
        // jobs still running report first: an event-bus delivery to the main loop dropped when
        // the test's loop is reset would hold back all later ones
        waitFor(() -> false, 500);
        drain();
        // this test's sessions end with it (cookies are kept per host, whatever the port)
        OkHttpClientMgr.Instance().resetAllCookies();
    }

    /** Drops the starts not followed (e.g. a first-visit guide over the screen). */
    public static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** Signs in on the login screen as the data file's user; returns the home screen it opens. */
    public static HomeActivity signIn(String serverUrl) throws ClassNotFoundException {
        return signIn(serverUrl, USER, PASSWORD);
    }

    public static HomeActivity signIn(String serverUrl, String user, String password) throws ClassNotFoundException {
        pointAt(serverUrl);
        Intent home = signInOn(start(LoginActivity.class, new Intent()), user, password);
        assertEquals(HomeActivity.class.getName(), home == null ? null : home.getComponent().getClassName());
        HomeActivity screen = (HomeActivity) open(home);
        pass(1000);
        drain();
        return screen;
    }

    /** Types the account and password on the login screen and taps login; returns the screen it opens. */
    public static Intent signInOn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.account_edit_txt)).setText(user);
        ((EditText) login.findViewById(R.id.pwd_edit_txt)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return nextStarted(20000);
    }

    /** Runs the main looper and waits (jobs and HTTP run on other threads) until cond holds. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets time pass on the main looper (animations, delayed posts). */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The next activity the app started (within timeoutMs), or null. */
    public static Intent nextStarted(long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws ClassNotFoundException {
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Follows started activities from the current one until none is started within quietMs. */
    public static Activity follow(Activity current, long quietMs) throws ClassNotFoundException {
        for (Intent next; (next = nextStarted(quietMs)) != null; ) {
            current = open(next);
        }
        return current;
    }

    /** Receives what a job posts on its own bus. */
    public static class Posted {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public void onEvent(Object event) {
            events.add(event);
        }
    }

    /** Runs a job on the app's JobManager; returns the event it posts. */
    public static <T> T run(ParamJob<?> job, Class<T> event) throws InterruptedException {
        EventBus bus = EventBus.builder().build();
        Posted posted = new Posted();
        bus.register(posted);
        job.setEventBus(bus);
        AppContext.getJobManager().addJobInBackground(job);
        return event.cast(posted.events.poll(20, TimeUnit.SECONDS));
    }

    /** The view with that id holding the text (e.g. the list row showing a name). */
    public static View row(View root, String text, int rowId) {
        View v = find(root, text);
        while (v != null && v.getId() != rowId) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("no row " + text);
        return v;
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the screen shows the text. */
    public static void shows(Activity screen, String text) {
        if (!waitFor(() -> texts(screen).contains(text), 20000)) throw new AssertionError(text + " not in " + texts(screen));
    }

    /** The texts the screen shows (and its open dialog's), hints of empty fields in brackets. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) out.add(t.getText().toString());
            else if (t instanceof EditText && t.getHint() != null) out.add("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
