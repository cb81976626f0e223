/*
 * Shows a full-screen cross-promotion screen for another app, configured entirely from extras on
 * the intent that get() builds. onCreate applies the requested orientation, picks one of two
 * layouts by target package, makes the whole container a tap target next to a close button, and
 * fills in the logo, background and button label from XPromoAdManager properties. A tap hands off
 * to XPromoAdManager and sets RESULT_OK, while close sets RESULT_CANCELED and finishes. Display,
 * tap and close are each reported to analytics under the same ad unit type. Because canClose
 * starts true, onStop finishes the screen as soon as it is no longer visible.
 */
package com.solvavex.solitaire.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ads.XPromoAdManager;
import com.solvavex.solitaire.ads.inter.IAdProvider;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;

public class XPromoInterstitialActivity extends FragmentActivity {

  public static final String KEY_ORIENTATION = "orientationConfig";
  public static final String KEY_TARGET_PACKAGE = "targetPackage";
  public static final String KEY_REQUEST = "requestCode";
  private String targetPackageName;

  boolean canClose = true;

  /**
   * Sets a result code on tap and close, so callers should start the returned intent for a result;
   * the request code is also stored as an extra so onCreate can tell which request opened the
   * screen.
   */
  public static Intent get(Context context, int orientation, String targetPackage, int requestCode) {
    Intent intent = new Intent();
    intent.setClass(context, XPromoInterstitialActivity.class);
    intent.putExtra(KEY_ORIENTATION, orientation);
    intent.putExtra(KEY_TARGET_PACKAGE, targetPackage);
    intent.putExtra(KEY_REQUEST, requestCode);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    if (intent.hasExtra(KEY_ORIENTATION)) {
      int orientationConfig = intent.getIntExtra(KEY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      // Values from -1 (unspecified) to 14 (locked) cover the ActivityInfo orientation constants;
      // anything outside, such as 20, falls back to sensor. Without the extra, the orientation is
      // left alone.
      if (orientationConfig < -1 || orientationConfig > 14) {
        orientationConfig = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
      }
      setRequestedOrientation(orientationConfig);
    }


    if (intent.hasExtra(KEY_TARGET_PACKAGE)) {
      targetPackageName = intent.getStringExtra(KEY_TARGET_PACKAGE);
    }

    // The literal is compared first, so a missing package extra (null) just picks the default
    // layout.
    if ("com.abitofgames.callbingo".equals(targetPackageName)) {
      setContentView(R.layout.xpromo_callbingo_interstitial);
    } else {
      setContentView(R.layout.xpromo_s3_interstitial);
    }

    findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        onAdTap();
      }
    });
    findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        onAdClosed();
      }
    });

    // Not every layout has this view. It is hidden only for the round request code, using
    // INVISIBLE so the layout keeps its space.
    final View txtWaiting = findViewById(R.id.txtWaiting);
    if (txtWaiting != null) {
      if (intent.hasExtra(KEY_REQUEST)) {
        final int requestCode = intent.getIntExtra(KEY_REQUEST, 0);
        if (requestCode == RequestCode.REQUEST_CODE_XPROMO_INTERSTITIAL_ROUND.get()) {
          txtWaiting.setVisibility(View.INVISIBLE);
        }
      }
    }

    final String xpromoPlayLabel = XPromoAdManager.AD_PROPERTY_TEXT_PLAY.get(this);
    final String xpromoGetLabel = XPromoAdManager.AD_PROPERTY_TEXT_GET.get(this);

    //update GUI
    try {
      ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
      View container = findViewById(R.id.container);
      // getIdentifier returns 0 when no drawable has that name, so the view keeps its layout
      // default; any other failure is logged and does not stop the screen.
      final int imgIdentifier = getResources().getIdentifier(XPromoAdManager.AD_PROPERTY_IMG.get(), "drawable", getPackageName());
      if (imgLogo != null && imgIdentifier != 0) {
        imgLogo.setImageResource(imgIdentifier);
      }
      final int bgIdentifier = getResources().getIdentifier(XPromoAdManager.AD_PROPERTY_BG.get(), "drawable", getPackageName());
      if (container != null && bgIdentifier != 0) {
        container.setBackgroundResource(bgIdentifier);
      }
    } catch (Exception e) {
      AnalyticsHelper.logCrashlyticsException(e);
    }

    final TextView txtGet = findViewById(R.id.txtGet);
    if (txtGet != null) {
      // Shows the play label when the target app is already installed, otherwise the get label.
      if (Utils.isPackageInstalled(this, targetPackageName)) {
        txtGet.setText(xpromoPlayLabel);
      } else {
        txtGet.setText(xpromoGetLabel);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back to this screen counts as another display.
    GoogleAnalyticsHandler.trackXPromo(targetPackageName, EventDefinitions.ActionXPromo.display, IAdProvider.AdUnitType.InCooldownLost);
  }

  private void onAdClosed() {
    // The result must be set before finish() so the caller receives it; the event is still sent
    // because finish() only schedules the shutdown.
    setResult(Activity.RESULT_CANCELED);
    finish();
    GoogleAnalyticsHandler.trackXPromo(targetPackageName, EventDefinitions.ActionXPromo.close, IAdProvider.AdUnitType.InCooldownLost);
  }

  private void onAdTap() {
    // A tap does not finish the screen here; with canClose true, onStop closes it once another
    // screen covers it.
    XPromoAdManager.onAdTap(this, getTargetPackageName());
    setResult(Activity.RESULT_OK);
    canClose = true;
    GoogleAnalyticsHandler.trackXPromo(targetPackageName, EventDefinitions.ActionXPromo.click, IAdProvider.AdUnitType.InCooldownLost);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (canClose) {
      finish();
    }
  }

  public String getTargetPackageName() {
    return targetPackageName;
  }

  public void setTargetPackageName(final String targetPackageName) {
    this.targetPackageName = targetPackageName;
  }
}
