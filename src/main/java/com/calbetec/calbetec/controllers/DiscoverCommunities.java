/*
 * Hosts a LoopDiscoverFragment under a custom search toolbar and gathers follow and unfollow
 * changes into a RESULT_OK intent for the activity that opened it. Changes arrive through
 * FragmentCallback and from child activities returning with request codes 5090 and 5689. Each
 * change rewrites the whole result through setActivityResult, so the latest values go back
 * whenever the screen closes. A MySearchView overlay is shown and hidden together with the search
 * field, and the close button's label switches between cancel and done to match. Back and the
 * close button first dismiss an active search and finish only on a later press, while home
 * finishes at once.
 */
package com.calbetec.calbetec.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.fragments.LoopDiscoverFragment;
import com.calbetec.calbetec.views.MySearchView;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

public class DiscoverCommunities extends NotifiableActionBarActivity implements LoopDiscoverFragment.FragmentCallback
{
    //ui views
    private SearchView mSearchView;
    private MySearchView mSearchLayout;
    private TextView mCloseCancelBtn;

    /**
     * -1 means no row changed. The value is returned as "listIndex" and, when set, tells the
     * fragment which list row to update.
     */
    private int mDiscoverListIndex = -1;
    private boolean mLoopFollowStatus = false;
    /**
     * Follow state reported by the screen answering request 5689, returned as
     * "searchfollowStatus".
     */
    private boolean mSearchLoopFollowStatus = false;
    /**
     * This field is static, so it is shared by every instance of this activity. initUi reassigns
     * it from the fragment manager on each create.
     */
    private static LoopDiscoverFragment loopDiscoverFragment;
    /**
     * Set to true once the fragment reports any follow change. Nothing in this class sets it back
     * to false.
     */
    private boolean mUpdateFollowUnfollow = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discover_communities);

        mCloseCancelBtn = (TextView) findViewById(R.id.close);

        initUi();
        initCustomToolbar();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 5090 && data != null)
            {
                // A child screen reports which list row changed and its new follow state. The
                // result is stored before the fragment is updated, and exceptions from that update
                // are swallowed, so the stored result survives a failed update.
                mDiscoverListIndex = data.getIntExtra("listIndex", -1);
                mLoopFollowStatus = data.getBooleanExtra("followStatus", false);
                setActivityResult();

                if(mDiscoverListIndex != -1)
                {
                    try
                    {
                        if (loopDiscoverFragment != null)
                        {
                            loopDiscoverFragment.updateDiscoverListIndex(mDiscoverListIndex, mLoopFollowStatus);
                        }
                    }
                    catch (Exception e) {}
                }
            }
            // This reply carries only a follow flag; the discover list is not updated here.
            if(requestCode == 5689 && data != null)
            {
                mSearchLoopFollowStatus = data.getBooleanExtra("searchfollowStatus", false);
                setActivityResult();
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown; the toolbar here is a layout view set up
        // in initCustomToolbar.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean result = true;

        switch (id)
        {
            // Home stores the result and closes straight away, even while a search is active.
            case android.R.id.home:
            {
                setActivityResult();
                finish();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }



    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the fragment after super.onDestroy. clearUi catches and prints any exception
        // from the commit, such as the one thrown once state has been saved.
        clearUi();
        System.out.println("onDestroyonDestroyonDestroy");
    }

    @Override
    public void onBackPressed()
    {

        // While a search is active, back only closes the overlay, clears the query and relabels
        // the close button. Otherwise it stores the result and finishes.
        if (mSearchLayout != null)
        {
            if (mSearchLayout.getIsSearchIsActive())
            {
                mSearchLayout.hide();

                mSearchView.setQuery("", false);
                mSearchView.clearFocus();
                toggleCloseBtn();
            }
            else
            {
                setActivityResult();
                finish();
            }
        }
        else
        {
            setActivityResult();
            finish();
        }

    }

    private void initCustomToolbar()
    {
        final RelativeLayout mNavbar = (RelativeLayout) findViewById(R.id.toolbar);
        // View.setElevation exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mNavbar.setElevation(10);
        }

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setFocusable(false);
        mSearchView.setQueryHint("Search Communities");
        // Shows the field expanded rather than as an icon. Focus is cleared at the end of this
        // method so the field starts unfocused.
        mSearchView.onActionViewExpanded();

        // The overlay needs init() and the SearchView before use. It starts hidden so the discover
        // list shows first.
        mSearchLayout = (MySearchView) findViewById(R.id.search_view_full);

        mSearchLayout.init();
        mSearchLayout.setSearchView(mSearchView);
        mSearchLayout.hide();

        // Reaches the text field inside the support SearchView by its id in order to style it. If
        // the lookup returns null, both the styling and the touch handler are skipped.
        final AutoCompleteTextView mQueryTextView = (AutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text);
        if (mQueryTextView != null)
        {
            mQueryTextView.setTextColor(getResources().getColor(R.color.white));
            mQueryTextView.setHintTextColor(getResources().getColor(R.color.transparent_white));
            mQueryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mQueryTextView.setPadding(2, 0, 0, 0);
            mQueryTextView.clearFocus();

            // The first touch opens the overlay and relabels the close button. Returning false
            // lets the field still handle the touch itself.
            mQueryTextView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    System.out.println("mQueryTextView onTouchonTouch" + v);

                    if (!mSearchLayout.getIsSearchIsActive())
                    {
                        mSearchLayout.show();
                        toggleCloseBtn();
                        v.requestFocus();
                        mSearchView.onWindowFocusChanged(true);
                        mSearchView.setQuery("", false);
                    }

                    return false;
                }
            });
        }

        mSearchView.setOnQueryTextListener(mSearchListener);
        // Closing the SearchView hides the overlay and relabels the button. Returning false keeps
        // SearchView's default close behaviour.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                mSearchLayout.hide();
                toggleCloseBtn();
                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSearchLayout.show();
            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                System.out.println("onClickonClickonClickonClickonClick");

                if (!mSearchLayout.getIsSearchIsActive())
                {
                    mSearchLayout.show();
                    toggleCloseBtn();

                    // Focus and the soft keyboard are requested explicitly, so a click anywhere on
                    // the search view opens typing.
                    if (mQueryTextView != null)
                    {
                        mQueryTextView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            imm.showSoftInput(mQueryTextView, 0);
                        }
                    }
                }
            }
        });

        mSearchView.setQuery("", false);
        mSearchView.clearFocus();

        mSearchView.setVisibility(View.VISIBLE);
    }

    private void initUi()
    {
        // Reuses a fragment that the fragment manager restored after recreation. A new one is
        // added only when none is found, so recreation does not add a second copy.
        try {loopDiscoverFragment = (LoopDiscoverFragment) getSupportFragmentManager().findFragmentByTag("loopDiscoverFragment"); }catch (Exception e) {};

        if(loopDiscoverFragment == null)
        {
            loopDiscoverFragment = new LoopDiscoverFragment();
            // commitAllowingStateLoss does not throw if state was already saved, but the
            // transaction may then be lost on restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.discovercommunitiesfragment, loopDiscoverFragment, "loopDiscoverFragment").addToBackStack(null).commitAllowingStateLoss();
        }
    }



    /**
     * Passes every query change and submit to the overlay, which performs the search. Returning
     * true marks the event as handled, so SearchView skips its default action.
     */
    private SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String s)
        {
            if (mSearchLayout != null)
            {

                mSearchLayout.onQueryTextSubmit(s);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s)
        {

            if (mSearchLayout != null)
            {
                mSearchLayout.onQueryTextChange(s);
            }
            return true;
        }
    };

    /**
     * The label names what the button will do: cancel while a search is active, done otherwise.
     */
    private void toggleCloseBtn()
    {
        if (mSearchLayout.getIsSearchIsActive())
        {
            mCloseCancelBtn.setText(getResources().getString(R.string.text_cancel));
        }
        else
        {
            mCloseCancelBtn.setText(R.string.text_done);
        }
    }


    /**
     * Click handler for the close button. It follows the same two-step rule as onBackPressed.
     */
    public void onClose(View v)
    {
        if (mSearchLayout != null)
        {
            if (mSearchLayout.getIsSearchIsActive())
            {
                mSearchLayout.hide();
                toggleCloseBtn();


                mSearchView.setQuery("", false);
                mSearchView.clearFocus();
            }
            else
            {
                setActivityResult();
                finish();
            }
        }
        else
        {
            setActivityResult();
            finish();
        }
    }

    /**
     * Removes the fragment found by tag. Exceptions are printed to standard output rather than
     * thrown.
     */
    private void clearUi()
    {
        try
        {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("loopDiscoverFragment");
            if(fragment != null){
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Writes all four values every time, so each call replaces the previous result with the
     * current state. Calling it before every finish makes the caller receive the latest values.
     */
    private void setActivityResult()
    {
        Intent i = new Intent();
        i.putExtra("listIndex", mDiscoverListIndex);
        i.putExtra("followStatus", mLoopFollowStatus);
        i.putExtra("searchfollowStatus", mSearchLoopFollowStatus);
        i.putExtra("updateFollowUnfollow", mUpdateFollowUnfollow);

        setResult(RESULT_OK, i);
    }

    /**
     * The fragment reports a change but the screen stays open. The result is updated anyway so the
     * change is kept if the user then leaves.
     */
    @Override
    public void onUpdateFollowUnfollowLoops()
    {
        mUpdateFollowUnfollow = true;
        setActivityResult();
    }
    /**
     * Following a loop records the change and closes the screen at once.
     */
    @Override
    public void onFollowLoop()
    {
        mUpdateFollowUnfollow = true;
        setActivityResult();
        finish();
    }
}
