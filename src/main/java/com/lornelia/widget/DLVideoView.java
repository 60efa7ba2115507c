/*
 * Subclasses VideoView without adding behaviour; each constructor hands its arguments straight to
 * the matching VideoView constructor.
 */
package com.lornelia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of the launcher's video ad.
 */
public class DLVideoView extends VideoView {

    public DLVideoView(Context context) {
        super(context);
    }

    public DLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
