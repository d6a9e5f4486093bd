/*
 * Binds Loop objects to rows for the follows and discover lists, reusing a LoopHolder stored in
 * each row's tag. With isDiscoverTab set, row 0 is a feature row: it has its own height, its text
 * and follow controls are blanked, and it gets no image load or listeners. The other discover rows
 * get a fixed 45dp height. Every other row gets name, date, new-post badge, follower count, follow
 * button, creator rating and a Glide-loaded picture. Clicks go to the AdapterCallback that the
 * owning fragment implements. removeItemFromList and updateLoopFollowStatus change the shared data
 * list and refresh the rows.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.classes.Photo;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.RatingView;
import com.wnafee.vector.MorphButton;
import com.wnafee.vector.compat.AnimatedVectorDrawable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for Loops list.
 * <p/>
 * Used to show a Loops list (follows and discover) with the custom layout rows and fills them with their values. A static
 * class (*Holder) is used to keep values.
 */

public class LoopsAdapter extends ArrayAdapter<Loop> {

	private Context context = null;
	private boolean isDiscoverTab = false;
	private final Drawable mFollowersDrawble;
	/**
	 * Taken from the fragment passed to the constructor; a null fragment leaves it null, and every
	 * listener checks for that before calling it.
	 */
	private AdapterCallback mAdapterCallback;
	/**
	 * When false, the follow/unfollow text helper on discover rows is hidden.
	 */
	private boolean mFollowUnfollowTextHelperToUser = true;
	private boolean mNewItems = false;
	/**
	 * White border for loops not followed; mBorderBlueThin is used for followed ones.
	 */
	private final Drawable mBorderWhiteThin;
	private final Drawable mBorderBlueThin;
	/**
	 * 3dp in pixels, applied as negative left padding to pull the followers icon left.
	 */
	private final int mLeftMargin;
	/**
	 * 45dp in pixels for each discover row after the first; at density 2.0 that is 90px.
	 */
	private int mDefaultRowSize;
	/**
	 * Pixel height of the discover feature row; it stays 0 until setFeatureRowSize is called.
	 */
	private int mFeatureRowSize;
	private final int screenWidth;

	public ArrayList<Loop> getData() {
		return data;
	}

	/**
	 * Holds the same list instance passed to the superclass. getCount and getItem read it
	 * directly, and removeItemFromList also changes the caller's list.
	 */
	public ArrayList<Loop> data = new ArrayList<Loop>();
	private int resourceId = -1;

