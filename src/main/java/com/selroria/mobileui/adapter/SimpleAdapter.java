/*
 * Builds BaseListAdapter holders with AdapterHelper. The layout comes from viewTypeDelegate for
 * each item, or from the single layoutResId when there is no delegate. AdapterHelper.get reuses
 * the recycled view's helper when the layouts match.
 */
package com.selroria.mobileui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class SimpleAdapter<T> extends BaseListAdapter<T, AdapterHelper> {

  public SimpleAdapter(Context context, int layoutResId, List<T> data) {
    super(context, layoutResId, data);
  }


  @Override
  protected AdapterHelper newHolder(int position, View convertView, ViewGroup parent) {
    if (viewTypeDelegate != null) {
      int layoutId = viewTypeDelegate.getLayoutId(position, data.get(position));
      return AdapterHelper.get(context, convertView, parent, layoutId, position);
    }
    return AdapterHelper.get(context, convertView, parent, layoutResId, position);
  }

}
