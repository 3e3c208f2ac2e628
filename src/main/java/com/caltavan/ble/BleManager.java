/*
 * Runs Bluetooth LE work for the native side: it scans, keeps one record per device address,
 * connects over GATT, and turns each read, write, notification and status request into a reply on
 * a Callback. A single shared instance holds the adapter from start(), the running scan and the
 * map of records, so start() must run before calls that use the adapter or the activity. Calls
 * that need a link go through connected() and characteristic(), then file their callback in the
 * record's pending map under a request name. The record is also the GATT callback, and it answers
 * that name when the matching event arrives. Success is invoke() with no arguments or (null,
 * data).
 */
package com.caltavan.ble;

import android.app.Activity;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.os.*;

import com.caltavan.ble.modules.*;
import com.caltavan.tools.PermissionsModule;
import com.cocos.lib.GlobalObject;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.function.*;

/** Bluetooth LE for CppHelper. Errors go as (error, null), as read's callback needs two results. */
@SuppressWarnings("deprecation")
public class BleManager {
    /**
     * Descriptor that setNotification looks up on a characteristic and writes with the enable or
     * disable value; a characteristic without it gets its notification change reported at once.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Indexed by adapter state minus STATE_OFF, so STATE_ON (12) minus STATE_OFF (10) gives 2,
     * "on"; the order must follow the four adapter states.
     */
    private static final String[] STATES = {"off", "turning_on", "on", "turning_off"};
    private static BleManager instance;

