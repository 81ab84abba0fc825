package com.selroria.mylubancommon.ui.view.date;

public interface OnWheelChangedListener {
    /**
     * Called when the wheel's current item changes from oldValue to newValue (item indices).
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
