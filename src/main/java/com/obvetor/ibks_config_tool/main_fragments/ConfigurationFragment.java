/*
 * Scans for BLE advertisers in runs of up to one minute and shows them in a list that a background
 * loop re-binds or re-sorts every 500 ms. All state is static, so every instance of the fragment
 * and the static entry points share one device list, one adapter, one scan thread and one button.
 * A run (scanThread) clears the list, starts the platform scanner with mScanCallback, sleeps, then
 * stops it, and interrupting its thread ends the run early through its catch block. mScanCallback
 * adds or updates BleDevices entries in mDevs, and refreshList attaches a new DevicesAdapter
 * whenever a run has dropped the old one. onCreate must run first, because every thread and
 * callback here goes through act.
 */
package com.obvetor.ibks_config_tool.main_fragments;

import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.adapters.BleDevices;
import com.obvetor.ibks_config_tool.adapters.DevicesAdapter;
import com.obvetor.ibks_config_tool.adapters.SimpleDividerItemDecoration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConfigurationFragment extends Fragment {

    /**
     * Activity captured in onCreate. Every background thread posts UI work through it, and the
     * scan callback reads preferences from it, so it must be set before any scan or refresh
     * starts.
     */
    static Activity act;
    /**
     * Root view, inflated only once. Later onCreateView calls return this same view instead of
     * inflating again.
     */
    static View v;
    static FloatingActionButton scanBtn;
    static Animation animation;

    /**
     * True from the start of a scan run until that run ends normally or is interrupted. The
     * button, checkScan and stopScan read it to decide between stopping and starting.
     */
    static boolean isScanning;
    /**
     * Thread of the most recent scan run. Interrupting it cuts the one-minute wait short.
     */
    static Thread scanRunThread;
    static Thread refreshListThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        act = getActivity();

        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);

        // The button belongs to the host activity's layout, not this fragment's, so it is looked
        // up through getActivity(). It may be absent, hence the null check.
        scanBtn = (FloatingActionButton) getActivity().findViewById(R.id.scanBtn);

        if (scanBtn != null) {
            // The listener is attached only when the button is hidden at this moment, so a button
            // that is already showing keeps whatever listener it had.
            if (!scanBtn.isShown()) {
                scanBtn.show();
                scanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Works as a toggle. During a run, the interrupt makes scanThread's catch
                        // block stop the scanner and clear the animation. When idle, a fresh run
                        // starts on a new thread.
                        if (isScanning) {
                            scanRunThread.interrupt();
                            if (refreshListThread != null) {
                                refreshListThread.interrupt();
                            }
                        } else {
                            scanRunThread = new Thread(scanThread);
                            scanRunThread.start();
                        }
                    }
                });
            }
        }

        // Every onCreate starts a new scan. A run still going from before is ended first, so it
        // cannot later stop the new run's scan or clear its flag.
        if (scanRunThread != null) {
            scanRunThread.interrupt();
            try {
                scanRunThread.join();
            } catch (InterruptedException e) {
            }
        }
        // A new list is created rather than clearing the old one. The next run's first UI step
        // drops any existing adapter, so refreshList then binds a new DevicesAdapter to this list.
        mDevs = new ArrayList<BleDevices>();
        scanRunThread = new Thread(scanThread);
        scanRunThread.start();
    }

    /**
     * Interrupts the current run only while isScanning is true, and does nothing when idle.
     */
    public static void checkScan() {
        if (isScanning) {
            scanRunThread.interrupt();
        }
    }

    /**
     * Hides the shared button if it exists and is showing. Its click listener stays attached.
     */
    public static void hideScanBtn() {
        if (scanBtn != null) {
            if (scanBtn.isShown()) {
                scanBtn.hide();
            }
        }
    }

    /**
     * Same behaviour as checkScan: ends an active run early through scanThread's catch block.
     */
    public static void stopScan() {
        if (isScanning) {
            scanRunThread.interrupt();
        }
    }

    /**
     * Starts a new run without checking isScanning and overwrites scanRunThread. After this call,
     * checkScan and stopScan can reach only the newest run's thread.
     */
    public static void startScan() {
        scanRunThread = new Thread(scanThread);
        scanRunThread.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    static RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because v is static and set once, this whole block runs only on the first call while v
        // is null. That includes starting refreshListThread.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_configuration, container, false);
            recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            RecyclerView.ItemDecoration itemDecoration = new SimpleDividerItemDecoration(getActivity());
            recyclerView.addItemDecoration(itemDecoration);
            setupRecyclerView(recyclerView);
            // Started here rather than in onCreate because each tick calls
            // recyclerView.setAdapter, which needs the recyclerView assigned just above.
            refreshListThread = new Thread(refreshList);
            refreshListThread.start();
            Log.i("Config", "refreshListThread");

            projectTV = (TextView) v.findViewById(R.id.projecttv);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);

            // The literal "null" is the default, so a missing preference and a stored value of
            // "null" both show the no-project text.
            String projectName = prefs.getString("projectName","null");
            Log.i("ConfigFrag","projectName = "+projectName);

            if(projectName.equals("null")){
                projectTV.setText("Project: No project selected");
                Log.i("ConfigFrag","projectName null");
            }
            else{
                projectTV.setText("Project: "+projectName);
                Log.i("ConfigFrag", "projectName ok");
            }
            projectTV.setTypeface(Typeface.createFromAsset(act.getAssets(), "fonts/Khand-Bold.ttf"));
        }
        return v;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    public static TextView projectTV;

    /**
     * Shared device list: scan runs clear it, mScanCallback appends to and updates it, and the
     * adapter reads it.
     */
    static List<BleDevices> mDevs;
    /**
     * Set to null at the start of each scan run. refreshList treats null as the signal to build
     * and attach a new adapter over mDevs.
     */
    static DevicesAdapter devsAdapter;

    /**
     * Scratch flag reused by every scan result to record whether that result's address is already
     * in mDevs.
     */
    static Boolean alreadyListed = false;

    /***********************************************************************************************
     * Manage the thread that executes the scan callbacks
     **********************************************************************************************/

    public static Thread scanThread = new Thread() {
        // Runs only as the Runnable of new threads, so this.sleep pauses whichever thread is
        // running it. The order is: mark scanning, clear the list and start the button animation
        // on the UI thread, scan for 60000 ms, stop, clear the animation, unmark. An interrupt
        // before or during the sleep throws InterruptedException and lands in the catch block,
        // which resets the same state.
        @Override
        public void run() {
            try {
                isScanning = true;
                /* Clear the views, maybe reset animation */
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears only when an adapter exists. Setting it to null makes
                        // refreshList's next tick attach a new one.
                        if (mDevs != null && devsAdapter != null) {
                            mDevs.clear();
                            devsAdapter.notifyDataSetChanged();
                            devsAdapter = null;
                        }
                        if (scanBtn != null) {
                            scanBtn.startAnimation(animation);
                        }
                    }
                });
                /* Start scan and wait time */
                startLeScan(true);
                // One minute of scanning. interrupt() ends this wait early by throwing.
                this.sleep(60000);
                startLeScan(false);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A recreated fragment may have no button by the time this runs.
                        if (scanBtn != null) {
                            scanBtn.clearAnimation();
                        }
                    }
                });
                isScanning = false;
            } catch (Exception e) {
                // This block catches any Exception, including one thrown by startLeScan before
                // scanning began, so stopping is attempted only when a scanner is available.
                if (ScanActivity.getScanner() != null) {
                    startLeScan(false);
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (scanBtn != null) {
                            scanBtn.clearAnimation();
                        }
                    }
                });
                isScanning = false;
            }
        }
    };

    /**
     * Loops forever, posting one UI-thread task every 500 ms. The task builds and attaches an
     * adapter when devsAdapter is null and otherwise calls sortByRSSIDesc on the existing one.
     */
    public static Thread refreshList = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (devsAdapter == null) {
                            devsAdapter = new DevicesAdapter(act, mDevs);
                            recyclerView.setAdapter(devsAdapter);
                        } else {
                            devsAdapter.sortByRSSIDesc();
                        }
                    }
                });
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }
    });

    /**
     * Requires ScanActivity.getScanner() to be non-null. The null filter list lets every
     * advertiser reach mScanCallback, which does its own favourite filtering.
     */
    private static void startLeScan(boolean enable) {
        if (enable) {
            ScanActivity.getScanner().startScan(null, ScanActivity.getScanSettings(), mScanCallback);
        } else {
            ScanActivity.getScanner().stopScan(mScanCallback);
        }
    }

    /**
     * Handles each advertising packet: applies the optional favourites filter, then either appends
     * a new BleDevices entry or refreshes the matching one in mDevs with the new RSSI, record,
     * timing and EID.
     */
    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
            // With onlyFav on, a result is dropped unless its address appears in the favs string.
            // The check is a plain substring test on that string.
            if (prefs.getBoolean("onlyFav", false)) {
                prefs = PreferenceManager.getDefaultSharedPreferences(act);
                if (!prefs.getString("favs", "").contains(result.getDevice().getAddress())) {
                    return;
                }
            }

            /* Scan record as a hex string */
            String scanRecordHex = byteArrayToHex(result.getScanRecord().getBytes());

            // Logs names for addresses containing this prefix. It has no effect on the list.
            if(result.getDevice().getAddress().toUpperCase().contains("F2:5A:AA")) {
                Log.i("DFU DEVICE", "NAME 1: " + result.getDevice().getName());
                Log.i("DFU DEVICE", "NAME 2: " + result.getScanRecord().getDeviceName());
            }

        /* Check if this device already exists */
            alreadyListed = false;
            // Case-insensitive linear search by address that stops at the first match.
            for (int i = 0; i < mDevs.size(); i++) {
                if (mDevs.get(i).getDevice().getAddress().equalsIgnoreCase(result.getDevice().getAddress())) {
                    alreadyListed = true;
                    break;
                } else {
                    alreadyListed = false;
                }
            }

            Boolean isFav = false;
            // A device is flagged as favourite only when favs contains a ";" and also contains
            // this address.
            if (prefs.getString("favs", "").contains(";")) {
                if (prefs.getString("favs", "").contains(result.getDevice().getAddress())) {
                    isFav = true;
                }
            }

            /* Add a device */
            if (!alreadyListed) {
                String eid = "";
                // byteArrayToHex gives lowercase output, which matches this marker. The EID is 16
                // hex chars (8 bytes) starting 8 chars after the match start. A match at index 20
                // gives substring(28, 44); a record that ends sooner has no EID.
                if (scanRecordHex.contains("aafe30") && scanRecordHex.indexOf("aafe30") + 24 <= scanRecordHex.length()) {
                    eid = scanRecordHex.substring(scanRecordHex.indexOf("aafe30") + 8, scanRecordHex.indexOf("aafe30") + 24);
                }
                // Uses the receipt time in ms as the timestamp and 0 as the advertising interval,
                // since there is no earlier packet to measure from.
                BleDevices newDevice = new BleDevices(result.getDevice(), result.getRssi(), scanRecordHex,
                        Calendar.getInstance().getTimeInMillis(), 0, isFav, eid, result.getScanRecord());
                mDevs.add(newDevice);
            } else {
                /* Update an existing device */
                for (int i = 0; i < mDevs.size(); i++) {
                    String address = mDevs.get(i).getDevice().getAddress();
                    if (address != null) {
                        if (address.equalsIgnoreCase(result.getDevice().getAddress())) {
                            BleDevices d = mDevs.get(i);
                            d.setDevice(result.getDevice());
                            d.setScanRecord(scanRecordHex);
                            d.setRssi(result.getRssi());
                            // The interval is the gap since this device's previous packet: a
                            // stored timestamp of 5000 ms and a current time of 5100 ms give 100.
                            // The timestamp is overwritten on the next line, so these two lines
                            // must stay in this order.
                            d.setAdvInt(Calendar.getInstance().getTimeInMillis() - d.getTimeStamp());
                            d.setTimeStamp(Calendar.getInstance().getTimeInMillis());
                            d.setFav(isFav);
                            String eid = d.getEID();
                            // Keeps the previous EID when this record lacks the marker or ends
                            // before the EID.
                            if (scanRecordHex.contains("aafe30") && scanRecordHex.indexOf("aafe30") + 24 <= scanRecordHex.length()) {
                                eid = scanRecordHex.substring(scanRecordHex.indexOf("aafe30") + 8, scanRecordHex.indexOf("aafe30") + 24);
                            }
                            d.setEID(eid);
                            d.setParsedScanRecord(result.getScanRecord());
                        }
                    }
                }
            }
        }

    };

    /**
     * Reports whether a scan run is between its start and its end or interruption.
     */
    public static boolean getisScanning() {
        return isScanning;
    }

    /**
     * Masks each byte with 0xff so negative bytes print as two hex digits: (byte) -1 becomes 255
     * and appends "ff". An empty array yields an empty string. The output is lowercase, which the
     * marker search in mScanCallback relies on.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Empties the shared list and redraws the current adapter, which stays attached. Entries come
     * back as a running scan reports devices again.
     */
    public static void reloadList() {
        if (mDevs != null && devsAdapter != null) {
            mDevs.clear();
            devsAdapter.notifyDataSetChanged();
        }
    }
}
