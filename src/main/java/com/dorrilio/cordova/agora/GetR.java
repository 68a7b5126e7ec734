package com.dorrilio.cordova.agora;

import android.content.Context;

/**
 * 通用资源获取: a resource's id by its type and name, in the app's own package
 */
public class GetR {
    private final Context mContext;

    public GetR(Context context) {
        mContext = context;
    }

    public int getId(String type, String name) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
