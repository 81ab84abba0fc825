/*
 * Inflates the panel once in the constructor but attaches it to root only while it is shown. show
 * fills the rows from the BvDocInfo, adds the view if it is detached, and slides the panel down
 * from above; dismiss slides it back up and removes the view when that animation ends. Both rely
 * on the shared showing flag, so repeated calls do nothing, and a show during the closing slide
 * keeps the view attached. The three setShow flags are read in show, so they must be set before
 * calling it.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.events.GetProjDocEvent;

/**
 * Panel that drops down from the top of a root layout with the details of one document: project
 * (filled in by the caller once known), name, size, upload time, tags and reference type. A tap on
 * the shade below closes it.
 */
public class DropdownPopup {

    /**
     * Labels indexed by docInfo.relType.
     */
    private static final String[] REL_TYPES = {"直接上传", "文档", "收藏", "附件", "最新版本文档"};

    private final RelativeLayout root;
    private final AddAttachBaseAdapter.BvDocInfo docInfo;
    private final View contentView;
    private final View panel;
    private final TextView projNameText;
    private boolean showTags = true;
    private boolean showWeaveTime = true;
    private boolean showRelType = true;
    private boolean showing;
    /**
     * Called when the opening slide ends, not when dismissing.
     */
    private AnimaEndListener animaEndListener;

    public DropdownPopup(Context context, RelativeLayout root, AddAttachBaseAdapter.BvDocInfo docInfo) {
        this.root = root;
        this.docInfo = docInfo;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_dropdown_doc, root, false);
        panel = contentView.findViewById(R.id.llyt_dropdown_panel);
        projNameText = (TextView) contentView.findViewById(R.id.tv_dropdown_proj_name);
        contentView.findViewById(R.id.v_dropdown_cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Exposed so the caller can fill in the project name; nothing in this class sets it.
     */
    public TextView getProjNameTv() {
        return projNameText;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
    }

    public void setShowWeaveTime(boolean showWeaveTime) {
        this.showWeaveTime = showWeaveTime;
    }

    public void setShowRelType(boolean showRelType) {
        this.showRelType = showRelType;
    }

    public void setAnimaEndListener(AnimaEndListener animaEndListener) {
        this.animaEndListener = animaEndListener;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Returns whether the panel is shown; false when there is no root or no document.
     */
    public boolean show() {
        // Also returns false while already showing, so a second call neither re-binds the rows nor
        // re-adds the view.
        if (root == null || docInfo == null || showing) {
            return false;
        }
        ((TextView) contentView.findViewById(R.id.tv_dropdown_doc_name)).setText(docInfo.filename);
        ((TextView) contentView.findViewById(R.id.tv_dropdown_doc_size)).setText(FileUtil.formatFileSize(docInfo.filesize));
        bindRow(R.id.llyt_dropdown_weave_time, R.id.tv_dropdown_weave_time, showWeaveTime, docInfo.weaveTime);
        StringBuilder tags = new StringBuilder();
        if (docInfo.tags != null) {
            for (GetProjDocEvent.DocTag tag : docInfo.tags) {
                // Tag names are joined with a full-width comma, so tags X and Y give "X，Y". Null
                // tags give an empty string, which hides the row.
                tags.append(tags.length() > 0 ? "，" : "").append(tag.tagName);
            }
        }
        bindRow(R.id.llyt_dropdown_tags, R.id.tv_dropdown_tags, showTags, tags.toString());
        Integer relType = docInfo.relType;
        bindRow(R.id.llyt_dropdown_rel_type, R.id.tv_dropdown_rel_type, showRelType,
                relType != null && relType >= 0 && relType < REL_TYPES.length ? REL_TYPES[relType] : "");

        // The view can still be attached if show comes during a dismiss slide, and adding a view
        // that already has a parent would throw.
        if (contentView.getParent() == null) {
            root.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Set before the slide starts, so a dismiss during the opening animation is accepted.
        showing = true;
        panel.startAnimation(slide(-1f, 0f, new Runnable() {
            @Override
            public void run() {
                if (animaEndListener != null) {
                    animaEndListener.onAnimaEnd();
                }
            }
        }));
        return true;
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        // Cleared first, so further dismiss calls return early and a show during the slide can set
        // it again.
        showing = false;
        panel.startAnimation(slide(0f, -1f, new Runnable() {
            @Override
            public void run() {
                // The view is removed only if no show came in during the 250 ms slide; otherwise
                // it would vanish from under the reopened panel.
                if (!showing) {
                    root.removeView(contentView);
                }
            }
        }));
    }

    /**
     * A row is visible only when its flag is on and its text is non-empty; the text is set either
     * way.
     */
    private void bindRow(int rowId, int textId, boolean show, String text) {
        contentView.findViewById(rowId).setVisibility(show && !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
        ((TextView) contentView.findViewById(textId)).setText(text);
    }

    /**
     * Offsets are fractions of the panel's own height: -1 is one full height above its resting
     * place and 0 is the resting place. onEnd runs once the 250 ms animation finishes.
     */
    private static Animation slide(float fromY, float toY, final Runnable onEnd) {
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onEnd.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    public interface AnimaEndListener {
        void onAnimaEnd();
    }
}
