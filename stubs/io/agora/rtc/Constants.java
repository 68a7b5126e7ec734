// Stand-in for the Agora RTC SDK 3.4.0 (io.agora.rtc:full-sdk): its engine is native code and a cloud
// service that cannot run here. Only the constants that the project uses, with the SDK's values.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int RENDER_MODE_HIDDEN = 1;
}
