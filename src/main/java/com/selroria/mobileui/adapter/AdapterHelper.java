package com.selroria.mobileui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder for one inflated layout. It stores itself as the view's tag and caches child views
 * by id.
 */
public class AdapterHelper {
    public int layoutId;
    private final Context context;
    private int position;
    private final SparseArray<View> views;
    private View convertView;

    Object tag;

    protected AdapterHelper(Context context, ViewGroup parent, int layoutId, int position) {
        this.context = context;
        this.position = position;
        this.layoutId = layoutId;
        this.views = new SparseArray<View>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // get() relies on this tag to find the helper again when the view is recycled.
        convertView.setTag(this);
    }

    /**
     * Returns the helper attached to the given convertView, or creates a new one.
     *
     * @param context     The current context.
     * @param convertView The convertView created previously. Can be null.
     * @param parent      The parent which will contain the created helper's view.
     * @param layoutId    The layout id for the helper's view.
     * @param position    The position in the list.
     * @return The helper associated with a view.
     */
    static AdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        AdapterHelper existingHelper = null;

        // A recycled view's tag must be an AdapterHelper, or the cast fails.
        if (convertView != null)
            existingHelper = (AdapterHelper) convertView.getTag();

        // layout id 不同时 重新create
        if (convertView == null || existingHelper.layoutId != layoutId)
            return new AdapterHelper(context, parent, layoutId, position);

        // A reused helper keeps its cached child views, so only the position changes.
        existingHelper.position = position;
        return existingHelper;
    }

    /**
     * Retrieve the overall convertView.
     */
    public View getView() {
        return convertView;
    }

    /**
     * Retrieves the current position of the helper in the adapter.
     */
    public int getPosition() {
        // A position of -1 means none was given.
        if (position == -1)
            throw new IllegalStateException("Use BaseAdapterHelper constructor "
                    + "with position if you need to retrieve the position.");
        return position;
    }

    /**
     * Retrieve the convertView with the specified id.
     *
     * @param viewId The view id.
     * @return The view stored in the holder.
     */
    public <T extends View> T getView(int viewId) {
        return retrieveView(viewId);
    }

    /**************************** Common set methods *******************************/
    @SuppressWarnings("unchecked")
    protected <T extends View> T retrieveView(int viewId) {
        // A lookup that found nothing is stored as null, which reads back as a miss, so it is
        // searched again on the next call.
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public AdapterHelper setText(int viewId, String value) {
        ((TextView) retrieveView(viewId)).setText(value);
        return this;
    }

    public AdapterHelper setImageResource(int viewId, int imageResId) {
        ((ImageView) retrieveView(viewId)).setImageResource(imageResId);
        return this;
    }

    public AdapterHelper setBackgroundColor(int viewId, int color) {
        retrieveView(viewId).setBackgroundColor(color);
        return this;
    }

    public AdapterHelper setBackgroundRes(int viewId, int backgroundRes) {
        retrieveView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    public AdapterHelper setTextColor(int viewId, int textColor) {
        ((TextView) retrieveView(viewId)).setTextColor(textColor);
        return this;
    }

    @SuppressLint("NewApi")
    public AdapterHelper setAlpha(int viewId, float value) {
        // setAlpha needs API 11. On older versions, a zero-length AlphaAnimation with fillAfter
        // holds the alpha instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            retrieveView(viewId).setAlpha(value);
        } else {
            AlphaAnimation alpha = new AlphaAnimation(value, value);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            retrieveView(viewId).startAnimation(alpha);
        }
        return this;
    }

    public AdapterHelper setVisible(int viewId, boolean visible) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        retrieveView(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    /**
     * Sets the text, highlighting the first case-insensitive match of highString with the given color.
     *
     * @param viewId     The view id.
     * @param text       The text to show.
     * @param highString The part to highlight.
     * @param color      The hex color of the highlight.
     * @return The helper for chaining.
     */
    public AdapterHelper setHighlightText(int viewId, String text, String highString, String color) {
        TextView textView = retrieveView(viewId);
        // 判断高亮
        if (highString == null || highString.isEmpty()) {
            textView.setText(text);
        } else {
            // The match is found in lowercase copies, and its index is applied to the original
            // text to keep its case. For example, "Hello World" with "wor" gives start 6 and len
            // 3, so "Wor" is wrapped in a font tag.
            String lowerText = text.toLowerCase();
            String lowerHighString = highString.toLowerCase();
            if (lowerText.contains(lowerHighString)) {
                int start = lowerText.indexOf(lowerHighString);
                int len = lowerHighString.length();
                // Only the first match is highlighted. The color is hex digits that get a '#'
                // prefix, and the text is parsed as HTML.
                textView.setText(Html.fromHtml(text.substring(0, start)
                        + "<font color=#" + color + ">" + text.substring(start, start + len) + "</font>"
                        + text.substring(start + len, text.length())));
            } else {
                textView.setText(text);
            }
        }
        return this;
    }

    /**
     * Add a callback to the given viewId.
     *
     * @param viewId   The view id.
     * @param listener The callback that will run
     * @see View#setOnClickListener(View.OnClickListener)
     */
    public AdapterHelper setOnClickListener(int viewId, View.OnClickListener listener) {
        retrieveView(viewId).setOnClickListener(listener);
        return this;
    }


}
