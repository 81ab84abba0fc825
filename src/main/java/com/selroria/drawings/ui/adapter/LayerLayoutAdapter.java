/*
 * Binds DwgPopupMenu options for a layer, layout or function menu and turns taps into calls on a
 * LayerOptionListener. Layer rows add a colour swatch built through colorToHex, and the first row
 * works as select-all whose icon comes from computeCheckState over the remaining rows. A layer tap
 * updates checked flags, redraws the list and reports a DrawingDefine.Layer whose visible field
 * follows the flag. Layout taps report a DrawingDefine.Layout and function taps the option's name,
 * both after closing the popup.
 */
package com.selroria.drawings.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DrawingDefine;
import com.selroria.drawings.ui.view.DwgPopupMenu;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.multilevel.treelist.a_2.a_3;

import java.util.List;

public class LayerLayoutAdapter extends SimpleAdapter<DwgPopupMenu.PopupOption> {

    private DwgPopupMenu.PopupMenuType mode;
    /**
     * Shared by binding and tapping; each recomputes it at position 0 before reading it, so
     * CHECK_ALL is only its starting value.
     */
    private a_3 checkState = a_3.CHECK_ALL;
    private DwgPopupMenu dialog;
    private LayerOptionListener listener;

    public LayerLayoutAdapter(Context context, DwgPopupMenu dialog, int layoutId, List<DwgPopupMenu.PopupOption> mDatas, DwgPopupMenu.PopupMenuType mode, LayerOptionListener listener) {
        super(context, layoutId, mDatas);
        this.mode = mode;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    protected void convert(AdapterHelper helper, DwgPopupMenu.PopupOption item) {
        if(mode == DwgPopupMenu.PopupMenuType.LAYER) {
            helper.setVisible(R.id.iv_option_color, true);
            helper.setVisible(R.id.iv_layer_check, true);

            // The swatch uses only the RGB channels, since colorToHex drops alpha; pure white also
            // gets a 1-pixel grey outline, and the comparison works because colorToHex emits
            // lowercase hex.
            int color = item.color;
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(colorToHex(color)));
            if(colorToHex(color).equals("#ffffff")) {
                gd.setStroke(1, Color.parseColor("#bfbfbf"));
            }
            helper.getView(R.id.iv_option_color).setBackgroundDrawable(gd);

            int checkIcon;
            // Row 0 is select-all: its icon follows the other rows' flags, with CHECK_SOME giving
            // the partial icon.
            if (helper.getPosition() == 0) {
                checkState = computeCheckState();
                switch (checkState) {
                    case CHECK_ALL:
                        checkIcon = R.drawable.comp_list_check;
                        break;
                    case CHECK_SOME:
                        checkIcon = R.drawable.check_some;
                        break;
                    case CHECK_NONE:
                        checkIcon = R.drawable.comp_list_uncheck;
                        break;
                    default:
                        checkIcon = R.drawable.comp_list_check;
                }
            } else {
                checkIcon = item.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
            }
            helper.setImageResource(R.id.iv_layer_check, checkIcon);
        } else if(mode == DwgPopupMenu.PopupMenuType.LAYOUT) {
            helper.setVisible(R.id.iv_layer_check, true);

            int checkIcon = item.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
            helper.setImageResource(R.id.iv_layer_check, checkIcon);

            helper.setVisible(R.id.iv_option_color, false);
        } else if(mode == DwgPopupMenu.PopupMenuType.FUNCTION) {
            helper.setVisible(R.id.iv_option_color, false);
            helper.setVisible(R.id.iv_layer_check, false);
        }

        helper.setText(R.id.tv_option, item.name);
        // The listener captures the helper, so the position is read when the tap happens.
        helper.setOnClickListener(R.id.rlly_option, new OptionClickListener(item, helper, mode));
    }

    /**
     * Looks at rows 1 onward only and stops once both states have been seen. Example: flags [on,
     * off] after row 0 give CHECK_SOME, [on, on] give CHECK_ALL and [off, off] give CHECK_NONE;
     * null data or a lone select-all row leaves CHECK_ALL.
     */
    private a_3 computeCheckState() {
        boolean hasChecked = false;
        boolean hasUnchecked = false;
        com.multilevel.treelist.a_2.a_3 state = a_3.CHECK_ALL;
        List<DwgPopupMenu.PopupOption> mDatas = this.getData();
        if (mDatas != null) {
            for (int i = 0; i < mDatas.size(); i++) {
                //第一项是全选
                if (i == 0) {
                    continue;
                }

                DwgPopupMenu.PopupOption check = mDatas.get(i);
                if (check.checked) {
                    hasChecked = true;
                } else {
                    hasUnchecked = true;
                }

                if(hasChecked && hasUnchecked) {
                    state = a_3.CHECK_SOME;
                    break;
                }
            }

            if(hasChecked && !hasUnchecked) {
                state = a_3.CHECK_ALL;
            }
            if (!hasChecked && hasUnchecked) {
                state = a_3.CHECK_NONE;
            }
        }
        return state;
    }

