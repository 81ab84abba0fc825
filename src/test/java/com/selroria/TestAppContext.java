package com.selroria;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.DownloadManager;

import java.lang.reflect.Field;

/**
 * The app's Application for the tests (robolectric.properties). Each test starts the app as a new
 * process would, but the JVM keeps static fields: the download manager that start() creates must
 * not be one left from an earlier test, with that test's observers and unfinished job tags.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        try {
            Field instance = DownloadManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
