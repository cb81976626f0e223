package com.solvavex.solitaire.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvavex.solitaire.R;

/**
 * In-game browser: shows the page given in the "SA_url" extra (terms of service, privacy policy);
 * links open in the same view.
 */
public class SAWebView extends Activity {
    public static final String EXTRA_URL = "SA_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sa_web_view);
        WebView webView = (WebView) findViewById(R.id.sa_webvieww);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
