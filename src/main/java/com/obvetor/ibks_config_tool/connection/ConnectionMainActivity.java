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

import androidx.appcompat.app.AppCompatActivity;
import com.obvetor.ibks_config_tool.dfu.DfuActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConnectionMainActivity extends AppCompatActivity {
    /**
     * Must be set before the connection thread runs, because connectGatt is called on it.
     */
    public static BluetoothDevice dev;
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
    static Thread updateThread;
    //If error writing, and the type of error
    static int error_write=ConnectionDefs.WRITE_OK;
    static String error_write_str="";
    //To show dialog or not if error writing
    static boolean show_dialog=false;
    static boolean isInDialog=false;
    static boolean readOK=false;
    public static boolean writeOK=false;
    static boolean readEID=false;
    static boolean getKeys=false;
    static boolean registerEID=false;
    static boolean updateinvalidFW=false;

    boolean eddShown=false;
    boolean ibksShown=false;
    boolean globalShown=false;
    boolean cardShown=false;

    String adv="null";

    private static final String TAG = "ConnectionMainActivity";
    RotateAnimation rotateclock;
    RotateAnimation rotateanticlock;

    public static BluetoothGatt mBluetoothGatt;

    public static BluetoothGatt[] mBluetoothGatt_arr;

    BluetoothGattCharacteristic updateChar=null;

    int FW_YEAR = 2016;
    int FW_MONTH = 12;
    int FW_DAY = 13;
    int FW52_YEAR = 2019;
    int FW52_MONTH = 4;
    int FW52_DAY = 12;
    String FW_DEV_UPDATE = ConnectionDefs.ALL_DEV;

    String NO_UPDATE_FW="EDSTEID52 V2.2017.12.11.1";

    static Thread startConnection;
    public static int lockStateInt;

    boolean update_FW;
    private Beacon beacon;
    boolean hasChanges=false;

    // Sub Progress Dialog spinner
    static ProgressDialog connDialog;

    static String capabilities;
    static String hardv;
    static String firmv;
    static String manuf;
    static String serial;
    static String devName;
    String newDevName;
    String newPass;
    static TextView devInfo;
    static TextView changes;
    static ImageView actionBarBackBtn;
    static TextView actionBarTitle;

    static Thread writeNewConfig;
    static Thread readGlobalServices;
    static Thread readAllChars;
    static Thread readDeviceInfo;
    static Thread checkPass;

    static Thread endDialogThread;

    static List<String> allValues;
    public static List<String> newValues;
    static Map<String, String> txxx;

    static List<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
    private static String serviceEcdhPublicKey="";
    private static String beaconEcdhPublicKey="";
    public static boolean isnrf52=false;
    public static boolean iscardbeacon=false;
    public static boolean isplus10=false;

    private static String clockValue;
    static boolean active=false;

    static Activity _instance;

    private static String EID;

    static boolean disconnect = true;

    private static String actualPasswordTmp = "";
    static String tmpID="";
    static String tmpStatusReg="";

    String[] listregister;
    static boolean readRegister=false;

    static boolean fromButton=false;

    /**
     * connectGatt is called without autoConnect, so it tries one direct connection. If it throws,
     * the exception is swallowed and mBluetoothGatt keeps its previous value.
     */
    private Thread startConnectionThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                mBluetoothGatt = dev.connectGatt(ConnectionMainActivity.this, false, mGattCallback);
            } catch (Exception e) {


            }
        }
    });


    boolean fromSetDFU=false;

    static boolean isConnected=false;

    static int indmBGatt=0;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Set on every connect, so a later disconnect shows no toast unless something
                // clears this flag first.
                fromButton =true;

                isConnected=true;
                Log.i("GATT", "CONNECTED! " + "Discovering Services...");

                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        connDialog.setMessage("Discovering services...");
                    }
                });

                // Uses the stored handle, not the callback's gatt argument. Discovery results
                // arrive in onServicesDiscovered.
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {

                        // The toast appears only for disconnects that were not expected.
                        if(!fromButton) {

                            Toast.makeText(ConnectionMainActivity.this, "DISCONNECTED!", Toast.LENGTH_SHORT).show();
                        }
                        Log.i("GATT", "DISCONNECTED");
                        isConnected=false;
                        // The device may drop the link while entering DFU before any write
                        // callback arrives. Marking the write done lets the update thread's wait
                        // loop exit.
                        if(fromSetDFU){
                            fromSetDFU=false;
                            writeOK=true;
                        }

                        closeDis();

                        // Closes any open configuration screens, since they cannot work without
                        // the link.
                        if(EddystoneConfigActivity.instance !=null)
                            EddystoneConfigActivity.instance.finish();

                        if(BeaconConfigActivity.instance !=null)
                            BeaconConfigActivity.instance.finish();

                        if(GlobalConfigActivity.instance !=null)
                            GlobalConfigActivity.instance.finish();
                    }

                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("GATT", "SERVICES DISCOVERED");
                displayGattServices(gatt.getServices());
            } else {
                Log.w("GATT", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("GATT", "YEE");

                // Worker threads poll this flag. It is only ever set here, never cleared.
                readOK=true;

            }else{

                // A failed read closes the connection. fromButton is set so the disconnect that
                // follows adds no second toast.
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
                // Polled by the update thread, which clears it once it has seen it.
                writeOK=true;

            }else{

                ConnectionMainActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        closeDis();
                        // The write-error toast is shown only during the DFU trigger.
                        if(fromSetDFU){
                            Toast.makeText(ConnectionMainActivity.this, "ERROR WRITING DEVICE!" , Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }
    };



    /**
     * Puts the beacon into firmware-update mode, then hands over to DfuActivity. Order matters:
     * the link must be closed before DFU starts. Runs on its own thread because it blocks in
     * polling loops.
     */
    private Thread updateThreadTH = new Thread(new Runnable() {
        @Override
        public void run() {

            fromSetDFU=true;

            // Characteristics whose UUID contains FFF8 take the trigger byte 0xFF; all others take
            // 0x01.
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
                // Polls every 10 ms with no timeout. It is released by a successful write callback
                // or, while fromSetDFU is set, by the disconnect callback.
                while (!writeOK) {
                    Log.i("UPDATING", "WAITING... " + readOK);
                    Thread.sleep(10);
                }

                Log.i("UPDATING", "WRITE DONE!");
                // Cleared so the next wait on writeOK does not pass on a stale success.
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
                    // isConnected is cleared on the UI thread by the disconnect callback, so this
                    // waits for the link to actually drop.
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

            // Starts DFU only after the disconnect wait and pause, then finishes this screen.
            Intent d = new Intent(ConnectionMainActivity.this, DfuActivity.class);
            d.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(d);
            finish();

        }
    });

}
