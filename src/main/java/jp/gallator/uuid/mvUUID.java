/*
 * Creates a device identifier, stores it in the app's private SharedPreferences, and reads it
 * back. SetContext must be called before the constructor, because the preferences handle is only
 * opened when a context is already set, and the read and save methods depend on it.
 * _GenerateIdentifier picks either a random uppercase UUID or the uppercased advertising ID, saves
 * it under one key and returns it. _GetIdentifier returns the last saved value.
 */
package jp.gallator.uuid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class mvUUID {
    final  String TAG                   = "UUID";
    final  String APP_PREF_NAME         = "mvUUIDPreferences";
    final  String APP_UUID_KEY          = "universallyUniqueIdentifier";

    private SharedPreferences pref      = null;

    /**
     * Shared by all instances; both the constructor and the advertising-ID lookup read it.
     */
    private static Context stContext    = null;

    public  mvUUID()
    {
        if (stContext != null) {
            pref = stContext.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
            Log.i(TAG, "[Constract] " + "UniversallyUniqueIdentifier");
        }
    }

    public static  void  SetContext(Context context) {
        stContext  = context;
    }

    public String _GetIdentifier() {
        // Returns null when no identifier has been saved yet.
        String  UuidStr = pref.getString(APP_UUID_KEY, null);
        return  UuidStr;
    }

    public String _GenerateIdentifier(boolean isPersistent) {
        String  UuidStr = null;

        if (isPersistent)
            UuidStr = GenIdentifier_Persistent();
        else
            UuidStr = GenIdentifier();

        return UuidStr;
    }


    private String GenIdentifier()
    {
        UUID    uuid = UUID.randomUUID();
        String  uuidStr = uuid.toString();
        String  uuidStr_upper = uuidStr.toUpperCase(); //16進数の英字を大文字にする
        // Overwrites any identifier saved earlier, so each call replaces the stored value.
        SaveIdentifier(uuidStr_upper);

        Log.i(TAG, "[GenIdentifier] " + uuidStr_upper);

        return  uuidStr_upper;
    }

    private String GenIdentifier_Persistent()
    {
        AdvertisingIdClient.Info Adinfo = null;
        String AdvertisingId = null;

        // getAdvertisingIdInfo blocks on Google Play services and cannot be called on the main
        // thread.
        try {
            // Get the advertising ID
            Adinfo = AdvertisingIdClient.getAdvertisingIdInfo(stContext);
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to getting AdvertisingId.\n AdvertisingId is supported from Android 2.3.3 or higher");
            // Returns null without saving anything, so any identifier stored earlier stays in
            // place.
            return AdvertisingId;
        }
        catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Encountered a recoverable error connecting to Google Play services.\nWill be retry now.");
            // Retries by recursion, with no limit or delay, until the lookup succeeds or throws a
            // different exception.
            return  GenIdentifier_Persistent();
        }
        catch (GooglePlayServicesNotAvailableException e) {
            Log.w(TAG, "Caught a fatal exceptions.\nFailed to getting Advertising Id.");
            // Returns null without saving, as in the IOException case.
            return  AdvertisingId;
        }

        AdvertisingId = Adinfo.getId().toUpperCase(); //16進数の英字を大文字にする
        SaveIdentifier(AdvertisingId);

        Log.i(TAG, "[GenIdentifier_Persistent] " + AdvertisingId);

        return  AdvertisingId;
    }



    private  void SaveIdentifier(String idStr)
    {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(APP_UUID_KEY, idStr);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // _GetIdentifier called right after sees the new value.
        editor.apply();
    }


}
