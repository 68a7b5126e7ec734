/*
 * A single shared string constant; the class needs no instances.
 */
package com.dorrilio.cordova.agora;

public class HrhAgoraConstants {
    // 登录消息中的 apptype
    public static final String HRHAPPTYPE = "android";
}
