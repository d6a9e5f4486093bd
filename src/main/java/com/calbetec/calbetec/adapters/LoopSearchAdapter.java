/*
 * Lists loops by name and picture and filters them by a case-insensitive substring of the name.
 * getDataRow reuses a LoopHolder kept in the row tag and loads the loop's resized event picture
 * with Glide, or shows a placeholder. On its first run ModelFilter copies dataList into
 * allItemsArray, and it refills dataList from that copy whenever dataList is empty. It returns the
 * matching loops, or dataList itself for an empty query, and publishResults swaps them into the
 * adapter.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;

import java.util.ArrayList;

public class LoopSearchAdapter extends EndlessScrollArrayAdapter<Loop> implements Filterable {

    private Context context = null;
    private int layoutResourceId = -1;

    private ModelFilter filter;
    private ArrayList<Loop> allItemsArray = new ArrayList<>();


    public LoopSearchAdapter(Context context, int layoutResourceId, ArrayList<Loop> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // Creates the ModelFilter up front, so filter is non-null from construction on.
        getFilter();
    }

    @Override
    public View getDataRow(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        LoopHolder holder;
        if (row == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new LoopHolder();
            holder.txtLoopName = (TextView) row.findViewById(R.id.txtLoopName);
            holder.imgLoop = (ImageView) row.findViewById(R.id.loopImage);
            row.setTag(holder);
        } else {
            holder = (LoopHolder) row.getTag();
        }

        Loop loop = getItem(position);
        // The holder records the loop bound on each call, so code reading the row tag gets the
        // loop shown now, not the one the row was created for.
        holder.loop = loop;
        holder.txtLoopName.setText(loop.name);

        String urlPic="http://static.photoloop.example/".concat(ImageUtils.getResizedPath(loop.eventPicture,3));
        // A null, empty or black-screen picture path shows the local placeholder instead of
        // loading over the network.
        if ((loop.eventPicture == null) || (loop.eventPicture.isEmpty()) || (loop.eventPicture.equals("event/black_screen.png"))) {
            holder.imgLoop.setImageResource(R.drawable.ic_event_placeholder);
        }else {
            // The SOURCE strategy keeps the original downloaded image in the disk cache;
            // centerCrop fills the ImageView, and crossFade animates the swap.
            Glide.with(context).load(urlPic)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .crossFade()
                    .into(holder.imgLoop);
        }
        return row;
    }

    public static class LoopHolder {
        public Loop loop;
        public TextView txtLoopName;
        public ImageView imgLoop;
    }

    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new ModelFilter();
        }
        return filter;
    }

    private class ModelFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            // Fill an array with all the available items the first time

            if (allItemsArray.size() == 0) {
                // The copy is taken only while allItemsArray is empty, so it holds the list as it
                // stood at the first filtering that found items.
                allItemsArray.addAll(dataList);
            }

            // If data of list (the shown one) has no items, we put all items
            // in it again before performing de filtering process

            if (dataList.size() == 0) {
                dataList.addAll(allItemsArray);
            }

            // Filter
            constraint = StringUtils.toLowerCase(constraint.toString());

            FilterResults result = new FilterResults();
            // For example, the query "Beach" becomes "beach", which keeps a loop named "Summer
            // Beach Trip" and drops "Mountains".
            if (constraint.toString().length() > 0) {
                ArrayList<Loop> filteredItems = new ArrayList<> ();
                for (int i = 0, l = dataList.size(); i < l; i++)
                {
                    Loop f = dataList.get(i);
                    String name = StringUtils.toLowerCase(f.name);
                    if(name.contains(constraint))
                        filteredItems.add(f);
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            } else {
                synchronized(this) {
                    // An empty query returns the dataList instance itself, not a copy.
                    result.values = dataList;
                    result.count = dataList.size();
                }
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replaces the adapter's contents in result order, then notifies once after all adds.
            clear();

            for (int i = 0, l = ((ArrayList<Loop>)results.values).size(); i < l; i++)
                add(((ArrayList<Loop>)results.values).get(i));

            notifyDataSetChanged();
        }
    }
}
