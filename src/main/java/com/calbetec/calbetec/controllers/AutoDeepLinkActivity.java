/*
 * Handles launches routed by Branch's auto deep linking. On each resume, when the launch is an
 * auto deep link and the intent's auto_linked extra is "true", it reads loop_id from the latest
 * referring parameters. A non-empty loop_id finishes this screen and opens LoopDetailsActivityNew
 * with that value as the long EVENT_ID extra. A result that returns with the configured deep-link
 * request code opens MainActivity.
 */
package com.calbetec.calbetec.controllers;

import android.content.Intent;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class AutoDeepLinkActivity extends NotifiableActionBarActivity{


    @Override
    protected void onResume() {
        super.onResume();
        // The layout is set again on every resume, not only on first creation.
        this.setContentView(R.layout.auto_deep_link_activity);
        if(Branch.isAutoDeepLinkLaunch(this)) {
            JSONObject referringParams = Branch.getInstance().getLatestReferringParams();

            String auto_linked = getIntent().getExtras().getString("io.branch.sdk.auto_linked");
            System.out.println("auto_linkedauto_linked" + auto_linked);
            System.out.println("(Boolean.getBoolean(auto_linked)" + (Boolean.parseBoolean(auto_linked)));

            // parseBoolean is true only for "true" in any letter case; a missing extra gives null
            // and therefore false.
            if (Boolean.parseBoolean(auto_linked)) {
                String loopID = referringParams.optString("loop_id", "");
                if (!loopID.equals("")) {
                    this.finish();
                    Intent i = new Intent(getApplicationContext(), LoopDetailsActivityNew.class);
                    // Long.parseLong throws NumberFormatException if loop_id is not a plain
                    // decimal number.
                    i.putExtra("EVENT_ID", Long.parseLong(loopID));
                    startActivity(i);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == getResources().getInteger(R.integer.AutoDeeplinkRequestCode)){
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
        }
    }
}
