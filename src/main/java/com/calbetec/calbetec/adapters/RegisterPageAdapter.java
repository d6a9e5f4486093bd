/*
 * Pages through RegisterFragmentNew steps and tracks each created fragment by position so
 * getRegisteredFragment can return a live page. The page count starts at 3, and setEnableNextPage
 * and setDisableNextPage raise or lower it by one and notify the pager.
 */
package com.calbetec.calbetec.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.calbetec.calbetec.fragments.RegisterFragmentNew;

public class RegisterPageAdapter extends FragmentStatePagerAdapter
{

	private int                        COUNT     = 3;
	private SparseArray<Fragment> mFragments = new SparseArray<>();

	public RegisterPageAdapter(FragmentManager fm)
	{
		super(fm);


	}
	public RegisterPageAdapter(FragmentManager fm,int mIndex)
	{
		super(fm);
		// Creates and registers the fragment for mIndex at once, so getRegisteredFragment(mIndex)
		// returns it before the pager requests pages.
		getItem(mIndex);

	}

	@Override
	public Fragment getItem(int position)
	{
		Fragment f = RegisterFragmentNew.create(position);
		mFragments.put(position, f);
		return f;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
		// Drops the entry, so getRegisteredFragment returns null for a destroyed page.
		mFragments.remove(position);
	}

	@Override
	public int getCount()
	{
		return COUNT;
	}

	public Fragment getRegisteredFragment(int position)
	{
		return mFragments.get(position);
	}

	public void setEnableNextPage()
	{
		// For example, going from 3 to 4 exposes a fourth page on the next pager update.
		COUNT++;
		notifyDataSetChanged();
	}
	public void setDisableNextPage()
	{
		COUNT--;
		notifyDataSetChanged();
	}
}
