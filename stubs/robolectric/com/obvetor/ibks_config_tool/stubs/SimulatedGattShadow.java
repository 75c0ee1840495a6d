/*
 * Answers GATT calls for the linked SimulatedBeacon on one shared daemon thread, sending
 * discovery, reads and writes to that beacon and keeping the discovered services in table; when no
 * beacon was in range at connect time, every call falls through to the superclass.
 */
package com.obvetor.ibks_config_tool.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Bluetooth radio link to a real beacon (a device): a Robolectric shadow of
 * BluetoothGatt, registered for every test in src/test/resources/robolectric.properties. A
 * connectGatt to the address of an advertising SimulatedBeacon connects to it; discovery, reads
 * and writes go to that beacon. Like the platform, it answers on its own thread ("sim-radio"),
 * one operation after another. Other addresses get Robolectric's plain behaviour.
 */
@Implements(BluetoothGatt.class)
public class SimulatedGattShadow extends ShadowBluetoothGatt {

    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sim-radio");
        t.setDaemon(true);
        return t;
    });

    private SimulatedBeacon beacon;
    private volatile boolean linked;
    private final List<BluetoothGattService> table = new ArrayList<>();

    private BluetoothGatt gatt() {
        return ReflectionHelpers.getField(this, "realBluetoothGatt");
    }

    private static void radio(long delayMs, Runnable r) {
        RADIO.execute(() -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        });
    }

    /** connectGatt hands the app's callback over here: the beacon in range answers after a link delay. */
    @Override
    public void setGattCallback(BluetoothGattCallback cb) {
        super.setGattCallback(cb);
        final SimulatedBeacon b = SimulatedBeacon.inRange(gatt().getDevice().getAddress());
        if (b == null || cb == null) return;
        beacon = b;
        radio(50, () -> {
            SimulatedGattShadow old = b.link;
            if (old != null) old.linked = false;
            if (b.accept(this)) {
                linked = true;
                notifyConnection(b.address);
            }
        });
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (beacon == null) return super.discoverServices();
        if (!linked) return false;
        radio(0, () -> {
            synchronized (table) {
                table.clear();
                table.addAll(beacon.services());
            }
            if (linked) getGattCallback().onServicesDiscovered(gatt(), BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        if (beacon == null) return super.getServices();
        synchronized (table) {
            return new ArrayList<>(table);
        }
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (beacon == null) return super.getService(uuid);
        for (BluetoothGattService s : getServices()) if (s.getUuid().equals(uuid)) return s;
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        if (beacon == null) return super.readCharacteristic(ch);
        if (!linked) return false;
        // Unlike the platform BluetoothGatt, which refuses a read or write with false while an
        // earlier operation still awaits its callback, this stub returns true and queues each one
        // behind the others on the radio thread.
        radio(0, () -> {
            if (!linked) return;
            int status = beacon.read(ch);
            getGattCallback().onCharacteristicRead(gatt(), ch, status);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        if (beacon == null) return super.writeCharacteristic(ch);
        if (!linked || ch.getValue() == null) return false;
        final byte[] value = ch.getValue().clone();
        radio(0, () -> {
            if (!linked) return;
            int status = beacon.write(ch, value);
            getGattCallback().onCharacteristicWrite(gatt(), ch, status);
            if (status == BluetoothGatt.GATT_SUCCESS) beacon.afterWrite();
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (beacon == null) {
            super.disconnect();
            return;
        }
        dropLink(0);
    }

    /** The link goes down (app's disconnect or the beacon's reboot): the disconnection callback follows. */
    void dropLink(long delayMs) {
        radio(delayMs, () -> {
            if (!linked) return;
            linked = false;
            beacon.linkLost(this);
            notifyDisconnection(beacon.address);
        });
    }
}
