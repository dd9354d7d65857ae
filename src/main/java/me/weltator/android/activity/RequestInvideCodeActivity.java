/*
 * Loads the page named by the "url" extra into the layout's WebView, with a blank title and the
 * web action bar colour.
 */
package me.weltator.android.activity;

import android.os.Bundle;
import android.webkit.WebView;

import me.weltator.android.R;
import me.weltator.android.framework.BaseActivity;

public class RequestInvideCodeActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.a_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A title made only of spaces leaves the bar's title area empty.
        getCustomActionBar().setTitle("     ");

        final WebView web = (WebView) findViewById(R.id.web);
        web.loadUrl(getIntent().getStringExtra("url"));

        getCustomActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.web_actionbar_bg));

    }
}
