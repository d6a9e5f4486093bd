package com.calbetec.calbetec.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.calbetec.calbetec.AutoCompleteTextView.TokenCompleteTextView;
import com.calbetec.calbetec.classes.Friend;

/**
 * Contact input of the invite screen: each chosen friend shows as a rounded chip with the name.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Friend> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Friend friend) {
        float density = getResources().getDisplayMetrics().density;
        TextView chip = new TextView(getContext());
        chip.setText(friend.name);
        chip.setTextColor(Color.WHITE);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) (6 * density);
        chip.setPadding(2 * padding, padding, 2 * padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0x3F, 0x7F, 0xBF));
        background.setCornerRadius(14 * density);
        chip.setBackground(background);
        return chip;
    }

    /**
     * Only contacts from the list become tokens: typed text that matches none adds nothing.
     */
    @Override
    protected Friend defaultObject(String completionText) {
        return null;
    }
}
