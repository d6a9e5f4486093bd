/*
 * Shows a horizontal strip of category tiles in which at most one tile is highlighted at a time.
 * init must run first, because it creates the inner row and the inflater. addCategories then
 * inflates one tile per name, each with a randomly picked image. Clicking a tile either highlights
 * it and hides the previously highlighted one, or un-highlights it and sets the current category
 * to "category". In both cases a registered listener is notified.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class HorizontalLoopCategories extends HorizontalScrollView {

	/**
	 * May be null. Clicks still toggle highlights without it, but hasCategorySelectd is only
	 * updated on click when a listener is set.
	 */
	private OnSelectedCaregory selectedCategoryListListener = null;

	/**
	 * Must be non-null before addCategories, since each tile calls equals on it.
	 */
	private String mCategory;

	private LayoutInflater mInflater;
	private LinearLayout categorygallery;
	private ArrayList<String> categoryNames;
	/**
	 * These hold the highlight views of the last selected tile, so selecting another tile can hide
	 * them.
	 */
	private ImageView mSetSelectedCategoryPrevious;
	private RelativeLayout mTransparentCategoryBgPrevious;
	private boolean isCategoriesLoaded = false;
	private boolean hasCategorySelectd = false;

	public HorizontalLoopCategories(Context context) {
		super(context);

	}

	public HorizontalLoopCategories(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public HorizontalLoopCategories(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * HorizontalScrollView accepts a single child, so a second call would throw
	 * IllegalStateException when adding another row.
	 */
	public void init(String category) {
		mCategory = category;
		categorygallery = new LinearLayout(getContext());
		categorygallery.setOrientation(LinearLayout.HORIZONTAL);
		categorygallery.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(categorygallery);
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Picks a random drawable variant for the category at the given position
	 */
	private Drawable getRamdomDrawable(int position) {
		// The resource name is built from position + 1 and a variant from 1 to 3. For example,
		// position 0 gives "ic_sample1_" plus 1, 2 or 3. Position 9 always gives "ic_sample10_1".
		// If the name does not exist, getIdentifier returns 0 and getDrawable throws
		// Resources.NotFoundException.
		Random r = new Random();
		int num = r.nextInt(3) + 1, i = position + 1;
		if (i == 10)
			num = 1;
		else if (i == 3)
			num = r.nextInt(3) + 1;
		int drawable_num = getResources().getIdentifier(
				"ic_sample" + i + "_" + num, "drawable",
				getContext().getPackageName());
		return getResources().getDrawable(drawable_num);
	}

	private View insertCategoryView(final CharSequence name, int i) {
		View convertView = mInflater
				.inflate(R.layout.category_item_layout, null);
		final TextView text = (TextView) convertView
				.findViewById(R.id.categorynamecenter);
		final ImageView setSelectedCategory = (ImageView) convertView
				.findViewById(R.id.setselectedcategory);
		final RelativeLayout transparentCategoryBg = (RelativeLayout) convertView
				.findViewById(R.id.transparetcategorybg);
		final ImageView categoryImageMain = (ImageView) convertView
				.findViewById(R.id.categoryImageMain);
		categoryImageMain.setImageDrawable(getRamdomDrawable(i));
		text.setText(name);
		// A tile starts highlighted only when mCategory names it, and is neither empty nor the
		// "category" value used after a deselect.
		if (!mCategory.equals("") && !mCategory.equals("category")
				&& mCategory.equals(name)) {
			transparentCategoryBg.setVisibility(View.VISIBLE);
			setSelectedCategory.setVisibility(View.VISIBLE);
			mTransparentCategoryBgPrevious = transparentCategoryBg;
			mSetSelectedCategoryPrevious = setSelectedCategory;
			hasCategorySelectd = true;
		}

		// ClickListener
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicking the already selected tile clears the selection instead of re-selecting
				// it.
				if (mCategory.equals(name)) {
					transparentCategoryBg.setVisibility(View.GONE);
					setSelectedCategory.setVisibility(View.GONE);
					mCategory = "category";
					if (selectedCategoryListListener != null) {
						hasCategorySelectd = false;
						selectedCategoryListListener.selectedCategory(v,
								mCategory, hasCategorySelectd);
					}
				} else {

					transparentCategoryBg.setVisibility(View.VISIBLE);
					setSelectedCategory.setVisibility(View.VISIBLE);
					mCategory = name.toString();
					// The identity checks keep the views just made visible from being hidden again
					// when the previous selection is this same tile.
					if (mSetSelectedCategoryPrevious != null
							&& mSetSelectedCategoryPrevious != setSelectedCategory) {
						mSetSelectedCategoryPrevious.setVisibility(View.GONE);
					}
					if (mTransparentCategoryBgPrevious != null
							&& mTransparentCategoryBgPrevious != transparentCategoryBg) {
						mTransparentCategoryBgPrevious
								.setVisibility(View.GONE);
					}
					mSetSelectedCategoryPrevious = setSelectedCategory;
					mTransparentCategoryBgPrevious = transparentCategoryBg;

					if (selectedCategoryListListener != null) {
						hasCategorySelectd = true;
						selectedCategoryListListener.selectedCategory(v,
								mCategory, hasCategorySelectd);
					}
				}

			}
		});
		return convertView;
	}

	/**
	 * Only the first call builds tiles. Later calls ignore the passed list and just re-roll the
	 * images of the existing tiles.
	 */
	public void addCategories(ArrayList<String> categoryNames) {
		if (!isCategoriesLoaded) {
			isCategoriesLoaded = true;
			this.categoryNames = categoryNames;
			for (int i = 0; i < categoryNames.size(); i++) {
				categorygallery.addView(insertCategoryView(
						categoryNames.get(i), i));
			}
		} else
			resetCategoriesDrawables();
	}

	/**
	 * Reset drawables when its necessary
	 */
	private void resetCategoriesDrawables() {
		// This relies on the gallery's children matching categoryNames index for index, as built
		// by addCategories.
		for (int i = 0; i < categoryNames.size(); i++) {
			ImageView categoryImageMain = (ImageView) categorygallery
					.getChildAt(i).findViewById(R.id.categoryImageMain);
			categoryImageMain.setImageDrawable(getRamdomDrawable(i));
		}
	}

	public void setOnSelectedCaregory(OnSelectedCaregory listener) {
		this.selectedCategoryListListener = listener;
	}

	public interface OnSelectedCaregory {
		void selectedCategory(View v, String category, boolean isVisible);
	}

	public View getViewContainer() {
		return categorygallery;
	}

	/**
	 * This value is only changed on click while a listener is registered.
	 */
	public boolean getHasCategorySelected() {
		return hasCategorySelectd;
	}

	private class LoadViewCategories extends AsyncTask<JSONObject, Void, Integer> {
		@Override
		protected Integer doInBackground(JSONObject... arg0) {

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {

			}
		}
	}

	/**
	 * Returns the selected name, or "category" after the user clears a selection.
	 */
	public String getName() {
		return mCategory;
	}

}
