/*
 * Shows photo thumbnails, each with a favourite marker, from a list held in the public data field
 * rather than in ArrayAdapter's own storage. A tap on a thumbnail is passed to the hosting context
 * through AdapertCallBack.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Photo;
import com.calbetec.calbetec.utils.ImageUtils;

import java.util.ArrayList;

public class ImageAdapter extends ArrayAdapter<Photo>
{
	private Context						context	= null;
	public ArrayList<Photo>				data	= new ArrayList<Photo>();
	private int							resourceId	= -1;
	// Callback to the hosting activity
	private final AdapertCallBack		mAdapterCallback;

	public ImageAdapter(Context context, int resourceId, ArrayList<Photo> dataSource, int category)
	{
		// No list is given to the superclass; getCount and getItem read data instead, so changes
		// go through data followed by a data-set notification.
		super(context, resourceId);
		this.context = context;
		data = dataSource;
		this.resourceId = resourceId;
		// The context must implement AdapertCallBack, and must also be an Activity for inflation,
		// or the casts throw ClassCastException.
		this.mAdapterCallback = ((AdapertCallBack) this.context);
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Photo getItem(int index)
	{
		return data.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		final ImageHolder holder;
		if (row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);
			holder = new ImageHolder();
			holder.img = (ImageView) row.findViewById(R.id.item_img);
			holder.item_img_like = (ImageView) row.findViewById(R.id.item_img_like);

			row.setTag(holder);
		}
		else
		{
			holder = (ImageHolder) row.getTag();
		}

		final Photo photo = data.get(position);

		if (holder.item_img_like != null)
		{
			if (photo.isFavorite)
				holder.item_img_like.setVisibility(View.VISIBLE);
			else
				holder.item_img_like.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind, so a recycled row reports the photo it now
		// shows, not the one it held before.
		holder.img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAdapterCallback.onPhotoCLick(photo);
			}
		});

		String p = "http://static.media-cdn.example/".concat(photo.url);
		// Unlike the other adapters here, the host prefix is added before getResizedPath, so the
		// resize is applied to the full URL.
		p = ImageUtils.getResizedPath(p, 3);
		// Loads use the application context, so they are not tied to the activity's lifecycle.
		// atMost lets Glide downsample to no larger than the view.
		Glide.with(getContext().getApplicationContext())
				.load(p)
				.asBitmap()
				.atMost()
				.centerCrop()
				.into(holder.img);

		return row;
	}

	public interface AdapertCallBack
	{
		public void onPhotoCLick(Photo photo);
	}

	public void clearCache()
	{
	}

	public static final class ImageHolder
	{
		public int position;
		public ImageView img;
		public ImageView item_img_like;
	}
}
