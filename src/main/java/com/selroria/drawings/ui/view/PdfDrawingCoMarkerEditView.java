/*
 * Floating edit and delete panel shown on a PDF page view. show hides any earlier placement and
 * removes this view from the page. It then keeps x within the page width, replaces a negative y
 * with the anchor's y, and adds the panel at that point with addViewGroup; hide takes it off the
 * same page. The point passed in is changed in place. Taps go through ThrottledClickListener with
 * 2000 and call the listener from the latest show.
 */
package com.selroria.drawings.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selroria.drawings.R;
import com.selroria.lbcommon.business.previewpdf.LbPDFPageView;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.util.ThrottledClickListener;

public class PdfDrawingCoMarkerEditView extends FrameLayout {

    public interface PdfCoMarkerEditListener {
        void onEdit();
        void onDelete();
    }

    private LinearLayout editPanel;
    private ImageView editButton;
    private ImageView deleteButton;

    private PdfCoMarkerEditListener listener;

    /**
     * The page from the latest show; hide removes the panel from this page.
     */
    private LbPDFPageView pageView;

    private boolean attached;

    public PdfDrawingCoMarkerEditView(Context context) {
        super(context);
        init(context);
    }

    public PdfDrawingCoMarkerEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PdfDrawingCoMarkerEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void show(LbPDFPageView pageView, Point point, Point anchor, PdfCoMarkerEditListener listener) {
        if (attached) { // 已经在父容器中，先隐藏
            hide();
        }
        this.listener = listener;
        this.pageView = pageView;
        // With a null page nothing is added and attached stays false, though any earlier placement
        // was already hidden and the listener replaced.
        if (pageView != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(lp);
            this.pageView.removeViewGroup(PdfDrawingCoMarkerEditView.this);

            // 边界检查
            int viewWidth = DensityUtil.dp2px(getContext(), 128);
            // Uses the page's measured width, so the page must have been measured before show is
            // called.
            int pageWidth = this.pageView.getMeasuredWidth();
            // 128 dp is taken as the panel's width. With 128 dp as 256 px and a 1000 px page, x =
            // 900 would overflow and becomes 744, while x = -10 becomes 0.
            if (point.x < 0) {
                point.x = 0;
            } else if (point.x + viewWidth > pageWidth) {
                point.x = pageWidth - viewWidth;
            }

            // 边界检查
            if (point.y < 0) {
                // A point above the page's top takes the anchor's y instead; x is unaffected by
                // this step.
                point.y = anchor.y;
            }

            editPanel.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            this.pageView.addViewGroup(PdfDrawingCoMarkerEditView.this, point.x, point.y);
            // Set only once the panel is on the page, so hide after a null-page show does nothing.
            attached = true;
        }
    }

    public void hide() {
        if (attached) {
            editPanel.setVisibility(GONE);
            setVisibility(GONE);
            if (pageView != null) {
                pageView.removeViewGroup(PdfDrawingCoMarkerEditView.this);
            }
            attached = false;
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dwg_comarker_edit, this);
        editPanel = (LinearLayout) findViewById(R.id.lnly_marker_edit);
        editButton = (ImageView) findViewById(R.id.iv_edit);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        editButton.setOnClickListener(new ThrottledClickListener(2000) {
            @Override
            public void onThrottledClick(View v) {
                // Uses the listener passed to the latest show.
                listener.onEdit();
            }
        });
        deleteButton.setOnClickListener(new ThrottledClickListener(2000) {
            @Override
            public void onThrottledClick(View v) {
                listener.onDelete();
            }
        });
    }
}
