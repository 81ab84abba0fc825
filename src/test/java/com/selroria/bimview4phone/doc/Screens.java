package com.selroria.bimview4phone.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.chad.library.a.a.c_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.fragment.UploadRecordFragment;
import com.selroria.drawings.Backend;
import com.selroria.libco.SignedIn;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens a document test opens, closed at its end (so they stop watching downloads and uploads), and their lists. */
class Screens {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return start(type, intent).get();
    }

    /** Waits for the app to start an activity of the type and opens it. */
    static <T extends Activity> T next(Class<T> type) {
        try {
            Backend.waitUntil(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** A screen of the app to start others from or to show a fragment. */
    static SignedIn.Host host() {
        return open(SignedIn.Host.class, new Intent());
    }

    static void closeAll() {
        Backend.idle();
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    /** The position of the folder or document of that name in a document list. */
    static int indexOf(RecyclerView list, String name) {
        int i = 0;
        for (Object o : ((c_2<?>) list.getAdapter()).g()) {
            if (o instanceof ProLabelEvent.Node && name.equals(((ProLabelEvent.Node) o).name)
                    || o instanceof AddAttachBaseAdapter.BvDocInfo && name.equals(((AddAttachBaseAdapter.BvDocInfo) o).filename)) return i;
            i++;
        }
        throw new AssertionError(name + " not listed");
    }

    /** A text file of this device, as the file chooser hands it to the upload screen. */
    static Attachments.AttachmentItem attachment(String name, String text) throws IOException {
        File file = new File(StorageHelper.getImageCachePath(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Attachments.AttachmentItem item = new Attachments.AttachmentItem();
        item.filePath = file.getPath();
        item.name = file.getName();
        item.size = file.length();
        item.type = 5;
        return item;
    }

    /** Starts the upload screen's upload (past the mobile data warning) and waits until it is done. */
    static void upload(UpLoadDocActivity screen) throws InterruptedException {
        screen.findViewById(R.id.upLoad_bt).performClick();
        AlertDialog traffic = ShadowAlertDialog.getLatestAlertDialog();
        if (traffic != null && traffic.isShowing()) traffic.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadRecordFragment) Backend.waitUntil("uploaded", ((UploadRecordFragment) f)::isUploadDone);
        }
    }

    static void tap(RecyclerView list, int position) {
        Backend.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
