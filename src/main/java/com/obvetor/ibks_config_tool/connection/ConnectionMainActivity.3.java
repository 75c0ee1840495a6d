package com.obvetor.ibks_config_tool.connection;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvetor.ibks_config_tool.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection state is held in static fields, so every instance of this activity shares one GATT
 * handle, one characteristic list and the readOK/writeOK flags.
 */
public class ConnectionMainActivity extends AppCompatActivity {
    static Thread checkPass;
    static ProgressDialog connDialog;
    public static int lockStateInt;
    public static BluetoothGatt mBluetoothGatt;
    static Thread readAllChars;
    static boolean readOK = false;
    public static boolean writeOK = false;
    static List<BluetoothGattCharacteristic> chars = new ArrayList<>();
    private static String actualPasswordTmp = "";
    static boolean active = false;

    String challenge = "";
    /**
     * Used only as a Runnable: each lock check is run on a new Thread that wraps it, so the check
     * can run again after an unlock attempt.
     */
    private Thread checkPassThread = new Thread(new Runnable() {

        @Override
        public void run() {

            //READ LOCK STATE
            Log.i("PASS CHECK", "READING LOCK STATE");
            mBluetoothGatt.readCharacteristic(chars.get(13));

            String lockState = "";
            try {
                // Polls every 10 ms until readOK turns true, then resets it so the next read waits
                // again.
                while (!readOK) {
                    Thread.sleep(10);
                }
                Log.i("PASS CHECK", "DONE!");
                readOK = false;

                if (chars.get(13).getValue() != null) {
                    lockState = byteArrayToHex(chars.get(13).getValue());
                    // The hex text is parsed as a decimal number, so "00" gives 0 and "01" gives
                    // 1, while a value such as "0a" throws and ends in closeDis().
                    lockStateInt = Integer.parseInt(lockState);
                }
            } catch (Exception ex) {
                // Any failure here, whether interruption or parsing, closes the connection and
                // ends this check.
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            Log.i("LOCK STATE", lockState);
            // If the value was null, lockState stays "" and the code takes the unlocked branch.
            if (lockState.equals("00")) {
                //locked
                //show pop up to unlock
                actualPasswordTmp = "";

                runOnUiThread(new Runnable() {
                    public void run() {

                        //read challenge
                        Log.i("UNLOCKING", "READING LOCK CHALLENGE");
                        mBluetoothGatt.readCharacteristic(chars.get(14));

                        try {
                            while (!readOK) {
                                Log.i("UNLOCKING", "WAITING... " + readOK);
                                Thread.sleep(10);
                            }
                            Log.i("UNLOCKING", "DONE!");
                            readOK = false;

                            // If the value is null, challenge keeps its previous content.
                            if (chars.get(14).getValue() != null) {
                                challenge = byteArrayToHex(chars.get(14).getValue());
                                Log.i("CHALLENGE", challenge);
                            }
                        } catch (Exception ex) {
                            Log.i("EX", "ERROR PARSING VALUE");
                            closeDis();
                            return;
                        }

                        if (connDialog != null && connDialog.isShowing()) {
                            connDialog.dismiss();
                        }

                        //pop up to unlock
                        final Dialog dialog = new Dialog(ConnectionMainActivity.this);
                        dialog.setContentView(R.layout.pass_locked_dialog);
                        // Not cancelable, so the dialog can only be left through the Unlock or
                        // Cancel button.
                        dialog.setCancelable(false);
                        dialog.setTitle("Unlock beacon!");

                        TextView pass = (TextView) dialog.findViewById(R.id.actual_key_tv);
                        pass.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
                        final EditText oldet = (EditText) dialog.findViewById(R.id.actual_key_et);
                        oldet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

                        Button unlockBtn = (Button) dialog.findViewById(R.id.unlockBtn);
                        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
                        unlockBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
                        cancelBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

                        cancelBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                closeDis();
                            }
                        });

                        unlockBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //unlock password
                                if (oldet.getText().length() == 32) {
                                    dialog.dismiss();
                                    connDialog.setMessage("Unlocking device...");
                                    connDialog.show();

                                    //encrypt password
                                    byte[] encryptedPassword = null;

                                    //GENERATE PASSWORD
                                    Log.i("ENCRYPTED PASS", encryptAES(oldet.getText().toString(), challenge).substring(0, 32));
                                    // Only the first 32 hex characters of the encrypted result are
                                    // kept, which is 16 bytes once converted.
                                    encryptedPassword = hexStringToByteArray(encryptAES(oldet.getText().toString(), challenge).substring(0, 32));

                                    //UNLOCK DEVICE
                                    if (encryptedPassword != null) {
                                        //write password
                                        final BluetoothGattCharacteristic unlock = chars.get(14);
                                        Log.i("UNLOCK UUID", unlock.getUuid().toString());
                                        unlock.setValue(encryptedPassword);
                                        Log.i("UNLOCKING2", "WRITING LOCK");
                                        mBluetoothGatt.writeCharacteristic(unlock);

                                        try {
                                            // Waits for writeOK in the same way as the reads, then
                                            // pauses 1000 ms before the lock state is read again.
                                            while (!writeOK) {
                                                Log.i("UNLOCKING2", "WAITING... " + readOK);
                                                Thread.sleep(10);
                                            }
                                            Log.i("UNLOCKING2", "WRITE DONE!");
                                            writeOK = false;
                                            Thread.sleep(1000);
                                        } catch (Exception ex) {
                                            Log.i("EX", "ERROR PARSING VALUE");
                                            closeDis();
                                            return;
                                        }

                                        // Stored only after the write has completed; it was
                                        // cleared when the locked state was found.
                                        actualPasswordTmp = oldet.getText().toString();

                                        //check lock state
                                        checkPass = new Thread(checkPassThread);
                                        // Re-runs the whole check. If the device still reports
                                        // "00", the unlock dialog appears again.
                                        checkPass.start();
                                    } else {
                                        Toast.makeText(ConnectionMainActivity.this, "ERROR ENCRYPTING PASSWORD!", Toast.LENGTH_LONG).show();
                                        closeDis();
                                    }
                                } else {
                                    Toast.makeText(ConnectionMainActivity.this, "INCORRECT VALUE LENGTH! Must be 32 hex. characters!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // When active is false, the dialog is built but never shown, and the
                        // connection is closed instead.
                        if (active) {
                            dialog.show();
                        } else {
                            closeDis();
                        }
                    }
                });
            } else {
                // Any value other than "00" is treated as unlocked, including the "" left by a
                // null value.
                runOnUiThread(new Runnable() {
                    public void run() {
                        //unlocked
                        connDialog.setMessage("Reading Eddystone slots...");
                    }
                });
                //read eddystone slots
                readAllChars = new Thread(readAllCharsThread);
                // Started from this background thread, so it may begin before the posted dialog
                // message is applied.
                readAllChars.start();
            }
        }
    });
}
