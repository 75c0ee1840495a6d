/*
 * Connects to one Bluetooth LE beacon chosen on the scan screen, reads its configuration into
 * string lists, shows a summary and writes back what the user changed. mGattCallback passes
 * connection and discovery to displayGattServices, which flattens every characteristic into chars;
 * later steps rely on the fixed positions in that list. Worker runnables then run in turn:
 * readDeviceInfoThread, an optional firmware update, checkPassThread for unlocking, and
 * readAllCharsThread, which fills allValues and newValues in one shared order. Each worker issues
 * one GATT request and polls readOK or writeOK, set by the callback, every 10 ms.
 * writeNewConfigThread writes only the positions where newValues differs, and closeDis tears
 * everything down.
 */
package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import com.obvetor.ibks_config_tool.dfu.DfuActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import androidx.appcompat.widget.Toolbar;
import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.adapters.DevicesAdapter;
import com.obvetor.ibks_config_tool.animations.ExpandCollapseAnimation;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import com.obvetor.ibks_config_tool.utilities.Utils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.Call;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionMainActivity extends AppCompatActivity {
    /**
     * Beacon to connect to, taken from the "BleDev" intent extra in initToolbar.
     * startConnectionThread calls connectGatt on it, and a recreate connects to it again.
     */
    public static BluetoothDevice dev;
    /**
     * Header rows, expandable panels, arrow icons, titles and summary texts of the four sections.
     * They are static so that static code can reach them; closeDis hides cardBtn this way.
     * onCreate rebinds all of them on every creation, including after a recreate.
     */
    static RelativeLayout eddBtn;
    static RelativeLayout eddExpanded;
    static ImageView eddDD;
    static TextView eddTitle;
    static TextView eddDesc;
    static RelativeLayout ibksBtn;
    static RelativeLayout ibksExpanded;
    static ImageView ibksDD;
    static TextView ibksTitle;
    static TextView ibksDesc;
    static RelativeLayout globalBtn;
    static RelativeLayout globalExpanded;
    static ImageView globalDD;
    static TextView globalTitle;
    static TextView globalDesc;
    static RelativeLayout cardBtn;
    static RelativeLayout cardExpanded;
    static ImageView cardDD;
    static TextView cardTitle;
    static TextView cardDesc;
    /**
     * Runs updateThreadTH. It is created when the firmware check, or the invalid-firmware dialog,
     * has picked a trigger characteristic.
     */
    static Thread updateThread;
    //If error writing, and the type of error
    //Error code:
    static int error_write=ConnectionDefs.WRITE_OK;
    /**
     * Detail text added to the result dialog when error_write is WRITE_ERR_EID. getEphimeral fills
     * it from the failed call, and closeDis empties it after showing an error.
     */
    static String error_write_str="";
    //To show dialog or not if error writing
    //Booleans
    static boolean show_dialog=false;
    /**
     * Re-entry guard for closeDis. It is set on entry, so the nested closeDis calls made by
     * interrupted workers return at once. It is cleared when the result dialog's OK is pressed, or
     * when closeDis finishes the screen directly.
     */
    static boolean isInDialog=false;
    /**
     * Set by onCharacteristicRead on success. A worker issues one read, sleeps in 10 ms steps
     * until this turns true, then clears it again. The value itself stays on the
     * BluetoothGattCharacteristic object and is fetched with getValue. A stale true would let the
     * next wait pass before its own read completes.
     */
    static volatile boolean readOK=false;
    /**
     * Write counterpart of readOK. onCharacteristicWrite sets it on success, and the disconnect
     * callback also sets it when fromSetDFU is set. Either way, a pending wait ends when the link
     * drops during a DFU step. It is public so that other classes can wait on it too.
     */
    public static volatile boolean writeOK=false;
    /**
     * Set on each handled path of checkBeaconEID once tmpID holds the looked-up id. This releases
     * the wait in readAllCharsThread.
     */
    static volatile boolean readEID=false;
    /**
     * Set by getEphimeral once serviceEcdhPublicKey holds the fetched key. writeNewConfigThread
     * waits for it before it writes the EID slot data.
     */
    static boolean getKeys=false;
    static boolean registerEID=false;
    /**
     * Set by the Yes button of the invalid-firmware dialog. readDeviceInfoThread reads and clears
     * it, then takes the forced-update path instead of the normal firmware check.
     */
    static boolean updateinvalidFW=false;

    /**
     * Expanded state of the four panels. Each header button flips its flag and uses it to choose
     * between the expand and collapse animation and between the two arrow rotations.
     */
    boolean eddShown=false;
    boolean ibksShown=false;
    boolean globalShown=false;
    boolean cardShown=false;

    /**
     * Advertising data as hex, from the "BleAdv" extra. onCreate compares its first four
     * characters with a DFU prefix. The four-character default "null" fails that match, so a
     * missing extra leads to a normal connection.
     */
    String adv="null";

    private static final String TAG = "ConnectionMainActivity";
    /**
     * Arrow rotations built in setAnimations: clockwise when a panel opens, and back when it
     * closes.
     */
    RotateAnimation rotateclock;
    RotateAnimation rotateanticlock;

	//Variables
    //BLE variables
    //Bluetooth variables
    public static BluetoothGatt mBluetoothGatt;

    /**
     * Holds at most 5 GATT connections kept across restarts; keptGattCount is how many are filled.
     */
    public static BluetoothGatt[] mBluetoothGatt_arr;

    /**
     * Firmware-update trigger: the first chars entry whose UUID contains FF05 or FFF8.
     * updateThreadTH writes to it.
     */
    BluetoothGattCharacteristic updateChar=null;

    /**
     * Cutoff for firmware strings containing EDSTEID V5. The day, month and year are joined in
     * dd/MM/yyyy form, and a device whose build date is before this cutoff is offered the update.
     */
    int FW_YEAR = 2016;
    int FW_MONTH = 12;
    int FW_DAY = 13;
	/*only V2.xxx*/
    int FW52_YEAR = 2019;
	/*firmware update only if the device firmware date is before this date*/
    int FW52_MONTH = 4;
    int FW52_DAY = 12;
	/*firmware update only for devices whose SN contains this, or ALL_DEV for all devices*/
    String FW_DEV_UPDATE = ConnectionDefs.ALL_DEV;

	/*not firmware update if you have this version*/
    String NO_UPDATE_FW="EDSTEID52 V2.2017.12.11.1";

    //Threads
    static Thread startConnection;
    /**
     * Lock state, parsed from the lock characteristic's hex text as a decimal number: "01" gives 1
     * and "00" gives 0. The password-change dialog and the factory-reset dialog only proceed when
     * it is 1.
     */
    public static int lockStateInt;

    /**
     * True when the normal firmware check finds the device build older than the matching cutoff.
     * readDeviceInfoThread then offers the update dialog instead of going straight to the lock
     * check.
     */
    boolean update_FW;
    /**
     * Remote beacon record used by updateBeacon, which replaces it with the server's answer.
     */
    private Beacon beacon;
    /**
     * Set by onResume when any compared position of newValues differs from allValues. The Back
     * button and the toolbar back icon then offer to save the changes.
     */
    boolean hasChanges=false;

    // Sub Progress Dialog spinner
	//Dialog
    //Progress Dialog
    static ProgressDialog connDialog;

    /**
     * Capability bytes as hex, with the first 12 characters dropped. readAllCharsThread sets
     * isplus10 when this text contains 06090a.
     */
    static String capabilities;
    /**
     * Device information strings, decoded from their characteristics by readDeviceInfoThread. They
     * feed the summary text, the firmware check (firmv) and the choice of model (serial).
     */
    static String hardv;
    static String firmv;
    static String manuf;
    static String serial;
    static String devName;
    /**
     * Hex payloads for changeDevNameThread and changePassThread. The dialogs set them just before
     * starting those runnables, which read them on their own thread.
     */
    String newDevName;
    String newPass;
    /**
     * Summary text under the title. It is filled first with the device strings and later again,
     * with the battery estimate added.
     */
    static TextView devInfo;
    //Interface variables
    static TextView changes;
    static ImageView actionBarBackBtn;
    static TextView actionBarTitle;

	//Thread to write information in beacon through BLE
    static Thread writeNewConfig;
    /**
     * Handles of the running workers. closeDis interrupts each one that is alive, which makes its
     * Thread.sleep throw, so its wait loop ends in the catch block.
     */
    static Thread readGlobalServices;
    static Thread readAllChars;
    static Thread readDeviceInfo;
    static Thread checkPass;

    static Thread endDialogThread;

    /**
     * Configuration exactly as read, one hex string per position. 0–15: the four Eddystone slots,
     * each as interval, radio TX power, advertised TX power and slot data. 16–20 and 21–25: the
     * two iBeacon slots, each as interval, TX power, calibrated power, UUID-major-minor and extra
     * byte. 26–31: name, connection period, window, actual hour, on hour and off hour. 32–37:
     * registration statuses. 38: static mode, when present.
     */
    static List<String> allValues;
    //Utils
    public static List<String> newValues;
    /**
     * Maps the lowercase two-digit hex of a TX power byte, as byteArrayToHex produces it, to
     * readable text. A value missing from the map is shown as null in the iBeacon summary.
     */
    static Map<String, String> txPowerLabels;

    /**
     * Every characteristic in discovery order, each with a fixed meaning by position. For example:
     * 8 capabilities, 9 Eddystone slot select, 13 lock state, 14 unlock challenge, 17 slot data,
     * 20 iBeacon slot select, 26 device name, 34 static mode. displayGattServices only continues
     * with 34 or 35 entries.
     */
    static List<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * Service key as hex, fetched by getEphimeral. It is written into the slot data after the 30
     * frame byte and sent again by registerBeacon.
     */
    private static String serviceEcdhPublicKey="";
    /**
     * Beacon key as hex, read back from characteristic 15 after the EID slot data is written.
     */
    private static String beaconEcdhPublicKey="";
    /**
     * Family flags. isnrf52 is set for EDSTEID52 firmware, iscardbeacon when the static mode UUID
     * is found, and isplus10 from the capabilities. They are static, so onCreate clears them for
     * each new connection.
     */
    public static boolean isnrf52=false;
    public static boolean iscardbeacon=false;
    public static boolean isplus10=false;

    /**
     * Beacon clock read after EID setup, kept as a decimal string with 15 added. registerBeacon
     * sends it as the initial clock value.
     */
    private static String clockValue;
    /**
     * True between onStart and onStop. Dialogs raised from background steps are shown only while
     * this is true; otherwise the session is closed instead.
     */
    static boolean active=false;

    /**
     * This activity, for the static methods. closeDis and restartActivity post UI work, finish or
     * recreate through it.
     */
    static Activity _instance;

    /**
     * EID as hex, taken from the slot data read after setup, from hex character 12 on. It is sent
     * as initialEid.
     */
    private static String EID;

    /**
     * Chooses how a save ends. true lets closeDis disconnect every kept connection and finish.
     * false keeps the link open, so the result dialog's OK calls restartActivity instead. An error
     * dialog forces it back to true.
     */
    static boolean disconnect = true;

    /**
     * Key typed in the unlock dialog, kept once the unlock write succeeds. showSetNewPassDialog
     * checks the typed current key against it. closeDis and each new lock prompt clear it.
     */
    private static String actualPasswordTmp = "";
    /**
     * Results of the remote lookups. tmpID is the registered id of the EID slot, and tmpStatusReg
     * is a UID or iBeacon registration status.
     */
    static String tmpID="";
    static String tmpStatusReg="";

    /**
     * Registration status of the four Eddystone slots (0–3) and the two iBeacon slots (4 and 5).
     * onCreate sets the defaults, and they are appended to allValues at 32–37.
     */
    String[] listregister;
    /**
     * Set by each handled path of checkBeaconRegister once tmpStatusReg is ready.
     */
    static volatile boolean readRegister=false;

    /**
     * When true, the disconnect callback skips its toast. It is set on connection, on read errors,
     * in closeDis, and before the DFU disconnect.
     */
    static boolean fromButton=false;

    /**
     * connectGatt is called without autoConnect, so it tries one direct connection. If it throws,
     * mBluetoothGatt keeps its previous value and closeDis closes the screen.
     */
    private Thread startConnectionThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                mBluetoothGatt = dev.connectGatt(ConnectionMainActivity.this, false, mGattCallback);
            } catch (Exception e) {
                // No connection could be started: the dialog closes and so does the screen.
                closeDis();

            }
        }
    });


    /**
     * Marks a DFU trigger in progress. While set, a failed write shows an error toast, and a
     * disconnect sets writeOK so that a pending write wait ends.
     */
    boolean fromSetDFU=false;

    /**
     * Link state reported by the callback. The later write loops use it to stop waiting when the
     * link drops, and closeDis only disconnects while it is true.
     */
    static volatile boolean isConnected=false;

    /**
     * Number of filled entries in mBluetoothGatt_arr, from 0 to 5.
     */
    static int keptGattCount=0;

    /**
     * Receives every GATT event on a Binder thread. It never touches the lists or chars. It only
     * sets the flags that workers poll, or posts UI work and closeDis to the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                fromButton =true;

                isConnected=true;
                Log.i("GATT", "CONNECTED! " + "Discovering Services...");

                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        connDialog.setMessage("Discovering services...");
                    }
                });

                // Discovery results arrive in onServicesDiscovered. The progress dialog keeps the
                // discovering message until then.
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {

                        if(!fromButton) {

                            Toast.makeText(ConnectionMainActivity.this, "DISCONNECTED!", Toast.LENGTH_SHORT).show();
                        }
                        Log.i("GATT", "DISCONNECTED");
                        isConnected=false;
                        // A drop during a DFU step releases any writeOK wait. The flag is cleared
                        // so that a later drop does not do the same.
                        if(fromSetDFU){
                            fromSetDFU=false;
                            writeOK=true;
                        }

                        closeDis();

                        // Closes any open configuration sub-screen through its static instance, so
                        // none stays open on a dead link.
                        if(EddystoneConfigActivity.instance !=null)
                            EddystoneConfigActivity.instance.finish();

                        if(BeaconConfigActivity.instance !=null)
                            BeaconConfigActivity.instance.finish();

                        if(GlobalConfigActivity.instance !=null)
                            GlobalConfigActivity.instance.finish();

                        if(CardConfigActivity.instance !=null)
                            CardConfigActivity.instance.finish();
                    }

                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success continues. Any other status is just logged, and the progress dialog
            // stays up until the user cancels.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("GATT", "SERVICES DISCOVERED");
                // Runs on the callback thread. displayGattServices posts its own UI work and
                // starts the next worker itself.
                displayGattServices(gatt.getServices());
            } else {
                Log.w("GATT", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("GATT", "YEE");

                // Only the flag is passed on; the waiting worker reads the value from its own
                // characteristic object.
                readOK=true;

            }else{

                // A failed read ends the whole session. closeDis on the UI thread interrupts the
                // waiting worker, and the toast names the error.
                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        fromButton =true;
                        closeDis();
                        Toast.makeText(ConnectionMainActivity.this, "ERROR READING DEVICE!" , Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeOK=true;

            }else{

                // A failed write also ends the session. The toast appears only during the DFU
                // trigger.
                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        closeDis();
                        if(fromSetDFU){
                            Toast.makeText(ConnectionMainActivity.this, "ERROR WRITING DEVICE!" , Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }
    };



    /**
     * Starts a firmware update. It writes the trigger byte, waits for the acknowledgement,
     * disconnects, waits until the callback reports the drop, then opens DfuActivity. Like the
     * other worker fields, it is a Thread used only as a Runnable. new Thread(updateThreadTH) runs
     * its body on a fresh thread, and the field itself is never started, so the update can be
     * started again.
     */
    private Thread updateThreadTH = new Thread(new Runnable() {
        @Override
        public void run() {

            // Set before the write, so the callbacks treat a write failure or a dropped link as
            // part of this update step.
            fromSetDFU=true;

            // A UUID containing FFF8 gets the byte FF. Any other, which here can only be FF05,
            // gets 01.
            if(updateChar.getUuid().toString().toUpperCase().contains("FFF8")) {
                Log.i("UPDATE", "OLD FIRM");
                updateChar.setValue(hexStringToByteArray("FF"));

            }else {
                Log.i("UPDATE", "NEW FIRM");
                updateChar.setValue(hexStringToByteArray("01"));
            }

            Log.i("UPDATING", "WRITING DFU CHAR");

            mBluetoothGatt.writeCharacteristic(updateChar);

            try {
                while (!writeOK) {
                    Log.i("UPDATING", "WAITING... " + readOK);
                    Thread.sleep(10);
                }

                Log.i("UPDATING", "WRITE DONE!");
                writeOK = false;

                Thread.sleep(1000);
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            //Suppress the disconnection toast
            fromButton =true;

            //Disconnect
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();

                try {
                    // Waits for onConnectionStateChange to clear isConnected, then pauses two more
                    // seconds before DfuActivity starts.
                    while (isConnected) {
                        Log.i("UPDATING", "WAITING... " + readOK);
                        Thread.sleep(10);
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }

            // DfuActivity takes over. This screen finishes without closeDis, so the lists and
            // chars are not reset here.
            Intent dfuIntent = new Intent(ConnectionMainActivity.this, DfuActivity.class);
            dfuIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(dfuIntent);
            finish();

        }
    });

	/**
	 * Reads name, software revision, hardware revision, manufacturer and serial, in that order.
	 * For each it finds the first chars entry whose UUID contains the matching constant, reads it
	 * and waits for readOK. The text is decoded through byteArrayToHex and then hexToAscii.
	 * Afterwards it fills the summary and either runs the forced-update path, offers a newer
	 * firmware, or starts checkPassThread.
	 */
	private Thread readDeviceInfoThread = new Thread(new Runnable() {
		@Override
		public void run() {
			int i;
			Log.i("DEV INFO", "READING DEVICE NAME");
			
			// The break leaves i on the found entry, which the wait below reads back with
			// chars.get(i).
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.DEVICE_NAME_UUID)) {
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}

			try {
				while (!readOK)
					Thread.sleep(10);
				Log.i("DEV INFO", "DONE!");
				// The two-step decode turns the bytes 0x41 0x42 into "4142" and then into "AB".
				readOK = false;
				/*Getting the value*/
				if (chars.get(i).getValue() != null)
					devName = hexToAscii(byteArrayToHex(chars.get(i).getValue()));
			} catch (Exception ex) {
				Log.i("EX", "ERROR PARSING VALUE");
				closeDis();
				return;
			}
			Log.i("DEV INFO","READING FIRMWARE VERSION");
			/*Look for software revision characteristic and reading it*/
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.SOFTWARE_REV_UUID)) {
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}
			try {
				while (!readOK)
					Thread.sleep(10);
				Log.i("DEV INFO","DONE!");
				readOK = false;
				/*Getting the value*/
				if (chars.get(i).getValue()!=null)
					firmv = hexToAscii(byteArrayToHex(chars.get(i).getValue()));
			} catch (Exception ex) {
				Log.i("EX", "ERROR PARSING VALUE");
				closeDis();
				return;
			}

			Log.i("DEV INFO","READING HARDWARE VERSION NAME");
			/*Look for hardware revision characteristic and reading it*/
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.HARDWARE_REV_UUID)) {
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}

			try {
				while (!readOK)
					Thread.sleep(10);
				Log.i("DEV INFO","DONE!");
				readOK = false;
				/*Getting the value*/
				if (chars.get(i).getValue()!=null)
					hardv = hexToAscii(byteArrayToHex(chars.get(i).getValue()));
			} catch (Exception ex) {
				Log.i("EX", "ERROR PARSING VALUE");
				closeDis();
				return;
			}
			Log.i("DEV INFO","READING MANUFACTURER");
			/*Look for manufacturer name characteristics. If the characteristic is not here, set the value manually*/
			boolean found = false;
			// Manufacturer is optional. Without that characteristic no read is issued, and a fixed
			// name is used instead.
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.MANUFACTURER_UUID)) {
					found = true;
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}

			if (found) {
				try {
					while (!readOK)
						Thread.sleep(10);
					Log.i("DEV INFO","DONE!");
					readOK = false;
					/*Getting the value*/
					if (chars.get(i).getValue()!=null)
						manuf = hexToAscii(byteArrayToHex(chars.get(i).getValue()));
				} catch (Exception ex) {
					Log.i("EX", "ERROR PARSING VALUE");
					closeDis();
					return;
				}
			} else
				manuf = "Accent Systems";

			/*Look for serial number characteristic and reading it*/
			Log.i("DEV INFO","READING SERIAL");
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.SERIAL_NUM_UUID)) {
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}

			try {
				while (!readOK)
					Thread.sleep(10);
				Log.i("DEV INFO","DONE!");
				readOK = false;
				/*Getting the value*/
				if (chars.get(i).getValue()!=null)
					serial = hexToAscii(byteArrayToHex(chars.get(i).getValue()));
			} catch (Exception ex) {
				Log.i("EX", "ERROR PARSING VALUE");
				closeDis();
				return;
			}
			// Posted to the UI thread, because this worker cannot touch views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    /*Prepare the final string, changing the style of determinate strings*/
					String finalTextString = "DEVICE NAME: " + devName + "\n" +
							"FIRMWARE VER: " + firmv + "\n"
							+ "HARDWARE VER: " + hardv + "\n"
							+ "MANUFACTURER: " + manuf + "\n"
							+ "SN: " + serial + "\n" +
							"Battery Life Estimation (new batt.):" + "   -";
					SpannableString styledText = new SpannableString(finalTextString);
					// A light font covers the whole text, then each label gets a bold span. The
					// label lengths set the offsets. "DEVICE NAME:" is 12 characters. "FIRMWARE
					// VER:", "HARDWARE VER:" and "MANUFACTURER:" are 13, so 14 also covers the
					// following space. "Battery Life Estimation (new batt.):" is 36, so 37 does
					// the same.
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, styledText.toString().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("FIRM"), styledText.toString().indexOf("FIRM") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("HARD"), styledText.toString().indexOf("HARD") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("MAN"), styledText.toString().indexOf("MAN") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("SN:"), styledText.toString().indexOf("SN:") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("Battery"), styledText.toString().indexOf("Battery") + 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					devInfo.setText(styledText);
					connDialog.setMessage("Checking lock state...");
				}
			});

			// Forced-update path, entered after the invalid-firmware dialog. The flag is cleared
			// first, so a later run of this runnable takes the normal check.
			if(updateinvalidFW){
				updateinvalidFW=false;
				/*here we know if we have a invalid firmware*/
				Log.i("ConnMain","firmv = "+firmv);
				// Only these exact firmware strings can be updated from this path. Any other
				// string shows a dialog that cannot be cancelled, and its OK closes the session.
				if(!firmv.contains("EDST V3.2015.11.10.1")
						&& !firmv.contains("EDST V3.2015.07.21.1")
						&& !firmv.contains("ID.V2.2015.03.30.1")
						&& !firmv.contains("V.2014.11.12.1 IBKS105")
						&& !firmv.contains("V.2014.12.01.1 IBKS105")){
					if(connDialog.isShowing())
						connDialog.dismiss();
					/*This dialog must never be cancelled, because can't enter next view.*/
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Dialog dialog = new Dialog(ConnectionMainActivity.this);
							dialog.setContentView(R.layout.custom_dialog);
							dialog.setCancelable(false);

							/*Get all the views that will have dialog content*/
							ImageView img = (ImageView)dialog.findViewById(R.id.imagecustom);
							TextView title = (TextView)dialog.findViewById(R.id.titlecustom);
							TextView txtMessage = (TextView)dialog.findViewById(R.id.textcustom1);
							TextView txtUrl = (TextView)dialog.findViewById(R.id.textcustom2);
							TextView txtWarning = (TextView)dialog.findViewById(R.id.textcustom3);
							txtUrl.setVisibility(View.VISIBLE);

							/*Fill the views*/
							title.setText("Error!");
							title.setTypeface(Typeface.createFromAsset(ConnectionMainActivity.this.getAssets(), "fonts/Khand-Bold.ttf"));
							img.setImageResource(R.drawable.alerticon);
							txtMessage.setText("This firmware version is not upgradeable!\n");
							txtMessage.setTypeface(Typeface.createFromAsset(ConnectionMainActivity.this.getAssets(), "fonts/OpenSans-Light.ttf"));
							txtUrl.setVisibility(View.GONE);

							/*Define the button and the action*/
							Button buttonYes = (Button) dialog.findViewById(R.id.yesButton);
							buttonYes.setText("OK");
							Button buttonNo = (Button) dialog.findViewById(R.id.noButton);
							buttonNo.setVisibility(View.GONE);
							buttonYes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									closeDis();
								}
							});
							/*if the dialog can show, show it. No otherwise.*/
							if(active)
								dialog.show();
							else
								closeDis();
						}
					});
				}
				else{
					// Picks the first FF05 or FFF8 characteristic and starts the update thread. If
					// none matches, nothing is started.
					for(i=0;i<chars.size();i++){
						if(chars.get(i).getUuid().toString().toUpperCase().contains("FF05") || 
								chars.get(i).getUuid().toString().toUpperCase().contains("FFF8") )
						{
							updateChar = chars.get(i);
							Log.i("UPDATE CHAR", updateChar.getUuid().toString());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									connDialog.setMessage("Starting the update proccess...");
								}
							});
							updateThread = new Thread(updateThreadTH);
							updateThread.start();
							break;
						}
					}
				}	
			}
			else{
				/*if is not invalid FW, we check it
				go to choose the kind of device for compare it.*/
				isnrf52=false;
				// ZENSIB firmware is never offered an update.
				if(firmv.contains("ZENSIB")){
					/*this kind of device can't be updated. It's all ok.*/
					update_FW=false;
				}else if(firmv.contains("EDSTEID V5")){
					/*check firmware version for ibks EDSTeid V5*/
					boolean devok;
					// FW_DEV_UPDATE holds the ALL_DEV reference itself, so the == reference check
					// is true and every serial qualifies. Any other value would require the serial
					// to contain it, ignoring case.
					if(FW_DEV_UPDATE==ConnectionDefs.ALL_DEV) devok=true;
					else if(serial.toUpperCase().contains(FW_DEV_UPDATE.toUpperCase())) devok=true;
					else devok=false;


					if(devok){
						// Fixed character positions inside the firmware string: year at 11–14,
						// month at 16–17, day at 19–20. The version text must keep this layout for
						// the parsed date to mean anything.
						String yy = firmv.substring(11,15);
						String mm = firmv.substring(16,18);
						String dd = firmv.substring(19,21);

						String CONFFW = FW_DAY+"/"+FW_MONTH+"/"+FW_YEAR;
						String IBKSFW = dd+"/"+mm+"/"+yy;

						update_FW=false;
						// Both dates go through the same dd/MM/yyyy parser. Only a device date
						// strictly before the cutoff sets update_FW, and a parse failure leaves it
						// false.
						SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						try{
							Date CONFdate = format.parse(CONFFW);
							Date IBKSdate = format.parse(IBKSFW);
							if (IBKSdate.before(CONFdate))
							{
								update_FW=true;
							}
						}catch (Exception e){
							Log.i("ConnectionMainActivity","Parse date error");
						}
					}
				}else if(firmv.contains("EDSTEID52")){
					// The EDSTEID52 family is flagged for later screens. NO_UPDATE_FW is never
					// offered an update, and only V2 builds are compared. Their date sits two
					// characters later: year at 13–16, month at 18–19, day at 21–22.
					isnrf52=true;
					if(!firmv.contains(NO_UPDATE_FW)){					
						if(firmv.contains(" V2.")){
							/*check firmware version for ibks52 EDSTeid V2*/
							String yy = firmv.substring(13,17);
							String mm = firmv.substring(18,20);
							String dd = firmv.substring(21,23);
	
							String CONFFW = FW52_DAY+"/"+FW52_MONTH+"/"+FW52_YEAR;
							String IBKSFW = dd+"/"+mm+"/"+yy;
	
							update_FW=false;
							SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
							try{
								Date CONFdate = format.parse(CONFFW);
								Date IBKSdate = format.parse(IBKSFW);
								if (IBKSdate.before(CONFdate))
								{
									update_FW=true;
								}
							}catch (Exception e){
								Log.i("ConnectionMainActivity","Parse date error");
							}						
						}
					}
				}

				// The offer is a dialog that cannot be cancelled. Yes starts the update thread; No
				// continues with the lock check as if no update existed.
				if(update_FW){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Dialog dialog = new Dialog(ConnectionMainActivity.this);
							dialog.setContentView(R.layout.custom_dialog);
							dialog.setCancelable(false);

							/*Get all the views that will have dialog content*/
							TextView title = (TextView)dialog.findViewById(R.id.titlecustom);
							TextView txtMessage = (TextView)dialog.findViewById(R.id.textcustom1);
							TextView txtUrl = (TextView)dialog.findViewById(R.id.textcustom2);
							TextView txtWarning = (TextView)dialog.findViewById(R.id.textcustom3);

							/*Fill the views*/
							String mess="A newer firmware version is available!\n\nWould you like to try to update it?\n";
							String mess2="* The update implies an extra power consumption, so it is recommended to change the battery after update!";
							String[] vec={mess,mess2};

							title.setTypeface(Typeface.createFromAsset(ConnectionMainActivity.this.getAssets(), "fonts/Khand-Bold.ttf"));
							txtMessage.setText(vec[0]);
							txtMessage.setTypeface(Typeface.createFromAsset(ConnectionMainActivity.this.getAssets(), "fonts/OpenSans-Light.ttf"));
							txtWarning.setText(vec[1]);
							txtWarning.setTypeface(Typeface.createFromAsset(ConnectionMainActivity.this.getAssets(), "fonts/Khand-Bold.ttf"));
							txtUrl.setVisibility(View.GONE);

							/*Define the button and the action*/
							Button buttonYes = (Button) dialog.findViewById(R.id.yesButton);
							Button buttonNo = (Button) dialog.findViewById(R.id.noButton);
							dialog.setTitle("Warning!");
							buttonYes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									for(int i=0;i<chars.size();i++){
										if(chars.get(i).getUuid().toString().toUpperCase().contains("FF05") || 
												chars.get(i).getUuid().toString().toUpperCase().contains("FFF8") )
										{
											updateChar = chars.get(i);
											Log.i("UPDATE CHAR", updateChar.getUuid().toString());
											connDialog.setMessage("Starting the update proccess...");
											
											updateThread = new Thread(updateThreadTH);
											updateThread.start();
											break;
										}
									}
								}
							});
							buttonNo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									/*call to new thread to check the pass*/
									checkPass = new Thread(checkPassThread);
									checkPass.start();
								}
							});
							/*if the dialog can show, show it. No otherwise.*/
							if(!_instance.isFinishing())
								dialog.show();
						}
					});
				}
				else{
					/*call to new thread to check the pass*/
					checkPass = new Thread(checkPassThread);
					// No update is needed, so the flow continues straight with the lock check.
					checkPass.start();
				}
			}
			
		}
	});

	/**
	 * Hex challenge read from characteristic 14. The unlock button encrypts it with the typed key.
	 */
	String challenge = "";

    /**
     * Reads the lock state from characteristic 13. "00" means locked: the challenge is read from
     * 14 and a dialog asks for the key. The challenge is encrypted with that key, the result is
     * written back to 14, and this runnable runs again to confirm the new state. Any other state
     * moves on to readAllCharsThread.
     */
    private Thread checkPassThread = new Thread(new Runnable() {

        @Override
        public void run() {

            //READ LOCK STATE
            Log.i("PASS CHECK", "READING LOCK STATE");
            mBluetoothGatt.readCharacteristic(chars.get(13));

            String lockState = "";
            try {
                while (!readOK) {
                    Thread.sleep(10);
                }
                Log.i("PASS CHECK", "DONE!");
                readOK = false;

                if (chars.get(13).getValue() != null) {
                    lockState = byteArrayToHex(chars.get(13).getValue());
                    // The hex text is parsed as decimal, so "01" gives 1. A state containing
                    // letters, such as "0a", throws here, and the catch ends the session.
                    lockStateInt = Integer.parseInt(lockState);
                }
            } catch (Exception ex) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            Log.i("LOCK STATE", lockState);
            if (lockState.equals("00")) {
                //locked
                //show pop up to unlock
                actualPasswordTmp = "";

                //read challenge on this thread, since the wait would block the UI thread
                Log.i("UNLOCKING", "READING LOCK CHALLENGE");
                mBluetoothGatt.readCharacteristic(chars.get(14));

                try {
                    while (!readOK) {
                        Log.i("UNLOCKING", "WAITING... " + readOK);
                        Thread.sleep(10);
                    }
                    Log.i("UNLOCKING", "DONE!");
                    readOK = false;

                    if (chars.get(14).getValue() != null) {
                        challenge = byteArrayToHex(chars.get(14).getValue());
                        Log.i("CHALLENGE", challenge);
                    }
                } catch (Exception ex) {
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }

                runOnUiThread(new Runnable() {
                    public void run() {

                        if (connDialog != null && connDialog.isShowing()) {
                            connDialog.dismiss();
                        }

                        //pop up to unlock
                        final Dialog dialog = new Dialog(ConnectionMainActivity.this);
                        dialog.setContentView(R.layout.pass_locked_dialog);
                        // The dialog cannot be dismissed by touching outside or by Back. Only
                        // Cancel, which closes the session, or a successful Unlock leave it.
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
                                    // 32 hex characters make a 16-byte AES key. Any other length
                                    // only shows a toast and keeps the dialog open.
                                    dialog.dismiss();
                                    connDialog.setMessage("Unlocking device...");
                                    connDialog.show();

                                    //encrypt password
                                    byte[] encryptedPassword = null;

                                    //GENERATE PASSWORD
                                    Log.i("ENCRYPTED PASS", encryptAES(oldet.getText().toString(), challenge).substring(0, 32));
                                    // With PKCS7 padding, a 16-byte challenge encrypts to 32
                                    // bytes, and the second block is padding alone. The first 32
                                    // hex characters therefore hold just the encrypted challenge,
                                    // which is what gets written.
                                    encryptedPassword = hexStringToByteArray(encryptAES(oldet.getText().toString(), challenge).substring(0, 32));

                                    //UNLOCK DEVICE
                                    if (encryptedPassword != null) {
                                        //write password
                                        final BluetoothGattCharacteristic unlock = chars.get(14);
                                        Log.i("UNLOCK UUID", unlock.getUuid().toString());
                                        unlock.setValue(encryptedPassword);
                                        Log.i("UNLOCKING2", "WRITING LOCK");
                                        // The write and its wait run off the UI thread.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                mBluetoothGatt.writeCharacteristic(unlock);

                                                try {
                                                    while (!writeOK) {
                                                        // A dropped link makes the callback clear
                                                        // isConnected. The thrown exception then takes the
                                                        // same catch path as a failed write, instead of
                                                        // waiting forever.
                                                        if (!isConnected) throw new InterruptedException();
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

                                                // The key is kept only after the write is
                                                // acknowledged; the later password-change check uses
                                                // it.
                                                actualPasswordTmp = oldet.getText().toString();

                                                //check lock state
                                                checkPass = new Thread(checkPassThread);
                                                // Runs the lock check again on a new thread. A state
                                                // of 00 brings the dialog back; any other state
                                                // continues to the slot reads.
                                                checkPass.start();
                                            }
                                        }).start();
                                    } else {
                                        Toast.makeText(ConnectionMainActivity.this, "ERROR ENCRYPTING PASSWORD!", Toast.LENGTH_LONG).show();
                                        closeDis();
                                    }
                                } else {
                                    Toast.makeText(ConnectionMainActivity.this, "INCORRECT VALUE LENGTH! Must be 32 hex. characters!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        if (active) {
                            dialog.show();
                        } else {
                            closeDis();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        //unlocked
                        connDialog.setMessage("Reading Eddystone slots...");
                    }
                });
                //read eddystone slots
                readAllChars = new Thread(readAllCharsThread);
                readAllChars.start();
            }
        }
    });
	
	//ibks Threads
	private Thread readAllCharsThread = new Thread(new Runnable() {

        @Override
        public void run() {
        	
        	// Reads the full configuration in a fixed order, appending each value to allValues and
        	// newValues together, so both lists share one layout. Eddystone slots are selected by
        	// writing the slot number to characteristic 9, and iBeacon slots by writing it to 20.
        	// Each slot's values are then read from shared characteristics. Remote registration
        	// lookups are awaited in place. The last step builds every summary text on the UI
        	// thread.
        	Log.i("ConnectionMainActivity","READING CAPABILITIES");
        	isplus10 = false;
    		// Capabilities: the first 12 hex characters (6 bytes) are dropped, and isplus10 is set
    		// when the rest contains 06090a.
    		mBluetoothGatt.readCharacteristic(chars.get(8));
    		try{
   	    		while(!readOK)
   	    			Thread.sleep(10);
   	    		Log.i("ConnectionMainActivity","READ CAPABILITIES DONE!");
   	    		readOK = false;
   	    		if (chars.get(8).getValue() != null){
   	    			capabilities = byteArrayToHex(chars.get(8).getValue()).substring(12);
   	    		}
           	}catch(Exception ex){
   	    		Log.i("ConnectionMainActivity","ERROR PARSING CAPABILITIES");
   	    		closeDis();
   	    		return;
   	    	}

    		if(capabilities.contains("06090a")) {
                isplus10 = true;
            }


    		   // Writing "00" to "03" to characteristic 9 selects each slot. Characteristics 10,
    		   // 11, 12 and 17 then return that slot's interval, radio TX power, advertised TX
    		   // power and slot data.
    		   BluetoothGattCharacteristic newChar = chars.get(9);
    	        for(int i = 0; i < 4; i++){
    	        	newChar.setValue(hexStringToByteArray("0" + i));
    	        	Log.i("READING EID SLOT","SLOT 0" + i);
    	        	mBluetoothGatt.writeCharacteristic(newChar);
    	        	try{
    	        		while(!writeOK)
    	        			Thread.sleep(10);
    	        		Log.i("READING EID SLOT","WRITE DONE!");
    	        		writeOK = false;
    	        	}catch(Exception ex){
    	        		Log.i("EX","ERROR PARSING VALUE");
    	        		closeDis();
    	        		return;
    	        	}
    	        	//Read ADV Interval
    	        	Log.i("READING EID SLOT","READING ADVERTISING INTERVAL");
    	        	// Cleared again before the read, so a stale flag cannot end the wait early.
    	        	readOK = false;
    	    		mBluetoothGatt.readCharacteristic(chars.get(10));
    	    		try{
    		    		while(!readOK)
    		    			Thread.sleep(10);
    		    		Log.i("READING EID SLOT","DONE!");
                        readOK = false;
    		    		allValues.add(byteArrayToHex(chars.get(10).getValue()));
    		    		newValues.add(byteArrayToHex(chars.get(10).getValue()));
    		    	}catch(Exception ex){
    		    		Log.i("EX","ERROR PARSING VALUE");
    		    		closeDis();
    		    		return;
    		    	}
    	        	
    	        	//Read RADIO TX POWER
    		    	Log.i("READING EID SLOT","READING RADIO TX POWER INTERVAL");
    	        	mBluetoothGatt.readCharacteristic(chars.get(11));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING EID SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(11).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(11).getValue()));
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }
    	        	
    	        	//Read Adv TX POWER
    		    	Log.i("READING EID SLOT","READING ADVERTISED TX POWER");
    	        	mBluetoothGatt.readCharacteristic(chars.get(12));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING EID SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(12).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(12).getValue()));
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }
    	        	
    	        	//Read Adv Slot
    		    	Log.i("READING EID SLOT","READING ADV SLOT");
    	        	mBluetoothGatt.readCharacteristic(chars.get(17));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING EID SLOT","DONE!");
	    	        	readOK = false;
                        // Slot data is reduced to a stored form chosen by its first byte. 30
                        // (EID): the exponent byte becomes decimal text and the registered id is
                        // looked up. 20: only the frame byte is kept. Other data longer than one
                        // byte: the frame byte plus everything after the second byte, with a
                        // registration lookup when the frame byte is 00. Empty data is stored as
                        // "00".
                        String advSlot = "00";
                        if (byteArrayToHex(chars.get(17).getValue()).length()!= 0) {
							if (byteArrayToHex(chars.get(17).getValue()).substring(0, 2).equals("30")) {
								String expHex = byteArrayToHex(chars.get(17).getValue()).substring(2, 4);
								Log.i("Connmain", "string = " + expHex);
								// The exponent byte becomes decimal text, so "0a" gives "10".
								// Stored this way the EID entry is "30", 32 id characters and
								// "10", 36 characters in all, which the summary needs to find the
								// exponent at 34–36. A one-digit exponent such as "09" gives "9"
								// and a 35-character entry; the summary then falls back to 10.
								String exp = Integer.toString(Integer.parseInt(expHex, 16));
								Log.i("Connmain", "exp = " + exp);
								Log.i("Connmain", "eid = " + byteArrayToHex(chars.get(17).getValue()));
								// The hex from character 12 on is the EID passed to
								// checkBeaconEID. The wait below ends when its callback sets
								// readEID.
								checkBeaconEID(byteArrayToHex(chars.get(17).getValue()).substring(12, byteArrayToHex(chars.get(17).getValue()).length()));

								while (!readEID)
									Thread.sleep(10);
								Log.i("ConnMain", "hola1");
								readEID = false;
								advSlot = "30" + tmpID + exp;
							} else if (byteArrayToHex(chars.get(17).getValue()).substring(0, 2).equals("20")) {
								advSlot = byteArrayToHex(chars.get(17).getValue()).substring(0, 2);
							} else if (byteArrayToHex(chars.get(17).getValue()).length() > 2) {
								// Drops the second byte: for "00ab1122" the stored form is
								// "001122".
								advSlot = byteArrayToHex(chars.get(17).getValue()).substring(0, 2) + byteArrayToHex(chars.get(17).getValue()).substring(4);
								if (byteArrayToHex(chars.get(17).getValue()).substring(0, 2).equals("00")) {
									// Only UID slots are checked against the remote registry. The
									// status lands in listregister at the slot number.
									checkBeaconRegister(byteArrayToHex(chars.get(17).getValue()).substring(4, byteArrayToHex(chars.get(17).getValue()).length()), ConnectionDefs.EDDYSTONE_UID);
									while (!readRegister)
										Thread.sleep(10);
									readRegister = false;
									listregister[i] = tmpStatusReg;
								}
							} else {
								advSlot = byteArrayToHex(chars.get(17).getValue());
							}
						}
                        Log.i("ConnMain", "Adv Slot = " + advSlot);
                        allValues.add(advSlot);
                        newValues.add(advSlot);
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE ADV SLOT");
	    	        	closeDis();
	    	        	return;
	    	        }
                }
    	        
    	        runOnUiThread(new Runnable() { 
	    	           public void run() { 
	    	        	   connDialog.setMessage("Reading iBeacon slots...");
	    	           } 
	    	         }); 
    	        
    	        // iBeacon slots: writing "00" or "01" to characteristic 20 selects the slot. A
    	        // one-second pause follows the acknowledgement before characteristics 21 to 25 are
    	        // read.
    	        newChar = chars.get(20);
    	        for(int i = 0; i < 2; i++){
    	        	newChar.setValue(hexStringToByteArray("0" + i));
    	        	Log.i("READING iBKS SLOT","SLOT 0" + i);
    	        	mBluetoothGatt.writeCharacteristic(newChar);
    	        	
    	        	try{
    	        		while(!writeOK)
    	        			Thread.sleep(10);
    	        		Log.i("READING iBKS SLOT","WRITE DONE!");
    	        		writeOK = false;
    	        		Thread.sleep(1000);
    	        	}catch(Exception ex){
    	        		Log.i("EX","ERROR PARSING VALUE");
    	        		closeDis();
    	        		return;
    	        	}
    	        	
    	        	//iBKS Interval
    		    	Log.i("READING iBKS SLOT","READING ADVERTISING INTERVAL");
    	        	mBluetoothGatt.readCharacteristic(chars.get(21));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING iBKS SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(21).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(21).getValue()));
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }
    	        	
    	        	//Read TX POWER
    		    	Log.i("READING iBKS SLOT","READING TX POWER");
    	        	mBluetoothGatt.readCharacteristic(chars.get(22));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING iBKS SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(22).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(22).getValue()));
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }		
    	        	
    	        	//Read CAL POWER
    		    	Log.i("READING iBKS SLOT","READING CAL POWER");
    	        	mBluetoothGatt.readCharacteristic(chars.get(23));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING iBKS SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(23).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(23).getValue()));
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }
    		    
    	        	//Read major minor
    		    	Log.i("READING iBKS SLOT","READING UUID MAJOR MINO");
    	        	mBluetoothGatt.readCharacteristic(chars.get(24));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING iBKS SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(24).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(24).getValue()));
                        // 40 hex characters are 20 bytes: a 16-byte UUID plus a 2-byte major and a
                        // 2-byte minor. Only then is the registry asked, and the status goes to
                        // listregister 4 or 5.
                        if (byteArrayToHex(chars.get(24).getValue()).length()== 40){
                            checkBeaconRegister(byteArrayToHex(chars.get(24).getValue()), ConnectionDefs.IBEACON);

                            while (!readRegister)
                                Thread.sleep(10);
                            readRegister = false;
                            listregister[i+4] = tmpStatusReg;

                        }
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }
    		    	
    		    	//Read Extra Bytes
    		    	Log.i("READING iBKS SLOT","READING EXTRA BYTE");
    	        	mBluetoothGatt.readCharacteristic(chars.get(25));
    	        	try{
	    	        	while(!readOK)
	    	        		Thread.sleep(10);
	    	        	Log.i("READING iBKS SLOT","DONE!");
	    	        	readOK = false;
	    	        	allValues.add(byteArrayToHex(chars.get(25).getValue()));
	    	        	newValues.add(byteArrayToHex(chars.get(25).getValue()));
	    	        }catch(Exception ex){
	    	        	Log.i("EX","ERROR PARSING VALUE");
	    	        	closeDis();
	    	        	return;
	    	        }
    	        	
    	        }
    	        
    	        runOnUiThread(new Runnable() { 
	    	           public void run() { 
	    	        	   connDialog.setMessage("Reading Global Service...");
	    	           } 
	    	         }); 
    	        
    	        //Read Device Name
    	        Log.i("READING GLOBAL","DEVICE NAME");
	        	// Global values, appended at 26–31 in this order: name, connection period,
	        	// connection window, actual hour, advertising on hour and off hour.
	        	mBluetoothGatt.readCharacteristic(chars.get(26));
	        	try{
		        	while(!readOK)
		        		Thread.sleep(10);
		        	Log.i("READING GLOBAL","DONE!");
		        	readOK = false;
		        	allValues.add(byteArrayToHex(chars.get(26).getValue()));
		        	newValues.add(byteArrayToHex(chars.get(26).getValue()));
		        }catch(Exception ex){
		        	Log.i("EX","ERROR PARSING VALUE");
		        	closeDis();
		        	return;
		        }
	        	
	        	//Read Conn Period
		    	Log.i("READING GLOBAL","CONN PERIOD");
	        	mBluetoothGatt.readCharacteristic(chars.get(28));
	        	try{
		        	while(!readOK)
		        		Thread.sleep(10);
		        	Log.i("READING GLOBAL","DONE!");
		        	readOK = false;
		        	allValues.add(byteArrayToHex(chars.get(28).getValue()));
		        	newValues.add(byteArrayToHex(chars.get(28).getValue()));
		        }catch(Exception ex){
		        	Log.i("EX","ERROR PARSING VALUE");
		        	closeDis();
		        	return;
		        }

	        	//Read Conn Window
		    	Log.i("READING GLOBAL","CONN WINDOW");
	        	mBluetoothGatt.readCharacteristic(chars.get(29));
	        	try{
		        	while(!readOK)
		        		Thread.sleep(10);
		        	Log.i("READING GLOBAL","DONE!");
		        	readOK = false;
		        	allValues.add(byteArrayToHex(chars.get(29).getValue()));
		        	newValues.add(byteArrayToHex(chars.get(29).getValue()));
		        }catch(Exception ex){
		        	Log.i("EX","ERROR PARSING VALUE");
		        	closeDis();
		        	return;
		        }
    	        
    	        //Read Act Hour
		    	Log.i("READING GLOBAL","ACTUAL HOUR");
	        	mBluetoothGatt.readCharacteristic(chars.get(31));
	        	try{
		        	while(!readOK)
		        		Thread.sleep(10);
		        	Log.i("READING GLOBAL","DONE!");
		        	readOK = false;
		        	allValues.add(byteArrayToHex(chars.get(31).getValue()));
		        	newValues.add(byteArrayToHex(chars.get(31).getValue()));
		        }catch(Exception ex){
		        	Log.i("EX","ERROR PARSING VALUE");
		        	closeDis();
		        	return;
		        }
    	        
    	        //Read ON Hour
		    	Log.i("READING GLOBAL","ADV ON");
	        	mBluetoothGatt.readCharacteristic(chars.get(32));
	        	try{
		        	while(!readOK)
		        		Thread.sleep(10);
		        	Log.i("READING GLOBAL","DONE!");
		        	readOK = false;
		        	allValues.add(byteArrayToHex(chars.get(32).getValue()));
		        	newValues.add(byteArrayToHex(chars.get(32).getValue()));
		        }catch(Exception ex){
		        	Log.i("EX","ERROR PARSING VALUE");
		        	closeDis();
		        	return;
		        }
    	        
    	        //Read OFF Hour
		    	Log.i("READING GLOBAL","ADV OFF");
	        	mBluetoothGatt.readCharacteristic(chars.get(33));
	        	try{
		        	while(!readOK)
		        		Thread.sleep(10);
		        	Log.i("READING GLOBAL","DONE!");
		        	readOK = false;
		        	allValues.add(byteArrayToHex(chars.get(33).getValue()));
		        	newValues.add(byteArrayToHex(chars.get(33).getValue()));
		        }catch(Exception ex){
		        	Log.i("EX","ERROR PARSING VALUE");
		        	closeDis();
		        	return;
		        }

                // The six registration statuses follow at 32–37, whether or not a lookup ran for
                // each slot; slots without a lookup keep the onCreate default.
                for(int i = 0; i<6; i++){
                    allValues.add(listregister[i]);
                    newValues.add(listregister[i]);
                }

                //Read Static Mode if exists
    	        if(chars.size() == 35){
    	        	runOnUiThread(new Runnable() { 
        	           public void run() { 
        	        	   connDialog.setMessage("Reading Card Service...");
        	           } 
        	         }); 
    		    	Log.i("READING CARD","STATIC MODE");
		        	// Only the 35-entry layout has static mode, which is appended at 38. The
		        	// writer and onResume use position 38 in the same way.
		        	mBluetoothGatt.readCharacteristic(chars.get(34));
		        	try{
			        	while(!readOK)
			        		Thread.sleep(10);
			        	Log.i("READING CARD","DONE!");
			        	readOK = false;
			        	allValues.add(byteArrayToHex(chars.get(34).getValue()));
			        	newValues.add(byteArrayToHex(chars.get(34).getValue()));
			        }catch(Exception ex){
			        	Log.i("EX","ERROR READING CARD STATIC MODE");
			        	closeDis();
			        	return;
			        }
    	        }
    	        
    	        
    	        //Update UI
    	        runOnUiThread(new Runnable() { 
	    	           public void run() { 
	    	        	   for(int i = 0; i < allValues.size(); i++){
	    	        		   Log.i("VALUES",i + " - " + allValues.get(i));
	    	        	   }
	    	        	   
	    	        	 //Eddystone Data Slots
	    	        	   List<String> eddDescription = new ArrayList<String>(Arrays.asList("OFF","OFF","OFF","OFF"));
	    	        	   
	    	        	 //iBKS Data Slots
	    	        	   String ibks1Description = "OFF", ibks2Description = "OFF", cardDescription = "OFF";
	    	        	   int counter = 0;
	    	        	   
	    	        	   // Fewer than 32 values means the read chain stopped early, so the
	    	        	   // screen is closed rather than indexing past the end.
	    	        	   if(allValues.size() < 32){
	    	        		   Toast.makeText(ConnectionMainActivity.this, "Error reading slots!", Toast.LENGTH_SHORT).show();
	    	        		   closeDis();
	    	        		   return;
	    	        	   }
	    	        	   
	    	        	   String [] tempAdv = new String[6];
	    	        	   String [] tempType = new String[6];
	    	        	   String [] tempTxPower = new String[6];
	    	        	   int k = 0;
	    	        	   for(int i = 0; i < 4; i++){
							    // Slot data is the fourth value of each group, at 4(i+1)-1:
							    // positions 3, 7, 11 and 15.
							    String advSlot = allValues.get((4 * (i + 1)) - 1);

							    // Only active slots are packed into tempAdv, tempType and tempTxPower,
							    // so counter is their count. There are at most 4 Eddystone plus 2
							    // iBeacon slots, which matches the array size of 6.
							    if (!advSlot.equals("00") && advSlot.length() != 0) {
							        if (advSlot.substring(0, 2).equals("00")) {
								        tempType[counter] = "UID";
								        eddDescription.set(i,"UID | " + advSlot.substring(2, advSlot.length()).toUpperCase());
							        } else if (advSlot.substring(0, 2).equals("10")) {
								        tempType[counter] = "URL";
								        eddDescription.set(i,"URL | " + DevicesAdapter.parseURL(advSlot.substring(2, advSlot.length())));
							        } else if (advSlot.substring(0, 2).equals("20")) {
								        tempType[counter] = "TLM";
								        eddDescription.set(i, "TLM | ");
							        } else if (advSlot.substring(0, 2).equals("30")) {
								        tempType[counter] = "EID";
                                        Log.i("ConnMain", "advslot = " + advSlot);
                                        // The exponent defaults to 10 unless the stored entry has
                                        // the full 36-character form. k keeps the last EID
                                        // exponent, for the battery estimate.
                                        String kString = "10";
                                        if (advSlot.length() == 36) {
                                            kString = advSlot.substring(34, 36);
                                        }
                                        k = Integer.parseInt(kString);
                                        Log.i("ConnMain", "K = " + kString);
								        // Shows the id without the frame byte at the front and
								        // without the two exponent digits at the end.
								        eddDescription.set(i, "EID | " + advSlot.substring(2, advSlot.length()-2).toUpperCase());
							        } else {
                                        eddDescription.set(i,"UNKNOWN");
                                    }
							        // For each Eddystone slot, the interval at 4i is passed as the
							        // advertising value and the radio TX power at 4i+1 as the
							        // TX power value.
							        tempAdv[counter] = allValues.get(i*4);
							        tempTxPower[counter] = allValues.get((i*4) + 1);
							        counter++;
							    }
							}

                            if (!allValues.get(19).equals("00")){
                                // This split relies on the 40-character check made during the
                                // read. The first 32 characters are the UUID, then 4 for major and
                                // 4 for minor. The interval is read as hex, so "0064" is shown as
                                // 100. TX power is looked up in txPowerLabels by its raw hex string.
                                String descr = "UID: " + allValues.get(19).substring(0, 32) + "\nM: " + allValues.get(19).substring(32, 36) + " | m: " + allValues.get(19).substring(36, 40) + " | T: " + Integer.parseInt(allValues.get(16), 16) + " ms | Tx: " + txPowerLabels.get(allValues.get(17));
                                // The extra byte at 20 adds the battery flag when it is not "00".
                                if(!allValues.get(20).equals("00") ) {
                                    descr = descr + " | Batt: ON";
                                }
                                ibks1Description = descr;

                                tempType[counter] = "iBeacon";
                                tempAdv[counter] = allValues.get(16);
                                tempTxPower[counter] = allValues.get(17);
                                counter++;
                            }

                            // The second iBeacon slot uses the same layout five positions on: data
                            // at 24, interval at 21, TX power at 22, extra byte at 25.
                            if (!allValues.get(24).equals("00")){
                                String descr = "UID: " + allValues.get(24).substring(0, 32) + "\nM: " + allValues.get(24).substring(32, 36) + " | m: " + allValues.get(24).substring(36, 40) + " | T: " + Integer.parseInt(allValues.get(21), 16) + " ms | Tx: " + txPowerLabels.get(allValues.get(22));
                                if(!allValues.get(25).equals("00") ) {
                                    descr = descr + " | Batt: ON";
                                }
                                ibks2Description = descr;

                                tempType[counter] = "iBeacon";
                                tempAdv[counter] = allValues.get(21);
                                tempTxPower[counter] = allValues.get(22);
                                counter++;
                            }

							// Static mode at 38 reads ON only for "01"; any other value reads OFF.
							if(iscardbeacon){
								if(allValues.get(38).equals("01")){
									cardDescription = "ON";
								}else{
									cardDescription = "OFF";
								}
							}

	    	        	   //Conn String
							String connString = "";
							int connMode = 0;

                            // Period and window both "000000" mean always connectable (mode 0);
                            // both "ffffff" mean not connectable (mode 1). Otherwise both are hex
                            // seconds, so "00003c" shows 60 sec. (mode 2). The mode also picks the
                            // current tables in ConsumptionCalculation.
                            if(allValues.get(ConnectionDefs.CONN_PERIOD).equals("000000") && allValues.get(ConnectionDefs.CONN_WINDOW).equals("000000")){
								connString = "CONN. PERIOD/WINDOW: Always Connectable";
								connMode = 0;
							}else if(allValues.get(ConnectionDefs.CONN_PERIOD).equals("ffffff") && allValues.get(ConnectionDefs.CONN_WINDOW).equals("ffffff")){
								connString = "CONN. PERIOD/WINDOW: Not Connectable";
								connMode =1;
							}else{
								connString = "CONN. PERIOD: " + Integer.parseInt(allValues.get(ConnectionDefs.CONN_PERIOD),16) + " sec.\nCONN. WINDOW: "
										+ Integer.parseInt(allValues.get(ConnectionDefs.CONN_WINDOW),16) + " sec.";
								connMode = 2;
							}
							
							//Adv String
							String advString = connString + "\n";
							// Actual hour "0000" with on and off hours "00" means no advertising
							// window. Otherwise the hex hours are shown as decimal, so "0c" shows
							// 12h.
							if(allValues.get(ConnectionDefs.ACT_HOUR).equals("0000") && allValues.get(ConnectionDefs.ON_HOUR).equals("00") && allValues.get(ConnectionDefs.OFF_HOUR).equals("00")){
								advString = advString + "ADVERT. WINDOW: OFF";
							}else{
								advString = advString + "ADVERT. ON: " + Integer.parseInt(allValues.get(ConnectionDefs.ON_HOUR),16) + "h\nADVERT. OFF: " 
										+ Integer.parseInt(allValues.get(ConnectionDefs.OFF_HOUR),16) + "h";
							}

							//MIRAR SI TENGO EID O UID! PARA COLOCAR TLM O EID-TLM
							boolean eid = false;
							int tlmpos = -1;
                            // Marks one TLM as eTLM when an EID is also active. With the types
                            // TLM, UID, EID, the TLM is seen first and tlmpos becomes 0, so the
                            // EID then changes tempType[0]. With an EID before a TLM, the TLM
                            // itself is changed. The loop stops after the first change.
                            for(int j=0; j<counter; j++){
                                if(tempType[j].equals("EID")){
                                    if(tlmpos >= 0){
                                        tempType[tlmpos] = "eTLM";
                                        break;
                                    }else{
                                        eid = true;
                                    }
                                }else if(tempType[j].equals("TLM")){
                                    if(eid){
                                        tempType[j] = "eTLM";
                                        break;
                                    }else{
                                        tlmpos = j;
                                    }
                                }
                            }

							String lifetime = "-", lifetimeLithium = "-";
                            String devType = "";
                            // The model comes from the serial text, with either letter case of the
                            // prefix. Other serials get no estimate and keep "-".
                            if (serial.contains("iBKS105") || serial.contains("IBKS105")) {
                                devType = "iBKS105";
                            } else if (serial.contains("iBKSPlus") || serial.contains("IBKSPlus")) {
                                devType = "iBKSPlus";
                            } else if (serial.contains("iBKSUSB") || serial.contains("IBKSUSB")) {
                                devType = "iBKSUSB";
                            }

                            if (devType.equals("iBKS105")){
                                //CALCULATE THE LIFETIME
                                lifetime = ConsumptionCalculation(tempAdv, tempType, tempTxPower, connMode, counter, k, devType);
                            } else if (devType.equals("iBKSPlus")){
                                //CALCULATE THE LIFETIME
                                String consumptionParameters = ConsumptionCalculation(tempAdv, tempType, tempTxPower, connMode, counter, k, devType);
                                // The second model's estimate comes back as "alkaline,lithium",
                                // which is split into the two values shown.
                                String[] tempArray = consumptionParameters.split(",");
                                lifetime = tempArray[0];
                                lifetimeLithium = tempArray[1];
                            }

                            SpannableString spannableString;
                            if (devType.equals("iBKSPlus")){
                                spannableString = new SpannableString("DEVICE NAME: " + devName + "\nFIRMWARE VER: " + firmv + "\nHARDWARE VER: " + hardv + "\nMANUFACTURER: " + manuf + "\nSN: " + serial + "\nBattery Life Estimation (new batt. Alkaline): " + lifetime + " months\nBattery Life Estimation (new batt. Lithium): " + lifetimeLithium + " months");
                            } else {
                                spannableString = new SpannableString("DEVICE NAME: " + devName + "\nFIRMWARE VER: " + firmv + "\nHARDWARE VER: " + hardv + "\nMANUFACTURER: " + manuf + "\nSN: " + serial + "\nBattery Life Estimation (new batt.): " + lifetime + " months");
                            }
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("FIRM"), spannableString.toString().indexOf("FIRM") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("HARD"), spannableString.toString().indexOf("HARD") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("MAN"), spannableString.toString().indexOf("MAN") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("SN:"), spannableString.toString().indexOf("SN:") + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("Battery"), spannableString.toString().indexOf("Battery") + 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (devType.equals("iBKSPlus")) {
                                // The longer battery labels of the second model get their own bold
                                // spans, found by searching for the full label text.
                                spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("Battery Life Estimation (new batt. Alkaline): "), spannableString.toString().indexOf("Battery Life Estimation (new batt. Alkaline): ") + "Battery Life Estimation (new batt. Alkaline): ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("Battery Life Estimation (new batt. Lithium): "), spannableString.toString().indexOf("Battery Life Estimation (new batt. Lithium): ") + "Battery Life Estimation (new batt. Lithium): ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
	    	    			devInfo.setText(spannableString);
	    	    			
	    	    			//Hide loading Dialog
	    			        if (connDialog != null && connDialog.isShowing()) {
	    			            connDialog.dismiss();
	    			        }
	    	    			
	    	    			//Change the corresponding string
	    	    			SpannableString eddText = new SpannableString("SLOT 1 | " + eddDescription.get(0) + "\nSLOT 2 | " + eddDescription.get(1) + "\nSLOT 3 | " + eddDescription.get(2) + "\nSLOT 4 | " + eddDescription.get(3));
	    			        eddText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, eddText.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        // Each "SLOT n" label is 6 characters.
	    			        eddText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        eddText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), eddText.toString().indexOf("SLOT 2"), eddText.toString().indexOf("SLOT 2") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        eddText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), eddText.toString().indexOf("SLOT 3"), eddText.toString().indexOf("SLOT 3") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        eddText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), eddText.toString().indexOf("SLOT 4"), eddText.toString().indexOf("SLOT 4") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        eddDesc.setText(eddText);
	    	        	   
	    			        SpannableString ibksText = new SpannableString("SLOT 1 | " + ibks1Description + "\nSLOT 2 | " + ibks2Description);
	    			        ibksText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, ibksText.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        ibksText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        ibksText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), ibksText.toString().indexOf("SLOT 2"), ibksText.toString().indexOf("SLOT 2") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        ibksDesc.setText(ibksText);
	    			        
	    			        SpannableString globalText = new SpannableString(advString);
	    			        globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, globalText.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        
	    			        // "CONN. PERIOD/WINDOW:" is 20 characters. Otherwise the labels "CONN.
	    			        // PERIOD:" and "CONN. WINDOW:" are both 13.
	    			        if(advString.contains("PERIOD/WINDOW")){
	    			        	globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }else{
			    			    globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    			    globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("CONN. WINDOW:"), advString.indexOf("CONN. WINDOW:") + 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }
	    			        
	    			        // "ADVERT. WINDOW:" is 15 characters, "ADVERT. ON:" 11, and "ADVERT.
	    			        // OFF:" 12.
	    			        if(advString.contains("ADVERT. WINDOW: OFF")){
		    			    	globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("ADVERT. WINDOW:"), advString.indexOf("ADVERT. WINDOW:") + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }else{
	    				    	globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("ADVERT. ON:"), advString.indexOf("ADVERT. ON:") + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				    	globalText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("ADVERT. OFF:"), advString.indexOf("ADVERT. OFF:") + 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }

	    				    globalDesc.setText(globalText);
	    				    
	    				    SpannableString cardText = new SpannableString("STATIC MODE | " + cardDescription);
	    			        cardText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, cardText.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        // "STATIC MODE" is 11 characters.
	    			        cardText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				    cardDesc.setText(cardText);
	    				    
	    			        //Lanzar el showcase
	    			        showShowcaseExpand();
	    	           } 
	    	    });
        }
	});

    /**
     * Writes the single byte 0B to characteristic 18, waits for the acknowledgement or a dropped
     * link, pauses one second and closes the session through closeDis. showFactoryResetDialog
     * starts it only when lockStateInt is 1.
     */
    private Thread factoryResetThread = new Thread(new Runnable() {
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread, because this worker runs off it.
                    connDialog.setMessage("Applying factory reset...");
                    connDialog.show();
                }
            });
            BluetoothGattCharacteristic factoryResetChar = chars.get(18);
            factoryResetChar.setValue(hexStringToByteArray("0B"));
            mBluetoothGatt.writeCharacteristic(factoryResetChar);

            // Busy-wait until the GATT callback reports the write as finished
            try {
                // Waits until writeOK becomes true, or until a refused write or a lost link has
                // closed the connection.
                while (!writeOK) {
                    if (!isConnected) throw new InterruptedException();
                    Log.i("FACTORY", "WAITING... " + writeOK);
                    Thread.sleep(10);
                }

                Log.i("FACTORY", "WRITE DONE!");
                writeOK = false;
                Thread.sleep(1000);
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            // On success the same teardown runs. Without show_dialog, closeDis simply disconnects
            // and finishes.
            closeDis();

        }
    });

    /**
     * Writes newPass to the lock characteristic 13 and reads the state back. A state of "00" after
     * the write counts as saved, and the session is closed. Any other state only shows an error
     * toast, and the connection stays open.
     */
    Thread changePassThread = new Thread(new Runnable() {
        public void run() {
            Log.i("NEW PASS", newPass);
            BluetoothGattCharacteristic newPassChar = chars.get(13);

            Log.i("LOCKSTATE CHAR", newPassChar.getUuid().toString());
            // newPass is "00" plus 32 hex characters, so 17 bytes are written.
            newPassChar.setValue(hexStringToByteArray(newPass));
            mBluetoothGatt.writeCharacteristic(newPassChar);
            try {
                while (!writeOK) {
                    if (!isConnected) throw new InterruptedException();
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
            mBluetoothGatt.readCharacteristic(lockStateChar);

            try {
                while (!readOK) {
                    if (!isConnected) throw new InterruptedException();
                    Thread.sleep(10);
                }

                Log.i("PASS CHECK", "DONE!");
                readOK = false;

                if (chars.get(13).getValue() != null) {
                    lockState = byteArrayToHex(chars.get(13).getValue());
                    lockStateInt = Integer.parseInt(lockState);
                }
            } catch (Exception e) {
                Log.i("EX", "ERROR PARSING VALUE");
                closeDis();
                return;
            }

            Log.i("LOCK STATE", lockState);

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

    /**
     * Writes the new name bytes to characteristic 26, then closes the session, after success and
     * after failure alike.
     */
    Thread changeDevNameThread = new Thread(new Runnable() {
        public void run() {
            Log.i("CHANGE DEV NAME", newDevName);

            BluetoothGattCharacteristic devNameChar = chars.get(26);

            Log.i("DEV NAME CHAR", devNameChar.getUuid().toString());
            // newDevName comes from asciiToHex, with one hex group per character.
            devNameChar.setValue(hexStringToByteArray(newDevName));
            mBluetoothGatt.writeCharacteristic(devNameChar);
            try {
                while (!writeOK) {
                    if (!isConnected) throw new InterruptedException();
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

    //For eddystone EID purposes
    String tempIDEID = "";
    /**
     * Set from the first changed EID slot: tempIDEID takes the 32 hex id characters, and
     * tempRotation the decimal exponent from the entry's last two characters.
     */
    int tempRotation = 0;

    // Writes every changed configuration value to the connected beacon, one characteristic at a time
    private Thread writeNewConfigThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // A slot whose data changes to an EID entry is not written in the slot loop. It is
            // handled at the end, after the key exchange.
            boolean writeEddystoneEID = false;

            // Characteristic handles taken by fixed chars position, matching the reads in
            // readAllCharsThread.
            BluetoothGattCharacteristic blueFactoryServiceAdvSlotCharacteristic = chars.get(9);
            BluetoothGattCharacteristic blueFactoryServiceAdvIntCharacteristic = chars.get(10);
            BluetoothGattCharacteristic blueFactoryServiceRadioTxPowerCharacteristic = chars.get(11);
            BluetoothGattCharacteristic blueFactoryServiceAdvTxPowerCharacteristic = chars.get(12);
            BluetoothGattCharacteristic blueFactoryServiceAdvDataCharacteristic = chars.get(17);
            BluetoothGattCharacteristic blueFactoryServicePublicKeyCharacteristic = chars.get(15);

            BluetoothGattCharacteristic blueFactoryServicebeaconSlotCharacteristic = chars.get(20);
            BluetoothGattCharacteristic blueFactoryServicebeaconIntervalCharacteristic = chars.get(21);
            BluetoothGattCharacteristic blueFactoryServicebeaconTxpowerCharacteristic= chars.get(22);
            BluetoothGattCharacteristic blueFactoryServicebeaconCalpowerCharacteristic = chars.get(23);
            BluetoothGattCharacteristic blueFactoryServicebeaconBeaconCharacteristic = chars.get(24);
            BluetoothGattCharacteristic blueFactoryServicebeaconExtraCharacteristic = chars.get(25);

            BluetoothGattCharacteristic blueFactoryServiceRemainCharacteristic = chars.get(19);
            BluetoothGattCharacteristic blueFactoryServiceDeviceNameCharacteristic = chars.get(26);
            BluetoothGattCharacteristic blueFactoryServicePeriodCharacteristic = chars.get(28);
            BluetoothGattCharacteristic blueFactoryServiceWindowCharacteristic = chars.get(29);
            BluetoothGattCharacteristic blueFactoryServiceAdvOnHourCharacteristic = chars.get(32);
            BluetoothGattCharacteristic blueFactoryServiceAdvOffHourCharacteristic = chars.get(33);
            BluetoothGattCharacteristic blueFactoryServiceActualHourCharacteristic = chars.get(31);
            // Only the 35-entry layout has the static mode characteristic; otherwise this handle
            // is null.
            BluetoothGattCharacteristic blueFactoryServiceCardBeaconStaticCharacteristic = chars.size() == 35 ? chars.get(34) : null;



            //Writing each slot:
            for(int x= 0; x<4; x++) {

                // Selecting the slot first makes the following writes to 10, 11, 12 and 17 apply
                // to slot x.
                blueFactoryServiceAdvSlotCharacteristic.setValue(hexStringToByteArray("0" + x));
                Log.i("WRITE CONFIG", "WRITING SLOT: 0" + x);
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvSlotCharacteristic);

                //Wait until write done:
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE slot 0"+x );
                    closeDis();
                    return;
                }

                // A slot whose data changed to an EID entry (frame 30) skips all its writes here,
                // including interval and power. The EID block at the end writes them.
                if(!allValues.get((x*4)+3).equals(newValues.get((x*4)+3)) && newValues.get((x * 4) + 3).substring(0, 2).equals("30")) {
                    writeEddystoneEID = true;
                }else {

                    //Check ADV packet
                    if (!allValues.get((x*4)+3).equals(newValues.get((x*4)+3))) {
                        // "00" writes one zero byte, a TLM entry writes only its frame byte, and
                        // any other entry is written whole.
                        Log.i("WRITE CONFIG", "WRITING ADV SLOT: " + newValues.get((x*4)+3));
                        //Write ADV packet
                        if (newValues.get((x*4)+3).equals("00")) {
                            blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray("00"));
                        } else if (newValues.get((x*4)+3).substring(0, 2).equals("20")) {
                            blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray(newValues.get((x*4)+3).substring(0, 2)));
                        } else {
                            blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray(newValues.get((x*4)+3).substring(0, 2) + newValues.get((x*4)+3).substring(2, newValues.get((x*4)+3).length())));
                        }
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvDataCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }
                        catch (Exception ex ){
                            Log.i("EX", "ERROR PARSING VALUE");
                            closeDis();
                            return;
                        }
                    }

                    //Check ADV interval:
                    if (!allValues.get(x*4).equals(newValues.get(x*4))) {
                        // The interval at 4x is written only when it differs from the value that
                        // was read.
                        Log.i("WRITE CONFIG", "WRITING ADV INT");
                        //Write ADV interval
                        blueFactoryServiceAdvIntCharacteristic.setValue(hexStringToByteArray(newValues.get(x*4)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvIntCharacteristic);

                        //Wait until write done:
                        try {
                            while (writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                                writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE adv int 0"+x );
                            closeDis();
                            return;
                        }

                    }

                        //Check radio tx power and advxpower
                        if (!allValues.get((x * 4) + 1).equals(newValues.get((x * 4) + 1)) ||
                                !allValues.get((x * 4) + 2).equals(newValues.get((x * 4) + 2))) {
                            //Write radio power
                            Log.i("WRITE CONFIG", "WRITING RADIO TX POWER");
                            // If either power value, at 4x+1 or 4x+2, changed, both are written,
                            // radio power first.
                            blueFactoryServiceRadioTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((x * 4) + 1)));
                            mBluetoothGatt.writeCharacteristic(blueFactoryServiceRadioTxPowerCharacteristic);

                            //Wait until write done:
                            try {
                                while (writeOK != true)
                                    Thread.sleep(10);
                                Log.i("WRITE CONFIG", "WRITE DONE!");
                                writeOK=false;
                            }catch(Exception ex){
                                Log.i("EX", "ERROR PARSING VALUE" );
                                closeDis();
                                return;
                            }

                            //write ADV power
                            Log.i("WRITE CONFIG", "WRITING ADV TX POWER");
                            blueFactoryServiceAdvTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((x * 4) + 2)));
                            mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvTxPowerCharacteristic);

                            //Wait until write done:
                            try {
                                while (writeOK != true)
                                    Thread.sleep(10);
                                Log.i("WRITE CONFIG", "WRITE DONE!");
                                writeOK=false;
                            }catch(Exception ex){
                                Log.i("EX", "ERROR PARSING VALUE" );
                                closeDis();
                                return;
                            }

                        }

                    }




                // A changed status at 32+x asks the registry to register the slot's id, which is
                // the data after its frame byte. The call is asynchronous, and the loop does not
                // wait for it.
                if (!allValues.get(x +32).equals(newValues.get(x+32))) {
                    //Register the new Eddystone UID
                    registerBeacon_UID_iBeacon(newValues.get((x * 4) + 3).substring(2, newValues.get((x * 4) + 3).length()), ConnectionDefs.EDDYSTONE_UID);

                }
            }
            ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connDialog.setMessage("Writing Beacon configuration...");
                }
            });

            //Beacon slots:
            for(int x=0; x<2; x++) {
                // iBeacon slot 0 starts at position 16 and slot 1 at 21; each has five values.
                int baseValueBE=0;
                if(x==0) baseValueBE = 16;
                else if(x==1) baseValueBE = 21;
                //Writing slot
                blueFactoryServicebeaconSlotCharacteristic.setValue(hexStringToByteArray("0" + x));
                Log.i("WRITE CONFIG", "WRITING SLOT: 0" + x);
                mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconSlotCharacteristic);

                //Wait until write done:
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE" );
                    closeDis();
                    return;
                }

                if (!allValues.get(baseValueBE).equals(newValues.get(baseValueBE))) {
                    Log.i("WRITE CONFIG", "WRITING ADV INT");
                    blueFactoryServicebeaconIntervalCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconIntervalCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }
                // TX power and calibrated power are written together when either one changed.
                if (!allValues.get(baseValueBE+1).equals(newValues.get((baseValueBE+1))) ||
                        !allValues.get(baseValueBE+2).equals(newValues.get(baseValueBE+2))) {
                    //writetxpower
                    Log.i("WRITE CONFIG", "WRITING TX POWER");
                    blueFactoryServicebeaconTxpowerCharacteristic.setValue(hexStringToByteArray(newValues.get((baseValueBE+1))));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconTxpowerCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                    //wrtitecalpower:
                    Log.i("WRITE CONFIG", "WRITING CAL POWER");
                    blueFactoryServicebeaconCalpowerCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE+2)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconCalpowerCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }
                if (!allValues.get(baseValueBE+3).equals(newValues.get((baseValueBE+3)))) {
                    //BEACONUUID
                    Log.i("WRITE CONFIG", "WRITING UUID MAJOR MINOR");
                    blueFactoryServicebeaconBeaconCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE+3)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconBeaconCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }
                if (!allValues.get(baseValueBE+4).equals(newValues.get((baseValueBE+4)))) {
                    //extra byte
                    Log.i("WRITE CONFIG", "WRITING EXTRA BYTE");
                    blueFactoryServicebeaconExtraCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE+4)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconExtraCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }

                // A changed status at 36+x registers the slot's UUID-major-minor string as an
                // iBeacon.
                if(!allValues.get(36 + x).equals(newValues.get(36 + x))){
                    registerBeacon_UID_iBeacon(newValues.get(baseValueBE+3), ConnectionDefs.IBEACON);
                }
            }

            ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connDialog.setMessage("Writing Global configuration...");
                }
            });



            //Device name:
            if (!allValues.get(ConnectionDefs.DEV_NAME).equals(newValues.get(ConnectionDefs.DEV_NAME))) {
                //Write device name
                Log.i("WRITE CONFIG", "WRITING DEVICE NAME");
                blueFactoryServiceDeviceNameCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.DEV_NAME)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceDeviceNameCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE" );
                    closeDis();
                    return;
                }
            }

            // Connectability. Both "000000" writes 01 to characteristic 19, and both "ffffff"
            // writes 00. Any other pair writes the period and window to 28 and 29.
            if(!allValues.get(ConnectionDefs.CONN_PERIOD).equals(newValues.get(ConnectionDefs.CONN_PERIOD)) ||
                    !allValues.get(ConnectionDefs.CONN_WINDOW).equals(newValues.get(ConnectionDefs.CONN_WINDOW))){
                if(newValues.get(ConnectionDefs.CONN_PERIOD).equals("000000") && newValues.get(ConnectionDefs.CONN_WINDOW).equals("000000")){
                    //Remain connectable
                    Log.i("WRITE CONFIG", "WRITING REMAIN CONNECTABLE");
                    blueFactoryServiceRemainCharacteristic.setValue(hexStringToByteArray("01"));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceRemainCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }else if(newValues.get(ConnectionDefs.CONN_PERIOD).equals("ffffff") && newValues.get(ConnectionDefs.CONN_WINDOW).equals("ffffff")){
                    //Not remain connectable
                    Log.i("WRITE CONFIG", "WRITING NOT REMAIN CONNECTABLE");
                    blueFactoryServiceRemainCharacteristic.setValue(hexStringToByteArray("00"));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceRemainCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE");
                        closeDis();
                        return;
                    }

                }else{
                    //Write period and window:
                    //Write period
                    Log.i("WRITE CONFIG", "WRITING CONNECTABLE PERIOD");
                    blueFactoryServicePeriodCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.CONN_PERIOD)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicePeriodCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                    //Write window
                    Log.i("WRITE CONFIG", "WRITING CONNECTABLE WINDOW");
                    blueFactoryServiceWindowCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.CONN_WINDOW)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceWindowCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }

            }

            // Advertising hours: when the on or off hour changed, the actual hour is written after
            // them. A change of the actual hour alone writes nothing.
            boolean writeAdvHour = false;

            if(!allValues.get(ConnectionDefs.ON_HOUR).equals(newValues.get(ConnectionDefs.ON_HOUR))) {
                //ADVON hour
                writeAdvHour = true;

                Log.i("WRITE CONFIG", "WRITING ADV ON");
                blueFactoryServiceAdvOnHourCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.ON_HOUR)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvOnHourCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }
            if(!allValues.get(ConnectionDefs.OFF_HOUR).equals(newValues.get(ConnectionDefs.OFF_HOUR))) {
                //Advoff hour
                writeAdvHour = true;

                Log.i("WRITE CONFIG", "WRITING ADV OFF");
                blueFactoryServiceAdvOffHourCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.OFF_HOUR)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvOffHourCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }
            if(writeAdvHour) {
                //Write actual hour
                Log.i("WRITE CONFIG", "WRITING ACTUAL HOUR");
                blueFactoryServiceActualHourCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.ACT_HOUR)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceActualHourCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }

            // Card static mode at 38 is written only for card beacons, and only when it changed.
            if(iscardbeacon) {
                ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connDialog.setMessage("Writing Card Beacon configuration...");
                    }
                });
                if (!allValues.get(38).equals(newValues.get(38))) {
                    Log.i("WRITE CONFIG", "WRITING STATIC MODE");
                    blueFactoryServiceCardBeaconStaticCharacteristic.setValue(hexStringToByteArray(newValues.get(38)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceCardBeaconStaticCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE! (STATIC MODE)");
                        writeOK = false;
                    } catch (Exception ex) {
                        Log.i("EX", "ERROR PARSING VALUE STATIC MODE");
                        closeDis();
                        return;
                    }
                }
            }


                // EID setup for the first slot whose data changed to a 30 entry. It selects that
                // slot, fetches the service key, writes it as slot data, and reads the beacon key
                // and clock back. It then writes any interval and power changes for the slot and
                // registers the beacon. Only the first such slot is handled.
                if(writeEddystoneEID){
                    ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connDialog.setMessage("Registering EID slot...");
                        }
                    });

                    int slot = 0;
                for(int x=0; x <4; x++){
                    if(!allValues.get((x*4)+3).equals(newValues.get((x*4)+3)) && newValues.get((x * 4) + 3).substring(0, 2).equals("30")){
                        // For an entry of "30", 32 id characters and "10", tempIDEID is the id and
                        // tempRotation is 10, parsed as decimal.
                        tempIDEID=newValues.get((x * 4) + 3).substring(2, 34);
                        tempRotation = Integer.parseInt(newValues.get((x * 4) + 3).substring(34, 36));
                        Log.i("ConnMain", "EID = "+tempIDEID+" rot = "+tempRotation);
                        slot = x;
                        break;
                    }
                }

                //Writing slot
                blueFactoryServiceAdvSlotCharacteristic.setValue(hexStringToByteArray("0" + slot));
                Log.i("EID", "WRITING SLOT: 0" + slot);
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvSlotCharacteristic);

                //Wait until write done:
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("EID", "WRITE DONE!");
                    writeOK=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE: "+ex.toString() );
                    closeDis();
                    return;
                }
                //Start ephimeral exchange algorithm:
                getEphimeral();

                //Wait until the keys are exchanged:
                try {
                    // getEphimeral's callback releases this wait. If the fetch fails, closeDis
                    // interrupts this thread instead, and the sleep throws.
                    while(getKeys != true)
                        Thread.sleep(10);
                    getKeys=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR IN WAIT: "+ex.toString() );
                    closeDis();
                    return;
                }

                //Writing advslot
                Log.i("EID", "WRITING ADV SLOT");
                // The exponent becomes two hex digits: 10 gives "a", padded to "0a". The slot data
                // written is then 30, the service key and this byte.
                String timeC = Integer.toHexString(tempRotation);
                while(timeC.length()<2) timeC="0"+timeC;
                blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray("30"+serviceEcdhPublicKey + timeC));
                Log.i("EID", "reg eid = " +"30"+serviceEcdhPublicKey + timeC);
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvDataCharacteristic);
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("EID", "WRITE DONE!");
                    writeOK=false;
                    Thread.sleep(15000);
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE" );
                    closeDis();
                    return;
                }

                    //Read pubkey
                    Log.i("EID", "READING PUBLIC KEY");

                    // Beacon key from characteristic 15, stored as hex for the registration
                    // request.
                    mBluetoothGatt.readCharacteristic(blueFactoryServicePublicKeyCharacteristic);
                    try {
                        while (readOK != true)Thread.sleep(10);
                        Log.i("EID", "DONE!");
                        readOK = false;
                        if (blueFactoryServicePublicKeyCharacteristic.getValue() != null)
                            beaconEcdhPublicKey=byteArrayToHex((blueFactoryServicePublicKeyCharacteristic.getValue()));
                    }
                    catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE");
                        closeDis();
                        return;
                    }

                    //Read Clock & EID
                    mBluetoothGatt.readCharacteristic(blueFactoryServiceAdvDataCharacteristic);
                    try {
                        while (readOK != true)Thread.sleep(10);
                        Log.i("EID", "DONE!");
                        readOK = false;
                        if (blueFactoryServiceAdvDataCharacteristic.getValue() != null) {
                            // The clock is hex characters 4–11 (4 bytes) plus 15, kept as decimal
                            // text. For example, "0000012c" is 300, so the stored value is "315".
                            Log.i("ConnMain", "clockValue = "+byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).substring(4, 12));
                            //Beacon clock plus 15:
                            clockValue = String.valueOf(Long.parseLong(byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).substring(4, 12), 16)+15);
                            // The EID is everything from hex character 12 on.
                            EID=byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).substring(12, byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).length());
                        }
                    }
                    catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE");
                        ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeDis();
                            }
                        });
                        return;
                    }
                    //ADV int:
                    if (!allValues.get(slot*4).equals(newValues.get(slot*4))) {
                        // The EID slot's interval and power changes, skipped in the slot loop, are
                        // written now while the slot is still selected.
                        Log.i("WRITE CONFIG", "WRITING ADV INT");
                        //Write ADV interval
                        blueFactoryServiceAdvIntCharacteristic.setValue(hexStringToByteArray(newValues.get(slot*4)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvIntCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE" );
                            closeDis();
                            return;
                        }
                    }
                    //RAdio pow, adv pow:
                    if (!allValues.get((slot*4)+1).equals(newValues.get((slot*4)+1)) ||
                            !allValues.get((slot*4)+2).equals(newValues.get((slot*4)+2))) {
                        //Write radio power
                        Log.i("WRITE CONFIG", "WRITING RADIO TX POWER");
                        blueFactoryServiceRadioTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((slot*4)+1)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceRadioTxPowerCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE" );
                            closeDis();
                            return;
                        }

                        //write ADV power
                        Log.i("WRITE CONFIG", "WRITING ADV TX POWER");
                        blueFactoryServiceAdvTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((slot*4)+2)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvTxPowerCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE" );
                            closeDis();
                            return;
                        }

                    }
                    // Marked OK before registration. registerBeacon's callbacks replace it on
                    // failure and call closeDis, whose dialog reports the result.
                    error_write = ConnectionDefs.WRITE_OK;
                    //Register Eddystone beacon
                    registerBeacon();
            }else{
                // Without an EID change, the result is set to OK and the session closes on the UI
                // thread, which shows the saved dialog.
                Log.i("INTERRUPTS HERE", "YEAAH");

                ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                        error_write = ConnectionDefs.WRITE_OK;
                        closeDis();
                    }
                });
            }
        }
    });

    okhttp3.Callback createAttachmentCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.i("EID", "Error creating attachment " + e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String body = response.body().string();
            if (response.isSuccessful()) {
                try {
                    new JSONObject(body);
                    Log.i("ConnMain", "create attachment successfully: " + body);
                } catch (JSONException e) {
                    Log.i("ConnMain", "Error: JSONException in building attachment data: " + e.toString());
                }
            } else {
                Log.i("ConnMain", "Error: Unsuccessful createAttachment request:: " + body);
            }
        }
    };

    /**
     * Ends the session from any thread or step. The first call resets the lists and chars,
     * dismisses the progress dialog, interrupts every live worker and disconnects when allowed. It
     * then either finishes or shows the save result. isInDialog makes further calls return at once
     * until the dialog is dismissed or the screen finishes. Interrupted workers throw from their
     * sleep and call closeDis again, and those calls are absorbed this way.
     */
    public static void closeDis() {
        if (!isInDialog) {
            actualPasswordTmp = "";
            isInDialog = true;
            allValues = null;
            newValues = null;
            // Fresh empty lists, so a later onResume sees fewer than 38 values and skips its
            // comparison.
            allValues = new ArrayList<>();
            newValues = new ArrayList<>();
            chars.clear();
            fromButton = true;
            if (connDialog != null && connDialog.isShowing()) {
                connDialog.dismiss();
            }
            //Stop any running worker thread
            if (startConnection != null && startConnection.isAlive()) {
                startConnection.interrupt();
            }
            if (readDeviceInfo != null && readDeviceInfo.isAlive()) {
                readDeviceInfo.interrupt();
            }
            if (checkPass != null && checkPass.isAlive()) {
                checkPass.interrupt();
            }
            if (readAllChars != null && readAllChars.isAlive()) {
                readAllChars.interrupt();
            }
            if (writeNewConfig != null && writeNewConfig.isAlive()) {
                writeNewConfig.interrupt();
            }
            if (readGlobalServices != null && readGlobalServices.isAlive()) {
                readGlobalServices.interrupt();
            }
            // Connections kept from earlier recreates are dropped together with the current one.
            // This happens only while the link is up and disconnect has not been turned off by a
            // Save choice.
            if (isConnected && disconnect) {
                for (int i = 0; i < keptGattCount; i++) {
                    mBluetoothGatt_arr[i].disconnect();
                }
                mBluetoothGatt.disconnect();
                keptGattCount = 0;
            }
            // The card section is hidden again, ready for the next connection.
            _instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cardBtn.setVisibility(View.GONE);
                }
            });
            // Only the save paths set show_dialog. Factory reset, Cancel and errors outside a save
            // finish the screen directly.
            if (show_dialog) {
                _instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show_dialog = false;
                        AlertDialog dialog = new AlertDialog.Builder(_instance).create();
                        dialog.setCancelable(false);
                        // error_write is set to WRITE_ERROR when a save begins, so only a save
                        // that reached a WRITE_OK assignment shows success.
                        if (error_write == ConnectionDefs.WRITE_OK) {
                            dialog.setTitle("Config saved OK!");
                            dialog.setIcon(R.drawable.tick3);
                        } else {
                            dialog.setTitle("Error!");
                            dialog.setIcon(R.drawable.alertred);
                            if (error_write == ConnectionDefs.WRITE_ERROR) {
                                dialog.setMessage("An error has occurred while writing the configuration, please check beacon connection and configuration and try again.");
                            } else if (error_write == ConnectionDefs.WRITE_ERR_EID) {
                                dialog.setMessage("EID registration error: " + error_write_str
                                        + ".\n\nPlease, check your account and beacon connection and try again.");
                            } else if (error_write == ConnectionDefs.WRITE_ERR_EID_REG_FAIL) {
                                dialog.setMessage("EID registration unsuccessfull! Please, check your account and beacon connection and try again.");
                            }
                            error_write_str = "";
                            // After an error, the OK button finishes the screen instead of
                            // restarting it.
                            disconnect = true;
                        }
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                di.dismiss();
                                if (disconnect) {
                                    _instance.finish();
                                } else {
                                    disconnect = true;
                                    // Save without disconnect: restartActivity keeps this link and
                                    // rebuilds the screen, which then reads the beacon again.
                                    restartActivity();
                                }
                                isInDialog = false;
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                isInDialog = false;
                _instance.finish();
            }
        }
    }

    /**
     * Rebuilds the screen while keeping the current GATT in a fixed array of 5, so closeDis can
     * disconnect it later. After 5 stored connections they and the current one are dropped and the
     * screen finishes instead of restarting.
     */
    public static void restartActivity() {
        if (mBluetoothGatt_arr == null) {
            // Allocated on first use and kept across recreates, because the field is static.
            mBluetoothGatt_arr = new BluetoothGatt[5];
        }
        //Keep the previous connection so it can be closed later
        if (keptGattCount >= 5) {
            // The kept connections and the current one are dropped before the screen finishes.
            for (int i = 0; i < keptGattCount; i++) {
                mBluetoothGatt_arr[i].disconnect();
            }
            mBluetoothGatt.disconnect();
            keptGattCount = 0;
            _instance.finish();
        } else {
            mBluetoothGatt_arr[keptGattCount] = mBluetoothGatt;
            keptGattCount++;
            // recreate runs onCreate again, which opens a new connection to the same dev beside
            // the kept one.
            _instance.recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        changes = (TextView) findViewById(R.id.changes);
        changes.setVisibility(View.GONE);
        hasChanges = false;
        if (allValues != null && newValues != null && allValues.size() >= 38 && newValues.size() >= 38) {
            int maxValues = 38;
            if (chars.size() == 35) {
                maxValues = 39;
            }
            for (int i = 0; i < maxValues; i++) {
                Log.i("COMPARISION " + i, allValues.get(i) + " - " + newValues.get(i));
                if (!allValues.get(i).equals(newValues.get(i))) {
                    changes.setVisibility(View.VISIBLE);
                    hasChanges = true;
                    Log.i("COMPARISION " + i, "hasChanges");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_main);
        // Set before anything else, so static helpers and posted work reach this instance.
        _instance = this;

        //Tx power register values and their readable text
        txPowerLabels = new HashMap<>();
        txPowerLabels.put("d8", "-40 dB");
        txPowerLabels.put("e2", "-30 dB");
        txPowerLabels.put("ec", "-20 dB");
        txPowerLabels.put("f0", "-16 dB");
        txPowerLabels.put("f4", "-12 dB");
        txPowerLabels.put("f8", "-8 dB");
        txPowerLabels.put("fc", "-4 dB");
        txPowerLabels.put("00", "0 dB");
        txPowerLabels.put("03", "+3 dB");
        txPowerLabels.put("04", "+4 dB");
        txPowerLabels.put("de", "-34 dB");
        txPowerLabels.put("f2", "-14 dB");
        txPowerLabels.put("f6", "-10 dB");
        txPowerLabels.put("fa", "-6 dB");
        txPowerLabels.put("fe", "-2 dB");
        txPowerLabels.put("02", "+2 dB");
        txPowerLabels.put("06", "+6 dB");
        txPowerLabels.put("09", "+9 dB");
        txPowerLabels.put("0a", "+10 dB");

        // Each slot starts with STATUS_NOT_UID. The read chain replaces it only for UID slots and
        // for iBeacon slots with full 40-character data.
        listregister = new String[6];
        for (int i = 0; i < 6; i++) {
            listregister[i] = ConnectionDefs.STATUS_NOT_UID;
        }

        // initToolbar must run first: it loads dev and adv from the intent, and the DFU check
        // below uses adv.
        initToolbar();
        setAnimations();

        //GUI
        eddDD = (ImageView) findViewById(R.id.edd_dd);
        ibksDD = (ImageView) findViewById(R.id.ibks_dd);
        globalDD = (ImageView) findViewById(R.id.global_dd);
        cardDD = (ImageView) findViewById(R.id.card_dd);

        eddBtn = (RelativeLayout) findViewById(R.id.eddBtn);
        eddExpanded = (RelativeLayout) findViewById(R.id.eddExpanded);
        ibksBtn = (RelativeLayout) findViewById(R.id.ibksBtn);
        ibksExpanded = (RelativeLayout) findViewById(R.id.ibksExpanded);
        globalBtn = (RelativeLayout) findViewById(R.id.globalBtn);
        globalExpanded = (RelativeLayout) findViewById(R.id.globalExpanded);
        cardBtn = (RelativeLayout) findViewById(R.id.cardBtn);
        cardExpanded = (RelativeLayout) findViewById(R.id.cardExpanded);
        // Hidden until discovery finds the 35-characteristic layout.
        cardBtn.setVisibility(View.GONE);

        devInfo = (TextView) findViewById(R.id.devInfo);
        eddTitle = (TextView) findViewById(R.id.eddTitle);
        ibksTitle = (TextView) findViewById(R.id.ibksTitle);
        globalTitle = (TextView) findViewById(R.id.globalTitle);
        cardTitle = (TextView) findViewById(R.id.cardTitle);
        eddDesc = (TextView) findViewById(R.id.eddDesc);
        ibksDesc = (TextView) findViewById(R.id.ibksDesc);
        globalDesc = (TextView) findViewById(R.id.globalDesc);
        cardDesc = (TextView) findViewById(R.id.cardDesc);

        // Static flags survive a recreate, so they are reset here for the new connection.
        iscardbeacon = false;
        isnrf52 = false;
        isplus10 = false;

        //Button listeners
        eddExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each expanded panel opens its editing screen, which changes newValues; onResume
                // compares the lists when this screen returns.
                Intent ee_intent = new Intent(ConnectionMainActivity.this, EddystoneConfigActivity.class);
                startActivity(ee_intent);
            }
        });

        ibksExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent b_intent = new Intent(ConnectionMainActivity.this, BeaconConfigActivity.class);
                startActivity(b_intent);
            }
        });

        globalExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent g_intent = new Intent(ConnectionMainActivity.this, GlobalConfigActivity.class);
                startActivity(g_intent);
            }
        });

        cardExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent c_intent = new Intent(ConnectionMainActivity.this, CardConfigActivity.class);
                startActivity(c_intent);
            }
        });

        //Fonts
        Typeface Khand_Bold = Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf");
        eddTitle.setTypeface(Khand_Bold);
        ibksTitle.setTypeface(Khand_Bold);
        globalTitle.setTypeface(Khand_Bold);
        cardTitle.setTypeface(Khand_Bold);

        // Labels without values until the device strings arrive, using the same span offsets as
        // the later summary.
        SpannableString ss = new SpannableString("DEVICE NAME: \nFIRMWARE VER: \nHARDWARE VER: \nMANUFACTURER: \nSN: ");
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("FIRM"), ss.toString().indexOf("FIRM") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("HARD"), ss.toString().indexOf("HARD") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("MAN"), ss.toString().indexOf("MAN") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("SN:"), ss.toString().indexOf("SN:") + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        devInfo.setText(ss);

        eddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content height is measured before the animation. The third argument is 1 to
                // collapse an open panel and 0 to open a closed one.
                ExpandCollapseAnimation.setHeightForWrapContent(ConnectionMainActivity.this, eddExpanded);
                ExpandCollapseAnimation animation;
                if (eddShown) {
                    animation = new ExpandCollapseAnimation(eddExpanded, 200, 1);
                    eddDD.startAnimation(rotateanticlock);
                    eddShown = false;
                } else {
                    // The one-time hint about touching the expanded panel is offered when a panel
                    // opens.
                    showShowcaseExpanded(eddExpanded);
                    animation = new ExpandCollapseAnimation(eddExpanded, 200, 0);
                    eddDD.startAnimation(rotateclock);
                    eddShown = true;
                }
                eddExpanded.startAnimation(animation);
            }
        });

        ibksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandCollapseAnimation.setHeightForWrapContent(ConnectionMainActivity.this, ibksExpanded);
                ExpandCollapseAnimation animation;
                if (ibksShown) {
                    animation = new ExpandCollapseAnimation(ibksExpanded, 200, 1);
                    ibksDD.startAnimation(rotateanticlock);
                    ibksShown = false;
                } else {
                    showShowcaseExpanded(ibksExpanded);
                    animation = new ExpandCollapseAnimation(ibksExpanded, 200, 0);
                    ibksDD.startAnimation(rotateclock);
                    ibksShown = true;
                }
                ibksExpanded.startAnimation(animation);
            }
        });

        globalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandCollapseAnimation.setHeightForWrapContent(ConnectionMainActivity.this, globalExpanded);
                ExpandCollapseAnimation animation;
                if (globalShown) {
                    animation = new ExpandCollapseAnimation(globalExpanded, 200, 1);
                    globalDD.startAnimation(rotateanticlock);
                    globalShown = false;
                } else {
                    showShowcaseExpanded(globalExpanded);
                    animation = new ExpandCollapseAnimation(globalExpanded, 200, 0);
                    globalDD.startAnimation(rotateclock);
                    globalShown = true;
                }
                globalExpanded.startAnimation(animation);
            }
        });

        cardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandCollapseAnimation.setHeightForWrapContent(ConnectionMainActivity.this, cardExpanded);
                ExpandCollapseAnimation animation;
                if (cardShown) {
                    animation = new ExpandCollapseAnimation(cardExpanded, 200, 1);
                    cardDD.startAnimation(rotateanticlock);
                    cardShown = false;
                } else {
                    showShowcaseExpanded(cardExpanded);
                    animation = new ExpandCollapseAnimation(cardExpanded, 200, 0);
                    cardDD.startAnimation(rotateclock);
                    cardShown = true;
                }
                cardExpanded.startAnimation(animation);
            }
        });

        //Initialize dialog
        connDialog = new ProgressDialog(ConnectionMainActivity.this);
        connDialog.setTitle("Please wait...");
        connDialog.setMessage("Connecting to device...");
        connDialog.setCancelable(false);
        // Cancel during any stage tears the session down through closeDis.
        connDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.dismiss();
                closeDis();
            }
        });
        Log.i("ADV STRING", adv);

        //Advertising data starting with these prefixes means the device is in DFU mode
        if (adv.substring(0, 4).equals("0909") || (adv.length() >= 10 && adv.substring(0, 10).equals("0201060302"))) {
            AlertDialog dfu_dialog = new AlertDialog.Builder(ConnectionMainActivity.this).create();
            dfu_dialog.setTitle("Warning!");
            dfu_dialog.setMessage("Device is on DFU mode! Would you like to update to the newest firmware?");
            dfu_dialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent dfu_intent = new Intent(ConnectionMainActivity.this, DfuActivity.class);
                    dfu_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dfu_intent);
                    finish();
                }
            });
            dfu_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    closeDis();
                }
            });
            dfu_dialog.show();
        } else {
            // Normal advertising: connect in the background while the progress dialog shows.
            connDialog.show();
            startConnection = new Thread(startConnectionThread);
            startConnection.start();
        }
    }


	/**
	 * One-time hint (ShowcaseView single-shot id 7) placed on the given panel, with its DONE
	 * button at the bottom left. Any exception is printed and ignored, so the hint never blocks
	 * the flow.
	 */
	private void showShowcaseExpanded(RelativeLayout view){
		try{

			//To place the button in the desired location
			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// 16 dp in pixels; on a screen density of 2.0 the margin is 32.
			int margin = (int) (getResources().getDisplayMetrics().density * 16.0F);
			lps.setMargins(margin, margin, margin, margin);

			ViewTarget target = new ViewTarget(view.getId(), this);
			ShowcaseView expandedHint = new ShowcaseView.Builder(this)
					.setTarget(target)
					.setStyle(R.style.CustomShowcaseTheme)
					.setContentTitle("CONFIGURE")
					.singleShot(7)
					.setContentText("Touch the expanded view to modify the values of the service.")
					.build();
			expandedHint.setButtonPosition(lps);
			expandedHint.setButtonText("DONE");

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	///CONNECTION:
	/* look for the GATT services within the selected device*/
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// Flattens the characteristics of all services into chars, skipping the central address
		// characteristic. A software revision met before a service changed UUID is added a second
		// time, and so is a serial number met before the manufacturer UUID, which shifts every
		// later position. A count of 34 or 35 continues to readDeviceInfoThread. Any other count
		// offers a firmware update.
		if (gattServices == null) return;

		// Both lists are reset, so a new read starts at position 0.
		allValues = null;
		newValues = null;
		allValues = new ArrayList<>();
		newValues = new ArrayList<>();

		/*All characteristics in an array!*/
		chars.clear();
		String uuid;
		boolean serviceChangedSeen=false;
		boolean manufacturerSeen=false;
		for (BluetoothGattService gattService : gattServices) {
			final List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString();
				if(!uuid.contains(ConnectionDefs.CENTRAL_ADDR_UUID)) chars.add(gattCharacteristic);
				if(uuid.contains(ConnectionDefs.SOFTWARE_REV_UUID) && !serviceChangedSeen) chars.add(gattCharacteristic);
				if(uuid.contains(ConnectionDefs.SERIAL_NUM_UUID) && !manufacturerSeen) chars.add(gattCharacteristic);
				if(uuid.contains(ConnectionDefs.SERVICE_CHANGED_UUID)) serviceChangedSeen=true;
				if(uuid.contains(ConnectionDefs.MANUFACTURER_UUID)) manufacturerSeen=true;
				// Finding the static mode UUID marks a card beacon.
				if(uuid.contains(ConnectionDefs.STATIC_MODE_UUID)) iscardbeacon =true;
			}
		}

		for (int i = 0; i < chars.size(); i++) {
			Log.i("CHARS IN ARRAY", i + " - " + chars.get(i).getUuid().toString());
		}

		/*Once chars is full we look for its size*/
		int nofchars = chars.size();
		/* if it is not 34 or 35 the device is not valid -> show error dialog*/
		if (nofchars == 34 ||  nofchars==35) {
			// Only these two layouts match the fixed positions used by every read and write; 35
			// entries adds the card section.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(chars.size()==35) cardBtn.setVisibility(View.VISIBLE);
					else cardBtn.setVisibility(View.GONE);
					connDialog.setMessage("Reading device information...");
				}
			});

			readDeviceInfo = new Thread(readDeviceInfoThread);
			readDeviceInfo.start();

		} else{
			/*Firmware does not fit, ask the user whether to update it*/
			if(connDialog.isShowing()){
				// Dismissed first, so only the custom dialog is showing.
				connDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/*Creation of custom dialog*/
					final Dialog dialog = new Dialog(ConnectionMainActivity.this);
					dialog.setContentView(R.layout.custom_dialog);
					dialog.setCancelable(false);

					ImageView imageview = (ImageView)dialog.findViewById(R.id.imagecustom);
					imageview.setImageResource(R.drawable.alerticon);

					TextView titletv = (TextView)dialog.findViewById(R.id.titlecustom);
					TextView txtMessage = (TextView)dialog.findViewById(R.id.textcustom1);
					TextView txtUrl = (TextView)dialog.findViewById(R.id.textcustom2);
					TextView txtWarning = (TextView)dialog.findViewById(R.id.textcustom3);

					txtUrl.setVisibility(View.VISIBLE);
					String [] messages = new String[2];
					messages[0] = "Invalid or old firmware found!\n\nWould you like to try to update your device?";
					messages[1] = "\n"+"* The update implies an extra power consumption, so it is recommended to change the battery after update!";

					titletv.setText("Error!");
					titletv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
					txtMessage.setText(messages[0]);
					txtMessage.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
					txtWarning.setText(messages[1]);
					txtWarning.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

					// if button is clicked, close the custom dialog
					final Button yesButton = (Button)dialog.findViewById(R.id.yesButton);
					final Button noButton = (Button)dialog.findViewById(R.id.noButton);

					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();

							// Yes still reads the device strings; readDeviceInfoThread then takes
							// the forced-update path.
							updateinvalidFW = true;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									connDialog.setMessage("Reading device information...");
								}
							});

							readDeviceInfo = new Thread(readDeviceInfoThread);
							readDeviceInfo.start();
						}
					});

					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							closeDis();
						}
					});
					// If the activity is stopped, the question cannot be asked, so the session
					// closes.
					if(active)	dialog.show();
					else closeDis();
				}
			});

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// active tracks visibility for dialogs raised from background steps.
		active = true;
	}
	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	/**
	 * Estimates battery life in months from the active frames. For each frame, energy is the
	 * current from a table row chosen by type (UID/URL 0, TLM 1, eTLM 2, EID 3, iBeacon 4) and a
	 * column from txpowertoind, times the number of advertisements. connMode 0 picks the DISABLED
	 * tables, any other mode the ENABLED ones. More than one frame adds a model constant and uses
	 * the other payload columns. The first model returns one number; others return
	 * "alkaline,lithium".
	 */
	private String  ConsumptionCalculation (String [] EDDYSTONE_ADV_INTERVAL, String [] EDDYSTONE_ADV_FRAME_TYPE, String [] TX_POWER, int LION_DISABLED, int EDD_FRAME_NUM, int ADV_MODE, String MODEL)
	{	
		//EDDYSTONE PARAMETERS
		String textconsumption="";

		//rows: UID/URL, TLM, eTLM, EID, iBeacon - columns: TX power index
		double [][] EDDYSTONE_INT_UID_DISABLED =  {{ 26.7409, 27.12390,27.61690,28.65760,29.57050,30.92140, 34.25430,42.90820},
				{27.94930,28.20190,28.69280,29.41310,30.65860,31.86900,34.94440,42.66380},
				{30.11290,30.25590,30.86500,31.80470,32.77230,34.26800,37.49660,45.64860},
				{25.06720,25.35100,25.92060,26.57160,27.54300,28.81900,31.69370,38.85900},
				{26.97770,27.29670,27.85320,28.61640,29.74540,31.16310,34.38530,42.75110}};

		double [][] EDDYSTONE_INT_UID_ENABLED =  {{ 15.30070,15.58020,16.02730,16.74730,17.66530,18.83780, 21.57010,28.57860},
				{15.63470,15.87420,16.25370,16.83520,17.70910,18.76270,21.18110,27.39580},
				{17.90890,18.17370,18.52390,19.26010,20.11410,21.26650,23.91220,30.63360},
				{13.12020,13.30590,13.68830,14.23290,14.98610,15.98200,18.19710,23.87960},
				{14.76550,14.98330,15.41890,16.12820,17.01630,18.19450,20.80110,27.70740}};

		double [][] EDDY_ADV_PAYLOAD = {{ 6.47089,8.51839,5.07842,7.12592 },
				{ 6.55280,8.60030,5.07842,7.12592 },
				{ 6.55280,8.60030,5.24224,7.28974 },
				{ 5.89733,7.94483,4.42314,6.47064 },
				{ 6.47070,8.51820,4.99651,7.04401 }};

		double [][] EDDYSTONE_SLOT_UID_DISABLED =  {{ 27.58740,27.69320,28.45200,29.39880,30.50800,32.08260,35.43710,44.22010},
				{27.81340,28.05010,28.57300,29.30610,30.46330,32.02240,35.01130,42.90160},
				{30.18540,30.54460,31.08110,31.85230,32.95410,34.38840,37.81010,46.21440},
				{25.57750,25.93540,26.42170,27.07820,27.97460,29.38190,34.13780,39.73830},
				{27.29470,27.67470,28.16820,29.00010,30.26970,31.69120,35.06070,43.56180}};

		double [][] EDDYSTONE_SLOT_UID_ENABLED =  {{ 15.38810,15.61810,16.06090,16.71480,17.72330,18.93250,21.74540,28.74510},
				{15.73630,15.90880,16.30270,16.84310,17.67670,18.85420,21.29820,27.57380},
				{18.08410,18.30460,18.68700,19.34510,20.30030,21.47170,24.15630,30.99870},
				{13.23200,13.41340,13.78630,14.28250,15.12710,16.11360,18.41210,24.20780},
				{15.16560,15.34480,15.77770,16.44790,17.39720,18.57940,21.35840,28.28620}};

		double [][] EDDYSTONE_ADV_PAYLOAD_B = {{ 5.56988,7.3719,4.34123,6.14325 },
				{ 6.06134,7.86336,5.07842,6.88044 },
				{ 6.30707,8.10909,5.24224,7.04426 },
				{ 5.40606,7.20808,4.01359,5.81561 },
				{ 5.56988,7.3719,4.34123,6.14325 }};

		double total_eddy_ener , totaladvtime , active_current , min_current , avg_current , totalconsum , lion ;

		total_eddy_ener     		= 0;
		totaladvtime        		= 0;
		lion						= 0;

		// Only the first EDD_FRAME_NUM entries are filled. An unknown type adds nothing.
		for(int j=0;j<EDD_FRAME_NUM;j++){				//iterate the number of frames

			switch (EDDYSTONE_ADV_FRAME_TYPE[j])
			{
			case "UID":
			case "URL":
			{
				int txpind=txpowertoind(TX_POWER[j]);
				// Advertisements per period: 32768000 divided by the hex interval, so "03e8"
				// (1000) gives 32768. With several frames, the energy uses the same division in
				// floating point instead.
				int adv_count = 32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16));
				double eddy_payload, eddy_current;

				if (LION_DISABLED == 0)
				{
					if (EDD_FRAME_NUM > 1)
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[0][1];
							eddy_current = 4.480111265+EDDYSTONE_INT_UID_DISABLED[0][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[0][1];
							eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_DISABLED[0][txpind];
						}
						total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
					}
					else
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[0][0];
							eddy_current = EDDYSTONE_INT_UID_DISABLED[0][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[0][0];
							eddy_current = EDDYSTONE_SLOT_UID_DISABLED[0][txpind];
						}
						total_eddy_ener += eddy_current*adv_count;
					}
				}
				else if (EDD_FRAME_NUM > 1)
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[0][3];
						eddy_current = 4.480111265+EDDYSTONE_INT_UID_ENABLED[0][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[0][3];
						eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_ENABLED[0][txpind];
					}
					total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
				}
				else
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[0][2];
						eddy_current = EDDYSTONE_INT_UID_ENABLED[0][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[0][2];
						eddy_current = EDDYSTONE_SLOT_UID_ENABLED[0][txpind];
					}
					total_eddy_ener += eddy_current*adv_count;
				}
				totaladvtime += adv_count*eddy_payload;
				break;
			}
			case "TLM":
			{
				int txpind=txpowertoind(TX_POWER[j]);
				int adv_count = 32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16));
				double eddy_payload, eddy_current;

				if (LION_DISABLED == 0)
				{
					if (EDD_FRAME_NUM > 1)
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[1][1];
							eddy_current = 4.480111265+EDDYSTONE_INT_UID_DISABLED[1][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[1][1];
							eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_DISABLED[1][txpind];
						}
						total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
					}
					else
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[1][0];
							eddy_current = EDDYSTONE_INT_UID_DISABLED[1][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[1][0];
							eddy_current = EDDYSTONE_SLOT_UID_DISABLED[1][txpind];
						}
						total_eddy_ener += eddy_current*adv_count;
					}
				}
				else if (EDD_FRAME_NUM > 1)
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[1][3];
						eddy_current = 4.480111265+EDDYSTONE_INT_UID_ENABLED[1][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[1][3];
						eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_ENABLED[1][txpind];
					}
					total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
				}
				else
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[1][2];
						eddy_current = EDDYSTONE_INT_UID_ENABLED[1][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[1][2];
						eddy_current = EDDYSTONE_SLOT_UID_ENABLED[1][txpind];
					}
					total_eddy_ener += eddy_current*adv_count;
				}
				totaladvtime += adv_count*eddy_payload;
				break;
			}
			case "EID":
			{
				int txpind=txpowertoind(TX_POWER[j]);
				int adv_count = 32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16));
				double eddy_payload, eddy_current;

				if (LION_DISABLED == 0)
				{
					if (EDD_FRAME_NUM > 1)
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[3][1];
							eddy_current = 4.480111265+EDDYSTONE_INT_UID_DISABLED[3][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[3][1];
							eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_DISABLED[3][txpind];
						}
						total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
					}
					else
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[3][0];
							eddy_current = EDDYSTONE_INT_UID_DISABLED[3][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[3][0];
							eddy_current = EDDYSTONE_SLOT_UID_DISABLED[3][txpind];
						}
						total_eddy_ener += eddy_current*adv_count;
					}
				}
				else if (EDD_FRAME_NUM > 1)
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[3][3];
						eddy_current = 4.480111265+EDDYSTONE_INT_UID_ENABLED[3][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[3][3];
						eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_ENABLED[3][txpind];
					}
					total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
				}
				else
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[3][2];
						eddy_current = EDDYSTONE_INT_UID_ENABLED[3][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[3][2];
						eddy_current = EDDYSTONE_SLOT_UID_ENABLED[3][txpind];
					}
					total_eddy_ener += eddy_current*adv_count;
				}
				totaladvtime += adv_count*eddy_payload;

				//energy added by the encryption of the EID frame
				if (MODEL.equals("iBKS105"))
				{
					// EID frames add a fixed, model-dependent energy per period. Its second term
					// halves with each step of the exponent ADV_MODE, and matching advertising
					// time is added too.
					total_eddy_ener += (0.382884033 * 32768000 / 1000.0 + 7.814369479 * 32768000 / 1000.0 / Math.pow(2.0, ADV_MODE));
				}
				else
				{
					total_eddy_ener += (0.507903453 * 32768000 / 1000.0 + 6.648637091 * 32768000 / 1000.0 / Math.pow(2.0, ADV_MODE));
				}
				totaladvtime += (0.5 * 32768.0 + 32768.0 / Math.pow(2.0, ADV_MODE) * 2.4573);
				break;
			}
			case "eTLM":
			{
				int txpind=txpowertoind(TX_POWER[j]);
				int adv_count = 32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16));
				double eddy_payload, eddy_current;

				if (LION_DISABLED == 0)
				{
					if (EDD_FRAME_NUM > 1)
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[2][1];
							eddy_current = 4.480111265+EDDYSTONE_INT_UID_DISABLED[2][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[2][1];
							eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_DISABLED[2][txpind];
						}
						total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
					}
					else
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[2][0];
							eddy_current = EDDYSTONE_INT_UID_DISABLED[2][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[2][0];
							eddy_current = EDDYSTONE_SLOT_UID_DISABLED[2][txpind];
						}
						total_eddy_ener += eddy_current*adv_count;
					}
				}
				else if (EDD_FRAME_NUM > 1)
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[2][3];
						eddy_current = 4.480111265+EDDYSTONE_INT_UID_ENABLED[2][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[2][3];
						eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_ENABLED[2][txpind];
					}
					total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
				}
				else
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[2][2];
						eddy_current = EDDYSTONE_INT_UID_ENABLED[2][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[2][2];
						eddy_current = EDDYSTONE_SLOT_UID_ENABLED[2][txpind];
					}
					total_eddy_ener += eddy_current*adv_count;
				}
				totaladvtime += adv_count*eddy_payload;
				break;
			}
			case "iBeacon":
			{
				int txpind=txpowertoind(TX_POWER[j]);
				int adv_count = 32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16));
				double eddy_payload, eddy_current;

				if (LION_DISABLED == 0)
				{
					if (EDD_FRAME_NUM > 1)
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[4][1];
							eddy_current = 4.480111265+EDDYSTONE_INT_UID_DISABLED[4][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[4][1];
							eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_DISABLED[4][txpind];
						}
						total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
					}
					else
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[4][0];
							eddy_current = EDDYSTONE_INT_UID_DISABLED[4][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[4][0];
							eddy_current = EDDYSTONE_SLOT_UID_DISABLED[4][txpind];
						}
						total_eddy_ener += eddy_current*adv_count;
					}
				}
				else if (EDD_FRAME_NUM > 1)
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[4][3];
						eddy_current = 4.480111265+EDDYSTONE_INT_UID_ENABLED[4][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[4][3];
						eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_ENABLED[4][txpind];
					}
					total_eddy_ener += eddy_current*(32768000.0/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
				}
				else
				{
					if (MODEL.equals("iBKS105"))
					{
						eddy_payload = EDDY_ADV_PAYLOAD[4][2];
						eddy_current = EDDYSTONE_INT_UID_ENABLED[4][txpind];
					}
					else
					{
						eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[4][2];
						eddy_current = EDDYSTONE_SLOT_UID_ENABLED[4][txpind];
					}
					total_eddy_ener += eddy_current*adv_count;
				}
				totaladvtime += adv_count*eddy_payload;
				break;
			}
			default:
				break;
			}

		}
		// Time not spent advertising draws a model-dependent rate, and the model also sets
		// min_current. The second model sets lion, which only the lithium estimate uses.
		if (MODEL.equals("iBKS105"))
		{
			active_current = (32768000 - totaladvtime)*0.0024;
			min_current = 0.01141552511415525; // minimum meter current
		}
		else
		{
			active_current = (32768000 - totaladvtime)*0.0035;
			min_current = 0.06164383561643835; // minimum meter current
			lion = 0.1187214611872146;
		}

		// Example: one UID frame, first model, connMode 0, interval "03e8", TX "00" (column 6).
		// Energy is 34.2543 × 32768 ≈ 1122445; advertising time is 6.47089 × 32768 ≈ 212038; the
		// idle part is (32768000 − 212038) × 0.0024 ≈ 78134. avg_current is 1200579 / 32768000 ≈
		// 0.03664, and adding 0.01142 gives 0.04805.
		avg_current	= (total_eddy_ener + active_current)/32768000; //to calculate average current
		double total_current = avg_current + min_current;

		DecimalFormat df = new DecimalFormat("#");
		if (MODEL.equals("iBKS105")){
			// Continuing the example: 1000 / 0.04805 × 12 / 8760 ≈ 28.5, floored to "28". The
			// factor 12 / 8760 turns hours into months.
			totalconsum = 1000.0 / total_current * 12.0 / 8760.0;

			textconsumption=df.format(Math.floor(totalconsum));
		}

		else{
			totalconsum = 5400.0 / total_current * 12.0 / 8760.0;

			// The lithium estimate adds lion instead of min_current and uses its own numerator.
			// Both results are floored and joined by a comma.
			textconsumption=df.format(Math.floor(totalconsum))+","+df.format(Math.floor(10400.0 / (avg_current + lion) * 12.0 / 8760.0));
		}
		Log.i("ConnMain", "totalconsum = " + Double.toString(totalconsum) + " " + df.format(Math.floor(totalconsum)));
		return textconsumption;
	}

    /**
     * Column index for the current tables, from the lowercase hex TX byte: e2 gives 0, up to 04
     * giving 7. Any value not listed, such as d8 or 03, also gives 7.
     */
    int txpowertoind(String txpower)
    {
        switch (txpower)
        {
            case "04":
                return 7;
            case "00":
                return 6;
            case "fc":
                return 5;
            case "f8":
                return 4;
            case "f4":
                return 3;
            case "f0":
                return 2;
            case "ec":
                return 1;
            case "e2":
                return 0;
            default:
                return 7;
        }
    }

    /**
     * One-time overview hint (single-shot id 6) pointing at the global section, shown once the
     * summary is built. Exceptions are printed and ignored.
     */
    private void showShowcaseExpand() {
        try {
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            int margin = (int) (getResources().getDisplayMetrics().density * 16);
            lps.setMargins(margin, margin, margin, margin);
            ViewTarget target = new ViewTarget(globalBtn.getId(), this);

            ShowcaseView sv = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("OVERVIEW")
                    .singleShot(6)
                    .setContentText("Touch to expand any of the three services available in the beacon to overview the configured parameters and slots.")
                    .build();
            sv.setButtonPosition(lps);
            sv.setButtonText("DONE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers a password change only in lock state 1; otherwise it explains the required state.
     * Both keys must be 32 hex characters, and the current key must equal the one that unlocked
     * this session. In a session that started unlocked, actualPasswordTmp is empty, so only the
     * toast appears.
     */
    private void showSetNewPassDialog() {
        if(lockStateInt == 1) {
            final Dialog dialogPass = new Dialog(ConnectionMainActivity.this);
            dialogPass.setContentView(R.layout.new_pass_dialog);
            dialogPass.setTitle("Change Password");
            final TextView actkeyTV = (TextView) dialogPass.findViewById(R.id.actual_key_tv);
            TextView newkeyTV = (TextView) dialogPass.findViewById(R.id.new_key_tv);
            actkeyTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
            newkeyTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
            final EditText actkeyET = (EditText) dialogPass.findViewById(R.id.actual_key_et);
            final EditText newkeyET = (EditText) dialogPass.findViewById(R.id.new_key_et);
            actkeyET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
            newkeyET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
            Button unlockBtnPass = (Button) dialogPass.findViewById(R.id.unlockBtn);
            Button cancelBtnPass = (Button) dialogPass.findViewById(R.id.cancelBtn);
            unlockBtnPass.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
            unlockBtnPass.setText("SAVE & DISCONNECT");
            cancelBtnPass.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
            cancelBtnPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPass.dismiss();
                }
            });
            unlockBtnPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((actkeyET.getText()).length() == 32)&&((newkeyET.getText()).length() == 32))
                    {
                        if(actualPasswordTmp.equals(actkeyET.getText().toString())) {
                            dialogPass.dismiss();
                            // New key encrypted with the current key, truncated to 16 bytes
                            newPass = "00" + encryptAES(actkeyET.getText().toString(), newkeyET.getText().toString()).substring(0, 32);
                            // The write and the read-back run on a new thread, which closes the
                            // session when the state reads 00.
                            new Thread(changePassThread).start();
                        }
                        else {
                            Toast.makeText(ConnectionMainActivity.this, "Actual key is incorrect!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(ConnectionMainActivity.this, "Length must be 32 hex. characters!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialogPass.show();
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    ConnectionMainActivity.this).create();
            alertDialog.setTitle("Warning!");
            alertDialog.setCancelable(false);
            alertDialog.setMessage(Html.fromHtml("Lock state mode is: UNLOCKED AND AUTOMATIC RELOCK DISABLED. Please switch to lock state UNLOCKED by locking/unlocking the device to be able to change password!" + "<p>\n</p>" + "<b>Global Service > Lock and Disconnect</b>"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
    /**
     * One hex group per character, without padding. "AB" gives "4142", but a character below 0x10,
     * such as a tab, gives a single digit.
     */
    private static String asciiToHex(String value) {

        char[] chars = value.toCharArray();
        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < chars.length; i++)
        {
            hex.append(Integer.toHexString(chars[i]));
        }
        return hex.toString();
    }
    /**
     * Edits the name in newValues, prefilled from its hex form. A different name, once confirmed,
     * is written at once by changeDevNameThread, which then closes the session. An unchanged name
     * only shows a notice.
     */
    private void showChangeDevNameDialog() {
        final Dialog dialogChangeDevName = new Dialog(ConnectionMainActivity.this);
        dialogChangeDevName.setContentView(R.layout.change_dev_name_dialog);
        dialogChangeDevName.setTitle("Change Device Name");
        TextView devnameTitle = (TextView) dialogChangeDevName.findViewById(R.id.devnameTitle);
        devnameTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        final EditText devnameET = (EditText) dialogChangeDevName.findViewById(R.id.devname);
        devnameET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        devnameET.setText(hexToAscii(newValues.get(ConnectionDefs.DEV_NAME)));
        Button changeBtn = (Button) dialogChangeDevName.findViewById(R.id.changeBtn);
        Button cancelBtn = (Button) dialogChangeDevName.findViewById(R.id.cancelBtn);
        changeBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        cancelBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogChangeDevName.dismiss();
            }
        });

        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = devnameET.getText().toString();
                // newValues keeps the typed name even if the confirmation is then cancelled.
                newValues.set(ConnectionDefs.DEV_NAME, asciiToHex(name));
                dialogChangeDevName.dismiss();
                if(!allValues.get(ConnectionDefs.DEV_NAME).equals(newValues.get(ConnectionDefs.DEV_NAME))) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            ConnectionMainActivity.this).create();
                    alertDialog.setTitle("Warning!");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("This option will reset the beacon, if EID or Advertising Window are configured, it's possible that they lose synchronization!" + "\n" + "\n" + "Are you sure you want to proceed?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    newDevName = newValues.get(ConnectionDefs.DEV_NAME);
                                    new Thread(changeDevNameThread).start();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            ConnectionMainActivity.this).create();
                    alertDialog.setTitle("Warning!");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("The device name is the same!" + "\n" + "\n" + "Any change will be saved.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
        dialogChangeDevName.show();
    }
    /**
     * Factory reset is offered only in lock state 1, where Yes starts factoryResetThread. In any
     * other state the required state is explained.
     */
    private void showFactoryResetDialog() {
        if(lockStateInt == 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    ConnectionMainActivity.this).create();
            alertDialog.setTitle("Warning!");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("This option will wipe all your configuration!" + "\n" + "\n" + "Are you sure you want to proceed?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new Thread(factoryResetThread).start();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        else {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    ConnectionMainActivity.this).create();
            alertDialog.setTitle("Error!");
            alertDialog.setCancelable(false);
            alertDialog.setMessage(Html.fromHtml("Lock state mode is: UNLOCKED AND AUTOMATIC RELOCK DISABLED. Please switch to lock state UNLOCKED by locking/unlocking the device to be able to factory reset!" + "<p>\n</p>" + "<b>Global Service > Lock and Disconnect</b>"));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }
    /**
     * Two hex digits per byte, so "0B" gives {0x0B}. An odd length such as "abc", or null, throws
     * inside the try and returns the single byte {0}. A character that is not hex counts as -1
     * instead of failing.
     */
    public static byte[] hexStringToByteArray(String s) {
        try {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
            return data;
        }
        catch (Exception e)
        {
            return new byte[]{0};
        }
    }

    /**
     * AES in ECB mode with PKCS7 padding; the key and text come in as hex and the result goes out
     * as hex. A 16-byte text gives 32 bytes, because the padding adds a full block, so callers
     * keep the first 32 characters. Any failure, such as a key of the wrong length, returns null.
     */
    private String encryptAES(String key, String text) {
        byte[] encrypted;
        String encryptedHex;
        try {
            SecretKeySpec skc;
            skc = new SecretKeySpec(hexStringToByteArray(key), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skc);
            encrypted = cipher.doFinal(hexStringToByteArray(text));
            encryptedHex = byteArrayToHex(encrypted);
        } catch (Exception e) {
            Log.i("ENCRYPT", "EXCEPTION " + e.toString());
            return null;
        }
        return encryptedHex;
    }
    private String decryptAESEAX(byte[] key, byte[] nonce, byte[] ciphertext) {

        SecretKeySpec skc;
        skc = new SecretKeySpec(key , "AES");
        final Cipher cipher;
        byte[] decrypted;
        try {
            cipher = Cipher.getInstance("AES/EAX/NoPadding", "SC");
            cipher.init(Cipher.DECRYPT_MODE, skc, new IvParameterSpec(nonce));
            decrypted = cipher.doFinal(ciphertext);
        } catch (Exception e) {
            Log.i("ConnMain", "error = " + e.getMessage());
            return null;
        }
        return byteArrayToHex(decrypted);
    }
    /**
     * Half turns around the icon centre over 200 ms. Fill-after keeps the arrow turned after the
     * animation ends.
     */
    private void setAnimations() {
        rotateclock = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateclock.setFillEnabled(true);
        rotateclock.setFillAfter(true);
        rotateclock.setDuration(200);
        rotateclock.setInterpolator(new LinearInterpolator());
        rotateanticlock = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateanticlock.setDuration(200);
        rotateclock.setFillEnabled(true);
        rotateclock.setFillAfter(true);
        rotateanticlock.setInterpolator(new LinearInterpolator());
    }
    /**
     * Loads dev and adv from the intent, shows the name and address as the title, and wires the
     * back icon to the same save choices as onBackPressed.
     */
    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
        actionBarBackBtn = (ImageView) findViewById(R.id.actionBarBackIcon);
        String name = "N/A";
        String address = "00:00:00:00:00";
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            dev = (BluetoothDevice) getIntent().getExtras().get("BleDev");
            if(dev.getName()!=null) {
                name = dev.getName();
            }
            adv = getIntent().getExtras().getString("BleAdv", "null");
            Log.i("TAG", "ADV INT: " + adv);
            address = dev.getAddress();
        }
        // The name is large and bold, the address below it small and light. Without extras, "N/A"
        // and a fixed address are shown.
        SpannableString titleStr = new SpannableString(name + "\n" + address);
        titleStr.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, titleStr.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleStr.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), titleStr.toString().indexOf("\n") + 1, titleStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleStr.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, titleStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        titleStr.setSpan(new RelativeSizeSpan(1.2f), 0, titleStr.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleStr.setSpan(new RelativeSizeSpan(0.8f), titleStr.toString().indexOf("\n") + 1, titleStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        actionBarTitle.setText(titleStr);
        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(hasChanges) {
                    hasChanges = false;
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            ConnectionMainActivity.this).create();
                    alertDialog.setTitle("Warning!");
                    alertDialog.setMessage("You have modified the beacon's configuration!" + "\n" + "\n" + "Would you like to apply changes?" + "\n");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save &\nDisconnect",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Save & Disconnect: disconnect stays true, so closeDis
                                    // finishes after the result dialog.
                                    disconnect = true;
                                    connDialog.setMessage("Writing Eddystone configuration...");
                                    connDialog.show();
                                    // Assumed failed until the writer reaches its success
                                    // assignment, so an interrupted save reports an error.
                                    error_write = ConnectionDefs.WRITE_ERROR;
                                    show_dialog = true;
                                    writeNewConfig = new Thread(writeNewConfigThread);
                                    writeNewConfig.start();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Save alone: disconnect false makes the result dialog restart
                                    // the screen on the same link.
                                    disconnect = false;
                                    connDialog.setMessage("Writing Eddystone configuration...");
                                    connDialog.show();
                                    error_write = ConnectionDefs.WRITE_ERROR;
                                    show_dialog = true;
                                    writeNewConfig = new Thread(writeNewConfigThread);
                                    writeNewConfig.start();
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Don't save &\nDisconnect",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    disconnect = true;
                                    closeDis();
                                }
                            });
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Smaller button text, so the three two-line labels fit.
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(13);
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(13);
                            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(13);
                        }
                    });
                    alertDialog.show();
                }
                else
                {
                    disconnect = true;
                    closeDis();
                }
                hasChanges = false;
            }
        });
    }

    /**
     * Fetches the service's EID key through ScanActivity.client. On success it stores the key as
     * hex and sets getKeys for the waiting writer. On any failure it sets WRITE_ERR_EID, keeps the
     * error text and calls closeDis on the UI thread, which interrupts the writer.
     */
    private void getEphimeral() {
        ScanActivity.client.getEphemeralIdRegistrationParams(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("EID REGISTRY", "GETTING EPHIMERAL IDS FAILED: " + e.toString());
                error_write_str = e.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        error_write = ConnectionDefs.WRITE_ERR_EID;
                        closeDis();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String resp = response.body().string();
                if (!response.isSuccessful())
                {
                    Log.i("EID REGISTRY", "UNSUCCESSFULL CALL: " + response.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error_write = ConnectionDefs.WRITE_ERR_EID;
                            error_write_str = response.toString();
                            closeDis();
                        }
                    });
                    return;
                }
                try {
                    JSONObject getEphimeralFinal = new JSONObject(resp);
                    Log.d("GET EPHIMERAL RESPONSE", "" + getEphimeralFinal.toString(2));
                    // The key arrives in base64 and is kept as hex for the slot write.
                    serviceEcdhPublicKey = Utils.toHexString(Utils.base64Decode(getEphimeralFinal.getString("serviceEcdhPublicKey")));
                    Log.i("VALUES", "PUBLIC SERVICE KEY: " + serviceEcdhPublicKey);
                    getKeys = true;
                }
                catch (JSONException e)
                {
                    Log.i("GET EPHIMERAL", "ERROR CREATING JSON: " + e.toString());
                    error_write_str = e.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            error_write = ConnectionDefs.WRITE_ERR_EID;
                            closeDis();
                        }
                    });
                }
            }
        });
    }
	
	private JSONObject buildCreateAttachmentJsonBody(String namespace, String type, String data) {
		JSONObject createAttachmentRequest = null;
		try {
			createAttachmentRequest = new JSONObject()
			.put("namespacedType", namespace + "/" + type)
			.put("data", Utils.base64Encode(data.getBytes()));
		} catch (JSONException error) {
			Log.e("ConnMain", "JSONException", error);
		}
		return createAttachmentRequest;
	}
	
	private void updateBeacon()
	{
		if (beacon.status.equals("UNREGISTERED") || beacon.status.equals("DECOMMISSIONED"))
		{
			return;
		}
		
		okhttp3.Callback ondone = new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException error) {
				Log.i("ConnMain", "Failed request: " + call, error);
				
			}
			
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				String strResponse = response.body().string();
				if( response.isSuccessful()) {
					try {
						beacon = new Beacon(new JSONObject(strResponse));
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								closeDis();
							}
						});
						Log.i("ConnMain", "update beacon successfully");
					} catch (JSONException error) {
						Log.i("ConnMain", "Failed JSON creation from response: " + strResponse, error);
					}
				} else {
					Log.i("ConnMain", "Unsuccessful updateBeacon request: " + strResponse);
				}
				
			}
		};
		
		JSONObject request = null;
		try {
			request = beacon.toJson();
	
		} catch (JSONException error) {
			Log.i("ConnMain", "JSONException in creating update request", error);
			return;
		}
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		if(projectId.equals("null"))
		{
			return;
		}
		ScanActivity.client.updateBeacon(ondone, beacon.getBeaconName(), request, projectId);
		Log.i("ConnMain","UpdateBeacon"+beacon.getBeaconName()+"  "+ request);
		
	}
	
	
	
	
	/**
	 * Registers the EID beacon through ScanActivity.client, using the id, keys, exponent, clock
	 * and EID gathered by writeNewConfigThread. Success closes the session with the OK result. A
	 * refused request sets WRITE_ERR_EID_REG_FAIL and first shows the server's error. A missing
	 * project id or a network failure closes at once with that same code.
	 */
	private void registerBeacon()
	{
	    okhttp3.Callback resbeacon = new okhttp3.Callback()
	    {
	        @Override
	        public void onFailure(Call call, IOException e)
	        {
	            Log.i("EID REGISTRY", "REGISTERING FAILED: " + e.toString());
	            
	            runOnUiThread(new Runnable() 
	            {
	            	public void run() 
	            	{	   
	            		error_write = ConnectionDefs.WRITE_ERR_EID_REG_FAIL;
	            		closeDis();
				    }
				});
	            
	        }
	        @Override
	        public void onResponse(Call call, final Response response) throws IOException
	        {
	        	final String res = response.body().string();
	        	if(response.isSuccessful())
	        	{
	        		runOnUiThread(new Runnable() 
		            {
		            	public void run() 
		            	{	   
		            		closeDis();
					    }
					});
	        		
	        		Log.i("RESGISTER","SUCCESSFULL");
	        		
	        	} else {
	        		
	        		error_write = ConnectionDefs.WRITE_ERR_EID_REG_FAIL;
	        		
	        		// A dialog can only be built on a thread with a looper, so all of it is done on the UI thread.
	        		runOnUiThread(new Runnable() 
	        		{
	        			public void run() 
	        			{
	        		final AlertDialog alertDialog = new AlertDialog.Builder(ConnectionMainActivity.this).create();
	    			
	    		    alertDialog.setCancelable(false);
	    			// The error title and text come from the error object's code, message and
	    			// status. A body without them closes the session without a dialog.
	    			String stitle = "", sinfo = "", scode = "";
	    			
	    			try {
						JSONObject jsonresult = new JSONObject(res);
						
			        	JSONObject jerror = jsonresult.getJSONObject("error");
			        	scode = jerror.getString("code");
			        	sinfo = jerror.getString("message")  + "\n\nStatus: " + jerror.getString("status");
			        	stitle = "Error " + scode;
					} catch (JSONException e) {
						Log.i("EID REGISTRY", "PARSING JSON EXCEPTION: " + e.toString());
						runOnUiThread(new Runnable() 
			            {
			            	public void run() 
			            	{	   
			            		closeDis();
						    }
						});
						
						return;
					}
	    			
	    			alertDialog.setTitle(stitle);
	    			alertDialog.setMessage(sinfo);
	    		    
	    		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int which) 
	    		        { 
	    		            dialog.dismiss();
	    		            runOnUiThread(new Runnable() 
				            {
				            	public void run() 
				            	{	   
				            		closeDis();
							    }
							});
	    		            
	    		        }
	    		        
	    		        
	    		    });
	    		    
	    		    runOnUiThread(new Runnable() 
		            {
		            	public void run() 
		            	{	   
		            		alertDialog.show();
					    }
					});
	        			}
	        		});
	        		Log.i("RESGISTER","UNSUCCESSFULL");
	        		
	          
	        	}
	                
	        }
	    };
	    
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		// Without a stored project id nothing is sent, and the save ends with the registration
		// error.
		if(projectId.equals("null"))
		{
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		error_write = ConnectionDefs.WRITE_ERR_EID_REG_FAIL;
            		closeDis();
			    }
			});
			return;
		}
	    JSONObject jsonbeacon;
		try {
			jsonbeacon = new JSONObject();
			jsonbeacon.put("advertisedId", new JSONObject()
					.put("type", "EDDYSTONE")
					.put("id",Utils.base64Encode(tempIDEID)));
			jsonbeacon.put("status", "ACTIVE");
			
		
		
			Log.i("ConnMain", "beacon Public key = " + beaconEcdhPublicKey);
			Log.i("ConnMain", "service Public key = " + serviceEcdhPublicKey);
			Log.i("ConnMain", "tempRotation = " + Integer.toString(tempRotation));
			Log.i("ConnMain", "clockValuejson = "+ clockValue);
			Log.i("ConnMain", "initialEid = "+ EID);
	    	    
		    // The keys and the EID go as bytes converted from hex and then to base64. The exponent
		    // goes as a number and the clock as decimal text.
		    jsonbeacon.put("ephemeralIdRegistration", new JSONObject()
		    		.put("beaconEcdhPublicKey", Utils.base64Encode(Utils.toByteArray(beaconEcdhPublicKey)))
		    		.put("serviceEcdhPublicKey", Utils.base64Encode(Utils.toByteArray(serviceEcdhPublicKey)))
		    		.put("rotationPeriodExponent", tempRotation)
		    		.put("initialClockValue", clockValue)
		    		.put("initialEid", Utils.base64Encode(Utils.toByteArray(EID))));
		    
		    
		    
    	
		    Log.d("EID", "request:"+jsonbeacon.toString(2));
		    
		} catch (JSONException e1) {
			
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		closeDis();
			    }
			});
			Log.i("EID", "EXCEPTION POARSSSESE RESPONSE: " + e1.toString());
			return;
		}
		
		ScanActivity.client.registerBeacon(resbeacon,jsonbeacon,projectId);
	    
	}
	

	/**
	 * Registers a UID or iBeacon id without reporting back to the writer. A failure only sets
	 * WRITE_ERR_REG_FAIL and, for a refused request, shows the server's error. closeDis is called
	 * only when the request body cannot be built.
	 */
	private void registerBeacon_UID_iBeacon(final String uid, int uidType)
	{
		okhttp3.Callback resbeacon = new okhttp3.Callback()
	    {
			@Override
	        public void onFailure(Call call, IOException e)
	        {
	            Log.i("EDDY-UID REGISTRY", "REGISTERING FAILED: " + e.toString());
	            
	            runOnUiThread(new Runnable() 
	            {
	            	public void run() 
	            	{	   	
	            		error_write = ConnectionDefs.WRITE_ERR_REG_FAIL;
				    }
				});
	        }
	        @Override
	        public void onResponse(Call call, final Response response) throws IOException
	        {
	        	final String res = response.body().string();
	        	if(response.isSuccessful())
	        	{
	        		Log.i("RESGISTER","SUCCESSFULL");
	        		
	        	} else {
	        		
	        		error_write = ConnectionDefs.WRITE_ERR_REG_FAIL;
	        		
	        		// A dialog can only be built on a thread with a looper, so all of it is done on the UI thread.
	        		runOnUiThread(new Runnable() 
	        		{
	        			public void run() 
	        			{
	        		final AlertDialog alertDialog = new AlertDialog.Builder(ConnectionMainActivity.this).create();
	    			
	    		    alertDialog.setCancelable(false);
	    			String stitle = "", sinfo = "", scode = "";
	    			
	    			try {
						JSONObject jsonresult = new JSONObject(res);
						
			        	JSONObject jerror = jsonresult.getJSONObject("error");
			        	scode = jerror.getString("code");
			        	sinfo = jerror.getString("message")  + "\n\nStatus: " + jerror.getString("status");
			        	stitle = "Error " + scode;
					} catch (JSONException e) {
						Log.i("EDDY_UID REGISTRY", "PARSING JSON EXCEPTION: " + e.toString());
						return;
					}
	    			
	    			alertDialog.setTitle(stitle);
	    			alertDialog.setMessage(sinfo);
	    		    
	    		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int which) 
	    		        { 
	    		            dialog.dismiss();
	    		            
	    		        }
	    		        
	    		        
	    		    });
	    		    
	    		    runOnUiThread(new Runnable() 
		            {
		            	public void run() 
		            	{	   
		            		alertDialog.show();
					    }
					});
	        			}
	        		});
	        		Log.i("RESGISTER","UNSUCCESSFULL");
	        		
	          
	        	}  
	        }
	    };
	    
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		if(projectId.equals("null"))
		{
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		error_write = ConnectionDefs.WRITE_ERR_REG_FAIL;
			    }
			});
			return;
		}
	    JSONObject jsonbeacon;
		try {
			jsonbeacon = new JSONObject();
			// Same request shape for both kinds; only the advertised type differs.
			if(uidType == ConnectionDefs.EDDYSTONE_UID)
			{
				jsonbeacon.put("advertisedId", new JSONObject()
	            		.put("type", "EDDYSTONE")
						.put("id",Utils.base64Encode(uid)));
				Log.i("ConnMain", "Eddystone UID = " + uid);
			}
			else
			{
				jsonbeacon.put("advertisedId", new JSONObject()
	            		.put("type", "IBEACON")
						.put("id",Utils.base64Encode(uid)));
				Log.i("ConnMain", "iBeacon UID = " + uid);
			}
			jsonbeacon.put("status", "ACTIVE");
			Log.i("ConnMain", "UID = " + uid);
		    Log.d("EDDY-UID", "request:"+jsonbeacon.toString(2));
		    
		} catch (JSONException e1) {
			
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		closeDis();
			    }
			});
			Log.i("EDDY-UID", "EXCEPTION PARSE RESPONSE: " + e1.toString());
			return;
		}
		
		ScanActivity.client.registerBeacon(resbeacon,jsonbeacon,projectId);
	    
	}
	
	/**
	 * Two lowercase hex digits per byte, with the sign masked off: {0x0B, (byte) 0xF4} gives
	 * "0bf4". A null array throws, and the reading workers' catch blocks turn that into closeDis.
	 */
	public static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b & 0xff));
	   return sb.toString();
	}
	
	/**
	 * Each hex pair becomes one character, so "4142" gives "AB". The length must be even; an odd
	 * length throws at the last substring.
	 */
	public static String hexToAscii(String hexStr) {
	    StringBuilder output = new StringBuilder("");
	    
	    for (int i = 0; i < hexStr.length(); i += 2) {
	        String hexPair = hexStr.substring(i, i + 2);
	        output.append((char) Integer.parseInt(hexPair, 16));
	    }
	    
	    return output.toString();
	}

	
	
	/**
	 * Looks up the registered record for an EID and stores its beaconName, without the
	 * "beacons/3!" prefix, in tmpID. A missing project id, a network failure or an unreadable
	 * answer stores 32 x characters instead. Each handled path sets readEID, which releases
	 * readAllCharsThread.
	 */
	private void checkBeaconEID(String id)
	{

		Log.i("API", "EID = "+id);
		Log.i("API", "ON CHECK");
		
		
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		Log.i("ConnMain", "projectId = " + projectId);
		if(projectId.equals("null"))
		{
			Log.i("ConnMain", "project id null");
			tmpID = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
			readEID = true;
			return;
		}
		
	    ScanActivity.client.getBeacon(new okhttp3.Callback() 
	    {

	        @Override
	        public void onFailure(Call call, IOException e) 
	        {
	            Log.i("FAILIURE", "TEST" + e.toString());
	            tmpID = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	            readEID = true;
	        }

	        @Override
	        public void onResponse(Call call, final Response response) throws IOException 
	        {
	            String res = response.body().string();
	            Log.i("RESPONSE", res);
	            JSONObject jres;
	            try 
	            {
	            	jres = new JSONObject(res);
	                String idEID = jres.getString("beaconName");
	                tmpID = idEID.replace("beacons/3!", "");
	                readEID = true;
	            }
	            catch(Exception e)
	            {
	            	Log.i("EXCEPTION PARSING JSON",e.toString());
	            	tmpID = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	            	readEID = true;
	            }
	        }
	    },"beacons/4!"+id,projectId);
	}
	
	/**
	 * Looks up a slot's registration status, using "beacons/3!" plus the id for Eddystone UID and
	 * "beacons/1!" for other kinds. The status comes from the answer's status field, else from the
	 * error's status, else it is STATUS_READ_ERROR. readRegister is then set for the waiting
	 * reader.
	 */
	private  void checkBeaconRegister(String id, int type)
	{
		Log.i("API", "UID = "+id);
		Log.i("API", "ON CHECK");
		
		String projectId = PreferenceManager.getDefaultSharedPreferences(_instance).getString("projectId","null");
		if(projectId.equals("null"))
		{
			tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
			readRegister = true;
			return;
		}
		
		Log.i("ConnMain", "projectId = " + projectId);
		String beacon = "beacons/1!";
		if(type == ConnectionDefs.EDDYSTONE_UID)
		{
			beacon ="beacons/3!";
		}
	    ScanActivity.client.getBeacon(new okhttp3.Callback() 
	    {
	        @Override
	        public void onFailure(Call call, IOException e) 
	        {
	            Log.i("FAILIURE", "TEST" + e.toString());
	            
	            tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
	            readRegister = true;
	        }

	        @Override
	        public void onResponse(Call call, final Response response) throws IOException 
	        {
	            String res = response.body().string();
	            Log.i("RESPONSE", res);
	            JSONObject jres;
	            try 
	            {
	            	jres = new JSONObject(res);
	                String status = "";	
	                status = jres.getString("status");
	                Log.i("onResponse", status);
	                tmpStatusReg = status;
	            	readRegister = true;
	                
	            }
	            catch(Exception e1)
	            {
	            	Log.i("EXCEPTION PARSING JSON",e1.toString());
	            	
	            	String status = "";	
	            	try
	            	{
	            		jres = new JSONObject(res);
		                JSONObject jerror = jres.getJSONObject("error");
		                status = jerror.getString("status");
		                Log.i("onResponse", status);
		                tmpStatusReg = status;
		            	readRegister = true;
		                
	            	}
	            	catch(Exception e2)
	            	{
	            		tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
	            		readRegister = true;
	            	}
	            	
	                
	            }
	            
	        }
	    },beacon+id,projectId);
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connection, menu);
        
		return true;
    }
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		// Menu actions open the password, name and factory-reset dialogs, and each dialog checks
		// its own preconditions.
		switch(item.getItemId())
		{
			case R.id.action_change_pass:
				showSetNewPassDialog();
				return true;
		
				case R.id.action_change_devname:
					showChangeDevNameDialog();
					return true;

			case R.id.action_factory_reset:
				showFactoryResetDialog();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		// Same three choices as the toolbar back icon. hasChanges is cleared, so the next Back
		// does not ask again unless onResume finds changes.
		if(hasChanges)
		{
			hasChanges = false;
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		    alertDialog.setTitle("Warning!");
		    alertDialog.setMessage("You have modified the beacon's configuration!\n\nWould you like to apply changes?\n");
		    
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save &\nDisconnect", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which) 
		        { 
		            dialog.dismiss();
		            disconnect = true;
		            connDialog.setMessage("Writing Eddystone configuration...");
		        	connDialog.show();
		        	error_write = ConnectionDefs.WRITE_ERROR;
				    show_dialog = true;
			    	writeNewConfig = new Thread(writeNewConfigThread);
			    	writeNewConfig.start();
		            
		        }
		        
		        
		    });
		    
		    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Save", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		            disconnect = false;
		            connDialog.setMessage("Writing Eddystone configuration...");
		        	connDialog.show();
		        	error_write = ConnectionDefs.WRITE_ERROR;
				    show_dialog = true;
			    	writeNewConfig = new Thread(writeNewConfigThread);
			    	writeNewConfig.start();
		        }
		    });
		    
		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Don't save &\nDisconnect", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		            disconnect = true;
		    		closeDis();
		        }
		    });
		    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() 
		    {
		    	  @Override
		    	  public void onShow(DialogInterface dialog) 
		    	  {
		    		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(13);
		    	    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(13);
		    	    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(13);
		    	  }
		    });
		    alertDialog.show();
		}
		else
		{
			// No changes: the session closes right away.
			disconnect = true;
			closeDis();
		}
		hasChanges = false;	
	}

}
