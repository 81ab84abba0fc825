/*
 * Turns a download broadcast into a save-flow log entry. It passes on the intent's cancel flag and
 * file size, along with the operation type and ppid that were fixed when the receiver was
 * constructed.
 */
package com.selroria.bimview4phone.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selroria.bimview4phone.logaspectj.SaveFlowLog;

public class DownloadReceiver extends BroadcastReceiver {
    private int operationType;
    private int ppid;

    public DownloadReceiver() {}

    public DownloadReceiver(int operationType, int ppid) {
        this.operationType = operationType;
        this.ppid = ppid;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing cancel extra counts as cancelled, and a missing filesize counts as -1.
        boolean cancel = intent.getBooleanExtra("cancel", true);
        long fileSize = intent.getLongExtra("filesize", -1L);
        // Only types 1 to 3 are logged. Any other value, including the 0 left by the no-argument
        // constructor, does nothing.
        switch (operationType) {
            case 1:
                collectLog("1", cancel, fileSize, ppid);
                break;
            case 2:
                collectLog("2", cancel, fileSize, ppid);
                break;
            case 3:
                collectLog("3", cancel, fileSize, ppid);
                break;
        }
    }

    private void collectLog(String operttype, boolean cancel, long filesize, int ppid) {
        SaveFlowLog.getInstance().logSaveFlow(null, operttype, cancel, filesize, ppid);
    }

}
