// Stand-in for the Agora RTC SDK 3.4.0 (io.agora.rtc:full-sdk): the beauty effect's settings.
package io.agora.rtc.video;

public class BeautyOptions {
    /**
     * The SDK also has LIGHTENING_CONTRAST_LOW and LIGHTENING_CONTRAST_HIGH; this stub has
     * neither.
     */
    public static final int LIGHTENING_CONTRAST_NORMAL = 1;

    public int lighteningContrastLevel;
    public float lighteningLevel;
    public float smoothnessLevel;
    public float rednessLevel;

    public BeautyOptions(int contrastLevel, float lightening, float smoothness, float redness) {
        this.lighteningContrastLevel = contrastLevel;
        this.lighteningLevel = lightening;
        this.smoothnessLevel = smoothness;
        this.rednessLevel = redness;
    }

    @Override
    public String toString() {
        return "BeautyOptions(" + lighteningContrastLevel + ", " + lighteningLevel + ", " + smoothnessLevel + ", " + rednessLevel + ")";
    }
}
