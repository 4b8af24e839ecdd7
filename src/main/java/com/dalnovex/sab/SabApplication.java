/*
 * Application subclass that prepares process-wide state before any screen runs. It stores itself
 * and its context in statics, initialises the image loader, and fills Settings with a device id, a
 * version string and a language code. It then starts push registration when Play Services is
 * available, configures the API client before requesting the profile that becomes Settings.USER,
 * and increments two launch counters in shared preferences. Helpers derive the device id and
 * version and read or write a registration id tied to that version.
 */
package com.dalnovex.sab;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalnovex.Settings;
import com.dalnovex.models.User;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.push.RegistrationIntentService;

import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class SabApplication extends Application {

    /**
     * Both statics are set in onCreate and stay null until it runs; applicationContext lets
     * classes such as BaseFragmentActivity build intents without an activity reference.
     */
    private static SabApplication singleton;
    public static Context applicationContext;
    private GoogleCloudMessaging gcm= null;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public SabApplication getInstance() {
        return singleton;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        applicationContext = getApplicationContext();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(applicationContext).build();
        Settings.IMAGE_LOADER.init(config);
        String device_id = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, deviceId builds an id from telephony values instead.
        if (device_id == null || device_id.isEmpty())
            device_id = deviceId();
        Settings.DEVICE_ID = device_id;
        // Set before any registration check, because getRegistrationId compares the stored
        // appVersion with Settings.VERSION.
        Settings.VERSION = applicationVersion();
        Settings.LANGUAGE_CODE = Locale.getDefault().getLanguage();
        setScreenName("Start");

        if (checkPlayServices())
        {

            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The cookie store and header are configured before the profile request below, so that
        // request goes out with them.
        SabApiClient.setCookieStore(applicationContext);
        SabApiClient.setHeader();

        SharedPreferences settings = getSharedPreferences(SabApplication.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int launch = settings.getInt("launchCount", 0);
        int launchRecommend = settings.getInt("launchRecommendCount", 0);

        // Each counter starts at 0 and grows by one per launch, so a stored 4 becomes 5; a stored
        // negative value such as -1 is left unchanged, which stops that counter.
        if(launch >=0) {
            launch += 1;
            editor.putInt("launchCount", launch);
            editor.apply();
        }
        if(launchRecommend >=0) {
            launchRecommend +=1;
            editor.putInt("launchRecommendCount", launchRecommend);
            editor.apply();
        }

        // The request is asynchronous: Settings.USER is set only when a success arrives, and a
        // failure leaves it as it was.
        SabApiClient.profile(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Gson gson = new GsonBuilder().create();
                Settings.USER =  gson.fromJson(response.toString(), User.class);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    protected void setScreenName(String screenName){
        if(Settings.tracker == null) {
            Settings.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        }
        Settings.tracker.setScreenName(screenName);
        Settings.tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public String deviceId() {
        final TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null result into the text null, so hashCode
        // is never called on a null reference.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // The UUID's high 64 bits come from the ANDROID_ID hash; its low 64 bits put the device id
        // hash in the upper half and OR in the SIM serial hash, so the same three values always
        // give the same id.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    public String applicationVersion(){
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version name gets an a prefix, so 1.4 becomes a1.4; a failed package lookup
            // yields None.
            version = "a" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version ="None";
        }
        return version;
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; a user-recoverable problem is raised as a
        // system notification rather than a dialog, and all other results are only logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.showErrorNotification(resultCode,applicationContext);
            } else {
                Log.i("SABLOG", "This device is not supported.");
            }
            return false;
        }
        return true;
    }


    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(SabApplication.class.getSimpleName(), MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.d("SABLOG", "Registration ID not found.");
            return "";
        }
        // If the app version changed, the stored registration ID is discarded
        String registeredVersion = prefs.getString("appVersion", "");
        String currentVersion = Settings.VERSION;
        if (!registeredVersion.equals(currentVersion)) {
            Log.d("SABLOG", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(SabApplication.class.getSimpleName(), MODE_PRIVATE);
        String appVersion = applicationVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putString("appVersion", appVersion);
        // commit writes both keys synchronously, so the id and its version are saved together; the
        // version comes from applicationVersion, the same format Settings.VERSION holds.
        editor.commit();
    }
}
