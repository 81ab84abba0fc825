/*
 * Renders a two-level list of property groups and property rows, where each row shows its value
 * either as link-aware read-only text or as an editable field. Group rows show their name with an
 * up or down arrow that follows the expansion state. Property rows choose their widgets from the
 * row's valueType and the adapter's editable flag. When autoSave is on, typing into the focused
 * text field writes the new value back into the matching CompInfoChild, found by group and child
 * name, and reports it through CompInfoListener. focusedKey ties each text watcher to the field
 * the user is actually editing, because field views are reused across rows.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.List;

/**
 * 构件属性列表适配器
 *
 */

public class CompInfoAdapter extends com.chad.library.a.a.g<com.chad.library.a.a.c.c> {

  //true:编辑状态 false:常规状态
  private boolean editable;
  /**
   * When true, text typed into a free-text row is written back at once through updateChildValue;
   * when false, typing only updates the text colour.
   */
  private boolean autoSave;
  private CompInfoListener listener;
  /**
   * Key "groupName###name" of the value field that last gained focus, compared in afterTextChanged
   * so that only the focused field writes back.
   */
  private String focusedKey;

  public void setAutoSave(boolean autoSave) {
    this.autoSave = autoSave;
  }

  /**
   * Every call site checks for a null listener first, so leaving it unset simply drops these
   * events.
   */
  public interface CompInfoListener {

    void onChildValueListClick(CompInfoChild compInfoChild);

    void onChildValueUpdated(CompInfoChild compInfoChild);

    void onChildEditRequested(CompInfoChild compInfoChild);

    void onDocInfoClick(GetProjDocEvent.DocInfo docInfo);
  }

  public CompInfoAdapter(List<com.chad.library.a.a.c.c> data) {
    super(data);

    a(1, R.layout.comp_info_group_item);
    a(2, R.layout.comp_info_child_item);
  }

  /**
   * Redraws every row, because editable decides which value widget each property row shows.
   */
  public void setEditable(boolean editable) {
    this.editable = editable;
    notifyDataSetChanged();
  }

