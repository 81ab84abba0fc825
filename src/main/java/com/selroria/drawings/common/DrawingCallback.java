package com.selroria.drawings.common;

import android.graphics.Point;

public interface DrawingCallback {
	// when a point is picked
	void onPointPicked(DrawingDefine.DwgPoint pt);

	// when a point is moved
	void onPointMoved(DrawingDefine.DwgPoint ptDisp);

	// when the current mode needs to be reset
	void onReset();

	void onMeasureUpdated(DrawingDefine.MeasureInfo mesInfo);

	void onTextMarkerSelected(DrawingDefine.MakerText txtMarker);

	/**
	 * pt has integer coordinates, and isLongTap tells a long press from a short tap.
	 */
	void onMarkerTouched(DrawingDefine.MakerText txtMarker, boolean isLongTap, Point pt);

	void onPushpinTouched(String desc, boolean isLongTap, Point pt);
}
