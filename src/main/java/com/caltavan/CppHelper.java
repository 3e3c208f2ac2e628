/*
 * Bridges native code to the Bluetooth LE and permission modules through static entry points. Each
 * entry point wraps the caller's request key in a Callback named after the operation, turns JSON
 * argument text into ReadableArray, ReadableMap or WritableMap objects, and passes both to the
 * BleManager singleton or to PermissionsModule. When those modules invoke the Callback with an
 * error first and data second, invokeWithRet turns the result into a native sentOKCallback or
 * sentErrorCallback call; read instead turns a list of numbers into a byte array for
 * sentCallbackWithData. The activity-result and permission-result hooks report only through the
 * callbacks held in PermissionsModule's static fields, so nothing is reported while those fields
 * are null.
 */
package com.caltavan;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.cocos.lib.GlobalObject;
import com.caltavan.ble.BleManager;
import com.caltavan.ble.modules.Callback;
import com.caltavan.ble.modules.ReadableArray;
import com.caltavan.ble.modules.ReadableMap;
import com.caltavan.ble.modules.WritableArray;
import com.caltavan.ble.modules.WritableMap;
import com.caltavan.tools.PermissionsModule;

import org.json.JSONException;

public class CppHelper {
    private String TAG = "BleManagerCallback";

    /**
     * Reports the activity result as JSON text in the data slot with a null error. For example,
     * requestCode 5 and resultCode -1 become {"request":5,"result":-1}.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("onActivityResult", String.format("%d %d", requestCode, resultCode));
        if (PermissionsModule.requestIntentCallback != null) {
            PermissionsModule.requestIntentCallback.invoke(null, "{\"request\":" + requestCode + ",\"result\":" + resultCode + "}");
        }
    }

    /**
     * Only the first permission and its result are reported. Empty arrays, from an interrupted
     * request, are reported as a cancellation.
     */
    public static void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (grantResults.length == 0) {
            if (PermissionsModule.requestPermissionCallback != null) {
                PermissionsModule.requestPermissionCallback.invoke("Permission request cancelled", null);
            }
            return;
        }
        // The same JSON text is logged and then sent. For example, requestCode 1, grantResults[0]
        // 0 and permission android.permission.CAMERA give
        // {"request":1,"result":0,"permission":"android.permission.CAMERA"}.
        Log.i("PermissionsResult", "{\"request\":"+requestCode + ",\"result\":" + grantResults[0] +",\"permission\":\""+permissions[0]+"\"}");
        if (PermissionsModule.requestPermissionCallback != null) {
            PermissionsModule.requestPermissionCallback.invoke(null, "{\"request\":" +requestCode+ ",\"result\":" + grantResults[0] +",\"permission\":\""+permissions[0]+"\"}");
        }
    }

    /**
     * These native methods carry results back to the caller. key is the caller's request key and
     * cb is the function name given to the Callback. msg is a JSON text or an error text.
     */
    public static native void sentErrorCallback(String key, String cb, String msg);
    public static native void sentOKCallback(String key, String cb, String msg);
    /**
     * Unlike the two text methods, this one passes raw bytes; read uses it to return
     * characteristic values.
     */
    public static native void sentCallbackWithData(String key, String cb, byte[] data);

    //turnLocation
    public static void turnLocation(String key)
    {
        // The "enabled" key wraps a non-null second result, so (null, true) reaches native code as
        // {"enabled":true}.
        PermissionsModule.turnLocation(new Callback(key, "turnLocation"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, "enabled", results);
            }
        });
    }

    //showIntent
    public static void showIntent(String action, String key)
    {
        PermissionsModule.showIntent(action, new Callback(key, "showIntent"){
            @Override
            public void invoke(Object... results) {
                // Both branches make the same call. A single null result sends nothing, because
                // invokeWithRet sends OK data only when there are two results. Any other result
                // count, including zero, is dropped here before invokeWithRet is reached.
                if(results.length == 1)
                {
                    invokeWithRet(this, "enabled", results);
                }
                else if(results.length == 2)
                {
                    invokeWithRet(this, "enabled", results);
                }
            }
        });
    }

    //deviceRequest
    public static void deviceRequest(String filter, String type, String key)
    {
        // A null key makes invokeWithRet send the second result's text unchanged. With no results
        // at all it sends {}.
        PermissionsModule.deviceRequest(filter, type, new Callback(key, "deviceRequest"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        });
    }

    //requestPermission
    public static void requestPermission(String permission, String key)
    {
        Callback callback = new Callback(key, "requestPermission"){
            @Override
            public void invoke(Object... results) {
                if(results.length == 1)
                {
                    invokeWithRet(this, "enabled", results);
                }
                else if(results.length == 2)
                {
                    invokeWithRet(this, "enabled", results);
                }
            }
        };

        // When the permission is already held, no system request is made; the callback is invoked
        // at once with (null, true), which sends {"enabled":true}. Otherwise PermissionsModule
        // makes the request and reports later through the same callback.
        boolean check = PermissionsModule.checkPermission(permission);
        if(check)
        {
            callback.invoke(null, check);
        }
        else
        {
            PermissionsModule.requestPermission(permission, callback);
        }
    }

    //start
    public static void start(String args, String key)
    {
        Callback callback = new Callback(key, "start"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };

        // If the args text is not valid JSON, an empty WritableMap takes its place, so start
        // always receives a map and never null.
        WritableMap arg = null;
        try {
            arg = new WritableMap(args);
        } catch (JSONException e) {
            arg = new WritableMap();
            e.printStackTrace();
        }

        BleManager.getInstance().start(arg, callback);
    }
    //enableBluetooth
    public static void enableBluetooth(String key)
    {
        Callback callback = new Callback(key, "enableBluetooth"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };

        BleManager.getInstance().enableBluetooth(callback);
    }
    //isPeripheralConnected
    public static boolean isPeripheralConnected(String PeripheralUUID, String PeripheralName)
    {
        // Answers synchronously with a return value. No callback or request key is involved.
        return BleManager.getInstance().isPeripheralConnected(PeripheralUUID, PeripheralName);
    }
    //checkState
    public static void checkState(String key)
    {
         // The OK reply carries the state that checkState returns, e.g. {"state":"on"}.
         sentOKCallback(key, "checkState", "{\"state\":\"" + BleManager.getInstance().checkState() + "\"}");
    }
    //scan
    public static void scan( String args, float scanSeconds,boolean allowDuplicates ,String options, String key)
    {
        Callback callback = new Callback(key, "scan"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        // If parsing fails, the values not yet built stay null and are passed on as null. When
        // only options fails, arg is set and optionMap is null.
        ReadableArray arg = null;
        ReadableMap optionMap = null;
        try {
            arg = new ReadableArray(args);
            optionMap = new ReadableMap(options);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The float-to-int cast truncates toward zero, so a scanSeconds of 2.9 scans for 2 seconds
        // and 0.5 becomes 0.
        BleManager.getInstance().scan(arg, (int)scanSeconds, allowDuplicates, optionMap, callback);
    }
    //connect
    public static void  connect(String PeripheralUUID, String key)
    {
        Callback callback = new Callback(key, "connect"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        BleManager.getInstance().connect(PeripheralUUID, callback);
    }
    //retrieveService
    public static void  retrieveServices(String PeripheralUUID, String args, String key)
    {
        Callback callback = new Callback(key, "retrieveServices"){
            @Override
            public void invoke(Object... results) {
                // The empty key makes the OK text the raw second result, as null does. The two
                // differ only when there are no results: null sends {}, while the empty key sends
                // nothing.
                invokeWithRet(this, "", results);
            }
        };
        ReadableArray arg = null;
        try {
            arg = new ReadableArray(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If args fails to parse, arg stays null and is passed on as null.
        BleManager.getInstance().retrieveServices(PeripheralUUID, arg, callback);
    }
    //stopScan
    public static void  stopScan(String key)
    {
        Callback callback = new Callback(key, "stopScan"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        BleManager.getInstance().stopScan(callback);
    }
    //disconnect
    public static void  disconnect(String PeripheralUUID, boolean isForce, String key)
    {
        Callback callback = new Callback(key, "disconnect"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };

        BleManager.getInstance().disconnect(PeripheralUUID, isForce, callback);
    }

    public static void startNotificationUseBuffer(String PeripheralUUID, String pUUID, String cUUID, int bufferCount, String key)
    {
        Callback callback = new Callback(key, "startNotificationUseBuffer"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        // bufferCount is passed through unchanged. The callback handles results the same way as
        // plain startNotification.
        BleManager.getInstance().startNotificationUseBuffer(PeripheralUUID, pUUID, cUUID, bufferCount, callback);
    }
    //startNotification
    public static void  startNotification(String PeripheralUUID, String pUUID, String cUUID, String key)
    {
        Callback callback = new Callback(key, "startNotification"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        BleManager.getInstance().startNotification(PeripheralUUID, pUUID, cUUID, callback);
    }
    //stopNotification
    public static void  stopNotification(String PeripheralUUID, String pUUID, String cUUID, String key)
    {
        Callback callback = new Callback(key, "stopNotification"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        BleManager.getInstance().stopNotification(PeripheralUUID, pUUID, cUUID, callback);
    }
    //write
    public static void  write(String PeripheralUUID, String pUUID, String cUUID, String message, int maxByteSize, String key)
    {
        Callback callback = new Callback(key, "write"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        // The message must be a JSON array. On a parse error, null is passed as the data to write.
        ReadableArray arg = null;
        try {
            arg = new ReadableArray(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BleManager.getInstance().write(PeripheralUUID, pUUID, cUUID, arg, maxByteSize, callback);
    }

    public static void  writeWithoutResponse(String PeripheralUUID, String pUUID, String cUUID, String message, int maxByteSize, int queueSleepTime, String key)
    {
        Callback callback = new Callback(key, "writeWithoutResponse"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null, results);
            }
        };
        ReadableArray arg = null;
        try {
            arg = new ReadableArray(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // queueSleepTime and maxByteSize are passed through unchanged to BleManager, which uses
        // them when sending.
        BleManager.getInstance().writeWithoutResponse(PeripheralUUID, pUUID, cUUID, arg, maxByteSize, queueSleepTime, callback);
    }

    public static void read(String PeripheralUUID, String pUUID, String cUUID, String key)
    {
        Callback callback = new Callback(key, "read"){
            @Override
            public void invoke(Object... results) {
                // expects exactly (error, data)
                if(results.length == 2)
                {
                    // count tracks the position in results. A non-null first element is an error
                    // and ends the loop. A non-null second element is the data. When both are
                    // null, nothing is sent.
                    int count = 0;
                    for(Object obj : results)
                    {
                        if(obj != null)
                        {
                            if(count == 0)
                            {
                                sentErrorCallback(this.getKey(), this.getFunctionKey(), obj.toString());
                                break;
                            }
                            else if(count == 1)
                            {
                                // The data object must be a WritableArray; any other type throws a
                                // ClassCastException here.
                                WritableArray array = (WritableArray)obj;
                                byte[] bytes = new byte[array.size()];
                                Log.i("read", String.format("%d",array.getInt(0)));
                                for(int i = 0; i<array.size(); i++)
                                {
                                    // Masking with 255 keeps only the low eight bits of each
                                    // number. For example, 300 becomes 44, and 200 becomes the
                                    // signed byte -56 with the same bit pattern.
                                    bytes[i] = (byte)(array.getInt(i)&255);
                                }
                                sentCallbackWithData(this.getKey(), this.getFunctionKey(), bytes);
                                break;
                            }
                        }
                        count++;
                    }
                }
            }
        };

        BleManager.getInstance().read(PeripheralUUID, pUUID, cUUID, callback);
    }
    //refreshCache
    public static void refreshCache(String PeripheralUUID, String key)
    {
        Callback callback = new Callback(key, "refreshCache"){
            @Override
            public void invoke(Object... results) {
                // A successful result is wrapped as {"res":value}, for example {"res":true}.
                invokeWithRet(this, "res", results);
            }
        };

        BleManager.getInstance().refreshCache(PeripheralUUID, callback);
    }
    //readRSSI
    public static void readRSSI(String PeripheralUUID, String key)
    {
        Callback callback = new Callback(key, "readRSSI"){
            @Override
            public void invoke(Object... results) {
                // A successful result is wrapped as {"rssi":value}, so a reading of -60 is sent as
                // {"rssi":-60}.
                invokeWithRet(this, "rssi",results);
            }
        };

        BleManager.getInstance().readRSSI(PeripheralUUID, callback);
    }
    //getDiscoveredPeripherals
    public static void getDiscoveredPeripherals(String key)
    {
        Callback callback = new Callback(key, "getDiscoveredPeripherals"){
            @Override
            public void invoke(Object... results) {
                // The data's text form is sent as-is, without being wrapped under a key.
                invokeWithRet(this, "",results);
            }
        };

        BleManager.getInstance().getDiscoveredPeripherals(callback);
    }
    //getConnectedPeripherals
    public static void getConnectedPeripherals( String args, String key)
    {
        Callback callback = new Callback(key, "getConnectedPeripherals"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, "",results);
            }
        };
        ReadableArray arg = null;
        try {
            arg = new ReadableArray(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null arg is passed on when the args text is not a valid JSON array.
        BleManager.getInstance().getConnectedPeripherals(arg, callback);
    }
    //getBondedPeripherals
    public static void getBondedPeripherals(String key)
    {
        Callback callback = new Callback(key, "getBondedPeripherals"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, "",results);
            }
        };
        BleManager.getInstance().getBondedPeripherals(callback);
    }
    //removePeripheral
    public static void removePeripheral(String PeripheralUUID, String key)
    {
        Callback callback = new Callback(key, "removePeripheral"){
            @Override
            public void invoke(Object... results) {
                invokeWithRet(this, null,results);
            }
        };
        BleManager.getInstance().removePeripheral(PeripheralUUID, callback);
    }

    //enableScreenIdleTimer
    public static void enableScreenIdleTimer(final boolean enable, float screenIdleTimeout)
    {
        // Window flags must be changed on the UI thread, so the change is posted to the main
        // looper and may run after this method returns. This method sends no reply to native code.
        Handler mainHandler = new Handler(GlobalObject.getActivity().getApplicationContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("enableScreenIdleTimer", String.valueOf(GlobalObject.getActivity().getWindow()));
                // Passing true clears FLAG_KEEP_SCREEN_ON, so the system's idle timeout can turn
                // the screen off again. Passing false sets the flag, which keeps the screen on
                // while this window is visible.
                if(enable)
                {
                    GlobalObject.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    GlobalObject.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
    //requestConnectionPriority
    public static void requestConnectionPriority(String PeripheralUUID, int pri, String key)
    {
        Callback callback = new Callback(key, "requestConnectionPriority"){
            @Override
            public void invoke(Object... results) {
                // The returned status is wrapped as {"status":value}.
                invokeWithRet(this, "status", results);
            }
        };
        BleManager.getInstance().requestConnectionPriority(PeripheralUUID, pri, callback);
    }
    //requestMTU
    public static void requestMTU(String PeripheralUUID, int mtu, String key)
    {
        Callback callback = new Callback(key, "requestMTU"){
            @Override
            public void invoke(Object... results) {
                // The negotiated MTU is wrapped under "mtu", so 185 is sent as {"mtu":185}.
                invokeWithRet(this, "mtu", results);
            }
        };
        BleManager.getInstance().requestMTU(PeripheralUUID, mtu, callback);
    }

    /**
     * Turns a Callback's results into a reply for native code. results[0] is an error, and
     * results[1] is data. The key argument chooses the OK format: null or empty sends the data
     * text as-is, and any other value wraps it as {"key":data}.
     */
    public static void invokeWithRet(Callback callback, String key, Object... results)
    {
        // With no results, an OK reply of {} is sent only when key is null. With any non-null key,
        // including the empty one, nothing is sent.
        if(results.length == 0)
        {
            if(key == null)
            {
                sentOKCallback(callback.getKey(), callback.getFunctionKey(), "{}");
            }
        }
        else
        {
            // results[0] is safe to read here because results is non-empty in this branch.
            if(results[0] != null)
            {
                // Any non-null error is sent through its toString text, whatever the result count.
                // The data slot is not examined.
                sentErrorCallback(callback.getKey(), callback.getFunctionKey(), results[0].toString());
            }
            else
            {
                // With a null error, OK is sent only when there are exactly two results and the
                // second is non-null. A lone null, or three or more results, sends nothing.
                if(results.length == 2)
                {
                    if(results[1] != null)
                    {
                        if(key == null)
                        {
                            sentOKCallback(callback.getKey(), callback.getFunctionKey(), results[1].toString());
                        }
                        else {
                            if(key.isEmpty())
                            {
                                sentOKCallback(callback.getKey(), callback.getFunctionKey(), results[1].toString());
                            }
                            else
                            {
                                // The data text is placed directly after the colon, so it must
                                // already be valid JSON. For example, key mtu and data 185 give
                                // {"mtu":185}.
                                sentOKCallback(callback.getKey(), callback.getFunctionKey(), "{\""+key+"\":"+results[1].toString()+"}");
                            }
                        }
                    }
                }
            }
        }
    }
}
