/*
 * An Android Service that cannot be bound: onBind always throws UnsupportedOperationException, and
 * nothing else is overridden.
 */
package com.selroria.lbcommon.network.CommonPush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PNService extends Service {
    public PNService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
