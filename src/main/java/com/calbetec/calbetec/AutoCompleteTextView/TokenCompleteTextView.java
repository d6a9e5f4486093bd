package com.calbetec.calbetec.AutoCompleteTextView;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

/**
 * The app's token ("chip") input: the TokenAutoComplete library view, plus switching its
 * suggestion dropdown off and clearing the text being typed. The nested TokenListener,
 * TokenClickStyle and TokenDeleteStyle are the library's.
 */
public abstract class TokenCompleteTextView<T> extends com.tokenautocomplete.TokenCompleteTextView<T> {

    private boolean mShowFilterDropdown = true;

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With false, typing still filters the adapter but no suggestion dropdown opens.
     */
    public void showFilterDropdown(boolean show) {
        mShowFilterDropdown = show;
        if (!show) {
            dismissDropDown();
        }
    }

    @Override
    public void showDropDown() {
        if (mShowFilterDropdown) {
            super.showDropDown();
        }
    }

    /**
     * Removes the text typed after the tokens; the tokens stay.
     */
    public void clearText() {
        Editable text = getText();
        String typed = currentCompletionText();
        if (text == null || typed.length() == 0) return;
        int start = text.toString().lastIndexOf(typed);
        if (start >= 0) {
            text.delete(start, start + typed.length());
        }
    }
}
