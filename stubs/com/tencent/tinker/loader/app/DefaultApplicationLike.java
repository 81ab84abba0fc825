// Stand-in for Tinker's DefaultApplicationLike: a plain holder of the Application (no patch loading).
package com.tencent.tinker.loader.app;

import android.app.Application;

public class DefaultApplicationLike {
    private final Application application;

    public DefaultApplicationLike(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