	public LoopsAdapter(Context context, int resourceId, ArrayList<Loop> dataSource, Fragment fragment) {
		super(context, resourceId, dataSource);
		this.context = context;
		this.data = dataSource;
		this.resourceId = resourceId;
		DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		// Throws ClassCastException if the fragment does not implement AdapterCallback.
		mAdapterCallback = ((AdapterCallback) fragment);
		mFollowersDrawble = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_followersicon_light_grey, null);
		mDefaultRowSize = (int) (TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, this.context.getResources().getDisplayMetrics()));
		mLeftMargin = (int) (TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.context.getResources().getDisplayMetrics()));
		mBorderWhiteThin = ResourcesCompat.getDrawable(context.getResources(), R.drawable.round_border_white_thin, null);
		mBorderBlueThin = ResourcesCompat.getDrawable(context.getResources(), R.drawable.round_border_blue_thin, null);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Loop getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		final LoopHolder holder;

		// A new row looks up its views once and caches them in a holder set as its tag; a recycled
		// row reads them back from the tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(resourceId, parent, false);

			holder = new LoopHolder();
			holder.textView = (TextView) row.findViewById(R.id.follow_loop_name);
			holder.textLoopType = (TextView) row.findViewById(R.id.textLoopType);
			holder.img = (ImageView) row.findViewById(R.id.item_img);
			holder.loop_date = (TextView) row.findViewById(R.id.loop_date);
			holder.textNotificationCountLeft = (TextView) row.findViewById(R.id.textNotificationCountLeft);
			holder.followerCount = (TextView) row.findViewById(R.id.followerCount);
			holder.btnFollowUnfollow = (MorphButton) row.findViewById(R.id.btn_follow_unfollow);
			holder.textFollowUnffow = (TextView) row.findViewById(R.id.textFollowUnffow);
			holder.ratingView = (RatingView) row.findViewById(R.id.ratingView);

			row.setTag(holder);
		} else {
			holder = (LoopHolder) row.getTag();
		}

		Loop loop = getItem(position);
		holder.loop = loop;
		// Reset on every bind so listeners that read the holder from a tag act on the loop shown
		// now.
		holder.isDiscoverTab = isDiscoverTab;

		if (isDiscoverTab) {
			// On the discover tab, row 0 is the feature row. Its text and follow controls are
			// blanked, and none of the bindings or listeners below apply to it; a recycled row
			// drops the listeners of the loop it showed.
			if (position == 0) {
				row.setOnClickListener(null);
				holder.textLoopType.setOnClickListener(null);
				holder.textView.setOnClickListener(null);
				holder.textLoopType.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				holder.textLoopType.setText("");
				holder.textView.setText("");
				holder.btnFollowUnfollow.setVisibility(View.GONE);
				holder.textFollowUnffow.setVisibility(View.GONE);
			}

			// Set row height. Must try to set always
			ViewGroup.LayoutParams params = row.getLayoutParams();
			// The height is set on every bind because a recycled row may arrive with the other
			// kind of row's height. Default rows skip setLayoutParams when already correct, since
			// that call requests a new layout.
			if (position == 0) {
				params.height = mFeatureRowSize;
				row.setLayoutParams(params);
			} else {
				if (params.height != mDefaultRowSize) {
					params.height = mDefaultRowSize;
					row.setLayoutParams(params);
				}
			}
		}

		// Equivalent to: not the discover tab, or any row after the feature row.
		if (isDiscoverTab && (position > 0) || !isDiscoverTab) {

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's tag is the holder, so the loop is read at click time, while
					// position is the one captured when the row was bound.
					if (mAdapterCallback != null && v.getTag() != null)
						mAdapterCallback.onGoToLoop(((LoopHolder) v.getTag()).loop, position);
				}
			});

			// The helper text reads Unfollow for a followed loop and Follow otherwise.
			if (isDiscoverTab && holder.textFollowUnffow != null) {
				holder.textFollowUnffow.setTag(holder);
				if (loop.followed) {
					holder.textFollowUnffow.setText(context.getResources().getString(R.string.text_unfollow));
				} else {
					holder.textFollowUnffow.setText(context.getResources().getString(R.string.text_follow));
				}
				if (mFollowUnfollowTextHelperToUser == true)
					holder.textFollowUnffow.setVisibility(View.VISIBLE);
				else
					holder.textFollowUnffow.setVisibility(View.GONE);
				holder.textFollowUnffow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAdapterCallback != null && v.getTag() != null) {
							if (holder.btnFollowUnfollow != null) {
								// Before calling back, sets the morph button to the loop's current
								// followed state: END with a blue border if followed, START with a
								// white border if not.
								if (((LoopHolder) v.getTag()).loop.followed) {
									((LoopHolder) v.getTag()).btnFollowUnfollow.setState(MorphButton.MorphState.END);
									((LoopHolder) v.getTag()).btnFollowUnfollow
											.setBackgroundDrawable(mBorderBlueThin);
								} else {
									((LoopHolder) v.getTag()).btnFollowUnfollow
											.setState(MorphButton.MorphState.START);
									((LoopHolder) v.getTag()).btnFollowUnfollow
											.setBackgroundDrawable(mBorderWhiteThin);
								}
							}
							mAdapterCallback.onFollowUnfollowCallback((LoopHolder) v.getTag());
						}
					}

				});
			}

			if (holder.textLoopType != null) {
				holder.textLoopType.setTag(loop);
				// For example, on discover a loop with categoryId 0 and categories ["Sports"]
				// shows "Sports" with no icon. Any other categoryId shows the follower count, such
				// as "42", beside the followers icon, with left padding of -mLeftMargin.
				if (isDiscoverTab) {
					if (loop.categoryId == 0 && loop.categories != null) {
						if (loop.categories.size() > 0)
							holder.textLoopType.setText(loop.categories.get(0));
						holder.textLoopType.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						holder.textLoopType.setPadding(0, 0, 0, 0);
					} else {
						holder.textLoopType.setText("".concat(String.valueOf(loop.totalNumberOfFollowers)));
						holder.textLoopType
								.setCompoundDrawablesWithIntrinsicBounds(mFollowersDrawble, null, null, null);
						holder.textLoopType.setPadding(-mLeftMargin, 0, 0, 0);
					}
				} else {
					// The follows list shows only the first category, when there is one.
					if (loop.categories != null && loop.categories.size() > 0)
						holder.textLoopType.setText(loop.categories.get(0));
				}

				// The tag here is the Loop itself, not the holder.
				holder.textLoopType.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAdapterCallback != null && v.getTag() != null) {
							mAdapterCallback.onGoToLoop((Loop) v.getTag(), position);
						}
					}
				});
			}

			if (holder.loop_date != null)
				holder.loop_date.setText(DateUtils.getTimeSpanString(loop.mostRecentActivity, new Date().getTime(), 1000L));

			if (holder.textNotificationCountLeft != null) {
				// The badge is hidden at zero and capped at "99+": 150 shows "99+", and 7 shows
				// "7".
				if (loop.newPosts == 0)
					holder.textNotificationCountLeft.setVisibility(View.GONE);
				else {
					if (loop.newPosts > 99) {
						holder.textNotificationCountLeft.setText("99+");
					} else
						holder.textNotificationCountLeft.setText("".concat(String.valueOf(loop.newPosts)));
					holder.textNotificationCountLeft.setVisibility(View.VISIBLE);
				}
			}

			if (holder.followerCount != null) {
				// Above 1000, integer division gives whole thousands: 2500 shows "2k+" and 1999
				// shows "1k+". Exactly 1000 shows "1000".
				if (loop.totalNumberOfFollowers > 1000) {
					int num = (int)(loop.totalNumberOfFollowers/1000);
					holder.followerCount.setText(Integer.toString(num).concat("k+"));

				} else {
					holder.followerCount.setText("".concat(String.valueOf(loop.totalNumberOfFollowers)));
				}
			}

			if (holder.textView != null) {
				holder.textView.setText(loop.name);
				holder.textView.setTag(loop);
				holder.textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mAdapterCallback != null && v.getTag() != null)
							mAdapterCallback.onGoToLoop((Loop) v.getTag(), position);
					}
				});
			}

			if (holder.btnFollowUnfollow != null) {
				// Made visible on every bind because binding the feature row hides it and rows are
				// recycled.
				holder.btnFollowUnfollow.setVisibility(View.VISIBLE);
				// Followed loops get the check-to-add morph in END state with a blue border;
				// others get the add-to-check morph in START state with a white border.
				if (loop.followed) {
					AnimatedVectorDrawable endDrawable = AnimatedVectorDrawable
							.getDrawable(holder.btnFollowUnfollow.getContext(), R.drawable.ic_check_to_add);
					holder.btnFollowUnfollow.setEndDrawable(endDrawable);
					holder.btnFollowUnfollow.setState(MorphButton.MorphState.END);
					holder.btnFollowUnfollow.setBackgroundDrawable(mBorderBlueThin);
				} else {
					AnimatedVectorDrawable startDrawable = AnimatedVectorDrawable
							.getDrawable(holder.btnFollowUnfollow.getContext(), R.drawable.ic_add_to_check);
					holder.btnFollowUnfollow.setStartDrawable(startDrawable);
					holder.btnFollowUnfollow.setState(MorphButton.MorphState.START);
					holder.btnFollowUnfollow.setBackgroundDrawable(mBorderWhiteThin);
				}
				// The tag is the holder, so the callback receives both this row's loop and its
				// button.
				holder.btnFollowUnfollow.setTag(holder);
				holder.btnFollowUnfollow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAdapterCallback != null && v.getTag() != null)
							mAdapterCallback.onFollowUnfollowCallback((LoopHolder) v.getTag());
					}
				});
			}

			if (holder.ratingView != null) {
				// Role 2 is an admin creator
				if (loop.creator.userRole == 2) {
					holder.ratingView.setAdminStarLevel();
				} else if (loop.creator.userStars > 0) {
					holder.ratingView.setStarLevel(loop.creator.userStars);
				} else holder.ratingView.setStarLevel(0);
			}
		}

		if (isDiscoverTab && (position > 0) || !isDiscoverTab) {
			// The picture URL is the static host plus eventPicture, passed to getResizedPath with
			// 1 for the follows list or 3 on the discover tab.
			String urlPic = "http://static.photoloop.example/".concat(loop.eventPicture);

			String p = ImageUtils.getResizedPath(urlPic, 1);
			if (screenWidth <= 720) {
			}
			if (isDiscoverTab) p = ImageUtils.getResizedPath(urlPic, 3);
			Glide.with(context).load(p).centerCrop().into(holder.img);
		}

		return row;
	}

	public void setNewItemsToBeAdded(boolean status) {
		mNewItems = status;
	}

	public void clearCache() {
		try {
			// Clears only Glide's in-memory cache; any exception is ignored.
			Glide.get(this.getContext().getApplicationContext()).clearMemory();
		} catch (Exception e) {
		}
	}

	/**
	 * Takes effect on the next getView call; rows already on screen keep their old binding until
	 * they are rebound.
	 */
	public void setIsDiscoverTab(boolean isDiscoverTab) {
		this.isDiscoverTab = isDiscoverTab;
	}

	/**
	 * Pixel height for discover row 0.
	 */
	public void setFeatureRowSize(int height) {
		this.mFeatureRowSize = height;
	}

	public void setActiveFollowUnfollowHelpText(boolean activeIt) {

		this.mFollowUnfollowTextHelperToUser = activeIt;
	}

	/**
	 * Implemented by the fragment passed to the constructor. onGoToLoop receives the loop and the
	 * position bound to the row; onFollowUnfollowCallback receives that row's holder.
	 */
	public static abstract interface AdapterCallback {

		abstract void onGoToLoop(Loop loop, int position);

		abstract void onFollowUnfollowCallback(LoopsAdapter.LoopHolder holder);
	}

	public void removeItemFromList(int listIndex) {
		// An index of -1 is skipped, and an out-of-range index's exception is swallowed.
		// notifyDataSetInvalidated makes attached views rebuild.
		if (listIndex != -1) {
			try {
				data.remove(listIndex);
				notifyDataSetInvalidated();
			} catch (Exception ignored) {
			}
		}
	}

	public void updateLoopFollowStatus(int listIndex, boolean status) {
		if (listIndex != -1) {
			try {
				Loop loop = getItem(listIndex);
				// Notifies only when the flag actually changes; setting followed to true on a loop
				// already followed does nothing.
				if (loop != null && loop.followed != status) {
					loop.followed = status;
					notifyDataSetChanged();
				}

			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Static class to store loop fields
	 */
	public static final class LoopHolder {
		public Loop loop;
		TextView textView;
		public TextView textLoopType, loop_date, textNotificationCountLeft, followerCount;
		public MorphButton btnFollowUnfollow;
		public TextView textFollowUnffow;
		public ImageView img;
		public Photo photo;
		public Button textLoopFollow;
		public TextView itemFeaturedText;
		public boolean isDiscoverTab;
		int position;
		public RatingView ratingView;
	}
}
