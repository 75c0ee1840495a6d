package com.obvetor.ibks_config_tool.stubs;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Part of the simulated beacons' radio: like the platform's scanner, it reports what the
 * simulated beacons advertise on the main thread after the scan has started, not inside
 * startScan itself.
 */
@Implements(BluetoothLeScanner.class)
public class ScannerShadow extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(final List<ScanFilter> filters, final ScanSettings settings, final ScanCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ScannerShadow.super.startScan(filters, settings, callback);
            }
        });
    }
}
