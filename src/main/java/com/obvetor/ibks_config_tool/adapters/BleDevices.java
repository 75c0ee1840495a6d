/*
 * Holds one scanned Bluetooth LE device and what was seen with it: signal strength, the
 * advertising record both as a string and as a parsed ScanRecord, a timestamp, an advertising
 * interval, a favourite flag and an EID string. The constructor fills all eight fields at once.
 * Each field has a plain getter and setter, so an entry can be updated in place.
 */
package com.obvetor.ibks_config_tool.adapters;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public class BleDevices {

    private BluetoothDevice device;
    private String EID;
    /**
     * This is a boxed Boolean, so it may be null, and a caller unboxing getFav() into a boolean
     * would then throw NullPointerException.
     */
    private Boolean fav;
    private int rssi;
    /**
     * scanRecord holds the record as a string; parsedScanRecord keeps the ScanRecord object.
     */
    private String scanRecord;
    private long timeStamp;
    private long advInt;
    private ScanRecord parsedScanRecord;

    /**
     * Arguments are stored as given with no checks, so a null device, record or EID passes
     * straight through.
     */
    public BleDevices (BluetoothDevice device, int rssi, String scanRecord,  long timeStamp, long advInt, Boolean fav, String EID, ScanRecord parsedScanRecord) {

        super();
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timeStamp = timeStamp;
        this.advInt = advInt;
        this.fav = fav;
        this.EID = EID;
        this.parsedScanRecord = parsedScanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public Boolean getFav() {
        return fav;
    }

    public void setFav(Boolean fav) {
        this.fav = fav;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(String scanRecord) {
        this.scanRecord = scanRecord;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getAdvInt() {
        return advInt;
    }

    public void setAdvInt(long advInt) {
        this.advInt = advInt;
    }

    public String getEID() {
        return EID;
    }

    public void setEID(String EID) {
        this.EID = EID;
    }

    public ScanRecord getParsedScanRecord() {
        return parsedScanRecord;
    }

    public void setParsedScanRecord(ScanRecord parsedScanRecord) {
        this.parsedScanRecord = parsedScanRecord;
    }

}
