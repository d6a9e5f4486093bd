/*
 * Click handler bound to a LoopDetailsActivityNew that opens a dialog listing the reward star
 * options. The chosen row goes to a RewardItemClickListener, which reaches the activity back
 * through this listener.
 */
package com.calbetec.calbetec.controllers;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.calbetec.calbetec.R;

class RewardClickListener implements View.OnClickListener {
	final LoopDetailsActivityNew activity;

	RewardClickListener(LoopDetailsActivityNew activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.test)
				.setItems(R.array.reward_star_options, new RewardItemClickListener(this));
		builder.create().show();
	}
}
