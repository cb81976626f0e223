/*
 * Sends a server-side check of an in-app purchase and reports the verdict through a callback.
 * Either validatePurchase overload gathers a Facebook id and a device id, has ApiHelper build a
 * WebRequest, and hands it to makeRequest, which sends it asynchronously. A persisted validation
 * status in the "purchase_valid" preferences is set to true before each request and to false on a
 * request error. A false verdict from the server also tags the user as a cheater in analytics. The
 * context is held weakly, so the validation paths return early once it is gone.
 */
package com.solvavex.solitaire.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.solvavex.android.util.IDManager;
import com.solvavex.solitaire.analytics.AnalyticsHelper;
import com.solvavex.solitaire.analytics.EventDefinitions;
import com.solvavex.solitaire.analytics.GoogleAnalyticsHandler;
import com.solvavex.solitaire.churning_offers.PurchaseData;
import com.solvavex.solitaire.helpers.ApiHelper;
import com.solvavex.solitaire.models.MagicStoreItem;
import com.solvavex.solitaire.models.User;

import java.lang.ref.WeakReference;

import net.zenvevik.android.net.webrequest.WebRequest;
import net.zenvevik.android.utils.Logger;

import org.json.JSONObject;

public class PurchaseValidator implements IModule {

    /**
     * Passed unchanged to ApiHelper.getValidationRequest on every validation; it is set only
     * through forceFailedValidationMethod.
     */
    private boolean forceFailed;

    public void forceFailedValidationMethod(boolean forceFailed){
        this.forceFailed = forceFailed;
    }

    public boolean isForceFailed() {
        return forceFailed;
    }

    /**
     * Weak so this global module does not keep the Context alive; onDestroy clears it, after which
     * validation calls do nothing.
     */
    private final WeakReference<Context> mContext;
    private IDManager idManager;

    public PurchaseValidator(Context mContext) {
        this.mContext = new WeakReference<>(mContext);
        this.idManager = new IDManager(mContext);
    }


    private Context getContext() {
        return mContext.get();
    }

    /**
     * Stores the id under "id" in the same "purchase_valid" file that holds the status; apply()
     * writes to disk asynchronously.
     */
    public static void setAdvertisingId(Context ctx, String id){
        SharedPreferences sharedPref = ctx.getSharedPreferences("purchase_valid", Context.MODE_PRIVATE);
        sharedPref.edit().putString("id",id).apply();
    }

    public static void setValidationStatus(Context ctx, boolean status){
        SharedPreferences sharedPref = ctx.getSharedPreferences("purchase_valid", Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("status",status).apply();
    }

    /**
     * Defaults to true when nothing was stored, so a device that never validated reads as valid.
     */
    public static boolean getValidationStatus(Context ctx){
        SharedPreferences sharedPref = ctx.getSharedPreferences("purchase_valid", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("status",true);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        this.mContext.clear();
    }

    @Override
    public boolean isGlobal() {
        return true;
    }

    /**
     * Receives the server verdict, or false when the request fails; it is not called when the
     * context is gone or the response yields no verdict.
     */
    public interface Callback{
        void onValidated(boolean isValid);
    }

    /**
     * 1. If registered with FB - user "facebook_id" otherwise send "0"
     * 2. Get unique device id, if not available - "0"
     */
    public void validatePurchase(MagicStoreItem item, Purchase purchase, Callback callback){

        // Returns without calling back when the context has been released.
        if (getContext() == null)
            return;

        User user = new User(getContext());


        String fbId = "0";
        if(user.isFacebookConnected())
            fbId = user.getFacebookId();


        String adId = idManager.getUniqueDeviceID(IDManager.Strategy.FALLBACK);

        if(TextUtils.isEmpty(adId))

            adId = "0";

        WebRequest req = ApiHelper.getValidationRequest(getContext(), item, purchase, fbId, adId, this.forceFailed);
        // The item's id is the identifier reported to analytics together with the verdict.
        makeRequest(req, item.getId(), callback);

    }



    /**
     * Same flow as the store-item overload, but the request is built from PurchaseData and
     * analytics receives data.userId as its identifier.
     */
    public void validatePurchase(PurchaseData data, Callback callback){

        if (getContext() == null)
            return;

        User user = new User(getContext());


        String fbId = "0";
        if(user.isFacebookConnected())
            fbId = user.getFacebookId();


        String adId = idManager.getUniqueDeviceID(IDManager.Strategy.FALLBACK);

        if(TextUtils.isEmpty(adId)){
            adId = "0";
        }



        WebRequest req = ApiHelper.getValidationRequest(getContext(), data, fbId, adId, this.forceFailed);

        makeRequest(req, data.userId, callback);

    }

    private void makeRequest(WebRequest req, final String catalogId, final Callback cb) {
        if (getContext() == null)
            return;

        try {
            // Reset to valid before each attempt, so a stale failure does not outlive a new
            // request; only onError sets it back to false.
            setValidationStatus(getContext(),true);

            req.makeRequestAsync(new WebRequest.WebRequestListener() {

                @Override
                public void onRequestSuccessful(WebRequest.Response response) {


                    // A null response or non-OK status ends the call here: neither the stored
                    // status nor the callback is touched.
                    if (response == null || response.getStatus() != WebRequest.Response.Status.OK)
                        return;

                    Object data = response.getJSON();
                    Logger.d("resp: " + response.getResponseCode() + " " + data);
                    if (data == null)
                        return;
                    // The server may answer with an object such as {"success": true} or with a
                    // bare boolean; success stays null when neither form yields a value, and then
                    // nothing is reported.
                    Boolean success = null;

                    if (data instanceof JSONObject) {
                        JSONObject jsonObj = (JSONObject) data;
                        try {
                            success = jsonObj.getBoolean("success");
                        } catch (Exception e) {
                            AnalyticsHelper.logCrashlyticsException(e);
                        }
                    }

                    if (data instanceof Boolean) {
                        success = (Boolean) data;
                    }

                    if (success != null) {
                        GoogleAnalyticsHandler.doTrackPurchaseValidation(catalogId, success);
                        // A false verdict marks the user as a cheater in analytics in addition to
                        // reaching the callback.
                        if (!success) {
                            GoogleAnalyticsHandler.setUserValidation(EventDefinitions.UserValidation.cheater);
                            Logger.d("Validation: is CHEATER!");
                        } else
                            Logger.d("Validation: success");

                        if (cb != null)
                            cb.onValidated(success);
                    }
                }

                // Any transport or HTTP error counts as a failed validation: the stored status
                // becomes false and the callback gets false.
                @Override
                public void onError(WebRequest.Response.Status status, WebRequest.Response response) {
                    if(status != null && response != null) {
                        Logger.d("status :" + status.toString() + " " + response.getResponseCode() + " ");
                    }
                    setValidationStatus(getContext(),false);
                    if (cb != null)
                        cb.onValidated(false);
                }
            });

        } catch (Exception e) {
            // An exception while starting the request is only logged; the callback is not called.
            AnalyticsHelper.logCrashlyticsException(e);
        }
    }

    /**
     * Reads the ANDROID_ID secure setting, replacing a missing or empty value with "0".
     */
    private String getDefaultDeviceId() {
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(TextUtils.isEmpty(deviceId))
            deviceId = "0";

        Logger.d("device_id" + deviceId);
        return deviceId;
    }
}
