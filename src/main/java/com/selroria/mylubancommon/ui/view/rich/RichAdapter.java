/*
 * Binds the rich list rows to their views. The constructor passes a type-to-layout map on to
 * a(int,int), and a(e_2, c) reads each row's view type, checks the item's class and calls the
 * matching bind method. Edit binders attach a TextWatcher or a record listener that writes user
 * changes straight back into the item, so the caller reads results from the list it supplied.
 * Watchers are kept in each EditText's tag, so a recycled view can drop the one from its previous
 * row. The last bound RecordView is kept so releaseRecord can stop its playback.
 */
package com.selroria.mylubancommon.ui.view.rich;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.ui.view.RecordView;

import java.util.List;

public class RichAdapter extends g<c> {

  /**
   * Overwritten by both record binders, so it refers only to the most recently bound RecordView;
   * it is null until a record row is bound.
   */
  protected RecordView recordView;

  public RichAdapter(List<c> data, SparseIntArray itemLayouts) {

    super(data);
    registerItemTypes(itemLayouts);
  }

  /**
   * Stops only that one remembered RecordView, and does nothing when no record row has been bound
   * yet.
   */
  public void releaseRecord() {
    if (recordView != null) {
      recordView.stopPlayback();
    }
  }

  /**
   * A null or empty map means a(int,int) is never called. Otherwise each entry is handed over as
   * type code then layout id, in the map's ascending key order.
   */
  private void registerItemTypes(SparseIntArray itemLayouts) {
    if (itemLayouts == null || itemLayouts.size() == 0) return;

    for (int i = 0; i < itemLayouts.size(); i++) {
      Integer key = itemLayouts.keyAt(i);
      a(key, itemLayouts.get(key));
    }

  }

  /**
   * Reads the tag under the view's own id, the same key addEditWatcher writes. Anything else in
   * that tag, or no tag at all, leaves the listeners unchanged.
   */
  private static void removeEditWatcher(EditText edtView) {
    Object old = edtView.getTag(edtView.getId());
    if (old instanceof TextWatcher) {
      edtView.removeTextChangedListener((TextWatcher) old);
    }
  }

  /**
   * Only a watcher recorded in the tag can be removed on the next bind, so every watcher has to be
   * added through here.
   */
  private static void addEditWatcher(EditText edtView, TextWatcher watcher) {
    edtView.setTag(edtView.getId(), watcher);
    edtView.addTextChangedListener(watcher);
  }

  /**
   * Type codes come from RichItems. 0 is the group header; for the other rows the tens digit picks
   * the kind and the units digit picks read-only (0) or editable (1), so an editable
   * SingleTextItem reports 11 and goes to bindSingleTextEdit. If the class does not match the
   * code, or the code is -1, nothing is bound.
   */
  @Override
  protected void a(e_2 helper, c item) {

    final int type = helper.getItemViewType();
    switch (type) {

      case 0:
        if (item instanceof RichItems.GroupNameItem) {
          bindGroupName(helper, (RichItems.GroupNameItem) item);
        }
        break;

      case 10:
        if (item instanceof RichItems.SingleTextItem) {
          bindSingleText(helper, (RichItems.SingleTextItem) item);
        }
        break;

      case 11:
        if (item instanceof RichItems.SingleTextItem) {
          bindSingleTextEdit(helper, (RichItems.SingleTextItem) item);
        }
        break;

      case 20:
        if (item instanceof RichItems.MultipleTextItem) {
          bindMultipleText(helper, (RichItems.MultipleTextItem) item);
        }
        break;

      case 21:
        if (item instanceof RichItems.MultipleTextItem) {
          bindMultipleTextEdit(helper, (RichItems.MultipleTextItem) item);
        }
        break;

      case 30:
        if (item instanceof RichItems.SelectListItem) {
          bindSelectList(helper, (RichItems.SelectListItem) item);
        }
        break;

      case 31:
        if (item instanceof RichItems.SelectListItem) {
          bindSelectListEdit(helper, (RichItems.SelectListItem) item);
        }
        break;

      case 40:
        if (item instanceof RichItems.RelationItem) {
          bindRelation(helper, (RichItems.RelationItem) item);
        }
        break;

      case 41:
        if (item instanceof RichItems.RelationItem) {
          bindRelationEdit(helper, (RichItems.RelationItem) item);
        }
        break;

      case 50:
        if (item instanceof RichItems.RecordItem) {
          bindRecord(helper, (RichItems.RecordItem) item);
        }
        break;

      case 51:
        if (item instanceof RichItems.RecordItem) {
          bindRecordEdit(helper, (RichItems.RecordItem) item);
        }
        break;

    }

  }

