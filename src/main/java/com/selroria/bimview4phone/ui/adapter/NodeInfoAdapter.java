/*
 * Binds a list of project node records to list rows that show a thumbnail, the node name, and
 * floor and elevation text unless the node type is 112. Each row's detail icon builds a LabelPanel
 * for that node inside the hosting Activity's pro_navigation layout. The static selectedNpid and
 * navigating fields are shared by every instance and gate that click. setSearchKey only affects
 * rows bound after it is called, because highlightName reads the key during getView.
 * getNavigationView returns the last panel built, or null before any successful click.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjNodeListEvent;
import com.selroria.bimview4phone.ui.view.LabelPanel;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class NodeInfoAdapter extends BaseAdapter {
	
	/**
	 * Held by reference, so getCount and getItem read the caller's list directly.
	 */
	private List<GetProjNodeListEvent.NodalPointBVMInfo> nodes;
	private LayoutInflater inflater;
	/**
	 * Cast to Activity in the click handler, so it must be an Activity.
	 */
	Context context;
	private Integer nodeType;
    /**
     * Static: the npid of the node whose panel was last opened, shared by all instances; each
     * constructor resets it to "".
     */
    public static String selectedNpid;
	/**文件图标的下载设置*/
	private DisplayImageOptions imageOptions;
	/**
	 * Static: in this class it is only set, from the result of LabelPanel.show() in the click
	 * handler.
	 */
	public static boolean navigating = false;
    /**
     * Null or empty means names are shown without highlighting.
     */
    private String searchKey;
    private LabelPanel navigationView;

    public NodeInfoAdapter(Context context, List<GetProjNodeListEvent.NodalPointBVMInfo> nodes,Integer nodeType) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.nodes = nodes;
        // Clears the shared selection, so a fresh adapter lets any node be opened again.
        selectedNpid = "";
        this.nodeType = nodeType;
        imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_70x70,R.drawable.default_myluban_70x70);
    }
	
	@Override
	public int getCount() {
		return nodes.size();
	}

	@Override
	public Object getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids change when the list changes.
		return position;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final NodeViewHolder viewHolder;
		// Inflates once per recycled row and caches the child views in the tag, so later binds
		// skip findViewById.
		if (convertView == null) {
			viewHolder = new NodeViewHolder();
			convertView = inflater.inflate(R.layout.listitem_node_info, null);
			viewHolder.picView = (ImageView) convertView.findViewById(R.id.iv_node_pic);
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.tv_node_name);
			viewHolder.floorView = (TextView)convertView.findViewById(R.id.tv_level);
			viewHolder.heightView = (TextView)convertView.findViewById(R.id.level_hight);
			viewHolder.detailIcon = (ImageView)convertView.findViewById(R.id.node_detail_ic);

			convertView.setTag(viewHolder);          		
		}else{
			viewHolder = (NodeViewHolder) convertView.getTag();
		}

		GetProjNodeListEvent.NodalPointBVMInfo item = (GetProjNodeListEvent.NodalPointBVMInfo) getItem(position);
		viewHolder.nameView.setText(item.name);
		// Node type 112 hides the floor and elevation lines; every other type fills them from the
		// item.
		if(nodeType==112){
			viewHolder.floorView.setVisibility(View.GONE);
			viewHolder.heightView.setVisibility(View.GONE);
			
		}else{
			viewHolder.floorView.setText("楼层: "+item.floor);
			viewHolder.heightView.setText("标高: "+item.level+"mm");
		}
		
		final String npid = item.npid;
        final GetProjNodeListEvent.ProjectBVMFileInfo smallPicFileInfo = item.smallPicFileInfo;
        // Without thumbnail info, a null source is displayed with the default drawable set.
        if (item.smallPicFileInfo == null && smallPicFileInfo == null) {
            ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.default_myluban_70x70);
            ImageLoaderHelper.getInstance().display((ImageLoaderHelper.ImageSource) null, viewHolder.picView, imageOptions);
        } else {
            ImageLoaderHelper.ImageSource imageSource = ImageLoaderHelper.getInstance().buildSource(smallPicFileInfo.fileUUID,
                    smallPicFileInfo.downloadURL);
            ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.default_myluban_70x70);
            // The scale type keeps the small placeholder centred while loading, on failure or on
            // cancel, and fits the loaded bitmap with CENTER_INSIDE.
            ImageLoaderHelper.getInstance().display(imageSource, viewHolder.picView, imageOptions, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                    viewHolder.picView.setScaleType(ImageView.ScaleType.CENTER);
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    viewHolder.picView.setScaleType(ImageView.ScaleType.CENTER);
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    viewHolder.picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                    viewHolder.picView.setScaleType(ImageView.ScaleType.CENTER);
                }
            });
        }

		// Reassigned on every bind so the handler captures this row's npid and position, not those
		// of the row the view was recycled from.
		viewHolder.detailIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // For example, with selectedNpid "A", tapping node "A" does nothing; tapping node
                // "B" while navigating is true also does nothing.
                if (!selectedNpid.equals(npid) && !navigating) {
                    DensityUtil.hideSoftInput((Activity) context);
                    navigationView = new LabelPanel(context,
                            (RelativeLayout) ((Activity) context).findViewById(R.id.pro_navigation),
                            nodes.get(position), nodeType);
                    boolean success = navigationView.show();
                    // A failed show leaves navigating false, but selectedNpid is still set, so the
                    // same node is ignored until another one is chosen.
                    navigating = success;
                    selectedNpid = npid;
                    if (!success) {
                        Toast.makeText(context, "没有节点详情", Toast.LENGTH_LONG).show();
                    }
                }
			}
		});
        // Runs after the plain name is set so it can replace it with a highlighted copy.
        highlightName(viewHolder, item.name);
		return convertView;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}
	
	class NodeViewHolder {
		private ImageView picView;
		private TextView nameView;
		private TextView floorView;
		private TextView heightView;
		private ImageView detailIcon;
	}

    /**
     * Colours the first case-insensitive match of searchKey; for example, name "Beam-01" with key
     * "AM" colours indices 2 to 4. With no match, the plain name set in getView stays.
     */
    private void highlightName(NodeViewHolder viewHolder, String name) {
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        if (searchKey != null && !searchKey.isEmpty()) {
            String textLCase = name.toLowerCase();
            String searchLCase = searchKey.toLowerCase();
            if (textLCase.contains(searchLCase)) {
                int start = textLCase.indexOf(searchLCase);
                int len = searchLCase.length();
                int end = start + len;
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3F71")), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.nameView.setText(builder);
            }
        } else {
            viewHolder.nameView.setText(builder);
        }
    }

    public LabelPanel getNavigationView() {
        return navigationView;
    }

}
