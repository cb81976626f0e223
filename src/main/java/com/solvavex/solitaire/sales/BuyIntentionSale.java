/*
 * Decides whether a buy-intention sale may be shown by combining a time cooldown with a call
 * countdown, both limits read from IntegerDimension values. The last-show time is kept in a
 * private SharedPreferences file, so the cooldown outlasts the process, while the countdown lives
 * only in the singleton's memory. Callers reach the object through getInstance and call canShow
 * each time a show is considered; a true result records the current time as the last show.
 */
package com.solvavex.solitaire.sales;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.IntegerDimension;

import java.util.concurrent.TimeUnit;

public class BuyIntentionSale {

  public static final IntegerDimension COOLDOWN = new IntegerDimension(DimensionDef.DimensionId.buy_intention, DimensionDef.IntegerKey.cooldownSeconds);
  public static final IntegerDimension COUNTER = new IntegerDimension(DimensionDef.DimensionId.buy_intention, DimensionDef.IntegerKey.counter);

  public static final String FILE_NAME = "buy_intention";
  public static final String PREF_NAME_LAST_SHOW = "last_show";

  /**
   * Single shared instance, created on the first getInstance call.
   */
  private static BuyIntentionSale instance;

  private int showCounter;

  private long lastShowMs;

  private BuyIntentionSale() {
  }

  public static BuyIntentionSale getInstance() {
    if (instance == null)
      instance = new BuyIntentionSale();
    return instance;
  }

  public int getShowCounter() {
    return showCounter;
  }

  public void setShowCounter(int showCounter) {
    this.showCounter = showCounter;
  }

  public long getLastShowMs(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    // Falls back to the in-memory value when nothing is stored; that value starts at 0, so the
    // first check sees a very long elapsed time.
    lastShowMs = preferences.getLong(PREF_NAME_LAST_SHOW, lastShowMs);
    return lastShowMs;
  }

  public void setLastShowMs(Context context, long lastShowMs) {
    this.lastShowMs = lastShowMs;
    SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    preferences.edit().putLong(PREF_NAME_LAST_SHOW, lastShowMs).apply();
  }

  public boolean canShow(Context context) {
    long lastShowMs = getLastShowMs(context);
    long cooldown = COOLDOWN.get();
    int counterValue = COUNTER.get();

    // A cooldown of zero or less turns the time check off; with a cooldown of 60 the last show
    // must be more than 60000 ms ago.
    boolean cooldownOk = cooldown <= 0 || (System.currentTimeMillis() - lastShowMs) > TimeUnit.SECONDS.toMillis(cooldown);

    // Each call lowers the countdown, even when the cooldown fails. Starting from 0 with COUNTER
    // 3: call 1 gives -1 and passes (reset to 3), calls 2 and 3 give 2 and 1 and fail, call 4
    // gives 0 and passes.
    boolean counterOk = --showCounter <= 0;
    if (counterOk)
      showCounter = counterValue;

    boolean canShow = cooldownOk && counterOk;

    if (canShow)
      setLastShowMs(context, System.currentTimeMillis());

    return canShow;
  }


}