  protected void bindGroupName(e_2 helper, RichItems.GroupNameItem item) {

    helper.a(R.id.tv_item_group_name, item.title);
  }

  protected void bindSingleText(e_2 helper, RichItems.SingleTextItem item) {

    helper.a(R.id.tv_item_single_text_name, item.title)
      .a(R.id.tv_item_single_text_value, item.value);
  }

  protected void bindSingleTextEdit(e_2 helper, final RichItems.SingleTextItem item) {

    final EditText edtView = (EditText) helper.a(R.id.edt_item_single_text_edit_value);
    // Runs before the new value is passed to the helper, so a text change made while rebinding
    // cannot reach the previous row's item through its old watcher.
    removeEditWatcher(edtView);
    // Clears a LengthFilter left by an earlier row on this recycled view; a maxLength of 0 then
    // means no limit.
    edtView.setFilters(new InputFilter[0]);
    helper.a(R.id.tv_item_single_text_edit_name, item.title)
      .a(R.id.edt_item_single_text_edit_value, item.value);

    if (!TextUtils.isEmpty(item.hint)) {
      edtView.setHint(item.hint);
    }
    if (item.maxLength != 0) {
      edtView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(item.maxLength)});
    }

    // Every edit is copied into item.value, so the item holds the current text without a separate
    // read step.
    addEditWatcher(edtView, new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        item.value = s.toString();
      }
    });
  }

  protected void bindMultipleText(e_2 helper, RichItems.MultipleTextItem item) {

    helper.a(R.id.tv_item_multiple_text_name, item.title)
      .a(R.id.tv_item_multiple_text_value, item.value);
  }

  protected void bindMultipleTextEdit(e_2 helper, final RichItems.MultipleTextItem item) {

    final EditText edtView = (EditText) helper.a(R.id.edt_item_multiple_text_edit_value);
    removeEditWatcher(edtView);
    edtView.setFilters(new InputFilter[0]);
    helper.a(R.id.tv_item_multiple_text_edit_name, item.title)
      .a(R.id.edt_item_multiple_text_edit_value, item.value);

    final TextView tvLimit = (TextView) helper.a(R.id.tv_item_multiple_text_edit_limit);

    if (!TextUtils.isEmpty(item.hint)) {
      edtView.setHint(item.hint);
    }
    // The counter shows length over limit: a value of "abc" with maxLength 20 gives "3/20". With
    // no limit the counter is hidden.
    if (item.maxLength != 0) {
      edtView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(item.maxLength)});
      tvLimit.setVisibility(View.VISIBLE);
      tvLimit.setText(String.format("%s/%s", item.value.length(), item.maxLength));
    } else {
      tvLimit.setVisibility(View.GONE);
    }

    addEditWatcher(edtView, new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        item.value = s.toString();
        tvLimit.setText(String.format("%s/%s", s.length(), item.maxLength));
      }
    });
  }

  protected void bindSelectList(e_2 helper, RichItems.SelectListItem item) {

    helper.a(R.id.tv_item_select_list_name, item.title);
    // Only a String value is passed on; any other type, including null, leaves the value view as
    // it was.
    if (item.value instanceof String) {
      helper.a(R.id.tv_item_select_list_value, (String) item.value);
    }
  }

  protected void bindSelectListEdit(e_2 helper, RichItems.SelectListItem item) {

    helper.a(R.id.tv_item_select_list_edit_name, item.title);
    if (item.value instanceof String) {
      helper.a(R.id.tv_item_select_list_edit_value, (String) item.value);
    }
  }

  protected void bindRelation(e_2 helper, RichItems.RelationItem item) {

  }

  protected void bindRelationEdit(e_2 helper, RichItems.RelationItem item) {

  }

  protected void bindRecord(e_2 helper, RichItems.RecordItem item) {

    helper.a(R.id.tv_item_record_name, item.title);
    recordView = (RecordView) helper.a(R.id.record_item_record);
    // The flag is false here and true in bindRecordEdit.
    recordView.bindRecord(item.recordId, item.entity, false);
  }

  protected void bindRecordEdit(e_2 helper, final RichItems.RecordItem item) {

    helper.a(R.id.tv_item_record_name, item.title);
    recordView = (RecordView) helper.a(R.id.record_item_record);
    recordView.bindRecord(item.recordId, item.entity, true);
    // A changed recording replaces item.entity, so the result stays on the item the caller
    // supplied.
    recordView.setOnRecordEntityChangedListener(new RecordView.RecordEntityChangedListener() {
      @Override
      public void onRecordEntityChanged(RecordEntity recordEntity) {
        item.entity = recordEntity;
      }
    });
  }

}
