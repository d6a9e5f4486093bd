/*
 * Binds loop records to rows of an endless-scroll list, with the progress loader switched off.
 * getDataRow reuses each row's cached views and fills in the name, follower count and star level.
 * It then starts a bitmap load for the loop picture into a target kept on the row's holder.
 * setData replaces the backing list, and removeOnUnfollowLoop drops one entry once its follow
 * state no longer matches; both then invalidate the list so it is redrawn.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.RatingView;

import java.util.ArrayList;

public class FollowingAdapter extends EndlessScrollArrayAdapter<Loop> implements Filterable
{
	private ArrayList<Friend> allItemsArray = new ArrayList<Friend>();

	private int layoutResourceId;
	/**
	 * Must be an Activity, since rows are inflated through its layout inflater and the cast throws
	 * ClassCastException otherwise.
	 */
	private Context context;
	@SuppressWarnings("unused")
	private ArrayList<String> taggedUsers;

	public FollowingAdapter(Context context, int layoutResourceId, ArrayList<Loop> data)
	{
		super(context, layoutResourceId, data);
		setEnableProgressLoader(false);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		getFilter();
	}

	@Override
	public View getDataRow(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		LoopHolder holder = null;

		if (row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new LoopHolder();
			holder.lblFollowingName = (TextView) row.findViewById(R.id.lblFollowingName);
			holder.lblFollowingCounter = (TextView) row.findViewById(R.id.lblFollowingCounter);
			holder.imageProfile = (ImageView) row.findViewById(R.id.imageViewProfile);
			holder.ratingView = (RatingView) row.findViewById(R.id.ratingView);
			// The holder is stored as the row tag, so a recycled row skips the findViewById
			// lookups.
			row.setTag(holder);
		}
		else
		{
			holder = (LoopHolder) row.getTag();
		}

		// A recycled row still shows the previous loop's bitmap until the new load lands, so it is
		// cleared first, and the previous loop's load is cancelled so it cannot land here late.
		if (holder.imageTarget != null)
		{
			Glide.clear(holder.imageTarget);
		}
		holder.imageProfile.setImageBitmap(null);

		final Loop loop = getItem(position);
		holder.loop = loop;
		holder.lblFollowingName.setText(loop.name);
		holder.lblFollowingCounter.setText(String.valueOf(loop.totalNumberOfFollowers));

		if (holder.ratingView != null)
		{
			// Role 2 shows the admin level regardless of stars. Otherwise a positive star count is
			// shown, and anything else sets level 0, which also clears stars left by a recycled
			// row.
			if (loop.userRole == 2)
			{
				holder.ratingView.setAdminStarLevel();
			}
			else if (loop.userStars > 0)
			{
				holder.ratingView.setStarLevel(loop.userStars);
			}
			else
			{
				holder.ratingView.setStarLevel(0);
			}
		}

		// eventPicture must not be null. An empty string means no picture, and the image view is
		// hidden; otherwise it is shown again, since a recycled row may have hidden it.
		if (!loop.eventPicture.equals(""))
		{
			holder.imageProfile.setVisibility(View.VISIBLE);
			String loopUrlPic = "http://static.media-cdn.example/".concat(ImageUtils.getResizedPath(loop.eventPicture, 3));
			// Copied to a final local so the anonymous target below can reach this row's image
			// view.
			final LoopHolder profileHolder = holder;
			// The returned target is kept on the holder so the next bind of this row can clear it.
			// SimpleTarget(100, 100) asks for a 100 by 100 center-cropped bitmap, and the callback
			// sets it on the image view directly.
			holder.imageTarget = Glide
					.with(context)
					.load(loopUrlPic)
					.asBitmap()
					.centerCrop()
					.into(new SimpleTarget<Bitmap>(100, 100)
					{
						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
						{
							profileHolder.imageProfile.setImageBitmap(resource);
						}
					});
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
		return null;
	}

	/**
	 * Set the data. Clears existing list
	 */
	public void setData(ArrayList<Loop> data)
	{
		dataList.clear();
		dataList.addAll(data);
		for (Loop l : data)
		{
			add(l);
		}
		/*
		 * Need to notify that data set is changed so the UI can refresh the view.
		 */
		notifyDataSetInvalidated();
	}

	public void clearImageCache()
	{
	}

	/**
	 * Removes the row at list_index only when its followed flag differs from followStatus: with
	 * followed true and followStatus false the row goes, and with both false it stays. An empty
	 * list is left alone, and any exception, such as an out-of-range index, is swallowed so
	 * nothing changes.
	 */
	public void removeOnUnfollowLoop(int list_index, boolean followStatus)
	{
		if (dataList != null && dataList.size() > 0)
		{
			try
			{
				Loop loop = dataList.get(list_index);
				if (loop.followed != followStatus)
				{
					dataList.remove(list_index);
					notifyDataSetInvalidated();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Per-row view cache held in the row tag. loop points to the bound item, and imageTarget
	 * points to the picture load still tied to this row.
	 */
	public static class LoopHolder
	{
		public Loop loop;
		public TextView lblFollowingName;
		public TextView lblFollowingCounter;
		public ImageView imageProfile;
		public ProgressBar progress;
		public ProgressBar progressProfile;
		public RatingView ratingView;
		public SimpleTarget<Bitmap> imageTarget;
	}
}
