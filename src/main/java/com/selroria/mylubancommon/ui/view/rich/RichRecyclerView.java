/*
 * Shows a list of rich rows in a RecyclerView that does not scroll vertically itself. setItems
 * builds a type-to-layout map from the items, creates the adapter through createAdapter, attaches
 * it and routes taps to onItemClick. Subclasses can override createAdapter, buildItemLayouts and
 * onItemClick to change layouts, binding or click handling. Each call to setItems replaces both
 * the layout manager and the adapter.
 */
package com.selroria.mylubancommon.ui.view.rich;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d.a_2;
import com.chad.library.a.a.g;
import com.selroria.mylubancommon.R;

import java.util.List;

/**
 * 可定制的多功能 Item 的 RecyclerView
 */

public class RichRecyclerView extends RecyclerView {

  /**
   * Kept from the constructor so that setItems can build the layout manager.
   */
  protected Context context;
  protected g adapter;

  public RichRecyclerView(@NonNull Context context) {
    this(context, null);
  }

  public RichRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RichRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  public void setItems(List<c> items) {

    // Vertical scrolling is switched off in the layout manager, so this view does not scroll its
    // rows vertically itself.
    setLayoutManager(new LinearLayoutManager(context) {
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    });
    adapter = createAdapter(items);
    this.setAdapter(adapter);

    // The callback fetches the row with adapter.c(position) and passes it, with its position, to
    // onItemClick.
    adapter.a(new a_2() {
      @Override
      public void a(c_2 adapter, View view, int position) {
        c item = (c) adapter.c(position);
        RichRecyclerView.this.onItemClick(item, position);
      }
    });

  }

  /**
   * Empty hook; subclasses override it to react to taps.
   */
  protected void onItemClick(c item, int position) {

  }

  protected g createAdapter(List<c> items) {
    return new RichAdapter(items, buildItemLayouts(items));
  }

  /**
   * Only the first item of each type code decides that code's layout, and later items with the
   * same code are skipped along with their custom layouts. For example, with two read-only
   * SingleTextItems, the first with customLayout 0 and the second with a custom id, both rows use
   * item_single_text. Codes that match no case, such as -1, get no entry.
   */
  protected SparseIntArray buildItemLayouts(List<c> items) {

    SparseIntArray itemLayouts = new SparseIntArray();
    for (c item : items) {

      int type = item.getItemType();
      if (itemLayouts.indexOfKey(type) >= 0) continue;

      // An item whose class does not match its code adds nothing, so a later matching item with
      // the same code can still set the layout.
      switch (type) {

        case 0:
          // Group headers take no custom layout and always use item_group_name.
          if (item instanceof RichItems.GroupNameItem) {
            itemLayouts.put(0, R.layout.item_group_name);
          }
          break;

        case 10:
          if (item instanceof RichItems.SingleTextItem) {
            itemLayouts.put(10,
              ((RichItems.SingleTextItem) item).customLayout != 0 ? ((RichItems.SingleTextItem) item).customLayout : R.layout.item_single_text);
          }
          break;

        case 11:
          if (item instanceof RichItems.SingleTextItem) {
            itemLayouts.put(11,
              ((RichItems.SingleTextItem) item).customEditLayout != 0 ? ((RichItems.SingleTextItem) item).customEditLayout : R.layout.item_single_text_edit);
          }
          break;

        case 20:
          if (item instanceof RichItems.MultipleTextItem) {
            itemLayouts.put(20,
              ((RichItems.MultipleTextItem) item).customLayout != 0 ? ((RichItems.MultipleTextItem) item).customLayout : R.layout.item_multiple_text);
          }
          break;

        case 21:
          if (item instanceof RichItems.MultipleTextItem) {
            itemLayouts.put(21,
              ((RichItems.MultipleTextItem) item).customEditLayout != 0 ? ((RichItems.MultipleTextItem) item).customEditLayout : R.layout.item_multiple_text_edit);
          }
          break;

        case 30:
          if (item instanceof RichItems.SelectListItem) {
            itemLayouts.put(30,
              ((RichItems.SelectListItem) item).customLayout != 0 ? ((RichItems.SelectListItem) item).customLayout : R.layout.item_select_list);
          }
          break;

        case 31:
          if (item instanceof RichItems.SelectListItem) {
            itemLayouts.put(31,
              ((RichItems.SelectListItem) item).customEditLayout != 0 ? ((RichItems.SelectListItem) item).customEditLayout : R.layout.item_select_list_edit);
          }
          break;

        case 40:
          if (item instanceof RichItems.RelationItem) {
            itemLayouts.put(40,
              ((RichItems.RelationItem) item).customLayout != 0 ? ((RichItems.RelationItem) item).customLayout : R.layout.item_relation);
          }
          break;

        case 41:
          if (item instanceof RichItems.RelationItem) {
            itemLayouts.put(41,
              ((RichItems.RelationItem) item).customEditLayout != 0 ? ((RichItems.RelationItem) item).customEditLayout : R.layout.item_relation_edit);
          }
          break;

        case 50:
          if (item instanceof RichItems.RecordItem) {
            itemLayouts.put(50,
              ((RichItems.RecordItem) item).customLayout != 0 ? ((RichItems.RecordItem) item).customLayout : R.layout.item_record);
          }
          break;

        case 51:
          if (item instanceof RichItems.RecordItem) {
            // Without a custom edit layout, the editable record row falls back to item_record, the
            // same default as the read-only record row.
            itemLayouts.put(51,
              ((RichItems.RecordItem) item).customEditLayout != 0 ? ((RichItems.RecordItem) item).customEditLayout : R.layout.item_record);
          }
          break;
      }


    }

    // Keys are type codes and values are layout ids, the shape that RichAdapter's
    // registerItemTypes reads.
    return itemLayouts;
  }

}
