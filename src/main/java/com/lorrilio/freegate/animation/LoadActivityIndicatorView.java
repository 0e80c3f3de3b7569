package com.lorrilio.freegate.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner on the connect button, shown until the VPN service first reports its state.
 */
public class LoadActivityIndicatorView extends ProgressBar {
    public LoadActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
