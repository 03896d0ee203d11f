// Stand-in for the toggle library's labeled switch: a platform Switch that reports each flip.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public class LabeledSwitch extends Switch {
    private OnToggledListener onToggledListener;

    public LabeledSwitch(Context context) {
        super(context);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOn(boolean on) {
        setChecked(on);
    }

    public boolean isOn() {
        return isChecked();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        onToggledListener = listener;
    }

    // Taps reach here through toggle(); the super constructor may call it before the field is set.
    @Override
    public void setChecked(boolean checked) {
        boolean flipped = checked != isChecked();
        super.setChecked(checked);
        if (flipped && onToggledListener != null) {
            onToggledListener.onSwitched(this, checked);
        }
    }
}
