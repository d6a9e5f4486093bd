/*
 * Splits the text of a MultiAutoCompleteTextView into tokens at any of a configurable set of
 * separator characters, which default to a comma. findTokenStart walks back from the cursor to
 * just after the nearest separator, then skips leading spaces. findTokenEnd walks forward to the
 * next separator, or to the end of the text. terminateToken appends a separator plus a space
 * unless the text, ignoring trailing spaces, already ends with a separator; when the input is
 * Spanned, its spans are copied onto the result.
 */
package com.calbetec.calbetec.AutoCompleteTextView;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {
    ArrayList<Character> splitChar;

    CharacterTokenizer(){
        splitChar = new ArrayList<>(1);
        splitChar.add(',');
    }
    CharacterTokenizer(char[] chars) {
        splitChar = new ArrayList<>(chars.length);
        for (char c : chars) {
            splitChar.add(c);
        }
    }

    CharacterTokenizer(char chars) {
        splitChar = new ArrayList<>(1);
        splitChar.add(chars);
    }

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 &&
                !splitChar.contains(text.charAt(i - 1)))
            i--;

        // Leading spaces are skipped only up to the cursor, so for "a,   " with the cursor at 5
        // the start is 5 and the token is empty.
        while (i < cursor && text.charAt(i) == ' ')
            i++;

        return i;
    }
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (splitChar.contains(text.charAt(i))) {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ') {            i--;
        } if (i > 0 && splitChar.contains(text.charAt(i - 1))) {
            return text;
        } else {
            // With several separators and a space first, the second is used, so chars {' ', ';'}
            // append "; " while {';'} appends "; " as well.
            String end_comma_string = splitChar.size() >1 ? ((splitChar.get(0).charValue() == ' ') ? splitChar.get(1) : splitChar.get(0)) + " " : splitChar.get(0) + " ";
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text +  end_comma_string);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + end_comma_string;
            }
        }
    }
}
