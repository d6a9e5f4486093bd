/*
 * Shows friends as rows in a token-autocomplete suggestion list, built on FilteredArrayAdapter
 * from the tokenautocomplete library. getView fills each row with the name and phone, the profile
 * picture and a check mark for selected friends. keepObject decides which friends stay in the list
 * for the typed text.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.utils.ImageUtils;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FriendRewardInviteAdapter extends FilteredArrayAdapter<Friend>
{
	private Context context;
	private int layoutResourceId;
	private final ArrayList<Friend> data;

	public FriendRewardInviteAdapter(Context context, int layoutResourceId, ArrayList<Friend> data)
	{
		super(context, layoutResourceId, data);
		/*
		 * Hold a reference to the actual data stored in the adapter.
		 */
		this.data = data;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		FriendHolder holder = null;

		if (row == null)
		{
			// context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new FriendHolder();
			holder.lblFriendName = (TextView) row.findViewById(R.id.lblFriendName);
			holder.imageProfile = (ImageView) row.findViewById(R.id.imageViewProfile);
			holder.check = (ImageView) row.findViewById(R.id.check);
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
			// The name is turned into bytes with the platform charset and read back as UTF-8. If
			// that throws, name stays empty and the raw name is used below.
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
		// friend.phone must not be null, since String.concat throws on a null argument.
		holder.lblFriendName.setText(name.concat(" ").concat(friend.phone));

		// imagePath must not be null; an empty path hides the picture instead of loading it.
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

		if (holder.check != null)
		{
			if (holder.friend.isSelected)
			{
				holder.check.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the check mark's space, so names line up
				// whether or not a friend is selected.
				holder.check.setVisibility(View.INVISIBLE);
			}
		}

		return row;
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
	}

	@Override
	protected boolean keepObject(Friend obj, String mask)
	{
		final String maskLower = mask.toLowerCase();
		// Case-insensitive prefix match on the name only: mask "an" keeps "Anna" but not "Joanna",
		// and the phone number is never matched.
		if (obj.name.toLowerCase().startsWith(maskLower))
			return true;
		return false;
	}
}
