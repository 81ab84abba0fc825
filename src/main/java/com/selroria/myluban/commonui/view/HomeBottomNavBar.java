/*
 * Shows the home screen's four-tab bottom bar and reports each tap to a single TabClickListener as
 * that tab's layout id. The host marks the current tab with setFragmentType, which selects the tab
 * matching the value and deselects the others. Construction registers the view with the default
 * EventBus: a posted DyEventBean hides the dynamic tab's dot, and releaseEventBus undoes the
 * registration. Activity results are handed on to the embedded quick entry view.
 */
package com.selroria.myluban.commonui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.myluban.R;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.mylubancommon.commondata.DyEventBean;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.util.AppPackageUtils;

import de.greenrobot.event.EventBus;

public class HomeBottomNavBar extends RelativeLayout {
	private RelativeLayout homeTab;
	private RelativeLayout dynamicTab;
	private RelativeLayout friendTab;
	private RelativeLayout settingTab;
    private View dyPointView;
	
	private EventBus eventBus;

	public HomeBottomNavBar(Context context) {
		super(context);
		initViews(context);
	}

	public HomeBottomNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public HomeBottomNavBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
    public interface TabClickListener {
        void onTabClick(int id);
    }

    /**
     * Set this before any tab can be tapped, since the tab click handlers call it directly.
     */
    public TabClickListener tabClickListener;
    QuickEntryImageView quickEntryView;

    public void setOnTabClickListener(TabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setFragmentType(HomeActivity.FragmentType fragmentType) {
	    // Each tab is compared with the value on its own, so a value outside these four clears the
	    // selection on all tabs.
	    homeTab.setSelected(fragmentType == HomeActivity.FragmentType.FRAGMENT_HOME);
	    dynamicTab.setSelected(fragmentType == HomeActivity.FragmentType.FRAGMENT_DYNAMIC);
	    friendTab.setSelected(fragmentType == HomeActivity.FragmentType.FRAGMENT_FRIEND);
	    settingTab.setSelected(fragmentType == HomeActivity.FragmentType.FRAGMENT_SETTING);
    }

    public void setDyPointVisible(boolean visible) {
        if (dyPointView!= null){
            // INVISIBLE rather than GONE keeps the dot's space inside the tab.
            dyPointView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

	/**
	 * 初始化控件
	 */
	private void initViews(Context context) {
        eventBus = EventBus.getDefault();
        // From here the bus holds this view until releaseEventBus runs. EventBus finds
        // onEventMainThread by its name, so that method must keep its name and public signature.
        eventBus.register(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_home_bottom_bar, this);
		
		homeTab = (RelativeLayout) view.findViewById(R.id.tab_home);
		dynamicTab = (RelativeLayout) view.findViewById(R.id.tab_dynamic);
		friendTab = (RelativeLayout) view.findViewById(R.id.tab_friend);
		settingTab = (RelativeLayout) view.findViewById(R.id.tab_setting);
        dyPointView = view.findViewById(R.id.red_point_dynamic);
        quickEntryView = (QuickEntryImageView) view.findViewById(R.id.quick_entry_image_view);

        homeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the layout id, e.g. R.id.tab_home, and must compare it against
                // the same R.id values.
                tabClickListener.onTabClick(R.id.tab_home);
            }
        });

        dynamicTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClickListener.onTabClick(R.id.tab_dynamic);
            }
        });

        friendTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClickListener.onTabClick(R.id.tab_friend);
            }
        });

        settingTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClickListener.onTabClick(R.id.tab_setting);
            }
        });
        TextView tvFriend = (TextView) view.findViewById(R.id.tv_friend);
        // The label of the friend tab depends on the product type: enterprise builds show one
        // text, and every other type shows the other.
        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE){
            tvFriend.setText("通讯录");
        }else{
            tvFriend.setText("好友");
        }
	}

	public void releaseEventBus() {
        eventBus.unregister(this);
    }

    /**
     * Any DyEventBean hides the dot, whatever it contains. Delivery on the main thread is what
     * lets this touch the view directly.
     */
    public void onEventMainThread(DyEventBean eventBean) {
        setDyPointVisible(false);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity has to call this from its own onActivityResult. The three values pass
        // through to the quick entry view unchanged.
        quickEntryView.onActivityResult(requestCode, resultCode, data);
    }
}
