/*
 * Feeds the chat ListView. Each row is the item_live_message layout, looked up by name through
 * GetR and filled with the message's nickname and text. A gift message (type 2) has its text
 * rebuilt from the gift name array and the live_gift_message format.
 */
package com.dorrilio.cordova.agora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrilio.cordova.agora.utils.HRHLiveMessage;

import java.util.List;

/**
 * 聊天列表: a row shows the nickname and the content; a gift message names its gift.
 */
public class Adapter_HRHLiveMessage extends BaseAdapter {
    private final Context mContext;
    private final List<HRHLiveMessage> mMessages;
    private final GetR mR;

    public Adapter_HRHLiveMessage(Context context, List<HRHLiveMessage> messages) {
        mContext = context;
        mMessages = messages;
        mR = new GetR(context);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from ListView is reused; both TextViews are rewritten below, so nothing
        // from the earlier message is left in the row.
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mR.getId("layout", "item_live_message"), parent, false);
        HRHLiveMessage message = mMessages.get(position);
        String content = message.getContent();
        if (message.getMessageType() == 2) {
            String[] gifts = mContext.getResources().getStringArray(mR.getId("array", "live_gift_names"));
            // Content must be a decimal index into live_gift_names: content "1" picks gifts[1] and
            // fills it into live_gift_message. Non-numeric text makes parseInt throw, and an index
            // past the array end throws too.
            content = mContext.getString(mR.getId("string", "live_gift_message"), gifts[Integer.parseInt(content)]);
        }
        ((TextView) row.findViewById(mR.getId("id", "live_message_nickname"))).setText(message.getNickName());
        ((TextView) row.findViewById(mR.getId("id", "live_message_content"))).setText(content);
        return row;
    }
}
