package com.dorrilio.cordova.agora.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 消息编辑器: holds the message's EditText and send button.
 */
public class LiveMessageEditLayout extends LinearLayout {
    public LiveMessageEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
