/*
 * Shows photo categories as rows, pairing each title with the count string at the same index in
 * options. Each row is reused or inflated, shows the title in black and the count, and stores the
 * count string as its tag. A count that parses to zero greys the row, disables it and hides the
 * number. Any other count gives a white, enabled row.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.controllers.ApplicationManager;

import java.util.ArrayList;

public class ListCategoryPhotosAdapter extends ArrayAdapter<String> {
	
	private Context context = null;
	private ArrayList<String> titles=null;
	private ArrayList<String> options=null;
	
	private final LayoutInflater inflater = null;
	private int textViewResourceId;
	
	public ListCategoryPhotosAdapter(Context context, int textViewResourceId, ArrayList<String> titles, ArrayList<String> options) {
		super(context, textViewResourceId, options);
		this.titles = titles;
		this.textViewResourceId = textViewResourceId;
		this.options=options;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The row count follows titles, not the options list given to the superclass, so options
		// must have at least as many entries as titles.
		return titles.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		if (row == null) {
			// create the layout if needed
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(textViewResourceId, parent, false);
			// setMinimumHeight takes pixels, so 60 is not scaled by screen density.
			row.setMinimumHeight(60);
		}
		
		String title_text = null;
		String numberPhotos = null;

		if(titles!=null){
			title_text=titles.get(position);
		}
		if(options!=null && options.size()>0){
		numberPhotos=options.get(position);
		}
		
		// The count string, or null, is kept on the row view so it can be read back from the row
		// later.
		row.setTag(numberPhotos);
		
		TextView title=(TextView ) row.findViewById(R.id.categoryTitle);
		title.setTextColor(ApplicationManager.getInstance().getResources().getColor(R.color.black));
		TextView nunber_Photos=(TextView ) row.findViewById(R.id.categoryCounter);
		
		if(title_text!=null){
			title.setText(title_text);
		}
		
		if(numberPhotos!=null)
		{
			nunber_Photos.setText(numberPhotos);
		
		// The count must be a decimal integer string. Rows are recycled, so both branches set the
		// background and the enabled state; otherwise a disabled row could carry over to a
		// non-zero item.
		if((Integer.parseInt(numberPhotos.toString())) == 0){
			row.setBackgroundColor(context.getResources().getColor(R.color.photo_list_item_bg));
			row.setEnabled(false);
			nunber_Photos.setText("");
		}
		else{
			row.setBackgroundColor(context.getResources().getColor(R.color.white));
			row.setEnabled(true);
		}
		}
		
		return row;
	}
}