    class OptionClickListener implements android.view.View.OnClickListener {
        private DwgPopupMenu.PopupOption option;
        private DwgPopupMenu.PopupMenuType mode;
        private AdapterHelper holder;

        public OptionClickListener(DwgPopupMenu.PopupOption item, AdapterHelper holder, DwgPopupMenu.PopupMenuType mode) {
            this.option = item;
            this.holder = holder;
            this.mode = mode;
        }

        @Override
        public void onClick(android.view.View v) {
            // Every branch calls the listener directly, so one must be supplied for taps in any
            // mode.
            switch (mode) {
                case LAYER:
                    int checkIcon;
                    if (holder.getPosition() == 0) {
                        checkState = computeCheckState();
                        // From CHECK_ALL a select-all tap clears every row, row 0 included; from
                        // any other state it sets them all.
                        switch (checkState) {
                            case CHECK_ALL:
                                option.checked = false;
                                checkIcon = R.drawable.comp_list_uncheck;
                                break;
                            case CHECK_SOME:
                                option.checked = true;
                                checkIcon = R.drawable.comp_list_check;
                                break;
                            case CHECK_NONE:
                                option.checked = true;
                                checkIcon = R.drawable.comp_list_check;
                                break;
                            default:
                                option.checked = true;
                                checkIcon = R.drawable.comp_list_check;
                        }

                        for (DwgPopupMenu.PopupOption check : getData()) {
                            check.checked = option.checked;
                        }
                    } else {
                        option.checked = !option.checked;
                        checkIcon = option.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
                    }
                    holder.setImageResource(R.id.iv_layer_check, checkIcon);
                    // The full redraw recomputes row 0's icon after a single-row toggle.
                    notifyDataSetChanged();

                    // For a select-all tap the layer sent is row 0, carrying the value now applied
                    // to every row.
                    listener.onLayerChecked(toDrawingLayer(option), holder.getPosition());
                    break;
                case LAYOUT:
                    dialog.dismiss();
                    listener.onLayoutSelected(toDrawingLayout(option));
                    break;
                case FUNCTION:
                    dialog.dismiss();

                    listener.onFunctionSelected(option.name);
                    break;
            }
        }
    }

    /**
     * visible mirrors the option's checked flag; id, name and colour are copied as they are.
     */
    private DrawingDefine.Layer toDrawingLayer(DwgPopupMenu.PopupOption item) {
        DrawingDefine.Layer layer = new DrawingDefine.Layer();
        layer.id = item.id;
        layer.name = item.name;
        layer.visible = item.checked;
        layer.color = item.color;

        return layer;
    }

    /**
     * Only id and name are carried over.
     */
    private DrawingDefine.Layout toDrawingLayout(DwgPopupMenu.PopupOption item) {
        DrawingDefine.Layout layout = new DrawingDefine.Layout();
        layout.id = item.id;
        layout.name = item.name;

        return layout;
    }

    /**
     * Formats the red, green and blue channels as lowercase two-digit hex, dropping alpha.
     * Example: 0xFF0A80FF gives red "a", padded to "0a", then "80" and "ff", so "#0a80ff".
     */
    public static String colorToHex(int color) {
        StringBuffer sb = new StringBuffer();
        String R, G, B;

        R = Integer.toHexString(Color.red(color));
        G = Integer.toHexString(Color.green(color));
        B = Integer.toHexString(Color.blue(color));

        R = R.length() == 1 ? "0" + R : R;
        G = G.length() == 1 ? "0" + G : G;
        B = B.length() == 1 ? "0" + B : B;

        sb.append("#").append(R).append(G).append(B);


        return sb.toString();
    }

    /**
     * Callbacks for the three menu types: a layer toggle with its row position, a chosen layout,
     * and a chosen function's name.
     */
    public interface LayerOptionListener {
        void onFunctionSelected(String function);
        void onLayerChecked(DrawingDefine.Layer layer, int position);
        void onLayoutSelected(DrawingDefine.Layout layout);
    }
}
