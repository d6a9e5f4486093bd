/*
 * Positive-button handler for the star colour dialog. It reads the typed colour and, when the feed
 * adapter exists, gives each loaded post by the current user role 1, three stars and that colour,
 * then redraws the reward stars.
 */
package com.calbetec.calbetec.controllers;

import android.content.DialogInterface;
import android.widget.EditText;

import com.calbetec.calbetec.classes.Post;

class ColorConfirmListener implements DialogInterface.OnClickListener {
	final RewardItemClickListener itemListener;
	final EditText colorEdit;

	ColorConfirmListener(RewardItemClickListener itemListener, EditText text) {
		this.itemListener = itemListener;
		colorEdit = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		String color = colorEdit.getText().toString();

		// Text without a leading "#" is dropped without feedback; the input is not otherwise
		// checked.
		if (color.startsWith("#"))
		    if(itemListener.clickListener.activity.feedAdapter != null)
		    {
			    for (Post p : itemListener.clickListener.activity.posts) {
				    if (p.userId == itemListener.clickListener.activity.userId) {
					    p.userRole = 1;
					    p.starColor = color;
					    p.userStars = 3;
				    }
			    }
				itemListener.clickListener.activity.feedAdapter.showRewardStar();
		    }
	}
}
