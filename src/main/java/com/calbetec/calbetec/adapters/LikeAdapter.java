/*
 * Lists users who liked something, showing full name, city and a circular profile picture, and
 * narrows the list by first name through its own Filter. The filter keeps a snapshot of the full
 * list, so each search starts from every like and an empty search restores them all. Results are
 * written back into the list the adapter shows.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Like;
import com.calbetec.calbetec.utils.CircleTransform;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;

import java.util.ArrayList;

public class LikeAdapter extends ArrayAdapter<Like>
{
	private int resourceId;
	private Context context;
	public ArrayList<Like> data;
	private ModelFilter filter;
	private ArrayList<Like> allItemsArray = new ArrayList<Like>();

	public LikeAdapter(Context ctx, int resId, ArrayList<Like> likes)
	{
		// ArrayAdapter keeps the list it is given, so data and the adapter's internal list are one
		// object, and clear and add in the filter change data itself.
		super(ctx, resId, likes);
		this.resourceId = resId;
		context = ctx;
		data = likes;
		getFilter();
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Like getItem(int pos)
	{
		return data.get(pos);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		LikeHolder holder = null;

		if (row == null)
		{
			// context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);

			holder = new LikeHolder();
			holder.lblFriendName = (TextView) row.findViewById(R.id.lblFriendName);
			holder.lblFriendCity = (TextView) row.findViewById(R.id.txtContent);
			holder.imageProfile = (ImageView) row.findViewById(R.id.imageViewProfile);
			row.setTag(holder);
		}
		else
		{
			holder = (LikeHolder) row.getTag();
		}

		holder.position = position;
		final Like like = getItem(position);
		holder.like = like;

		// Shows first and last name joined by a space. The city view is optional in the layout and
		// is only set when present.
		holder.lblFriendName.setText(like.firstname.concat(" " + like.lastname));
		if (holder.lblFriendCity != null)
			holder.lblFriendCity.setText(like.city);

		// profile_pic_url must not be null; an empty value hides the picture.
		if (!like.profile_pic_url.equals(""))
		{
			holder.imageProfile.setVisibility(View.VISIBLE);
			String userProfileUrlPic = "http://static.media-cdn.example/".concat(ImageUtils.getResizedPath(like.profile_pic_url, 3));
			// The circle transform runs after the center crop, and the image fades in. The
			// application context keeps the load independent of the activity.
			Glide
					.with(getContext().getApplicationContext())
					.load(userProfileUrlPic)
					.centerCrop()
					.transform(new CircleTransform(getContext().getApplicationContext()))
					.crossFade()
					.into(holder.imageProfile);
		}
		else
		{
			holder.imageProfile.setVisibility(View.GONE);
		}
		return row;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new ModelFilter();
		}
		return filter;
	}

	public void clearCache()
	{
		// Empties the shown list only; the filter's snapshot keeps its items.
		data.clear();
	}

	public static class LikeHolder
	{
		public int position;
		public TextView lblFriendName;
		public TextView lblFriendCity;
		public ImageView imageProfile;
		public Like like;
	}

	private class ModelFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// The snapshot is taken once, on the first filter that sees a non-empty data list; if
			// data is empty, the copy is tried again on the next call. It must be a separate list,
			// because publishResults clears data before adding the results back.
			if (allItemsArray.size() == 0)
				allItemsArray.addAll(data);

			// constraint must not be null. Matching is a substring test on the lower-cased first
			// name only, so "an" keeps "Daniel" but not a like whose only match is in the last
			// name.
			CharSequence filterString = StringUtils.toLowerCase(constraint.toString());
			FilterResults results = new FilterResults();

			// if constraint is empty return the original items
			if (filterString == null || filterString.toString().length() <= 0)
			{
				synchronized (this)
				{
					results.values = allItemsArray;
					results.count = allItemsArray.size();
				}

				return results;
			}

			ArrayList<Like> filteredItems = new ArrayList<Like>();
			int l = allItemsArray.size();
			for (int i = 0; i < l; i++)
			{
				Like f = allItemsArray.get(i);
				String friendName = StringUtils.toLowerCase(f.firstname);

				if (friendName.contains(filterString))
					filteredItems.add(f);
			}

			results.count = filteredItems.size();
			results.values = filteredItems;
			return results;

		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Runs on the UI thread after performFiltering has run on a worker thread. The shown
			// list is emptied, then refilled one item at a time from the results.
			clear();
			notifyDataSetChanged();

			int l = ((ArrayList<Like>) results.values).size();
			for (int i = 0; i < l; i++)
			{
				add(((ArrayList<Like>) results.values).get(i));
			}
			notifyDataSetChanged();

		}
	}
}
