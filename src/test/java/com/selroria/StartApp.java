package com.selroria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.selroria.lbcommon.ui.guide.NewFunctionNavigationActivity;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.myluban.Screens;
import com.selroria.myluban.login.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The program's start (not a test): starts the backend stand-in, points the app's saved server
 * address at it, launches StartupActivity with the launcher intent, follows the activities it
 * starts, prints the texts of the screen reached and writes target/start-screen.png. With
 * -Dstart.signin=true it also signs in there as the data file's user and does the same for the
 * home screen (target/start-home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppContext.class) // the manifest's own Application, not the tests' one
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("server.port", 0));
        try {
            System.out.println("backend stand-in: " + server.getBaseUrl());
            Screens.pointAt(server.getBaseUrl());
            // the user allows what the app asks for at start
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
            Activity screen = Screens.follow(Screens.start(StartupActivity.class, launcher), 5000);
            if (screen instanceof NewFunctionNavigationActivity) {
                // first start: the new-function guide; pass it as a user does (tap the last page's button area)
                System.out.println("(first start: passing the new-function guide)");
                ViewPager pager = screen.findViewById(com.selroria.lbcommon.R.id.viewPager);
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                Screens.waitFor(() -> false, 300);
                View page = pager.getChildAt(pager.getChildCount() - 1);
                page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, screen.getWindow().getDecorView().getHeight() * 0.85f, 0));
                screen = Screens.follow(screen, 5000);
            }
            show(screen, "start-screen");
            if (Boolean.getBoolean("start.signin")) {
                Intent home = Screens.signInOn(screen, Screens.USER, Screens.PASSWORD);
                if (home == null) {
                    System.out.println("sign-in did not open the home screen");
                    show(screen, "start-signin");
                    return;
                }
                screen = Screens.open(home);
                Screens.waitFor(() -> false, 3000);
                show(screen, "start-home");
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen, String name) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : Screens.texts(screen)) System.out.println(text);
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
    }
}
