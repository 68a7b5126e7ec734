package com.dorrilio.cordova.agora.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The base of the sheets that the room shows in its action sheet dialog, at the bottom of the screen.
 */
public abstract class AbstractActionSheet extends LinearLayout {
    public interface AbsActionSheetListener {
    }

    protected AbsActionSheetListener mListener;

    public AbstractActionSheet(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
    }

    public void setActionSheetListener(AbsActionSheetListener listener) {
        mListener = listener;
    }
}
