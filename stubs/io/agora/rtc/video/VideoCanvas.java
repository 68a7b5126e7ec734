// Stand-in for the Agora RTC SDK 3.4.0 (io.agora.rtc:full-sdk): where the engine renders one user's video.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "VideoCanvas(uid=" + uid + ", renderMode=" + renderMode + ")";
    }
}
