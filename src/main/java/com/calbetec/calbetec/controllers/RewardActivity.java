package com.calbetec.calbetec.controllers;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.fragments.LoopRewardStar;

/**
 * Hosts a LoopRewardStar fragment inside fragment_container of the fragment_invite_dialog layout.
 */
public class RewardActivity extends AppCompatActivity {

    private LoopRewardStar mRewardStarFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_invite_dialog);

        mRewardStarFragment = new LoopRewardStar();


        FragmentManager fragmentManager = getSupportFragmentManager();
        // Added on the first start only: after a recreation the restored fragment is already in
        // the container.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, mRewardStarFragment)
                    .commit();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reward, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
