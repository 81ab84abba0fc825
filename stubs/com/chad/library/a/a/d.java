// Stand-in for com.chad.library (RecyclerView adapter helper): its row listeners, under shrunk names.
package com.chad.library.a.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class d {
    /** A data row was clicked; position is the data index. */
    public interface a_2 {
        void a(c_2 adapter, View view, int position);
    }

    /** Drag of a row: started, moved from one data index to another, ended. */
    public interface b {
        void a(RecyclerView.ViewHolder source, int from);

        void a(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

        void b(RecyclerView.ViewHolder source, int position);
    }

    /** A data row was long-pressed; position is the data index. */
    public interface c {
        void a(c_2 adapter, View view, int position);
    }
}
