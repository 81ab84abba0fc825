package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager used by lists that are sized to their content.
 */
public class RvWrapContentLinearLayoutManager extends LinearLayoutManager {

    public RvWrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    public RvWrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
