/*
 * Wraps permission, settings-screen and companion-device pairing requests made on the current game
 * activity. Before each launch, the request stores its Callback in one of two static fields, so
 * the activity's later result can be routed back to it. A new request replaces any callback of the
 * same kind still pending. Location requests answer at once when location is already on.
 */
package com.caltavan.tools;

import android.companion.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.caltavan.ble.modules.Callback;
import com.cocos.lib.GlobalObject;

import java.util.regex.Pattern;

/** Requests on the game's activity, whose answers reach CppHelper and so the callbacks kept here. */
public class PermissionsModule {
    /**
     * Request codes handed to the activity; results are told apart by these values.
     */
    public static final int PERMISSION_REQUEST = 1001;
    public static final int INTENT_REQUEST = 1002;
    public static final int LOCATION_REQUEST = 1003;
    public static final int DEVICE_REQUEST = 1004;
    public static final int ENABLE_BLUETOOTH_REQUEST = 1005;

    /**
     * Shared by startForResult and the device chooser, so only the most recent pending intent
     * result keeps a callback.
     */
    public static Callback requestIntentCallback;
    public static Callback requestPermissionCallback;

    public static boolean checkPermission(String permission) {
        return GlobalObject.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String permission, Callback callback) {
        requestPermissionCallback = callback;
        GlobalObject.getActivity().requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
    }

    public static void showIntent(String action, Callback callback) {
        startForResult(new Intent(action), INTENT_REQUEST, callback);
    }

    public static void startForResult(Intent intent, int requestCode, Callback callback) {
        requestIntentCallback = callback;
        GlobalObject.getActivity().startActivityForResult(intent, requestCode);
    }

    public static void turnLocation(Callback callback) {
        var manager = GlobalObject.getActivity().getSystemService(LocationManager.class);
        // Already enabled: reply with no error and true, without opening the settings screen.
        if (manager.isLocationEnabled()) {
            callback.invoke(null, true);
        } else {
            startForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_REQUEST, callback);
        }
    }

    public static void deviceRequest(String filter, String type, Callback callback) {
        var activity = GlobalObject.getActivity();
        var request = new AssociationRequest.Builder();
        // A null or empty filter becomes a null pattern instead of compiling an empty regex.
        var pattern = filter == null || filter.isEmpty() ? null : Pattern.compile(filter);
        // Only "ble" selects the low-energy filter; any other type, null included, uses the
        // classic Bluetooth filter.
        if ("ble".equals(type)) {
            request.addDeviceFilter(new BluetoothLeDeviceFilter.Builder().setNamePattern(pattern).build());
        } else {
            request.addDeviceFilter(new BluetoothDeviceFilter.Builder().setNamePattern(pattern).build());
        }
        activity.getSystemService(CompanionDeviceManager.class).associate(request.build(),
                new CompanionDeviceManager.Callback() {
                    @Override
                    public void onDeviceFound(IntentSender chooser) {
                        // Stored only once the chooser exists, so the later DEVICE_REQUEST result
                        // reaches this callback.
                        requestIntentCallback = callback;
                        try {
                            activity.startIntentSenderForResult(chooser, DEVICE_REQUEST, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            // Failures invoke with just the error string and no data argument.
                            callback.invoke(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(CharSequence error) {
                        callback.invoke(String.valueOf(error));
                    }
                }, null);
    }
}
