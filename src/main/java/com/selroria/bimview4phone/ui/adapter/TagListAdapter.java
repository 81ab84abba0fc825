/*
 * Lists tags through SimpleAdapter and shows a checked image for each tag that is in the selected
 * list. Each row's edit and delete buttons pass the tag to OnTagActionListener when one is set.
 * filter rebuilds the shown data from a full tag list supplied by the caller and stores the
 * lowercased query. convert then uses that query to colour the first match in each tag name.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagListAdapter extends SimpleAdapter<GetTagListEvent.TagInfo> {

  private OnTagActionListener listener;

  private String keyword;

  private List<GetTagListEvent.TagInfo> selectedTags = new ArrayList<>();

  public TagListAdapter(Context context, int layoutId, List<GetTagListEvent.TagInfo>
      allTags, List<GetTagListEvent.TagInfo> selectedTags) {
    super(context, layoutId, allTags);
    // The caller's list object replaces the initial empty list, so changes to the selection made
    // there show on the next bind.
    this.selectedTags = selectedTags;
  }

  public void setListener(OnTagActionListener listener) {
    this.listener = listener;
  }

  @Override
  protected void convert(AdapterHelper helper, final GetTagListEvent.TagInfo tag) {
    ImageView selectedView = (ImageView) helper.getView(R.id.label_check);
    final TextView labelView = (TextView) helper.getView(R.id.label_tv);
    // The plain name stays when the keyword is set but not found, since highlight then leaves the
    // text alone.
    labelView.setText(tag.tagName);
    highlight(labelView, keyword, tag.tagName);

    // Membership is decided by TagInfo's equals.
    if (selectedTags.contains(tag)) {
      selectedView.setImageResource(R.drawable.pictures_selected);
    } else {
      selectedView.setImageResource(R.drawable.picture_unselected);
    }

    helper.setOnClickListener(R.id.edit, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onEdit(tag);
        }
      }
    });

    helper.setOnClickListener(R.id.delete, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onDelete(tag);
        }
      }
    });
  }

  /**
   * The text must be non-null. Filtering works on a copy, so the caller's allTags list is never
   * changed by the removals. Empty text keeps every tag. For example, "Wall" becomes the keyword
   * "wall", which keeps "Curtain wall" and drops "Door".
   */
  public void filter(String text, List<GetTagListEvent.TagInfo> allTags) {
    List<GetTagListEvent.TagInfo> filteredList = new ArrayList<>();
    filteredList.addAll(allTags);
    keyword = text.toLowerCase();
    Iterator<GetTagListEvent.TagInfo> iterator = filteredList.iterator();
    while (iterator.hasNext()) {
      GetTagListEvent.TagInfo tagInfo = iterator.next();
      if (!TextUtils.isEmpty(keyword) &&
          !tagInfo.tagName.toLowerCase().contains(keyword)) {
        iterator.remove();
      }
    }
    // Swaps the adapter's data for the filtered copy.
    replaceData(filteredList);
  }

  /**
   * Only the first case-insensitive occurrence is coloured, with each part HTML-escaped before the
   * font tag is added. For example, "Steel" with the keyword "ee" splits at 2 and 4 into "St", a
   * coloured "ee" and then "l".
   */
  private void highlight(TextView textView, String keyword, String text) {
    if (keyword == null || keyword.isEmpty()) {
      textView.setText(text);
      return;
    }
    String lowerText = text.toLowerCase();
    String lowerKeyword = keyword.toLowerCase();
    if (lowerText.contains(lowerKeyword)) {
      int startPos = lowerText.indexOf(lowerKeyword);
      int endPos = startPos + lowerKeyword.length();
      Spanned spanned = Html.fromHtml(
          TextUtils.htmlEncode(text.substring(0, startPos)) +
              "<font color=#FF3F71>" +
              TextUtils.htmlEncode(text.substring(startPos, endPos)) + "</font>" +
              TextUtils.htmlEncode(text.substring(endPos, text.length())));
      textView.setText(spanned);
    }
  }

  public interface OnTagActionListener {
    void onEdit(GetTagListEvent.TagInfo info);

    void onDelete(GetTagListEvent.TagInfo info);
  }
}
