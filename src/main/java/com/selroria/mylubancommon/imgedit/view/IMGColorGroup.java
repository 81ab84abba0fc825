package com.selroria.mylubancommon.imgedit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Group of IMGColorRadio swatches; the checked one gives the pen colour.
 */
public class IMGColorGroup extends RadioGroup {

    public IMGColorGroup(Context context) {
        super(context);
    }

    public IMGColorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colour of the checked swatch, or white when none is checked.
     */
    public int getCheckColor() {
        IMGColorRadio radio = (IMGColorRadio) findViewById(getCheckedRadioButtonId());
        return radio != null ? radio.getColor() : 0xFFFFFFFF;
    }
}
