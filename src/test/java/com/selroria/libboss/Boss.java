package com.selroria.libboss;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selroria.myluban.Screens;

import java.util.function.BooleanSupplier;

/** Shared by this package's tests. */
class Boss {

    /** Lets the main looper run (layout, job results) until cond holds, at most 20 s. */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Screens.pass(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Draws the screen frame by frame for ms (Robolectric does not draw, so drawer slides need this). */
    static void frames(Activity screen, long ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 20) {
            screen.getWindow().getDecorView().draw(canvas);
            Screens.pass(20);
        }
    }

    /** Taps, in the row of the list whose text view textId shows text, the view clickId (0: the row). */
    static void tapRow(RecyclerView list, int textId, String text, int clickId) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Screens.pass(50);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            View label = row == null ? null : row.itemView.findViewById(textId);
            if (label instanceof TextView && text.equals(((TextView) label).getText().toString())) {
                (clickId == 0 ? row.itemView : row.itemView.findViewById(clickId)).performClick();
                Screens.pass(50);
                return;
            }
        }
        fail("no row " + text);
    }
}
