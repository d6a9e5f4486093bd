/*
 * Applies a choice from the reward star dialog to the LoopDetailsActivityNew reached through its
 * RewardClickListener. Rows 0–3 replace the activity's StarsMetrics with preset visit, upvote,
 * comment and star values. Rows 4–7 give each loaded post by the current user role 1 and 0 to 3
 * stars, then redraw the feed's reward stars. Row 8 opens a second dialog for a custom star
 * colour, whose buttons are handled by ColorConfirmListener and ColorCancelListener.
 */
package com.calbetec.calbetec.controllers;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Post;
import com.calbetec.calbetec.classes.StarsMetrics;

/**
 * {@code which} is the row index in R.array.reward_star_options, so these cases must follow that
 * array's order. Indexes outside 0–8 do nothing.
 */
class RewardItemClickListener implements DialogInterface.OnClickListener {
	/**
	 * The route back to the activity. ColorConfirmListener reaches the activity through this field
	 * as well.
	 */
	final RewardClickListener clickListener;

	RewardItemClickListener(RewardClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				// A new StarsMetrics is made on every choice, so no value from an earlier choice
				// carries over. Rows 0 and 1 differ only in visits, 1 against 3.
				clickListener.activity.mStarsMetrics = new StarsMetrics();
				clickListener.activity.mStarsMetrics.visits = 1;
				clickListener.activity.mStarsMetrics.upvotes = 0;
				clickListener.activity.mStarsMetrics.comments = 0;
				clickListener.activity.mStarsMetrics.stars = -1;
				clickListener.activity.mStarsMetrics.reminder = -1;
				break;
			case 1:
				clickListener.activity.mStarsMetrics = new StarsMetrics();
				clickListener.activity.mStarsMetrics.visits = 3;
				clickListener.activity.mStarsMetrics.upvotes = 0;
				clickListener.activity.mStarsMetrics.comments = 0;
				clickListener.activity.mStarsMetrics.stars = -1;
				clickListener.activity.mStarsMetrics.reminder = -1;
				break;
			case 2:
				clickListener.activity.mStarsMetrics = new StarsMetrics();
				clickListener.activity.mStarsMetrics.visits = 30;
				clickListener.activity.mStarsMetrics.upvotes = 0;
				clickListener.activity.mStarsMetrics.comments = 0;
				clickListener.activity.mStarsMetrics.stars = 1;
				clickListener.activity.mStarsMetrics.reminder = -1;
				break;
			// Row 3 is the only preset with non-zero upvotes and comments: 90 visits, 100 upvotes,
			// 50 comments and 2 stars.
			case 3:
				clickListener.activity.mStarsMetrics = new StarsMetrics();
				clickListener.activity.mStarsMetrics.visits = 90;
				clickListener.activity.mStarsMetrics.upvotes = 100;
				clickListener.activity.mStarsMetrics.comments = 50;
				clickListener.activity.mStarsMetrics.stars = 2;
				clickListener.activity.mStarsMetrics.reminder = -1;
				break;
			case 4:
				// Without a feed adapter the posts stay unchanged. Posts are matched by userId,
				// and every matching post gets the same count; row 6, for example, sets 2 stars on
				// each.
				if(clickListener.activity.feedAdapter != null)
				{
					for (Post p : clickListener.activity.posts)
						if (p.userId == clickListener.activity.userId)
						{
							p.userRole = 1;
							p.userStars = 0;
						}
					clickListener.activity.feedAdapter.showRewardStar();
				}
				break;
			case 5:

				if(clickListener.activity.feedAdapter != null)
				{
					for (Post p : clickListener.activity.posts)
						if (p.userId == clickListener.activity.userId)
						{
							p.userRole = 1;
							p.userStars = 1;
						}
					clickListener.activity.feedAdapter.showRewardStar();
				}
				break;
			case 6:
				if(clickListener.activity.feedAdapter != null)
				{
					for (Post p : clickListener.activity.posts)
						if (p.userId == clickListener.activity.userId)
						{
							p.userRole = 1;
							p.userStars = 2;
						}
					clickListener.activity.feedAdapter.showRewardStar();
				}
				break;
			case 7:
				if(clickListener.activity.feedAdapter != null)
				{
					for (Post p : clickListener.activity.posts)
						if (p.userId == clickListener.activity.userId)
						{
							p.userRole = 1;
							p.userStars = 3;
						}
					clickListener.activity.feedAdapter.showRewardStar();
				}
				break;
			case 8:
				AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.activity);
				LayoutInflater inflater = clickListener.activity.getLayoutInflater();
				// Inflated with a null parent because the dialog supplies its own container. The
				// EditText goes to ColorConfirmListener, which reads it only when OK is pressed.
				View v = inflater.inflate(R.layout.text_star_change_color, null);
				EditText colorEdit = (EditText) v.findViewById(R.id.star_color_edit);
				builder.setView(v)
						.setPositiveButton(R.string.text_ok, new ColorConfirmListener(this, colorEdit))
						.setNegativeButton(R.string.text_cancel, new ColorCancelListener(this));
				builder.create().show();
				break;
		}
	}
}
