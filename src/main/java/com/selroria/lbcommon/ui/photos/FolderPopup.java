/*
 * Shows a list of photo folders in a popup anchored to a view, each row with the folder's name,
 * its cover image and its item count. initViews attaches the list adapter and initData attaches
 * the click handler, which reads listView, so initViews must run first. A tap passes the
 * PhotoFolder at that row to the FolderSelectListener, if one is set.
 */
package com.selroria.lbcommon.ui.photos;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selroria.lbcommon.R;
import com.selroria.lubanmobile.image.AsyncImageLoader;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mobileui.widget.BasePopWin;

import java.util.List;

public class FolderPopup extends BasePopWin<PhotoFolder>
{
	private ListView listView;

	/**
	 * Each popup has its own loader, and every row's cover request goes through it.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	private FolderSelectListener listener;

	public FolderPopup(int width, int height, List<PhotoFolder> items, View anchorView)
	{
		super(anchorView, width, height, true, items);
		
		imageLoader.setPlaceholders(R.drawable.download_faild_small,R.drawable.download_faild_small);
	}

	@Override
	public void initExtras(Object... params)
	{

	}

	@Override
	public void initViews()
	{
		listView = (ListView) findViewById(R.id.id_list_dir);
		listView.setAdapter(new SimpleAdapter<PhotoFolder>(context, R.layout.list_dir_item, items)
		{
			@Override
			protected void convert(AdapterHelper holder, PhotoFolder item)
			{
				holder.setText(R.id.id_dir_item_name, item.name);
				ImageView imageView = (ImageView) holder.getView(R.id.id_dir_item_image);

				imageLoader.load(item.coverPath, imageView, 200, 200);
				// The count is shown in parentheses, so a folder with 12 items shows "(12)".
				holder.setText(R.id.id_dir_item_count, String.format("(%d)", item.count));
			}
		});
	}
	
	public void setListener(FolderSelectListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void initData()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Taps made before setListener is called are ignored.
				if (listener != null)
				{
					// items is the same list handed to the adapter, so the row position indexes it
					// directly.
					listener.onFolderSelected(items.get(position));
				}
			}
		});
	}

	@Override
	public void initListeners()
	{

	}
	
	public interface FolderSelectListener {
		void onFolderSelected(PhotoFolder folder);
	}

}
