// Stand-in for the switch icon library: an ImageView with an enabled flag, drawn faded
// when disabled.
package com.github.zagum.switchicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwitchIconView extends ImageView {
    private boolean iconEnabled;

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
    }

    /** Flips the enabled flag. */
    public void switchState() {
        iconEnabled = !iconEnabled;
        showState();
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    private void showState() {
        setAlpha(iconEnabled ? 1f : 0.4f);
    }
}
