/*
 * Popup that shows the user's current location and a list of recommended department names taken
 * from a DynamicGroup. The constructor inflates the layout, fills the location line and binds an
 * adapter over group.list. Row clicks and the close button go through internal listeners that
 * forward to whatever was set by the two setters. Because each callback reads its field at click
 * time and checks it for null, the setters may be called after construction, and clicks before
 * then are ignored.
 */
package com.selroria.libmodulebridge.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroria.libmodulebridge.R;
import com.selroria.libmodulebridge.events.LocationEvent;
import com.selroria.mylubancommon.events.Common;

public class RecommendDeptPopup extends PopupWindow {

	private AdapterView.OnItemClickListener itemClickListener = null;
	private View.OnClickListener clickListener = null;

	/**
	 * Both param and group must be non-null. The province name and group.list are read here
	 * without checks.
	 */
	public RecommendDeptPopup(Context context, LocationEvent.LocationParam param, Common.DynamicGroup group) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View menuView = inflater.inflate(R.layout.popwin_recommend_department, null);
		this.setContentView(menuView);
		// 高度
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 宽度
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 设置外部可点击
		this.setOutsideTouchable(true);
		// 获取焦点
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.RecommendDeptAnimation);

		TextView locationView = (TextView) menuView.findViewById(R.id.tv_location);
		String nowLocation = context.getResources().getString(R.string.recomm_dept_now_location);
        // When province and city carry the same name, the county is shown instead so the name is
        // not repeated. For example province "A", city "A", county "B" gives the prefix followed
        // by "AB", otherwise province then city.
        if (param.provinceName.equals(param.cityName)){
            locationView.setText(nowLocation + param.provinceName + param.countyName);
        }else {
            locationView.setText(nowLocation + param.provinceName + param.cityName);
        }

		Button button = (Button) menuView.findViewById(R.id.btn_recommend_dept_close);

		ListView lv = (ListView) menuView.findViewById(R.id.lv_recommend_dept);
		lv.setAdapter(new RecommendDeptAdapter(context, group));
		// Delegates instead of passing itemClickListener directly, because that field may still be
		// null or be replaced later.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (null != itemClickListener) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});

		// The close button does not dismiss the popup itself; closing is left to the listener
		// given to setCloseClickListener.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != clickListener) {
					clickListener.onClick(v);
				}
			}
		});
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setCloseClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
	}

	/**
	 * Reads count, items and names straight from group.list on each call, so the list must not
	 * change without the list view being refreshed. Item ids are just positions.
	 */
	protected class RecommendDeptAdapter extends BaseAdapter {

		private final Context context;
		private final Common.DynamicGroup group;
		private final LayoutInflater inflater;

		public RecommendDeptAdapter(Context context, Common.DynamicGroup group) {
			this.context = context;
			this.group = group;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return group.list.size();
		}

		@Override
		public Object getItem(int i) {
			return group.list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int p, View v, ViewGroup parent) {
			DeptItemHolder holder;
			// Recycles convertView. A new row is inflated once and its TextView cached in a tag
			// holder, so reused rows skip the lookup.
			if (v == null) {
				v = inflater.inflate(R.layout.listitem_recommend_dept, null);
				holder = new DeptItemHolder();
				holder.nameView = (TextView) v.findViewById(R.id.tv_recommend_dept_name);
				v.setTag(holder);
			} else {
				holder = (DeptItemHolder) v.getTag();
			}
			holder.nameView.setText(group.list.get(p).name);
			return v;
		}

		private class DeptItemHolder {
			TextView nameView;
		}
	}
}
