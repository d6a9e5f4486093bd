/*
 * Builds rows from three parallel lists, all indexed by row position: a title, a photo count and
 * an optional icon resource. The row count comes from dataleft, so dataright and icons must be at
 * least as long when given.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.controllers.ApplicationManager;

import java.util.ArrayList;

public class ListAdapterPhoto extends ArrayAdapter<String>
{
	private final LayoutInflater inflater = null;
	public ArrayList<String> dataleft;
	public ArrayList<String> dataright;
	public ArrayList<Integer> icons;
	private String title_text;
	private String numberPhotos;
	private Integer icons_drawable;
	private Activity activity;
	private int list_row_layout;

	public ListAdapterPhoto(Activity activity, Context context, int textViewResourceId, ArrayList<String> dataleft, ArrayList<String> dataright, ArrayList<Integer> icons,
	        int list_row_layout)
	{
		// dataleft is also handed to ArrayAdapter as its item list.
		super(context, textViewResourceId, dataleft);
		this.dataleft = dataleft;
		this.dataright = dataright;
		this.icons = icons;
		this.activity = activity;
		this.list_row_layout = list_row_layout;
	}

	@Override
	public int getCount()
	{
		return dataleft.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the root's XML layout parameters are not applied. The
			// minimum height is 100 pixels.
			v = vi.inflate(list_row_layout, null);
			v.setMinimumHeight(100);
		}
		if (dataleft != null)
			title_text = dataleft.get(position);
		if (dataright != null)
			numberPhotos = dataright.get(position);
		if (icons != null && icons.size() > 0)
			icons_drawable = icons.get(position);

		final TextView title = (TextView) v.findViewById(R.id.title);
		// The title colour is set to black on every bind from the application's resources.
		title.setTextColor(ApplicationManager.getInstance().getResources().getColor(R.color.black));
		final TextView nunber_Photos = (TextView) v.findViewById(R.id.photo_numb);
		final ImageView icons_view = (ImageView) v.findViewById(R.id.image_icon);
		if (title_text != null)
			title.setText(title_text);
		if (numberPhotos != null)
			nunber_Photos.setText(numberPhotos);
		// Only a non-null icon makes the icon view visible and sets its image resource.
		if (icons_drawable != null)
		{
			icons_view.setVisibility(View.VISIBLE);
			icons_view.setImageResource(icons_drawable);
		}
		return v;
	}
}
