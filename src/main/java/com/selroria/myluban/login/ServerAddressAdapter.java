/*
 * Binds a list of cloud server address strings to list rows and shows each one as the name
 * LoginActivity.mapCloudServerName returns for it; rows are recycled through a view holder kept in
 * each row's tag.
 */
package com.selroria.myluban.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selroria.myluban.R;

import java.util.List;

/** 
 * 
* @Description:云端地址适配器 
 */
public class ServerAddressAdapter extends BaseAdapter {

	private List<String> mAddresses;
	private Context mContext;
	private LayoutInflater mInflater;

	public ServerAddressAdapter(Context context,  List<String> list) {
		this.mContext = context;
		this.mAddresses = list;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private class ViewHolder {
		TextView addressText;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of throwing.
		return mAddresses == null ? 0 : mAddresses.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder holder = null;
		// A new row is inflated and its text view cached in the tag only once; a recycled row
		// reuses the cached holder and skips the findViewById lookup.
		if (view == null) {
			view = mInflater.inflate(R.layout.server_address_item, null);
			holder = new ViewHolder();
			
			holder.addressText = (TextView) view.findViewById(R.id.server_address_item_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.addressText.setText(LoginActivity.mapCloudServerName(this.mAddresses.get(i)));
		
		return view;
	}

}
