/*
 * Wires the bottom toolbar. init finds the five buttons by resource name and makes this view their
 * click listener. setRole shows the subset of buttons for the role. onClick hands each tap to the
 * single LiveBottomButtonListener.
 */
package com.dorrilio.cordova.agora.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrilio.cordova.agora.GetR;

/**
 * 直播工具按钮: message and gift for an audience (role 1); message, mute video, mute audio and switch
 * camera for a broadcaster (role 2).
 */
public class LiveBottomButtonLayout extends LinearLayout implements View.OnClickListener {
    /**
     * The two mute callbacks receive the tapped view so the listener can change its icon; the
     * other callbacks take no arguments.
     */
    public interface LiveBottomButtonListener {
        void onLiveBottomLayoutShowMessageEditor();

        void onLiveBottomLayoutButtonClick();

        void onLiveBottomLayoutMuteVideoClick(View view);

        void onLiveBottomLayoutMuteAudioClick(View view);

        void onLiveBottomLayoutSwitchCameraClick();
    }

    /**
     * Must be set before the first tap, because onClick calls it without a null check.
     */
    private LiveBottomButtonListener mListener;
    private View mMessageBtn;
    private View mGiftBtn;
    private View mMuteVideoBtn;
    private View mMuteAudioBtn;
    private View mSwitchCameraBtn;

    public LiveBottomButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after the children are inflated and before setRole. A missing id makes findViewById
     * return null, and the loop below then throws NullPointerException.
     */
    public void init() {
        GetR r = new GetR(getContext());
        mMessageBtn = findViewById(r.getId("id", "live_bottom_message"));
        mGiftBtn = findViewById(r.getId("id", "live_bottom_gift"));
        mMuteVideoBtn = findViewById(r.getId("id", "live_bottom_mute_video"));
        mMuteAudioBtn = findViewById(r.getId("id", "live_bottom_mute_audio"));
        mSwitchCameraBtn = findViewById(r.getId("id", "live_bottom_switch_camera"));
        for (View button : new View[]{mMessageBtn, mGiftBtn, mMuteVideoBtn, mMuteAudioBtn, mSwitchCameraBtn}) {
            button.setOnClickListener(this);
        }
    }

    public void setLiveBottomButtonListener(LiveBottomButtonListener listener) {
        mListener = listener;
    }

    public void setRole(int role) {
        // Any role other than 2 gets the audience layout: role 0 and role 1 both hide the three
        // broadcaster buttons and show the gift button.
        int broadcasterOnly = role == 2 ? VISIBLE : GONE;
        mMuteVideoBtn.setVisibility(broadcasterOnly);
        mMuteAudioBtn.setVisibility(broadcasterOnly);
        mSwitchCameraBtn.setVisibility(broadcasterOnly);
        mGiftBtn.setVisibility(role == 2 ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity against the references saved in init. The message button
        // stays visible for every role.
        if (view == mMessageBtn) {
            mListener.onLiveBottomLayoutShowMessageEditor();
        } else if (view == mGiftBtn) {
            mListener.onLiveBottomLayoutButtonClick();
        } else if (view == mMuteVideoBtn) {
            mListener.onLiveBottomLayoutMuteVideoClick(view);
        } else if (view == mMuteAudioBtn) {
            mListener.onLiveBottomLayoutMuteAudioClick(view);
        } else if (view == mSwitchCameraBtn) {
            mListener.onLiveBottomLayoutSwitchCameraClick();
        }
    }
}
