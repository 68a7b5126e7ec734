/*
 * Builds the gift picker: one radio button per entry of live_gift_names, labelled through
 * live_gift_item with that name and the price at the same index of live_gift_prices. On send it
 * reports the checked entry's name, index and price; on cancel it reports only the cancel.
 */
package com.dorrilio.cordova.agora.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorrilio.cordova.agora.GetR;

/**
 * 礼物面板: the gifts (name and price), the first chosen at the start, with send and cancel.
 */
public class GiftActionSheet extends AbstractActionSheet {
    public interface GiftActionSheetListener extends AbsActionSheetListener {
        void onActionSheetGiftSend(String name, int position, int price);

        void onActionSheetGiftCancel();
    }

    public GiftActionSheet(Context context) {
        super(context);
        GetR r = new GetR(context);
        LayoutInflater.from(context).inflate(r.getId("layout", "action_sheet_gift"), this, true);
        String[] names = getResources().getStringArray(r.getId("array", "live_gift_names"));
        int[] prices = getResources().getIntArray(r.getId("array", "live_gift_prices"));
        RadioGroup group = findViewById(r.getId("id", "gift_group"));
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(context);
            // RadioGroup tracks the checked state by view id, so each created button needs its own
            // id.
            button.setId(View.generateViewId());
            button.setText(context.getString(r.getId("string", "live_gift_item"), names[i], prices[i]));
            group.addView(button);
        }
        // Needs at least one gift: with an empty name array, getChildAt(0) is null and this line
        // throws.
        group.check(group.getChildAt(0).getId());
        findViewById(r.getId("id", "gift_send")).setOnClickListener(view -> {
            // The checked button's index among the group's children is the gift position, which
            // holds while the group contains only these buttons; picking the second button gives
            // position 1.
            int position = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
            ((GiftActionSheetListener) mListener).onActionSheetGiftSend(names[position], position, prices[position]);
        });
        findViewById(r.getId("id", "gift_cancel")).setOnClickListener(
                view -> ((GiftActionSheetListener) mListener).onActionSheetGiftCancel());
    }
}
