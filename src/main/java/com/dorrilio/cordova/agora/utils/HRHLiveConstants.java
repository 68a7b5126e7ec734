/*
 * Shared beauty settings that the room passes, with enabled true, to setBeautyEffectOptions.
 */
package com.dorrilio.cordova.agora.utils;

import io.agora.rtc.video.BeautyOptions;

public class HRHLiveConstants {
    // 美颜开启时的参数
    public static final BeautyOptions DEFAULT_BEAUTY_OPTIONS =
            new BeautyOptions(BeautyOptions.LIGHTENING_CONTRAST_NORMAL, 0.7f, 0.5f, 0.1f);
}
