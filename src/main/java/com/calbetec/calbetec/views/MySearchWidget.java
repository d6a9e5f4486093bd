/*
 * A SearchView subclass whose one- and two-argument constructors chain down to the three-argument
 * one, supplying a null attribute set and then the searchViewStyle theme attribute as defaults.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import com.calbetec.calbetec.R;

public class MySearchWidget extends SearchView {

	public MySearchWidget(Context context) {
		this(context, null);
	}

	public MySearchWidget(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.searchViewStyle);
	}

	public MySearchWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
