package com.solvavex.solitaire.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvavex.solitaire.analytics.AnalyticsHelper;

import org.json.JSONObject;

/**
 * Shows a sale's offer page (offer.modal.html or offer.button.html, from the app's assets or an
 * unzipped sale package). Once the page has loaded, onLoad fills the prices into the elements
 * with the ids price_small and price_large and makes a click on the element with the id buy (or,
 * when the page has none, anywhere on the page) call the buy listener through the JavaScript
 * bridge named {@link #JS_BRIDGE}.
 */
public class CustomWebView extends WebView {

    /**
     * Name of the JavaScript object the offer page calls: SaleBridge.buy().
     */
    public static final String JS_BRIDGE = "SaleBridge";

    public interface IOnFinish {
        void onSuccess();
    }

    private View.OnClickListener mBuyListener;
    private IOnFinish mOnFinish;
    private boolean mLoadError;
    private String mPriceSmall = "";
    private String mPriceLarge = "";

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a web view filling the container, for layouts that have none.
     *
     * @return the web view, or null when none could be made (no container, no WebView on the device)
     */
    public static CustomWebView attachBanner(ViewGroup container) {
        if (container == null) {
            return null;
        }
        try {
            CustomWebView webView = new CustomWebView(container.getContext());
            container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return webView;
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return null;
        }
    }

    /**
     * @param buy         called on the main thread when the page's buy is clicked
     * @param onFinish    called when the page has loaded without error
     * @param transparent whether the page is drawn over the views behind it
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setup(View.OnClickListener buy, IOnFinish onFinish, boolean transparent) {
        mBuyListener = buy;
        mOnFinish = onFinish;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        if (transparent) {
            setBackgroundColor(Color.TRANSPARENT);
        }

        addJavascriptInterface(new SaleBridge(), JS_BRIDGE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mLoadError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mLoadError && mOnFinish != null) {
                    mOnFinish.onSuccess();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The offer stays on its local page; links elsewhere are not followed.
                return url == null || !url.startsWith("file:");
            }
        });
    }

    /**
     * Prices shown by the page: the sale pack's and the regular one's. Empty for an unknown pack.
     */
    public void setPrices(String small, String large) {
        mPriceSmall = small != null ? small : "";
        mPriceLarge = large != null ? large : "";
    }

    /**
     * Called once the page has loaded: fills in the prices, binds the buy click and shows the page.
     */
    public void onLoad() {
        String script = "(function(){"
                + "var s=document.getElementById('price_small');if(s){s.textContent=" + JSONObject.quote(mPriceSmall) + ";}"
                + "var l=document.getElementById('price_large');if(l){l.textContent=" + JSONObject.quote(mPriceLarge) + ";}"
                + "var b=document.getElementById('buy')||document.body;"
                + "if(b){b.onclick=function(){" + JS_BRIDGE + ".buy();return false;};}"
                + "})();";
        evaluateJavascript(script, null);
        setVisibility(View.VISIBLE);
    }

    /**
     * The object the page calls. Its methods run on the browser's thread, so the click is passed
     * to the main thread.
     */
    public class SaleBridge {

        @JavascriptInterface
        public void buy() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mBuyListener != null) {
                        mBuyListener.onClick(CustomWebView.this);
                    }
                }
            });
        }
    }
}
