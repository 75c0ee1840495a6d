package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.animations.ExpandCollapseAnimation;
import com.obvetor.ibks_config_tool.dfu.DfuActivity;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionMainActivity extends AppCompatActivity {

    //Bluetooth variables
    public static BluetoothGatt mBluetoothGatt;
    static ProgressDialog connDialog;

    //Threads
    static Thread startConnection;
    static Thread readDeviceInfo;
    static Thread checkPass;
    static Thread readAllChars;
    static Thread writeNewConfig;
    static Thread readGlobalServices;

    //Interface variables
    static TextView changes, devInfo;
    static RelativeLayout eddBtn, ibksBtn, globalBtn, cardBtn;
    static RelativeLayout eddExpanded, ibksExpanded, globalExpanded, cardExpanded;
    static TextView eddTitle, ibksTitle, globalTitle, cardTitle;
    static TextView eddDesc, ibksDesc, globalDesc, cardDesc;
    static ImageView eddDD, ibksDD, globalDD, cardDD;
    static String error_write_str = "";

    //Utils
    public static List<String> newValues;
    static List<String> allValues;
    static List<BluetoothGattCharacteristic> chars = new ArrayList<>();
    static Map<String, String> txxx;
    /**
     * Holds at most 5 GATT connections kept across restarts; indmBGatt is how many are filled.
     */
    public static BluetoothGatt[] mBluetoothGatt_arr;
    static int error_write = ConnectionDefs.WRITE_OK;
    static int indmBGatt = 0;
    public static boolean isnrf52 = false;
    public static boolean iscardbeacon = false;
    public static boolean isplus10 = false;

    //Booleans
    static boolean show_dialog = false;
    /**
     * Guards closeDis against running twice while its result dialog is open.
     */
    static boolean isInDialog = false;
    static boolean fromButton = false;
    static boolean isConnected = false;
    /**
     * When false, a successful write restarts the screen and keeps the connection; when true, the
     * screen closes and disconnects.
     */
    static boolean disconnect = true;
    private static String actualPasswordTmp = "";

    String[] listregister;
    RotateAnimation rotateanticlock, rotateclock;
    boolean eddShown = false, ibksShown = false, globalShown = false, cardShown = false;
    String adv = "null";
    static Activity _instance;
    boolean hasChanges = false;
    String tempIDEID = "";
    int tempRotation = 0;

    /**
     * Runs on an OkHttp thread and only logs, so it touches no views.
     */
    okhttp3.Callback createAttachmentCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.i("EID", "Error creating attachment " + e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read once, before the success check, so both branches can log it.
            String body = response.body().string();
            if (response.isSuccessful()) {
                try {
                    // The parsed object is discarded; parsing only confirms that the reply is
                    // valid JSON before success is logged.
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
     * Ends the session: stops the worker threads, may disconnect, then shows the write result or
     * closes the screen. Setting isInDialog at once makes any second call a no-op until the result
     * dialog's OK is pressed or the screen finishes.
     */
    public static void closeDis() {
        if (!isInDialog) {
            actualPasswordTmp = "";
            isInDialog = true;
            // Both lists are swapped for empty ones, so the change check in onResume sees fewer
            // than 38 entries and skips the comparison.
            allValues = null;
            newValues = null;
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
            // Only a live connection is dropped, and only when no restart was asked for; the
            // connections kept by restartActivity are dropped first, then the current one, and the
            // counter goes back to zero.
            if (isConnected && disconnect) {
                for (int i = 0; i < indmBGatt; i++) {
                    mBluetoothGatt_arr[i].disconnect();
                }
                mBluetoothGatt.disconnect();
                indmBGatt = 0;
            }
            _instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cardBtn.setVisibility(View.GONE);
                }
            });
            // View and dialog work is posted to the UI thread because this static method may be
            // called from a worker thread.
            if (show_dialog) {
                _instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show_dialog = false;
                        AlertDialog dialog = new AlertDialog.Builder(_instance).create();
                        dialog.setCancelable(false);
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
                            // Any error forces disconnect back to true, so OK on an error dialog
                            // always finishes the screen instead of restarting it.
                            error_write_str = "";
                            disconnect = true;
                        }
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                di.dismiss();
                                // On success with disconnect cleared, the screen is rebuilt and
                                // the connection is kept rather than closed.
                                if (disconnect) {
                                    _instance.finish();
                                } else {
                                    disconnect = true;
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
     * disconnect it later. After 5 stored connections the screen finishes instead of restarting.
     */
    public static void restartActivity() {
        if (mBluetoothGatt_arr == null) {
            mBluetoothGatt_arr = new BluetoothGatt[5];
        }
        //Keep the previous connection so it can be closed later
        if (indmBGatt >= 5) {
            _instance.finish();
        } else {
            mBluetoothGatt_arr[indmBGatt] = mBluetoothGatt;
            indmBGatt++;
            // recreate runs onCreate again, which rebinds the static views and starts a new
            // connection attempt.
            _instance.recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        changes = (TextView) findViewById(R.id.changes);
        changes.setVisibility(View.GONE);
        hasChanges = false;
        // Only the first 38 values are compared, or 39 when exactly 35 characteristics were read.
        // Every index is checked and logged, so all differences show up in the log, not just the
        // first.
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
        _instance = this;

        //Tx power register values and their readable text
        txxx = new HashMap<>();
        // Keys are the register byte in hex read as a signed value, e.g. "d8" = 0xD8 = 216 - 256 =
        // -40, and "0a" = +10.
        txxx.put("d8", "-40 dB");
        txxx.put("e2", "-30 dB");
        txxx.put("ec", "-20 dB");
        txxx.put("f0", "-16 dB");
        txxx.put("f4", "-12 dB");
        txxx.put("f8", "-8 dB");
        txxx.put("fc", "-4 dB");
        txxx.put("00", "0 dB");
        txxx.put("03", "+3 dB");
        txxx.put("04", "+4 dB");
        txxx.put("de", "-34 dB");
        txxx.put("f2", "-14 dB");
        txxx.put("f6", "-10 dB");
        txxx.put("fa", "-6 dB");
        txxx.put("fe", "-2 dB");
        txxx.put("02", "+2 dB");
        txxx.put("06", "+6 dB");
        txxx.put("09", "+9 dB");
        txxx.put("0a", "+10 dB");

        // All 6 register slots start as STATUS_NOT_UID.
        listregister = new String[6];
        for (int indrgiser = 0; indrgiser < 6; indrgiser++) {
            listregister[indrgiser] = ConnectionDefs.STATUS_NOT_UID;
        }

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

        // These statics outlive the activity, so they are reset on every creation, including after
        // recreate.
        iscardbeacon = false;
        isnrf52 = false;
        isplus10 = false;

        //Button listeners
        eddExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        SpannableString ss = new SpannableString("DEVICE NAME: \nFIRMWARE VER: \nHARDWARE VER: \nMANUFACTURER: \nSN: ");
        // Span ends are exclusive: "DEVICE NAME:" is 12 characters, so 0..12 bolds the label
        // without the trailing space.
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 14 covers "FIRMWARE VER: " including its trailing space. The same length fits "HARDWARE
        // VER: " and "MANUFACTURER: ".
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("FIRM"), ss.toString().indexOf("FIRM") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("HARD"), ss.toString().indexOf("HARD") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("MAN"), ss.toString().indexOf("MAN") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 3 covers only "SN:", which is the last label and has just one trailing space.
        ss.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), ss.toString().indexOf("SN:"), ss.toString().indexOf("SN:") + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        devInfo.setText(ss);

        eddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wrap-content height is measured before the animation is built. Mode 1 is
                // used to collapse and mode 0 to expand, in step with eddShown; the other three
                // sections follow the same pattern.
                ExpandCollapseAnimation.setHeightForWrapContent(ConnectionMainActivity.this, eddExpanded);
                ExpandCollapseAnimation animation;
                if (eddShown) {
                    animation = new ExpandCollapseAnimation(eddExpanded, 200, 1);
                    eddDD.startAnimation(rotateanticlock);
                    eddShown = false;
                } else {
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
        // The dialog cannot be dismissed by back or by tapping outside, so Cancel is the only way
        // out, and it goes through closeDis to stop the threads and disconnect.
        connDialog.setCancelable(false);
        connDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int id) {
                di.dismiss();
                closeDis();
            }
        });
        Log.i("ADV STRING", adv);

        //Advertising data starting with these prefixes means the device is in DFU mode
        if (adv.substring(0, 4).equals("0909") || (adv.length() >= 10 && adv.substring(0, 10).equals("0201060302"))) {
            // YES hands the device to DfuActivity and finishes this screen; NO ends the session
            // through closeDis. Neither path starts a connection.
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
            // The progress dialog is shown before the connection thread starts, so it is already
            // visible when that thread begins.
            connDialog.show();
            startConnection = new Thread(startConnectionThread);
            startConnection.start();
        }
    }
}