  public void setListener(CompInfoListener listener) {
    this.listener = listener;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void a(e_2 helper, final com.chad.library.a.a.c.c item) {
    // Type 1 is a group and type 2 is a property, matching getItemType of CompInfoGroup and
    // CompInfoChild.
    switch (helper.getItemViewType()) {
      case 1:
        //分组
        final CompInfoGroup group = (CompInfoGroup) item;

        TextView groupText = (TextView) helper.a(R.id.tv_group_name);
        groupText.setText(group.name);
        // The arrow goes in the right-hand drawable slot: up when the group is expanded, down when
        // it is collapsed.
        groupText.setCompoundDrawablesWithIntrinsicBounds(0, 0, group.isExpanded() ? R.drawable.arrow_up_purple_selector : R.drawable.arrow_down_purple_selector, 0);

        break;
      case 2:
        //属性
        final CompInfoChild child = (CompInfoChild) item;
        // The visibility expression for the list button yields VISIBLE only in edit mode, for
        // expandable rows whose valueType is not 2; the colour expression gives white for
        // valueType 1 and the pressed list colour otherwise.
        helper.a(R.id.tv_child_key, child.name)
            .e(R.id.ibtn_child_value_list, editable && child.expandable && child.valueType != 2 ? View.VISIBLE : View.GONE)
            .b(R.id.llyt_child_value, child.valueType == 1 ? Color.WHITE : k.getResources().getColor(R.color.common_list_pressed_color))
            .a(R.id.ibtn_child_value_list, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (listener == null) {
                  return;
                }

                listener.onChildValueListClick(child);
              }
            });

        AutoLinkTextView valueTextAlt = (AutoLinkTextView) helper.a(R.id.tv_child_value);
        final EditText valueTextView = (EditText) helper.a(R.id.edt_child_value);
        // Expandable rows get no right padding, while other rows get 16dp; all sizes are converted
        // from dp for the current screen.
        valueTextView.setPadding(DensityUtil.dp2px(k, 16.0f), DensityUtil.dp2px(k, 10.0f), child.expandable ? 0 : DensityUtil.dp2px(k, 16.0f), DensityUtil.dp2px(k, 10.0f));

        valueTextAlt.addAutoLinkMode(AutoLinkMode.MODE_URL);
        valueTextAlt.setUrlModeColor(ContextCompat.getColor(k, R.color.red));
        valueTextAlt.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
          @Override
          public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            String fixUrl = matchedText.startsWith("http://") || matchedText.startsWith("https://") ? matchedText : "http://" + matchedText;
            i.setData(Uri.parse(fixUrl));
            k.startActivity(i);
          }
        });

        // A null or empty value is shown as "".
        String value = TextUtils.isEmpty(child.value) ? "" : child.value;
        valueTextAlt.setAutoLinkText(value);
        // The watcher from an earlier binding is kept under the edt_child_value tag key, and it
        // must be removed before setText, or the new row's value would fire the old row's watcher.
        Object oldWatcher = valueTextView.getTag(R.id.edt_child_value);
        if (oldWatcher instanceof TextWatcher) {
          valueTextView.removeTextChangedListener((TextWatcher) oldWatcher);
        }
        valueTextView.setText(value);
        // The tag is later split on "###" into a group name and a child name. For an update to
        // land, neither part may contain "###".
        valueTextView.setTag(child.groupName + "###" + child.name);

        // The "*多种*" marker is drawn in the special colour on both views, and every other value
        // uses the main text colour.
        if (value.equals("*多种*")) {
          valueTextAlt.setTextColor(k.getResources().getColor(R.color.special_string_color));
          valueTextView.setTextColor(k.getResources().getColor(R.color.special_string_color));
        } else {
          valueTextAlt.setTextColor(k.getResources().getColor(R.color.common_main_txt_color));
          valueTextView.setTextColor(k.getResources().getColor(R.color.common_main_txt_color));
        }

        if (editable) {
          // Types -1 and 1 are read-only text, and types 0 and 2 use the field; any other value
          // leaves visibility as the earlier binding set it.
          switch (child.valueType) {
            case -1:
            case 1:
              valueTextAlt.setVisibility(View.VISIBLE);
              valueTextView.setVisibility(View.GONE);
              valueTextView.setEnabled(false);
              break;
            case 0:
            case 2:
              valueTextAlt.setVisibility(View.GONE);
              valueTextView.setVisibility(View.VISIBLE);
              valueTextView.setEnabled(true);
              break;
          }

          valueTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              if (hasFocus) {
                focusedKey = (String) valueTextView.getTag();
              }
            }
          });

          // For valueType 2, lifting the finger hands editing to the listener and consumes the
          // event, so the field never handles the touch itself. With no listener, the touch passes
          // through.
          valueTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              boolean consumeEvent = false;

              switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                  if (child.valueType == 2 && listener != null) {
                    listener.onChildEditRequested(child);
                    consumeEvent = true;
                  }
                  break;
              }

              return consumeEvent;
            }
          });

          // Only type 0 gets free typing and a watcher. Type 2 gets TYPE_NULL, which brings up no
          // keyboard, because its edits come through onChildEditRequested.
          if (valueTextView.isEnabled() && child.valueType == 0) {
            valueTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            TextWatcher valueWatcher = new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }

              @Override
              public void afterTextChanged(Editable s) {
                // Writes back only from the focused field: with tag and focusedKey both
                // "Base###Width", the split gives group "Base" and child "Width".
                if (autoSave && valueTextView.getTag().equals(focusedKey)) {
                  String[] keys = focusedKey.split("###");
                  updateChildValue(keys[0], keys[1], s.toString());
                }

                valueTextView.setTextColor(k.getResources().getColor(s.toString().equals("*多种*") ? R.color.special_string_color : R.color.common_main_txt_color));
              }
            };
            valueTextView.addTextChangedListener(valueWatcher);
            // The watcher is stored under a separate tag key, so the next binding can find and
            // remove it, while the plain tag keeps the row key string.
            valueTextView.setTag(R.id.edt_child_value, valueWatcher);
          } else if (valueTextView.isEnabled() && child.valueType == 2) {
            valueTextView.setInputType(InputType.TYPE_NULL);
          }
        } else {
          // Outside edit mode, only the link text is shown, whatever the valueType.
          valueTextAlt.setVisibility(View.VISIBLE);
          valueTextView.setVisibility(View.GONE);
        }

        // Passes child.docInfo on as it is, including when it is null.
        valueTextAlt.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (listener != null) {
              listener.onDocInfoClick(child.docInfo);
            }
          }
        });

        break;
    }
  }

  /**
   * Scans every group whose name equals groupKey and updates every child named childKey, sending
   * one onChildValueUpdated for each match, so duplicate names are all changed. Only the model is
   * changed here; no view is refreshed.
   */
  private void updateChildValue(String groupKey, String childKey, String value) {
    for (com.chad.library.a.a.c.c item : n_2) {
      if (item instanceof CompInfoGroup) {
        CompInfoGroup group = (CompInfoGroup) item;
        if (group.name.equals(groupKey)) {
          List<CompInfoChild> children = group.getSubItems();
          for (CompInfoChild child : children) {
            if (child.name.equals(childKey)) {
              child.value = value;
              if (listener != null) {
                listener.onChildValueUpdated(child);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Group item that reports level 0 and item type 1, with its CompInfoChild rows as sub-items;
   * name must equal each child's groupName for write-back to find it.
   */
  public static class CompInfoGroup extends com.chad.library.a.a.c.a_2<CompInfoChild> implements com.chad.library.a.a.c.c {

    public String name;
    public int level;

    @Override
    public int getLevel() {
      return 0;
    }

    @Override
    public int getItemType() {
      return 1;
    }
  }

  /**
   * Property row with item type 2; groupName and name together form the "###" key used to locate
   * it again in updateChildValue.
   */
  public static class CompInfoChild implements com.chad.library.a.a.c.c {

    public String name;
    public String value;
    public String groupName;
    /**
     * -1 or 1 shows read-only text (1 also gets a white background), 0 allows free typing, and 2
     * is edited through onChildEditRequested.
     */
    public int valueType;
    public boolean expandable;
    public GetProjDocEvent.DocInfo docInfo;
    public int level;
    public int order;

    @Override
    public int getItemType() {
      return 2;
    }
  }
}
