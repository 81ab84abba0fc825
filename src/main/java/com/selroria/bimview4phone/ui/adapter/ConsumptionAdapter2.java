/*
 * Backs the list for entering or editing consumption groups: each row binds one
 * ConsumptionCustomItem to an editable ConsumptionView labelled with its 1-based group number. A
 * host adds groups with addItem, which seeds the name and unit from ConsumptionCache, and a group
 * removes itself when its view reports a confirmed delete. Before sending, validate checks every
 * group in order, and only then should getItems turn each typed quantity text into a number.
 * updateProjInfo swaps the project info and rebinds every row.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.ConsumptionCache;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.ui.view.ConsumptionView;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 录入、编辑消耗量的条目列表：每组一个可编辑的 ConsumptionView，可增删；提交前逐组校验。
 */
public class ConsumptionAdapter2 extends c_2<ConsumptionEntity.ConsumptionCustomItem> {
    /**
     * Not final because updateProjInfo replaces it.
     */
    private CreateCollaborationEvent.ProjInfo projInfo;
    /**
     * Fixed per adapter and handed to every ConsumptionView it binds.
     */
    private final boolean isAdd;

    public ConsumptionAdapter2(int layoutResId, List<ConsumptionEntity.ConsumptionCustomItem> data,
                               CreateCollaborationEvent.ProjInfo projInfo, boolean isAdd) {
        super(layoutResId, data);
        this.projInfo = projInfo;
        this.isAdd = isAdd;
    }

    public void updateProjInfo(CreateCollaborationEvent.ProjInfo projInfo) {
        this.projInfo = projInfo;
        notifyDataSetChanged();
    }

    /** Index of the item with this id, or -1. */
    public int findPosition(String consumptionId) {
        // Returns the first match; equals is called on each item's consumptionId, so every item
        // needs a non-null id, as the random UUIDs from addItem are.
        for (int i = 0; i < g().size(); i++) {
            if (g().get(i).consumptionId.equals(consumptionId)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a group with the first cached name and unit of the type and scrolls to it. */
    public void addItem(int consumptionType, RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        ConsumptionEntity.ConsumptionCustomItem item = new ConsumptionEntity.ConsumptionCustomItem();
        // A random UUID gives the new group an id that findPosition can locate later.
        item.consumptionId = UUID.randomUUID().toString();
        List<ConsumptionEntity.ConsumptionAttr> names = ConsumptionCache.getInstance().nameAttrs.get(consumptionType);
        List<ConsumptionEntity.ConsumptionAttr> units = ConsumptionCache.getInstance().unitAttrs.get(consumptionType);
        // Takes the first cached name and unit for the type, or an empty string when the cached
        // list is empty. An empty value then fails validate until the user picks one.
        item.consumptionName = names.isEmpty() ? "" : names.get(0).attrName;
        item.consumptionUnit = units.isEmpty() ? "" : units.get(0).attrName;
        a(item);
        // The scroll target is the last index of g() offset by h(), the same offset validate adds
        // when it scrolls to a failing group.
        layoutManager.scrollToPosition(g().size() - 1 + h());
    }

    /**
     * Every group needs a name, a unit and a quantity above 0; the first group that fails is
     * scrolled to and named in a toast.
     */
    public boolean validate(RecyclerView recyclerView) {
        if (g().isEmpty()) {
            Toast.makeText(recyclerView.getContext(), "请至少添加一组消耗量", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Checks run name, then unit, then quantity within a group, and group by group, so only
        // the first failure is shown. For example, if group 2 lacks a unit and group 3 lacks a
        // name, the toast asks for group 2's unit.
        for (int i = 0; i < g().size(); i++) {
            ConsumptionEntity.ConsumptionCustomItem item = g().get(i);
            String error = null;
            if (TextUtils.isEmpty(item.consumptionName)) {
                error = "请选择第" + (i + 1) + "组消耗量的名称";
            } else if (TextUtils.isEmpty(item.consumptionUnit)) {
                error = "请选择第" + (i + 1) + "组消耗量的单位";
            } else if (TextUtils.isEmpty(item.quantityStr) || !isPositive(item.quantityStr)) {
                error = "请填写第" + (i + 1) + "组消耗量的数量";
            }
            if (error != null) {
                // Scrolls by i + h() so the failing group is in view when the toast appears.
                recyclerView.scrollToPosition(i + h());
                Toast.makeText(recyclerView.getContext(), error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Text that Double.parseDouble rejects counts as not positive instead of throwing.
     */
    private static boolean isPositive(String text) {
        try {
            return Double.parseDouble(text) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The groups to send, each with its quantity taken from the typed text. */
    public ArrayList<ConsumptionEntity.ConsumptionItem> getItems() {
        // Writes each parsed quantity back into its item as a side effect. Double.valueOf throws
        // on null or unparsable text, so call this only after validate returned true. The returned
        // list is new, but its elements are the same item objects.
        ArrayList<ConsumptionEntity.ConsumptionItem> items = new ArrayList<>();
        for (ConsumptionEntity.ConsumptionCustomItem item : g()) {
            item.quantity = Double.valueOf(item.quantityStr);
            items.add(item);
        }
        return items;
    }

    @Override
    protected void a(final e_2 holder, final ConsumptionEntity.ConsumptionCustomItem item) {
        ConsumptionView view = holder.a(R.id.consumption_view);
        view.setProjInfo(projInfo);
        view.setIsAdd(isAdd);
        view.setConsumptionCustomItem(item);
        // The label comes from the item's index at bind time plus one, so the third item reads
        // 第3组; rows after a removed group change label only when they are bound again.
        view.setGroupName("第" + (g().indexOf(item) + 1) + "组");
        view.setEditable(true);
        view.setOnConsumptionItemListener(new ConsumptionView.OnConsumptionItemListener() {
            @Override
            public void onRelationClick(ConsumptionView consumptionView) {
            }

            @Override
            public void onDeleteConfirmed() {
                // The index is looked up at delete time rather than captured at bind time, since
                // earlier deletions may have shifted positions; -1 means the item is already gone
                // and nothing is removed.
                int index = g().indexOf(item);
                if (index >= 0) {
                    b(index);
                }
            }
        });
    }
}
