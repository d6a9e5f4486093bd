/*
 * Declares an ArrayAdapter of Friend items whose filter, when a chosen result is turned back into
 * text, renders Recipient values through Recipient.toCharSequence.
 */
package com.calbetec.calbetec.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.classes.Recipient;

import java.util.ArrayList;

public class EditTextAdapter extends ArrayAdapter<Friend> implements Filterable {

    public EditTextAdapter(Context pContext, int nResource,  ArrayList<Recipient> dataList) {
        super(pContext, nResource);
    }

    public View getView(int nPosition, View pConvertView, ViewGroup pParent) {
        return null;
    }

    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * getFilter returns this instance, so every caller of getFilter shares one filter.
     */
    Filter nameFilter = new Filter() {
        // Values that are not Recipient objects fall back to the default conversion from Filter.
        public CharSequence convertResultToString(Object pResultValue) {
            return pResultValue instanceof Recipient
                    ? ((Recipient) pResultValue).toCharSequence()
                    : super.convertResultToString(pResultValue);
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence pConstraint) {
            return null;
        }

        @Override
        protected void publishResults(CharSequence pConstraint, Filter.FilterResults pResults) {

        }
    };


}