    /**
     * Main-looper handler that runs the scan timeout, so an automatic stop happens on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable kept in a field so stopScanning can cancel a pending timeout with
     * removeCallbacks; a fresh lambda each time would not match the posted one.
     */
    private final Runnable scanTimeout = this::stopScanning;
    /**
     * Records keyed by device address; insertion order makes getDiscoveredPeripherals list devices
     * in the order first seen, and records outlive scans until removePeripheral.
     */
    private final Map<String, Peripheral> peripherals = new LinkedHashMap<>();
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A new address gets a record; a repeated result only overwrites rssi with the latest
            // value.
            peripheral(result.getDevice()).rssi = result.getRssi();
        }
    };
    private Activity activity;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;

    /**
     * Lazily creates the one shared instance; synchronized so two first calls cannot make two.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void start(WritableMap options, Callback callback) {
        // The activity is kept for connectGatt and the manager for getConnectedPeripherals.
        activity = GlobalObject.getActivity();
        bluetoothManager = activity.getSystemService(BluetoothManager.class);
        adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Without a Bluetooth manager or adapter, start fails, and later calls that check adapter
        // report unsupported or not enabled.
        if (adapter == null) {
            callback.invoke("No bluetooth support", null);
        } else {
            callback.invoke();
        }
    }

    public String checkState() {
        // Before start() or without an adapter this is "unsupported"; otherwise the state name
        // from STATES.
        return adapter == null ? "unsupported" : STATES[adapter.getState() - BluetoothAdapter.STATE_OFF];
    }

    public void enableBluetooth(Callback callback) {
        if (adapter == null) {
            callback.invoke("No bluetooth support", null);
        } else if (adapter.isEnabled()) {
            callback.invoke();
        } else {
            // When Bluetooth is off, the system enable dialog is shown and the callback waits in
            // PermissionsModule until the activity result for ENABLE_BLUETOOTH_REQUEST.
            PermissionsModule.startForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    PermissionsModule.ENABLE_BLUETOOTH_REQUEST, callback);
        }
    }

    public void scan(ReadableArray serviceUUIDs, int seconds, boolean allowDuplicates, ReadableMap options, Callback callback) {
        if (adapter == null || !adapter.isEnabled()) {
            callback.invoke("Bluetooth not enabled", null);
            return;
        }
        // Filters stay null when no UUIDs are given, so the scan is unfiltered; the list is made
        // only on the first UUID, and a malformed UUID string throws from ParcelUuid.fromString.
        List<ScanFilter> filters = null;
        for (int i = 0; serviceUUIDs != null && i < serviceUUIDs.size(); i++) {
            filters = filters == null ? new ArrayList<>() : filters;
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUUIDs.getString(i))).build());
        }
        var settings = new ScanSettings.Builder();
        // scanMode is passed through as the ScanSettings mode number; without it the builder's
        // default applies.
        if (options != null && options.hasKey("scanMode")) {
            settings.setScanMode(options.getInt("scanMode"));
        }
        // Any earlier scan and its timeout are stopped first, so at most one scan and one timer
        // run.
        stopScanning();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters, settings.build(), scanCallback);
        // Zero or fewer seconds leave the scan running until stopScan; with 2 the timeout fires
        // 2000 ms later.
        if (seconds > 0) {
            handler.postDelayed(scanTimeout, seconds * 1000L);
        }
        // Answered right away; results reach the records through scanCallback and are read later
        // by getDiscoveredPeripherals.
        callback.invoke();
    }

    public void stopScan(Callback callback) {
        stopScanning();
        callback.invoke();
    }

    /**
     * Cancels the timeout first, then stops the scanner if one runs; with no scan running it only
     * clears the timer, and a null scanner marks that no scan is running.
     */
    private void stopScanning() {
        handler.removeCallbacks(scanTimeout);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    public void getDiscoveredPeripherals(Callback callback) {
        var list = new WritableArray();
        for (Peripheral peripheral : peripherals.values()) {
            list.pushMap(peripheral.asMap());
        }
        // Lists every record, including ones made by connect() or getConnectedPeripherals, not
        // only scan results.
        callback.invoke(null, list);
    }

    public void getConnectedPeripherals(ReadableArray serviceUUIDs, Callback callback) {
        var list = new WritableArray();
        // Each system-connected device gets a record here even when it does not match the filter.
        for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
            var peripheral = peripheral(device);
            // With no UUIDs every connected device matches; otherwise the record needs a gatt
            // holding any one of the services, so a record with no gatt is left out.
            boolean found = serviceUUIDs == null || serviceUUIDs.size() == 0;
            for (int i = 0; !found && peripheral.gatt != null && i < serviceUUIDs.size(); i++) {
                found = peripheral.gatt.getService(UUID.fromString(serviceUUIDs.getString(i))) != null;
            }
            if (found) {
                list.pushMap(peripheral.asMap());
            }
        }
        callback.invoke(null, list);
    }

    public void getBondedPeripherals(Callback callback) {
        var list = new WritableArray();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // A fresh record each time, not stored, so bonded devices are not added to the records
            // and report rssi 0.
            list.pushMap(new Peripheral(device).asMap());
        }
        callback.invoke(null, list);
    }

    public void removePeripheral(String id, Callback callback) {
        var peripheral = peripherals.get(id);
        if (peripheral == null) {
            callback.invoke("Peripheral not found", null);
        } else if (peripheral.connected) {
            callback.invoke("Peripheral can not be removed while connected", null);
        } else {
            peripherals.remove(id);
            callback.invoke();
        }
    }

    public boolean isPeripheralConnected(String id, String name) {
        for (Peripheral peripheral : peripherals.values()) {
            var device = peripheral.device;
            // Matches by address or, when a name is given, by device name, among connected records
            // only.
            if (peripheral.connected && (device.getAddress().equals(id) || name != null && name.equals(device.getName()))) {
                return true;
            }
        }
        return false;
    }

    public void connect(String id, Callback callback) {
        var peripheral = peripherals.get(id);
        // An unknown id that is a valid address gets a record from the adapter, so a device can be
        // connected without scanning first.
        if (peripheral == null && adapter != null && BluetoothAdapter.checkBluetoothAddress(id)) {
            peripheral = peripheral(adapter.getRemoteDevice(id));
        }
        if (peripheral == null) {
            callback.invoke("Invalid peripheral uuid", null);
        } else if (peripheral.connected) {
            callback.invoke();
        } else {
            // The reply comes from onConnectionStateChange through answer("connect"); another
            // connect before then replaces this callback.
            peripheral.pending.put("connect", callback);
            // An existing gatt is reused via connect(); if there is none or it refuses, a new one
            // is made with auto-connect off over LE, with the record as its callback.
            if (peripheral.gatt == null || !peripheral.gatt.connect()) {
                peripheral.gatt = peripheral.device.connectGatt(activity, false, peripheral, BluetoothDevice.TRANSPORT_LE);
            }
        }
    }

    public void disconnect(String id, boolean force, Callback callback) {
        connected(id, callback, peripheral -> {
            // Cleared before disconnecting so later calls are refused at once; the reply goes out
            // without waiting for the state change.
            peripheral.connected = false;
            peripheral.gatt.disconnect();
            // force also closes and drops the gatt, so the next connect makes a new one instead of
            // reconnecting.
            if (force) {
                peripheral.gatt.close();
                peripheral.gatt = null;
            }
            callback.invoke();
        });
    }

    public void retrieveServices(String id, ReadableArray serviceUUIDs, Callback callback) {
        // serviceUUIDs is not used; discovery covers all services and onServicesDiscovered sends
        // the reply.
        connected(id, callback, peripheral -> peripheral.request("services", callback, peripheral.gatt::discoverServices));
    }

    public void read(String id, String serviceUUID, String characteristicUUID, Callback callback) {
        characteristic(id, serviceUUID, characteristicUUID, callback,
                (peripheral, characteristic) -> peripheral.request("read", callback, () -> peripheral.gatt.readCharacteristic(characteristic)));
    }

    public void write(String id, String serviceUUID, String characteristicUUID, ReadableArray message, int maxByteSize, Callback callback) {
        // Default write type, where the device confirms each chunk; no sleep between chunks.
        write(id, serviceUUID, characteristicUUID, message, maxByteSize, 0, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);
    }

    public void writeWithoutResponse(String id, String serviceUUID, String characteristicUUID, ReadableArray message,
                                     int maxByteSize, int queueSleepTime, Callback callback) {
        // No-response write type, with queueSleepTime ms between chunks.
        write(id, serviceUUID, characteristicUUID, message, maxByteSize, queueSleepTime, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);
    }

    // Each chunk once the last is confirmed, queueSleepTime ms later.
    private void write(String id, String serviceUUID, String characteristicUUID, ReadableArray message, int maxByteSize,
                       int queueSleepTime, int writeType, Callback callback) {
        characteristic(id, serviceUUID, characteristicUUID, callback, (peripheral, characteristic) -> {
            // A null message fails before the record is changed.
            if (message == null) {
                callback.invoke("Invalid data", null);
                return;
            }
            characteristic.setWriteType(writeType);
            // Characteristic, queue and sleep live on the record because onCharacteristicWrite
            // sends the remaining chunks; a new write replaces any queue still pending.
            peripheral.writing = characteristic;
            peripheral.writeQueue = chunks(message, maxByteSize);
            peripheral.writeSleep = queueSleepTime;
            peripheral.writeNext(callback);
        });
    }

    public void startNotification(String id, String serviceUUID, String characteristicUUID, Callback callback) {
        // bufferCount 0 delivers every change on its own, since any buffer size is at least 0.
        startNotificationUseBuffer(id, serviceUUID, characteristicUUID, 0, callback);
    }

    public void startNotificationUseBuffer(String id, String serviceUUID, String characteristicUUID, int bufferCount, Callback callback) {
        // The same callback answers the setup and then receives every notification, so it is
        // invoked many times.
        characteristic(id, serviceUUID, characteristicUUID, callback,
                (peripheral, characteristic) -> peripheral.setNotification(characteristic, new Notification(callback, bufferCount), callback));
    }

    public void stopNotification(String id, String serviceUUID, String characteristicUUID, Callback callback) {
        // A null notification turns notifications off and makes onCharacteristicChanged drop later
        // changes.
        characteristic(id, serviceUUID, characteristicUUID, callback,
                (peripheral, characteristic) -> peripheral.setNotification(characteristic, null, callback));
    }

    public void readRSSI(String id, Callback callback) {
        connected(id, callback, peripheral -> peripheral.request("rssi", callback, peripheral.gatt::readRemoteRssi));
    }

    public void requestMTU(String id, int mtu, Callback callback) {
        connected(id, callback, peripheral -> peripheral.request("mtu", callback, () -> peripheral.gatt.requestMtu(mtu)));
    }

    public void requestConnectionPriority(String id, int priority, Callback callback) {
        // Answered at once with the platform's boolean result, not through an event.
        connected(id, callback, peripheral -> callback.invoke(null, peripheral.gatt.requestConnectionPriority(priority)));
    }

    // refresh() is hidden.
    public void refreshCache(String id, Callback callback) {
        connected(id, callback, peripheral -> {
            try {
                // The method is looked up by name and called on this gatt; its return value
                // becomes the reply data.
                callback.invoke(null, BluetoothGatt.class.getMethod("refresh").invoke(peripheral.gatt));
            } catch (ReflectiveOperationException e) {
                callback.invoke("Could not refresh cache: " + e, null);
            }
        });
    }

    private Peripheral peripheral(BluetoothDevice device) {
        // Returns the existing record for the address or makes one, so each device has at most one
        // record.
        return peripherals.computeIfAbsent(device.getAddress(), address -> new Peripheral(device));
    }

    /**
     * Refuses unknown ids and records not marked connected before any link call runs.
     */
    private void connected(String id, Callback callback, Consumer<Peripheral> action) {
        var peripheral = peripherals.get(id);
        if (peripheral == null || !peripheral.connected) {
            callback.invoke("Peripheral " + id + " not connected", null);
        } else {
            action.accept(peripheral);
        }
    }

    private void characteristic(String id, String serviceUUID, String characteristicUUID, Callback callback,
                                BiConsumer<Peripheral, BluetoothGattCharacteristic> action) {
        connected(id, callback, peripheral -> {
            // UUID.fromString throws on a malformed string instead of replying; a missing service
            // and a missing characteristic give the same error.
            var service = peripheral.gatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic == null) {
                callback.invoke("Characteristic " + characteristicUUID + " not found", null);
            } else {
                action.accept(peripheral, characteristic);
            }
        });
    }

    private static WritableArray toArray(byte[] bytes) {
        var array = new WritableArray();
        for (byte b : bytes) {
            // Masks to 0..255, so a byte -56 is sent as 200.
            array.pushInt(b & 0xFF);
        }
        return array;
    }

    private static List<byte[]> chunks(ReadableArray message, int maxByteSize) {
        List<byte[]> chunks = new ArrayList<>();
        // maxByteSize of zero or less means one chunk holding the whole message; [1,2,3,4,255]
        // with 2 gives [1,2], [3,4], [255].
        int size = maxByteSize > 0 ? maxByteSize : message.size();
        int start = 0;
        // do-while, so an empty message still yields one empty chunk, which writeNext needs since
        // it always removes one entry.
        do {
            byte[] chunk = new byte[Math.min(size, message.size() - start)];
            for (int i = 0; i < chunk.length; i++) {
                // Each value is narrowed to a byte, so 255 becomes -1 and 256 becomes 0.
                chunk[i] = (byte) message.getInt(start + i);
            }
            chunks.add(chunk);
            start += size;
        } while (start < message.size());
        return chunks;
    }

    /**
     * Bytes notified for one characteristic, held until their count reaches bufferCount, together
     * with the callback that receives them.
     */
    private static class Notification extends ByteArrayOutputStream {
        final Callback callback;
        final int bufferCount;

        Notification(Callback callback, int bufferCount) {
            this.callback = callback;
            this.bufferCount = bufferCount;
        }
    }

    // Each request waits for its answer under a name.
    private class Peripheral extends BluetoothGattCallback {
        final BluetoothDevice device;
        /**
         * Callbacks waiting for an answer, keyed by request name (connect, services, read, write,
         * descriptor, rssi, mtu); at most one per name.
         */
        final Map<String, Callback> pending = new HashMap<>();
        /**
         * A null value means notifications were stopped for that characteristic.
         */
        final Map<BluetoothGattCharacteristic, Notification> notifications = new HashMap<>();
        /**
         * Chunks still to send for the current write; onCharacteristicWrite takes them one by one.
         */
        List<byte[]> writeQueue = new ArrayList<>();
        BluetoothGattCharacteristic writing;
        int writeSleep;
        BluetoothGatt gatt;
        /**
         * True only after a successful connected state change; disconnect() clears it.
         */
        boolean connected;
        /**
         * Last scan strength; 0 for records never seen in a scan.
         */
        int rssi;

        Peripheral(BluetoothDevice device) {
            this.device = device;
        }

        WritableMap asMap() {
            var map = new WritableMap();
            map.putString("id", device.getAddress());
            map.putString("name", device.getName());
            map.putInt("rssi", rssi);
            return map;
        }

        void request(String name, Callback callback, BooleanSupplier send) {
            // Filed before sending so the answer finds it; if sending is refused it is removed and
            // the caller gets an error, so nothing stays pending.
            pending.put(name, callback);
            if (!send.getAsBoolean()) {
                pending.remove(name);
                callback.invoke(name + " request failed", null);
            }
        }

        void answer(String name, int status, Object data) {
            // Removing makes each answer fire once; events with no waiting callback, such as a
            // state change after disconnect, are dropped.
            var callback = pending.remove(name);
            if (callback == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.invoke(name + " failed with status " + status, null);
            } else if (data == null) {
                callback.invoke();
            } else {
                callback.invoke(null, data);
            }
        }

        void writeNext(Callback callback) {
            // Takes the head chunk, so the queue must not be empty; the callback is filed under
            // "write" again for each chunk, and only the final answer reaches the caller.
            writing.setValue(writeQueue.remove(0));
            request("write", callback, () -> gatt.writeCharacteristic(writing));
        }

        void setNotification(BluetoothGattCharacteristic characteristic, Notification notification, Callback callback) {
            // The local notification flag is set first; if that fails an error is sent and nothing
            // is stored.
            if (!gatt.setCharacteristicNotification(characteristic, notification != null)) {
                callback.invoke("Could not set notification on " + characteristic.getUuid(), null);
                return;
            }
            // Stored before the descriptor is written, so changes are taken as soon as they
            // arrive.
            notifications.put(characteristic, notification);
            var config = characteristic.getDescriptor(CLIENT_CONFIG);
            if (config == null) {
                callback.invoke();
                return;
            }
            config.setValue(notification == null ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // With the descriptor present, the reply waits for onDescriptorWrite.
            request("descriptor", callback, () -> gatt.writeDescriptor(config));
        }

        /**
         * Keeps the gatt the event came with. A success status that leaves the device disconnected
         * is sent as GATT_FAILURE so a waiting connect gets an error; a failing status passes
         * through.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            answer("connect", connected || status != BluetoothGatt.GATT_SUCCESS ? status : BluetoothGatt.GATT_FAILURE, null);
        }

        /**
         * Builds the device map plus flat lists of services and of characteristics with their
         * properties; on a failing status answer sends only the error.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            var map = asMap();
            var services = new WritableArray();
            var characteristics = new WritableArray();
            for (BluetoothGattService service : gatt.getServices()) {
                var serviceMap = new WritableMap();
                serviceMap.putString("uuid", service.getUuid().toString());
                services.pushMap(serviceMap);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    var characteristicMap = new WritableMap();
                    characteristicMap.putString("service", service.getUuid().toString());
                    characteristicMap.putString("characteristic", characteristic.getUuid().toString());
                    characteristicMap.putInt("properties", characteristic.getProperties());
                    characteristics.pushMap(characteristicMap);
                }
            }
            map.putArray("services", services);
            map.putArray("characteristics", characteristics);
            answer("services", status, map);
        }

        // The framework sets the value before these callbacks.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            answer("read", status, toArray(characteristic.getValue()));
        }

        /**
         * While chunks remain and the last one succeeded, sleeps writeSleep ms on the callback
         * thread and sends the next; a failure or the last chunk sends the answer.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            var callback = pending.get("write");
            if (callback != null && status == BluetoothGatt.GATT_SUCCESS && !writeQueue.isEmpty()) {
                SystemClock.sleep(writeSleep);
                writeNext(callback);
            } else {
                answer("write", status, null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            answer("descriptor", status, null);
        }

        /**
         * Bytes are appended and nothing is sent until the buffer holds at least bufferCount; with
         * 3, a 2-byte change waits, the next 2 bytes make 4, and [1,2,3,4] goes out.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            var notification = notifications.get(characteristic);
            if (notification == null) {
                return;
            }
            notification.write(characteristic.getValue(), 0, characteristic.getValue().length);
            if (notification.size() < notification.bufferCount) {
                return;
            }
            var map = new WritableMap();
            map.putString("peripheral", device.getAddress());
            map.putString("service", characteristic.getService().getUuid().toString());
            map.putString("characteristic", characteristic.getUuid().toString());
            map.putArray("value", toArray(notification.toByteArray()));
            // Reset before invoking, so the next change starts on an empty buffer.
            notification.reset();
            notification.callback.invoke(null, map);
        }

        /**
         * Strength and MTU are the reply data on success.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            answer("rssi", status, rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            answer("mtu", status, mtu);
        }
    }
}
