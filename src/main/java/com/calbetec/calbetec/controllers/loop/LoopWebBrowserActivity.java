/*
 * Shows one web page inside a WebView, with the address, toolbar title and subtitle taken from the
 * launching intent's extras or, after recreation, from the saved state. The URL is loaded only in
 * onResume, which also attaches the progress and error clients. onPause and onDestroy clear the
 * view, so each return to the screen reloads the page from the start. Page progress drives a bar
 * that fades out and is removed once loading completes, and load errors appear as a short toast.
 */
package com.calbetec.calbetec.controllers.loop;

import android.animation.Animator;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

public class LoopWebBrowserActivity extends NotifiableActionBarActivity {

    private WebView mWebView;
    private ProgressBar mProgress;

    /**
     * Read in onCreate and written back in onSaveInstanceState under the same keys, so these
     * values survive recreation.
     */
    private String mUrl, mTitle, mSubTitle;
    /**
     * Carried only through the intent and the saved state; nothing else here reads it.
     */
    private long mLinkId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loop_web_browser);
        // A fresh start reads the intent. Without extras there is nothing to show, so the screen
        // closes before the toolbar and web view are set up.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                finish();
                return;
            } else {
                mLinkId = extras.getLong("post_link_id");
                mTitle = extras.getString("post_link_title");
                mSubTitle = extras.getString("post_link_subtitle");
                mUrl = extras.getString("post_link_url");
            }
        } else {
            mLinkId = savedInstanceState.getLong("post_link_id");
            mTitle = savedInstanceState.getString("post_link_title");
            mSubTitle = savedInstanceState.getString("post_link_subtitle");
            mUrl = savedInstanceState.getString("post_link_url");
        }

        initBlueToolbar();
        setTitle(mTitle);
        setSubtitle(mSubTitle);

        mProgress = (ProgressBar) findViewById(R.id.webprogressbar);
        if(mProgress != null) {
            // A max of 1000 matches the scaled progress in webChromeClient, where the WebView's 0
            // to 100 value is multiplied by 10.
            mProgress.setMax(1000);
        }

        mWebView = (WebView) findViewById(R.id.webView);
        if(mWebView != null) {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            if (webSettings.supportZoom()) {
                webSettings.setSupportZoom(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The page is cleared before closing so no load keeps running after the screen goes away.
        resetWebView();
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loop_web_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        switch(id) {
            case android.R.id.home:
                finish();
            break;
            default:
                result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens here rather than in onCreate because onPause clears the view, so each
        // resume loads the URL again.
        resumeWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resetWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("post_link_id", mLinkId);
        savedInstanceState.putString("post_link_title", mTitle);
        savedInstanceState.putString("post_link_subtitle", mSubTitle);
        savedInstanceState.putString("post_link_url", mUrl);
    }

    /**
     * Blanks the page, halts any load in progress and drops the cache, including disk files. Any
     * exception is ignored so the lifecycle callbacks that call this still complete.
     */
    private void resetWebView() {
        try{
            if(mWebView != null) {
                mWebView.loadUrl("");
                mWebView.stopLoading();
                mWebView.clearCache(true);
            }
        }catch(Exception e) { }
    }

    private void resumeWebView() {
        if(mWebView != null) {
            mWebView.setWebChromeClient(webChromeClient);
            mWebView.setWebViewClient(webViewClient);
            if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
                mUrl = "http://".concat(mUrl);
            }
            mWebView.loadUrl(mUrl);
        }
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The WebView reports 0 to 100. Scaling by 10 fits the bar's max of 1000, so 47
            // becomes 470.
            progress = progress * 10;
            mProgress.setProgress(progress);
            // Only a complete load (100, scaled to 1000) fades the bar to transparent. The end
            // listener then sets it to GONE so it no longer takes layout space.
            if (progress == 1000) {
                mProgress.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                }).start();
            }
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView's own error description is appended to the toast text.
            Toast.makeText(LoopWebBrowserActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }
    };
}
