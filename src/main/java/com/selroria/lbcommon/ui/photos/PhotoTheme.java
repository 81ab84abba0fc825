/*
 * Picks the photo picker's icons, bar background and accent color from the current session's login
 * status, building a new ThemeStyle on each call. Statuses 27 and 28 share one set, 34 gets
 * another, and any other value gets a ThemeStyle whose fields all stay -1. Callers such as
 * PhotoGridAdapter then receive -1 as a resource id.
 */
package com.selroria.lbcommon.ui.photos;

import android.graphics.Color;

import com.selroria.lbcommon.R;
import com.selroria.lbcommon.manager.SessionManager;

public class PhotoTheme {

    public static ThemeStyle getTheme(){
        // theme depends on the current login type
        switch (SessionManager.getInstance().getLoginStatus()) {
            case 27:
            case 28:
                return new ThemeStyle(R.drawable.topbar_back_selector, R.drawable.topbar_bg2,
                        R.drawable.pictures_selected, R.drawable.picture_unselected,
                        Color.parseColor("#5c58f9"), R.drawable.arrow_up_purple, R.drawable.arrow_down_purple);
            case 34:
                // The second argument here is an R.color id, while the other branch passes an
                // R.drawable, so code reading barBackground has to accept either kind of resource.
                return new ThemeStyle(R.drawable.topbar_back_selector_boss, R.color.topbar_bg_boss,
                        R.drawable.pictures_selected_boss,
                        R.drawable.pictures_unselected_boss,
                        Color.parseColor("#d5253a"),
                        R.drawable.arrow_up_purple, R.drawable.arrow_down_purple);
        }

        return new ThemeStyle();
    }

	public static class ThemeStyle {
		public int backIcon = -1;
		public int barBackground = -1;
		public int selectedIcon = -1;
		public int unselectedIcon = -1;
		public int accentColor = -1;
        public int arrowUpIcon = -1;
        public int arrowDownIcon = -1;

        public ThemeStyle() {}

		public ThemeStyle(int backIcon, int barBackground, int selectedIcon, int unselectedIcon, int accentColor, int arrowUpIcon, int arrowDownIcon) {
			this.backIcon = backIcon;
			this.barBackground = barBackground;
			this.selectedIcon = selectedIcon;
			this.unselectedIcon = unselectedIcon;
			this.accentColor = accentColor;
            this.arrowUpIcon = arrowUpIcon;
            this.arrowDownIcon = arrowDownIcon;
		}
	}
}
