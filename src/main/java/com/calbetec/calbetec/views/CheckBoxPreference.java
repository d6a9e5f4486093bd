/*
 * A settings row made of a label and a SwitchCompat inflated from a layout, carrying a server key
 * and a cached boolean status. Switch changes are passed to an OnChangeListener together with this
 * row, the button and the new state. The user toggling the switch does not update the cached
 * status; only setValue and revertValue change it, so getValue returns the last value set in code.
 * Because setChecked notifies the switch's listener when the state changes, setValue and
 * revertValue can also call the OnChangeListener.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;

public class CheckBoxPreference extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    private TextView mText;
    private SwitchCompat mCheckBox;
    private boolean _status = false;
    private String _serverKey = "";
    private CheckBoxPreference.OnChangeListener onChangeListener;

    public CheckBoxPreference(Context context) {
        super(context);
        init();
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        // With attachToRoot set, the layout's children are added to this RelativeLayout, and root
        // is this view.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.checkbox_preference_layout, this, true);

        mText = (TextView) root.findViewById(R.id.text);
        mCheckBox = (SwitchCompat) root.findViewById(R.id.checkBox);

        mCheckBox.setOnCheckedChangeListener(this);
    }

    public void setServerKey(String key){
        if(mCheckBox != null){
            _serverKey = key;
            // The key is also stored as the switch's tag, so a listener can read it from the
            // CompoundButton it receives.
            mCheckBox.setTag(_serverKey);
        }
    }

    public void setText(String text){
        if(mText != null){
            mText.setText(text);
        }
    }

    public void setValue(boolean status){
        if(mCheckBox != null){
            _status = status;
            mCheckBox.setChecked(_status);
        }
    }

    public void setOnCheckedChangedListener(CheckBoxPreference.OnChangeListener listener){
        if(mCheckBox != null){
            // The listener is kept only if the switch was found during inflation.
            onChangeListener = listener;
        }
    }

    public boolean getValue(){return _status; }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(onChangeListener != null) onChangeListener.onCheckedChange(this, compoundButton, isChecked);
    }

    public String getServerKey(){return _serverKey;}

    public void changeValue(){
        if(_status) _status = true;
        else _status = false;
    }

    public interface OnChangeListener{
        public void onCheckedChange(CheckBoxPreference preference, CompoundButton btn, boolean value);
    }

    /**
     * Flips the cached status and applies it to the switch. If that differs from the switch's
     * current state, the listener is called again with the flipped value.
     */
    public void revertValue() {
        if(_status) _status = false;
        else _status = true;

        mCheckBox.setChecked(_status);
    }
}
