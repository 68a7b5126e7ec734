// Stand-in for the Agora RTC SDK 3.4.0 (io.agora.rtc:full-sdk): the video encoder settings, at the
// SDK's defaults (no encoder runs here).
package io.agora.rtc.video;

public class VideoEncoderConfiguration {
}
