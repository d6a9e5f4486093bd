/*
 * Negative-button handler for the star colour dialog: it cancels the dialog and changes no post
 * data.
 */
package com.calbetec.calbetec.controllers;

import android.content.DialogInterface;

class ColorCancelListener implements DialogInterface.OnClickListener {
	final RewardItemClickListener itemListener;

	ColorCancelListener(RewardItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
