/*
 * Drives CppHelper end to end on Robolectric, with ShadowCppHelper collecting each reply as a
 * string in replies. Before each test the BleManager singleton is reset, a fresh activity with an
 * enabled adapter becomes the global one, and start() runs, so each expected list begins with its
 * reply. Helpers connect device A with one service, compare and clear the replies, return an
 * activity result, and push characteristic changes to the gatt callback. Each test makes a run of
 * calls and then checks all replies at once, in order.
 */
package com.caltavan;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.caltavan.ble.BleManager;
import com.caltavan.ble.modules.Callback;
import com.cocos.lib.GlobalObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCppHelper.class)
public class CppHelperTest {
    static final String A = "00:00:00:00:00:0A";
    static final String B = "00:00:00:00:00:0B";
    static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";

    /**
     * Shared static list; cleared in setup so replies from one test do not reach the next.
     */
    final List<String> replies = ShadowCppHelper.replies;
    /**
     * Its properties value 26 comes back unchanged in the retrieveServices reply.
     */
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC), 26, 0);
    Activity activity;
    BluetoothAdapter adapter;
    BluetoothGatt gatt;

    @Before
    public void startTheGame() throws ReflectiveOperationException {
        // BleManager keeps its records in a static instance, so it is cleared by reflection or
        // records from one test would remain for the next.
        var instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        adapter = host();
        activity = GlobalObject.getActivity();
        replies.clear();
        CppHelper.start("{}", "k");
    }

    static BluetoothAdapter host() {
        // The built activity becomes the global one that BleManager and PermissionsModule read.
        GlobalObject.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        var adapter = GlobalObject.getActivity().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    // The device accepts and offers SERVICE.
    static BluetoothGatt connect(BluetoothAdapter adapter, BluetoothGattCharacteristic characteristic) {
        var service = new BluetoothGattService(UUID.fromString(SERVICE), 0);
        service.addCharacteristic(characteristic);
        CppHelper.connect(A, "k");
        // Drives the state change that answers the pending connect with success.
        shadowOf(adapter.getRemoteDevice(A)).simulateGattConnectionChange(0, 2);
        var gatt = shadowOf(adapter.getRemoteDevice(A)).getBluetoothGatts().get(0);
        // Added after connecting, ready for retrieveServices to discover.
        shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    // ' stands for ".
    void expect(String... expected) {
        // A list prints as [a, b], so the expected strings are compared in that same form.
        assertEquals(Arrays.asList(expected).toString().replace('\'', '"'), replies.toString());
        replies.clear();
    }

    // The activity forwards its result, as the game's does.
    void answer(String action) {
        // Checks the started intent's action, then returns result -1 with its request code, as the
        // activity's own result handler would.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        CppHelper.onActivityResult(started.requestCode, -1, null);
    }

    // A change, delivered as the framework does.
    void change(byte[] value) {
        characteristic.setValue(value);
        // Calls the gatt callback directly, with the value also set on the characteristic, since
        // BleManager reads the value from the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    @Test
    public void invokeWithRetSendsTheErrorSlotOrTheDataUnderItsKey() {
        Callback callback = new Callback("k", "f") {
            @Override
            public void invoke(Object... results) {
            }
        };
        replies.clear();
        // Only the first of these, carrying an error, is expected to give a reply; the other two
        // give none.
        CppHelper.invokeWithRet(callback, "rssi", "boom", 1);
        CppHelper.invokeWithRet(callback, "");
        CppHelper.invokeWithRet(callback, null, (Object) null);
        expect("error k f boom");
    }

    @Test
    public void activityJobs() {
        CppHelper.requestPermission("p", "k");
        // A refused grant (-1) is still answered ok, with request code, result and permission.
        CppHelper.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{"p"}, new int[]{-1});
        // Empty permission and result arrays are reported as a cancelled request.
        CppHelper.onRequestPermissionsResult(1001, new String[0], new int[0]);
        shadowOf(activity.getApplication()).grantPermissions("p");
        // Once granted, the request answers enabled true without a dialog.
        CppHelper.requestPermission("p", "k");
        // Location is on at first, so this answers true at once; after it is turned off the
        // settings screen starts.
        CppHelper.turnLocation("k");
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        CppHelper.turnLocation("k");
        answer(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        CppHelper.showIntent(Settings.ACTION_BLUETOOTH_SETTINGS, "k");
        answer(Settings.ACTION_BLUETOOTH_SETTINGS);
        var companion = shadowOf(activity.getSystemService(CompanionDeviceManager.class));
        CppHelper.deviceRequest("Band.*", "ble", "k");
        // The found chooser is launched by intent sender; its result under the device request code
        // gives the ok reply.
        companion.getLastAssociationCallback().onDeviceFound(
                PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        CppHelper.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, -1, null);
        // An empty filter means no name pattern; the failure reply carries only the error text.
        CppHelper.deviceRequest("", "classic", "k");
        companion.getLastAssociationCallback().onFailure("none");
        expect("ok k start {}", "ok k requestPermission {'enabled':{'request':1001,'result':-1,'permission':'p'}}", "error k requestPermission Permission request cancelled",
                "ok k requestPermission {'enabled':true}", "ok k turnLocation {'enabled':true}",
                "ok k turnLocation {'enabled':{'request':1003,'result':-1}}", "ok k showIntent {'enabled':{'request':1002,'result':-1}}",
                "ok k deviceRequest {'request':1004,'result':-1}", "error k deviceRequest none");
        CppHelper.enableScreenIdleTimer(false, 0);
        // The screen flag changes on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        CppHelper.enableScreenIdleTimer(true, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void adapterAndScanJobs() {
        CppHelper.checkState("k");
        // B is only bonded, so it is listed with rssi 0 and no name and is not added to the
        // records.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(B)));
        CppHelper.getBondedPeripherals("k");
        for (String id : Arrays.asList(A, B)) {
            byte[] advertisement = id.equals(A) ? new byte[]{3, 3, 0x0D, 0x18} : new byte[0];
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(adapter.getRemoteDevice(id), ScanRecord.parseFromBytes(advertisement), -40, 0));
        }
        // A service list that is not JSON still gives ok; idling 2 seconds fires the timeout,
        // after which no scan callbacks remain.
        CppHelper.scan("not json", 2, false, "{'scanMode':2}", "k");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // B's record is removed, so only A is listed later.
        CppHelper.removePeripheral(B, "k");
        // Zero seconds: the scan runs until stopScan.
        CppHelper.scan("['" + SERVICE + "']", 0, false, "{}", "k");
        CppHelper.stopScan("k");
        CppHelper.getDiscoveredPeripherals("k");
        // With the adapter off, scan fails and enableBluetooth shows the enable dialog, answered
        // with its request code 1005.
        shadowOf(adapter).setEnabled(false);
        CppHelper.scan("[]", 0, false, "{}", "k");
        CppHelper.enableBluetooth("k");
        answer(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        expect("ok k start {}", "ok k checkState {'state':'on'}", "ok k getBondedPeripherals [{'id':'" + B + "','rssi':0}]",
                "ok k scan {}", "ok k removePeripheral {}", "ok k scan {}", "ok k stopScan {}",
                "ok k getDiscoveredPeripherals [{'id':'" + A + "','rssi':-40}]", "error k scan Bluetooth not enabled",
                "ok k enableBluetooth {'request':1005,'result':-1}");
    }

    @Test
    public void gattJobs() {
        gatt = connect(adapter, characteristic);
        CppHelper.retrieveServices(A, "[]", "k");
        // Registers A as connected with the system manager so getConnectedPeripherals finds it.
        shadowOf(activity.getSystemService(BluetoothManager.class)).addDevice(7, 2, adapter.getRemoteDevice(A));
        // A matches because its discovered services include SERVICE.
        CppHelper.getConnectedPeripherals("['" + SERVICE + "']", "k");
        assertTrue(CppHelper.isPeripheralConnected(A, null));
        // Value sent back in the read reply.
        characteristic.setValue(new byte[]{1, (byte) 200});
        CppHelper.read(A, SERVICE, CHARACTERISTIC, "k");
        // SERVICE passed as the characteristic UUID is not found.
        CppHelper.read(A, SERVICE, SERVICE, "k");
        // Five bytes in chunks of 2 go out as [1,2], [3,4], [255]; the last written chunk reads
        // [-1] because 255 is stored as a signed byte.
        CppHelper.write(A, SERVICE, CHARACTERISTIC, "[1,2,3,4,255]", 2, "k");
        assertEquals("[-1]", Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        // Three bytes in chunks of 2, with 10 ms between them.
        CppHelper.writeWithoutResponse(A, SERVICE, CHARACTERISTIC, "[5,6,7]", 2, 10, "k");
        shadowOf(gatt).setRssi(-42);
        CppHelper.readRSSI(A, "k");
        CppHelper.requestMTU(A, 185, "k");
        CppHelper.requestConnectionPriority(A, 1, "k");
        // The refresh result comes back false here.
        CppHelper.refreshCache(A, "k");
        String peripheral = "{'id':'" + A + "','rssi':0";
        expect("ok k start {}", "ok k connect {}", "ok k retrieveServices " + peripheral + ",'services':[{'uuid':'" + SERVICE + "'}],'characteristics':[{'service':'"
                        + SERVICE + "','characteristic':'" + CHARACTERISTIC + "','properties':26}]}",
                "ok k getConnectedPeripherals [" + peripheral + "}]", "data k read [1, -56]", "error k read Characteristic " + SERVICE + " not found",
                "ok k write {}", "ok k writeWithoutResponse {}", "ok k readRSSI {'rssi':-42}", "ok k requestMTU {'mtu':185}",
                "ok k requestConnectionPriority {'status':true}", "ok k refreshCache {'res':false}");
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // With this descriptor present, setNotification writes it and waits for its confirmation.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        CppHelper.startNotification(A, SERVICE, CHARACTERISTIC, "n");
        // With no buffer, the single byte 128 is delivered at once.
        change(new byte[]{(byte) 128});
        // Restarting with a buffer of 3 replaces the first notification; the two 2-byte changes
        // arrive together as [1,2,3,4].
        CppHelper.startNotificationUseBuffer(A, SERVICE, CHARACTERISTIC, 3, "b");
        change(new byte[]{1, 2});
        change(new byte[]{3, 4});
        CppHelper.stopNotification(A, SERVICE, CHARACTERISTIC, "k");
        // After stopNotification this change gives no reply.
        change(new byte[]{8});
        CppHelper.disconnect(A, true, "k");
        // force closes the gatt.
        assertTrue(shadowOf(gatt).isClosed());
        String value = "{'peripheral':'" + A + "','service':'" + SERVICE + "','characteristic':'" + CHARACTERISTIC + "','value':";
        expect("ok n startNotification {}", "ok n startNotification " + value + "[128]}", "ok b startNotificationUseBuffer {}",
                "ok b startNotificationUseBuffer " + value + "[1,2,3,4]}", "ok k stopNotification {}", "ok k disconnect {}");
    }

    // The example, outside the test run.
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowCppHelper.class)
    public static class Example {
        @Test
        public void run() {
            // Runs one whole session, from scan to disconnect, and prints each reply instead of
            // asserting.
            BluetoothAdapter adapter = host();
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(A), null, -50, 0));
            CppHelper.start("{}", "k");
            CppHelper.scan("[]", 5, false, "{}", "k");
            CppHelper.getDiscoveredPeripherals("k");
            var characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC), 10, 0);
            characteristic.setValue(new byte[]{72, (byte) 200});
            connect(adapter, characteristic);
            CppHelper.retrieveServices(A, "[]", "k");
            CppHelper.read(A, SERVICE, CHARACTERISTIC, "k");
            CppHelper.write(A, SERVICE, CHARACTERISTIC, "[1,2,3]", 20, "k");
            CppHelper.disconnect(A, true, "k");
            ShadowCppHelper.replies.forEach(System.out::println);
        }
    }
}
