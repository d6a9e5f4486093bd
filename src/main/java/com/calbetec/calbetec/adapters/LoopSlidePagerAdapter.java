package com.calbetec.calbetec.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.calbetec.calbetec.fragments.LoopFragment;

/**
 * Pager adapter for Fragments.
 * <p/>
 * Shows the pager for loops.
 */
public class LoopSlidePagerAdapter extends FragmentStatePagerAdapter {

/**
 * Number of pages in the Loops pager
 */
private final int NUM_PAGES = 5;

/**
 * Map of fragments by position for save state
 */
private SparseArray<Fragment> mFragments = new SparseArray();

/**
 * Current filter applied to lists. Passed to the fragments
 */
private String mPrivate = "public";

/**
 * Reseeds the map from the pages the FragmentManager already holds, keyed by the page number
 * each LoopFragment was created with; other fragments are skipped.
 */
public LoopSlidePagerAdapter(FragmentManager fm) {
	super(fm);

	// Gets the fragments already held by the FragmentManager
	if (fm.getFragments() != null && fm.getFragments().size() > 0)
		if (mFragments.size() == 0) {
			for (Fragment f : fm.getFragments())
				if (f instanceof LoopFragment)
					mFragments.put(f.getArguments().getInt(LoopFragment.ARG_PAGE), f);
		}
}

@Override
public Fragment getItem(int position) {

	// Each page gets the privacy filter current when it is created. setPrivacy does not reach
	// pages that already exist.
	Fragment f = LoopFragment.create(position, mPrivate);
	mFragments.put(position, f);
	return f;
}

@Override
public void destroyItem(ViewGroup container, int position, Object object) {

	super.destroyItem(container, position, object);
	// Keeps the map to live pages only, so lookups for destroyed pages return null.
	mFragments.remove(position);
}

@Override
public int getCount() {
	return NUM_PAGES;
}

public Fragment getRegisteredFragment(int position) {
	return mFragments.get(position);
}

public LoopFragment getRegisteredLoopFragment(int position) {
	// Unchecked cast. It fails if the fragment at that position is not a LoopFragment.
	return (LoopFragment) mFragments.get(position);
}

public void setPrivacy(String filter) {
	mPrivate = filter;
}
}
