/*
 * Maps the app bar's scroll offset onto three states and calls onStateChanged only when the state
 * differs from the last one recorded. An offset of 0 is EXPANDED, an absolute offset at or past
 * the total scroll range is COLLAPSED, and anything between is IDLE. Because the state starts as
 * IDLE, an in-between offset on the first callback produces no call.
 */
package com.selroria.mylubancommon.ui.view;

import android.support.design.widget.AppBarLayout;

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
	private AppBarStateChangeListener.State currentState;

	@Override
	public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
		if(offset == 0) {
			if(currentState != AppBarStateChangeListener.State.EXPANDED) {
				this.onStateChanged(appBarLayout, offset, AppBarStateChangeListener.State.EXPANDED);
			}

			this.currentState = AppBarStateChangeListener.State.EXPANDED;
		} else if(Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
			if(currentState != AppBarStateChangeListener.State.COLLAPSED) {
				this.onStateChanged(appBarLayout, offset, AppBarStateChangeListener.State.COLLAPSED);
			}

			this.currentState = AppBarStateChangeListener.State.COLLAPSED;
		} else {
			if(this.currentState != AppBarStateChangeListener.State.IDLE) {
				this.onStateChanged(appBarLayout, offset, AppBarStateChangeListener.State.IDLE);
			}

			this.currentState = AppBarStateChangeListener.State.IDLE;
		}

	}

	public abstract void onStateChanged(AppBarLayout appBarLayout, int offset, AppBarStateChangeListener.State state);

	public AppBarStateChangeListener() {
		this.currentState = AppBarStateChangeListener.State.IDLE;
	}

	public static enum State {
		EXPANDED,
		COLLAPSED,
		IDLE
	}
}
