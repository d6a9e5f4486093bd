/*
 * Base adapter for lists that load more data as the user scrolls. While enable_last_row is set, it
 * reports one extra trailing row, shown as a small progress bar. Positions below dataList.size()
 * are data rows that subclasses build in getDataRow. Any other position is of the loading type,
 * which is disabled and has a null item and an id of -1. The two view types let the ListView
 * recycle data rows and footer rows separately.
 */
package com.calbetec.calbetec.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public abstract class EndlessScrollArrayAdapter<T> extends ArrayAdapter<T> implements Filterable {

    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ACTIVITY = 1;

    protected boolean enable_last_row = true;
    protected List<T> dataList;
    /**
     * This stays -1 until setServerListSize is called.
     */
    protected int serverListSize = -1;
    private boolean enable_progress = true;

    public EndlessScrollArrayAdapter(Context context, int layoutResourceId, ArrayList<T> data) {
        super(context, layoutResourceId, data);
        this.dataList = data;
    }

    public void setServerListSize(int size){this.serverListSize = size;}

    public boolean isEnabled(int pos) {
        return getItemViewType(pos)==VIEW_TYPE_ACTIVITY;
    }

    public int getViewTypeCount() {
        return 2;
    }

    @Override public int getCount() {
        // With 10 items and the last row enabled, the count is 11 and position 10 is the loader.
        return (enable_last_row) ? dataList.size() + 1 : dataList.size();
    }


    @Override public int getItemViewType(int pos) {
        // An empty or null list makes every position the loading type, so an empty list with the
        // last row enabled shows only the spinner.
        return (dataList != null && dataList.size() > 0 && pos < dataList.size()) ? VIEW_TYPE_ACTIVITY : VIEW_TYPE_LOADING;
    }

    @Override public T getItem(int position) {
        return getItemViewType(position)==VIEW_TYPE_ACTIVITY ? dataList.get(position) : null;
    }

    public void setItem(int pos, T new_data) {
        // Only positions that currently hold a non-null data item are replaced; loader positions
        // and null entries are ignored.
        if(getItem(pos)!=null){
            dataList.set(pos,new_data);
        }
    }

    @Override public long getItemId(int position) {
        return getItemViewType(position)==VIEW_TYPE_ACTIVITY ? position : -1;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if(getItemViewType(position)==VIEW_TYPE_LOADING){
            v = getFooterView(position, convertView, parent);
        } else {
            v = getDataRow(position, convertView, parent);
            if(v == null){
                // empty zero-height row when no data row is provided
                v = new View(getContext());
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
        }
        return v;
    }

    public View getFooterView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled footer is returned as it is, so setEnableProgressLoader affects only footers
        // created after the call.
        if (row == null) {
            if(this.enable_progress){
                row = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
                row.setVisibility(View.VISIBLE);
            }else {
                row = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
                row.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }

    public void setEnableProgressLoader(boolean enable){this.enable_progress = enable;}

    public void enableLastRow(boolean state){ enable_last_row = state; }

    public boolean isLastRowEnabled( ){return enable_last_row; }

    /**
     * Subclasses build the row for a data position here; a null return is replaced by a
     * zero-height view.
     */
    public abstract View getDataRow(int position, View convertView, ViewGroup parent);
}
