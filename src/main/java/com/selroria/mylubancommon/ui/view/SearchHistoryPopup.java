/*
 * Shows a list of strings in a drop-down popup under an anchor view and reports the tapped
 * position through OnHistoryClickListener. The content view is inflated once in the constructor.
 * showHistory builds the adapter on its first call and only refreshes it afterwards, so later
 * calls keep showing the list object passed first. PopupStateListener is told when the popup shows
 * and when it is dismissed.
 */
package com.selroria.mylubancommon.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selroria.mylubancommon.R;

import java.util.List;

public class SearchHistoryPopup extends PopupWindow {
	protected HistoryAdapter adapter;
	protected ListView listView;
	protected Context context;
	protected SearchHistoryPopup.PopupStateListener popupListener;
	protected SearchHistoryPopup.OnHistoryClickListener itemClickListener;

	public SearchHistoryPopup(Context context, int width, int height) {
		super(width, height);
		this.context = context;
		this.setContentView(this.createContentView());
		this.setAnimationStyle(R.style.ListPopWinAnimation);
		// With a background drawable set and outside touch enabled, a tap outside the popup
		// dismisses it.
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setOutsideTouchable(true);
		// The popup can work alongside the soft keyboard, and the window resizes when the keyboard
		// opens.
		this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void setPopupListener(SearchHistoryPopup.PopupStateListener popupListener) {
		this.popupListener = popupListener;
	}

	public void setItemClickListener(SearchHistoryPopup.OnHistoryClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void showAsDropDown(View anchor) {
		// From API 24, the height becomes the space from the anchor's bottom edge to the bottom of
		// the display. A 1920px display with the anchor ending at 300px gives 1620px.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Rect rect = new Rect();
			anchor.getGlobalVisibleRect(rect);
			this.setHeight(anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom);
		}

		super.showAsDropDown(anchor);
	}

	public void showHistory(View anchor, List<String> list) {
		// A null list does nothing: the popup is not shown and no listener is called.
		if(list != null) {
			if(this.adapter == null) {
				this.adapter = new HistoryAdapter(list, this.context);
				this.listView.setAdapter(this.adapter);
			} else {
				this.adapter.notifyDataSetChanged();
			}

			this.showAsDropDown(anchor);
			if(this.popupListener != null) {
				this.popupListener.onShow();
			}

			// Set on every show, replacing the previous dismiss listener.
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					if(SearchHistoryPopup.this.popupListener != null) {
						SearchHistoryPopup.this.popupListener.onDismiss();
					}

				}
			});
		}

	}

	protected View createContentView() {
		View view = LayoutInflater.from(this.context).inflate(R.layout.popwin_search_history, null);
		this.listView = (ListView) view.findViewById(R.id.lv_search_history);
		// Tapping this view closes the popup, which also triggers the dismiss callback.
		view.findViewById(R.id.v_search_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchHistoryPopup.this.dismiss();
			}
		});
		return view;
	}

	protected class HistoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> items;

		public HistoryAdapter(List<String> items, Context context) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SearchHistoryPopup.HistoryAdapter.ViewHolder holder;
			// Rows are recycled, and the ViewHolder stored in the tag saves repeated findViewById
			// calls.
			if(convertView == null) {
				holder = new SearchHistoryPopup.HistoryAdapter.ViewHolder();
				convertView = this.inflater.inflate(R.layout.listitem_search_history, null);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_search_history);
				convertView.setTag(holder);
			} else {
				holder = (SearchHistoryPopup.HistoryAdapter.ViewHolder) convertView.getTag();
			}

			holder.textView.setText(this.items.get(position));
			// Set again on every bind, so a recycled row reports its current position rather than
			// the one it was first built for.
			holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(SearchHistoryPopup.this.itemClickListener != null) {
						SearchHistoryPopup.this.itemClickListener.onItemSelected(position);
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}
	}

	public interface OnHistoryClickListener {
		void onItemSelected(int position);
	}

	public interface PopupStateListener {
		void onShow();

		void onDismiss();
	}
}
