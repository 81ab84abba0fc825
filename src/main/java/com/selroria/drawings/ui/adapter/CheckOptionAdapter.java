/*
 * Binds CheckOption rows for a CheckOptionPopup in one of three modes and turns row taps into
 * popup actions. In LAYER mode the first row is a select-all switch whose icon comes from
 * computeCheckState over the other rows, while later rows toggle their own flag. Each LAYER tap
 * redraws the list and, when a listener is set, reports a DwgFileEntry and the row position.
 * LAYOUT rows show a check icon and FUNCTION rows hide it, and a tap in either mode dismisses the
 * popup.
 */
package com.selroria.drawings.ui.adapter;

import android.content.Context;

import com.selroria.drawings.R;
import com.selroria.drawings.common.DwgFileHolder;
import com.selroria.drawings.ui.view.CheckOptionPopup;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.multilevel.treelist.a_2.a_3;

import java.util.List;

public class CheckOptionAdapter extends SimpleAdapter<CheckOptionPopup.CheckOption> {

    private CheckOptionPopup.CheckOptionMode mode;
    /**
     * Holds the latest select-all state; binding and tapping at position 0 each recompute it
     * before reading it, so CHECK_ALL is only its starting value.
     */
    private a_3 checkState = a_3.CHECK_ALL;
    private CheckOptionPopup dialog;
    private CheckOptionListener listener;

    public CheckOptionAdapter(Context context, CheckOptionPopup dialog, int layoutId, List<CheckOptionPopup.CheckOption> mDatas, CheckOptionPopup.CheckOptionMode mode, CheckOptionListener listener) {
        super(context, layoutId, mDatas);
        this.mode = mode;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    protected void convert(AdapterHelper helper, CheckOptionPopup.CheckOption item) {
        if (mode == CheckOptionPopup.CheckOptionMode.LAYER) {
            helper.setVisible(R.id.iv_layer_check, true);

            int checkIcon;
            // Row 0 is the select-all row: its icon ignores its own checked flag and follows the
            // other rows, with CHECK_SOME giving the partial icon, e.g. when one of three layers
            // is checked.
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
        } else if (mode == CheckOptionPopup.CheckOptionMode.LAYOUT) {
            helper.setVisible(R.id.iv_layer_check, true);

            int checkIcon = item.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
            helper.setImageResource(R.id.iv_layer_check, checkIcon);
        } else if (mode == CheckOptionPopup.CheckOptionMode.FUNCTION) {
            helper.setVisible(R.id.iv_layer_check, false);
        }

        helper.setText(R.id.tv_option, item.name);
        // Every row but the last shows a divider; with four options, only position 3 hides it.
        helper.setVisible(R.id.divider, helper.getPosition() != getData().size() - 1);
        // A fresh listener is attached on each bind, capturing this item and helper, so the
        // position is read from the helper when the tap happens.
        helper.setOnClickListener(R.id.rlly_option, new CheckClickListener(item, helper, mode));
    }

    /**
     * Scans rows 1 onward, skipping the select-all row, and stops once both a checked and an
     * unchecked row have been seen. Example: [all, A on, B off] gives CHECK_SOME, [all, A on, B
     * on] gives CHECK_ALL and [all, A off, B off] gives CHECK_NONE. With null data or only the
     * select-all row, neither flag is set and the initial CHECK_ALL is returned.
     */
    private a_3 computeCheckState() {
        boolean hasChecked = false;
        boolean hasUnchecked = false;
        com.multilevel.treelist.a_2.a_3 state = a_3.CHECK_ALL;
        List<CheckOptionPopup.CheckOption> mDatas = this.getData();
        if (mDatas != null) {
            for (int i = 0; i < mDatas.size(); i++) {
                //第一项是全选
                if (i == 0) {
                    continue;
                }

                CheckOptionPopup.CheckOption check = mDatas.get(i);
                if (check.checked) {
                    hasChecked = true;
                } else {
                    hasUnchecked = true;
                }

                if (hasChecked && hasUnchecked) {
                    state = a_3.CHECK_SOME;
                    break;
                }
            }

            if (hasChecked && !hasUnchecked) {
                state = a_3.CHECK_ALL;
            }
            if (!hasChecked && hasUnchecked) {
                state = a_3.CHECK_NONE;
            }
        }
        return state;
    }

    class CheckClickListener implements android.view.View.OnClickListener {
        private CheckOptionPopup.CheckOption item;
        private CheckOptionPopup.CheckOptionMode mode;
        private AdapterHelper holder;

        public CheckClickListener(CheckOptionPopup.CheckOption item, AdapterHelper holder, CheckOptionPopup.CheckOptionMode mode) {
            this.item = item;
            this.holder = holder;
            this.mode = mode;
        }

        @Override
        public void onClick(android.view.View v) {
            switch (mode) {
                case LAYER:
                    int checkIcon;
                    // Tapping select-all when every row is checked clears all rows; from a partial
                    // or empty selection it checks all of them.
                    if (holder.getPosition() == 0) {
                        checkState = computeCheckState();
                        switch (checkState) {
                            case CHECK_ALL:
                                item.checked = false;
                                checkIcon = R.drawable.comp_list_uncheck;
                                break;
                            case CHECK_SOME:
                                item.checked = true;
                                checkIcon = R.drawable.comp_list_check;
                                break;
                            case CHECK_NONE:
                                item.checked = true;
                                checkIcon = R.drawable.comp_list_check;
                                break;
                            default:
                                item.checked = true;
                                checkIcon = R.drawable.comp_list_check;
                        }

                        // The loop also covers row 0 itself, so the select-all row's own flag
                        // matches the new common value.
                        for (CheckOptionPopup.CheckOption check : getData()) {
                            check.checked = item.checked;
                        }
                    } else {
                        item.checked = !item.checked;
                        checkIcon = item.checked ? R.drawable.comp_list_check : R.drawable.comp_list_uncheck;
                    }
                    holder.setImageResource(R.id.iv_layer_check, checkIcon);
                    // Redrawing re-runs convert for each visible row, which recomputes row 0's
                    // icon from the updated flags after a single-row toggle.
                    notifyDataSetChanged();

                    if (listener != null) {
                        // For a select-all tap the reported entry is row 0 itself, carrying the
                        // value now applied to every row.
                        listener.onItemChecked(toCommonItem(item), holder.getPosition());
                    }
                    break;
                case LAYOUT:
                    // LAYOUT taps close the popup without calling the listener.
                    dialog.dismiss();
                    break;
                case FUNCTION:
                    dialog.dismiss();

                    if (listener != null) {
                        listener.onFunctionSelected(item.name);
                    }
                    break;
            }
        }
    }

    /**
     * The listener receives a new entry built from the option's id and name rather than the
     * CheckOption itself.
     */
    private DwgFileHolder.DwgFileEntry toCommonItem(CheckOptionPopup.CheckOption item) {
        DwgFileHolder.DwgFileEntry entry = new DwgFileHolder.DwgFileEntry();
        entry.id = item.id;
        entry.text = item.name;
        // checked encodes the checked state: 1 when checked, 0 when not.
        entry.checked = item.checked ? 1 : 0;

        return entry;
    }

    public interface CheckOptionListener {
        void onFunctionSelected(String function);

        void onItemChecked(DwgFileHolder.DwgFileEntry entry, int position);
    }

}
