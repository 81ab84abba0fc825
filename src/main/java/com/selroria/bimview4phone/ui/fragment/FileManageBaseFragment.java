/*
 * Adds shared edit-mode handling to a list fragment: a recycler view whose adapter is a c_2, a
 * bottom bar with two toggle buttons and a delete button, and an optional error view. Subclasses
 * must set recyclerView and its adapter before onActivityCreated runs, and set the buttons and bar
 * before bindActionButtons or any path that reaches updateBottomBar. Of the two adapter listeners,
 * one enters edit mode and the other passes the position to onItemClick. Each state change ends in
 * updateBottomBar, which reads editMode and the subclass's getSelectedCount and isAllSelected.
 * Check changes can be reported to the host activity if it implements OnItemCheckListener.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.chad.library.a.a.d.c;
import com.selroria.bimview4phone.R;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;

/**
 * 文件管理界面的基类，包含两个底部按钮和删除按钮
 */

public abstract class FileManageBaseFragment extends BVBaseFragment {
    protected RecyclerView recyclerView;
    /**
     * Read by updateBottomBar; set true only in enterEditMode and false only in exitEditMode.
     */
    protected boolean editMode;

    protected TextView leftButton;
    protected TextView rightButton;
    protected RelativeLayout deleteButton;

    protected LinearLayout bottomBar;
    protected LinearLayout errorView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the adapter is a c_2; a missing recycler view or adapter throws a
        // NullPointerException, and another adapter type throws a ClassCastException.
        c_2 adapter = (c_2) recyclerView.getAdapter();
        adapter.a(new c() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                enterEditMode();
            }
        });
        adapter.a(new a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                onItemClick(position);
            }
        });
    }

    /**
     * Nothing in this class calls this; subclasses call it once leftButton, rightButton and
     * deleteButton are non-null.
     */
    protected void bindActionButtons() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // leftButton passes false and rightButton passes true; updateBottomBar shows
                // leftButton only when every item is selected, so the two buttons swap places as
                // the selection fills up.
                onSelectAllToggled(false);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAllToggled(true);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick();
            }
        });
    }

    protected void enterEditMode() {
        editMode = true;
        updateBottomBar();
    }

    public void exitEditMode() {
        editMode = false;
        // editMode is already false here, so an override that clears the selection and refreshes
        // the bar only hides it, and the call after this one keeps the bar hidden.
        onSelectAllToggled(false);
        updateBottomBar();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * This base body only refreshes the bar, so an override that changes the selection keeps the
     * bar's counts correct by calling it.
     */
    protected void onItemClick(int position) {
        updateBottomBar();
    }

    public void onSelectAllToggled(boolean status) {
        updateBottomBar();
    }

    /**
     * With editMode true, 3 of 5 selected gives an enabled, fully opaque delete button,
     * rightButton shown and leftButton hidden; 5 of 5 shows leftButton instead; 0 selected
     * disables delete at alpha 0.5 and shows rightButton. With editMode false, only the bar's
     * visibility changes.
     */
    protected void updateBottomBar() {
        if (editMode) {
            bottomBar.setVisibility(View.VISIBLE);
            if (getSelectedCount() > 0) {
                deleteButton.setEnabled(true);
                deleteButton.setAlpha(1);
                if (isAllSelected()) {
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.GONE);
                } else {
                    leftButton.setVisibility(View.GONE);
                    rightButton.setVisibility(View.VISIBLE);
                }
            } else {
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(false);
                deleteButton.setAlpha(0.5f);
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void onDeleteClick() {

    }

    protected abstract int getSelectedCount();

    protected abstract boolean isAllSelected();

    /**
     * A null getActivity(), as when detached, fails the instanceof test, so the call is skipped
     * just as for an activity without the interface.
     */
    protected void notifyItemChecked(int position) {
        if (getActivity() instanceof OnItemCheckListener) {
            ((OnItemCheckListener) getActivity()).onItemChecked(position);
        }
    }

    protected void notifyItemUnchecked(int position) {
        if (getActivity() instanceof OnItemCheckListener) {
            ((OnItemCheckListener) getActivity()).onItemUnchecked(position);
        }
    }

    /**
     * Does nothing when errorView is null; the image and text are set only when showing, and
     * errorView must contain error_view_image and error_view_text.
     */
    protected void showErrorView(boolean showError, String errorText, int imageDrawable) {
        if (errorView != null) {
            if (showError) {
                errorView.setVisibility(View.VISIBLE);
                ((ImageView)errorView.findViewById(R.id.error_view_image)).setImageResource(imageDrawable);
                ((TextView) errorView.findViewById(R.id.error_view_text)).setText(errorText);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    public interface OnItemCheckListener {
        public void onItemChecked(int position);
        public void onItemUnchecked(int position);
    }
}
