package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;
import com.calbetec.calbetec.views.RatingView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Lists friends with name, rating, picture, a selection check and an optional invite button.
 * ModelFilter filters them by name.
 */
public class FriendAdapter extends EndlessScrollArrayAdapter<Friend> implements Filterable
{
	private Context context;
	private int layoutResourceId;
	private final ArrayList<Friend> data;
	private ArrayList<Friend> dataFiltered;

	public FriendAdapter(Context context, int layoutResourceId, ArrayList<Friend> data)
	{
		super(context, layoutResourceId, data);
		setEnableProgressLoader(false);
		/*
		 * Hold a reference to the actual data stored in the adapter.
		 */
		this.data = data;
		this.dataFiltered = new ArrayList<Friend>();
		this.dataFiltered.addAll(data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		getFilter();
	}

	@Override
	public View getDataRow(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		FriendHolder holder = null;

		if (row == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new FriendHolder();
			holder.lblFriendName = (TextView) row.findViewById(R.id.lblFriendName);
			holder.imageProfile = (ImageView) row.findViewById(R.id.imageViewProfile);
			holder.check = (ImageView) row.findViewById(R.id.check);
			holder.ratingView = (RatingView) row.findViewById(R.id.ratingView);
			row.setTag(holder);
		}
		else
		{
			holder = (FriendHolder) row.getTag();
		}

		final Friend friend = getItem(position);
		holder.friend = friend;

		String name = "";
		try
		{
			// Re-reads the name's bytes, taken in the platform charset, as UTF-8. If that throws
			// or gives an empty string, the raw name is shown.
			name = new String(friend.name.getBytes(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		if (name.equals(""))
		{
			name = friend.name;
		}

		holder.lblFriendName.setText(name);

		// A userRole of -1 leaves the rating view as it is. Role 2 shows the admin level, and zero
		// stars shows level 0.
		if (holder.ratingView != null && friend.userRole != -1)
		{
			if (friend.userRole == 2)
			{
				holder.ratingView.setAdminStarLevel();
			}
			else if (friend.userStars > 0)
			{
				holder.ratingView.setStarLevel(friend.userStars);
			}
			else
			{
				holder.ratingView.setStarLevel(0);
			}
		}

		if (!friend.imagePath.equals(""))
		{
			holder.imageProfile.setVisibility(View.VISIBLE);
			String userProfileUrlPic = "http://static.media-cdn.example/".concat(ImageUtils.getResizedPath(friend.imagePath, 3));
			Glide
					.with(context)
					.load(userProfileUrlPic)
					.centerCrop()
					.into(holder.imageProfile);

		}
		else
		{
			if (holder.imageProfile != null)
				holder.imageProfile.setVisibility(View.GONE);
		}

		// The check is set both ways on every bind so a recycled row does not keep another
		// friend's mark.
		if (holder.check != null)
		{
			if (holder.friend.isSelected)
			{
				holder.check.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.flag_check_new, null));
			}
			else
			{
				holder.check.setImageDrawable(null);
			}
		}

		// This is set in order to check if the user has already been invited
		if (holder.btnInvite != null && friend.relationshipState != -1 && !friend.isFriend)
		{
			// The row shows as invited, with the button disabled, when an invite was already sent
			// or relationshipState is 3.
			boolean disable = ((friend.alreadyInvited || friend.relationshipState == 3));
			enableDisable(disable, holder);
		}
		return row;
	}

	private ModelFilter filter;

	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new ModelFilter();
		}
		return filter;
	}

	private class ModelFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// Case-insensitive substring match on name, always run against the full data list. An
			// empty constraint keeps every friend, and a null constraint throws.
			String s = StringUtils.toLowerCase(constraint.toString());
			FilterResults result = new FilterResults();

			int count = data.size();
			ArrayList<Friend> mListResult = new ArrayList<Friend>();

			for (int i = 0; i < count; i++)
			{
				final Friend f = data.get(i);
				final String friendName = StringUtils.toLowerCase(f.name);
				if (friendName.contains(s))
					mListResult.add(f);
			}
			result.values = mListResult;
			result.count = mListResult.size();
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			System.out.println("results: " + results.count);
			// dataList is replaced by the result list itself, not refilled from it; an empty
			// filter puts back the adapter's own list, so later changes to it show again.
			dataList = constraint.length() == 0 ? data : (ArrayList<Friend>) results.values;
			notifyDataSetChanged();
		}

	}

	/**
	 * Sets the check icon and the selected flag on the holder's friend. It then copies the flag to
	 * the first entry in data with the same id, so the choice survives row recycling.
	 */
	public void updateData(FriendHolder holder, boolean status)
	{
		if (status)
			holder.check.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.flag_check_new, null));
		else
			holder.check.setImageDrawable(null);

		holder.friend.isSelected = status;

		// Because the listview caches rows we should check that the data in the convertView remains the same
		// For example -- suppose that in a listview of 50 items a few items have been selected, when we
		// scroll, row 44 (which has not been selected) now becomes row 4 and row 4 (which has been selected) becomes row 42.
		// We need to check this by having a temporary variable on the data (the row is selected) or the row is not selected
		for (final Friend d : data)
		{
			if (d.id == holder.friend.id)
			{
				d.isSelected = status;
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The button is always made visible. When disable is true it reads as invited and cannot be
	 * pressed; otherwise it offers an invite.
	 */
	private void enableDisable(boolean disable, FriendHolder holder)
	{
		holder.btnInvite.setVisibility(View.VISIBLE);
		if (disable)
		{
			holder.btnInvite.setText(context.getString(R.string.text_invited));
			holder.btnInvite.setEnabled(false);
		}
		else
		{
			holder.btnInvite.setText(context.getString(R.string.text_invite));
			holder.btnInvite.setEnabled(true);
		}
	}

	public static class FriendHolder
	{
		public Friend friend;
		public TextView lblFriendName;
		public TextView lblFriendCity;
		public ImageView imageProfile;
		public ImageView check;
		public ProgressBar progress;
		public ProgressBar progressProfile;
		public Button btnInvite;
		public boolean isSelected = false;
		public RatingView ratingView;
	}

}
