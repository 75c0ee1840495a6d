package com.obvetor.ibks_config_tool.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;


/**
 * Stand-in for a real beacon (a device): a simulated iBKS beacon for Robolectric runs. It
 * advertises through Robolectric's BluetoothLeScanner shadow. Robolectric hands stored results
 * over only when a scan starts, so a beacon advertises before the app scans.
 */
public class SimulatedBeacon {

    public final String address;
    public String name;
    public int rssi;
    /** Advertises as a DFU bootloader: "nrf51" (DFU service, name "iBKS_DFU"), "nrf52" or "nrf52v3". */
    public String dfuMode;
    /** Eddystone slots as the ADV slot data characteristic reads them: frame type, TX power, data; "" = off. */
    public final String[] eddSlots = {"", "", "", ""};

    public SimulatedBeacon(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice device() {
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(dev).setName(dfuMode == null ? name : dfuName());
        return dev;
    }

    private String dfuName() {
        return dfuMode.equals("nrf51") ? "iBKS_DFU" : dfuMode.equals("nrf52") ? "IBKSDFU52" : "IBKSDFU52V3";
    }

    /** The advertising payload: flags, Eddystone service data of the first active slot, name. */
    public byte[] scanRecord() {
        StringBuilder sb = new StringBuilder();
        if (dfuMode != null) {
            if (dfuMode.equals("nrf51")) {
                sb.append(ad("09", ascii(dfuName())));
                // 128-bit DFU service 00001530-1212-EFDE-1523-785FEABCD123, little endian
                sb.append(ad("07", "23d1bcea5f782315deef121230150000"));
            } else {
                sb.append(ad("01", "06")).append(ad("02", "59fe")).append(ad("09", ascii(dfuName())));
            }
            return hex(sb.toString());
        }
        sb.append(ad("01", "06")).append(ad("03", "aafe"));
        for (String slot : eddSlots) {
            if (slot.length() > 2) {
                sb.append(ad("16", "aafe" + advertisedFrame(slot)));
                break;
            }
        }
        sb.append(ad("09", ascii(name)));
        return hex(sb.toString());
    }

    /** An EID slot is read as 30, exponent, clock, EID; its frame carries TX power and EID. */
    static String advertisedFrame(String slot) {
        if (slot.startsWith("30") && slot.length() >= 28) {
            return "30" + "00" + slot.substring(12, 28);
        }
        return slot;
    }

    public ScanResult scanResult() {
        return new ScanResult(device(), ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** Puts this beacon's advertisement where the next scan of the app finds it. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult());
    }

    static String ad(String type, String data) {
        return String.format("%02x", data.length() / 2 + 1) + type + data;
    }

    public static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(String.format("%02x", (int) c));
        return sb.toString();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
