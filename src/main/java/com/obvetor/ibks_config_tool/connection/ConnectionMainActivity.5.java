package com.obvetor.ibks_config_tool.connection;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

public class ConnectionMainActivity extends AppCompatActivity {

    static ProgressDialog connDialog;

    public static BluetoothGatt mBluetoothGatt;

    public static boolean writeOK = false;

    public static int lockStateInt;

    /**
     * The threads index this list directly and need at least 27 entries; these get calls sit
     * outside the try blocks.
     */
    static List<BluetoothGattCharacteristic> chars = new ArrayList<>();

    static boolean readOK = false;

    String newPass;
    /**
     * A Thread can be started once; a second start() throws IllegalThreadStateException.
     */
    private Thread factoryResetThread = new Thread(new Runnable() {
        public void run() {

            // The dialog is a view, so it must be updated on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connDialog.setMessage("Applying factory reset...");
                    connDialog.show();
                }
            });
            BluetoothGattCharacteristic lockStateChar = chars.get(18);
            lockStateChar.setValue(hexStringToByteArray("0B"));
            mBluetoothGatt.writeCharacteristic(lockStateChar);

            // Busy-wait until the GATT callback reports the write as finished
            try {
                // There is no timeout, so this thread waits until writeOK becomes true.
                while (!writeOK) {
                    Log.i("FACTORY", "WAITING... " + writeOK);
                    Thread.sleep(10);
                }

                Log.i("FACTORY", "WRITE DONE!");
                // Reset so the next write waits for its own completion instead of seeing this
                // one's flag.
                writeOK = false;
                Thread.sleep(1000);
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            closeDis();

        }
    });

    Thread ttt = new Thread(new Runnable() {
        public void run() {
            Log.i("NEW PASS", newPass);
            BluetoothGattCharacteristic newPassChar = chars.get(13);

            Log.i("LOCKSTATE CHAR", newPassChar.getUuid().toString());
            newPassChar.setValue(hexStringToByteArray(newPass));
            mBluetoothGatt.writeCharacteristic(newPassChar);
            try {
                while (!writeOK) {
                    Log.i("NEW PASS", "WAITING... " + readOK);
                    Thread.sleep(10);
                }

                Log.i("NEW PASS", "WRITE DONE!");
                writeOK = false;
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            Log.i("PASS CHECK", "READING LOCK STATE");
            BluetoothGattCharacteristic lockStateChar = chars.get(13);
            String lockState = "";
            // The read starts only after the write above has completed, so the two requests never
            // overlap.
            mBluetoothGatt.readCharacteristic(lockStateChar);

            try {
                while (!readOK) {
                    Thread.sleep(10);
                }

                Log.i("PASS CHECK", "DONE!");
                readOK = false;

                // A null value leaves lockState as "", so it fails the "00" check below and shows
                // the error toast.
                if (chars.get(13).getValue() != null) {
                    lockState = byteArrayToHex(chars.get(13).getValue());
                    // parseInt reads the hex text as decimal: "00" gives 0, "10" gives 10, and a
                    // letter digit throws into the catch below.
                    lockStateInt = Integer.parseInt(lockState);
                }
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            Log.i("LOCK STATE", lockState);

            // Only "00" counts as success; only success disconnects, while failure leaves the
            // connection open.
            if (lockState.equals("00")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ConnectionMainActivity.this, "New password saved!", Toast.LENGTH_LONG).show();
                    }
                });
                closeDis();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ConnectionMainActivity.this, "ERROR: New password NOT saved!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
    });

    String newDevName;
    Thread changeDevNameThread = new Thread(new Runnable() {
        public void run() {
            Log.i("CHANGE DEV NAME", newDevName);

            BluetoothGattCharacteristic devNameChar = chars.get(26);

            Log.i("DEV NAME CHAR", devNameChar.getUuid().toString());
            devNameChar.setValue(hexStringToByteArray(newDevName));
            mBluetoothGatt.writeCharacteristic(devNameChar);
            try {
                while (!writeOK) {
                    Log.i("DEV NAME", "WAITING... " + readOK);
                    Thread.sleep(10);
                }

                Log.i("DEV NAME", "WRITE DONE!");
                writeOK = false;
                closeDis();
                return;
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }
        }
    });

}
