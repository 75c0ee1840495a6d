/*
 * Lets the user edit a beacon's connectable schedule and daily advertising window, which are kept
 * as hex strings in ConnectionMainActivity.newValues. onCreate finds the views and attaches the
 * switch listeners, then checkInitValues turns the stored hex back into switch states and decimal
 * text, and a three-step tutorial chain starts. Leaving through the toolbar icon or the back key
 * runs checkConfig, which checks the fields and writes new hex strings; if any check fails it
 * shows a toast and the screen stays open. The two buttons each write one byte to
 * ConnectionMainActivity.chars index 13 on a background thread, then poll the shared writeOK and
 * isConnected flags until the write is confirmed or the link drops.
 */
package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Calendar;

public class GlobalConfigActivity extends AppCompatActivity {

    /* Toolbar */
    TextView actionBarTitle;
    ImageView actionBarBackBtn;
    /**
     * Set to the current activity in onCreate, so code outside this class can reach it without
     * holding a reference.
     */
    public static Activity instance;

    /* Dialog */
    ProgressDialog conDialog;
    /**
     * Each holds the thread started by the most recent click; a new Thread is built per click
     * because a Java thread can only be started once.
     */
    Thread disRelockThread;
    Thread lockDisThread;

    /* Views */
    TextView periodTtl, windowTtl, advonTtl, advoffTtl;
    EditText periodET, windowET, advonET, advoffET;
    Switch windowSw, advSw, nonConnSw;
    LinearLayout disRelockBtn, lockDisBtn;
    RelativeLayout windowLayout, advertisingLayout;
    TextView disRelockTV, lockDisTV;

    /**
     * True while checkInitValues may set nonConnSw programmatically. The nonConnSw listener then
     * skips its warning dialog and clears this flag; onCreate clears it after checkInitValues.
     */
    boolean fromInit = false;

    /**
     * The order matters: initLayout must find the views and attach the listeners before
     * checkInitValues calls setChecked, because those calls fire the listeners that enable or dim
     * windowLayout and clear nonConnSw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_config);

        /* Static reference */
        instance = this;

        /* Dialog */
        conDialog = new ProgressDialog(this);

        /* Toolbar */
        initToolbar();

        /* Views */
        initLayout();

        /* UI config */
        fromInit = true;

        checkInitValues();
        // Cleared here too, in case checkInitValues left nonConnSw off and its listener never ran.
        fromInit = false;

        // Starts the tutorial chain; each step starts the next from its onShowcaseViewDidHide
        // callback.
        showTut1();
    }

    // Connectable period tutorial
    private void showTut1() {
        try {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            float density = getResources().getDisplayMetrics().density;
            // Turns 16 dp into pixels for the button margin, e.g. density 2.0 gives 32 px;
            // intValue drops any fraction.
            final int px = Float.valueOf(16.0f * density).intValue();
            params.setMargins(px, px, px, px);

            ViewTarget target = new ViewTarget(windowLayout.getId(), this);
            // singleShot gives each step its own id (8, 9, 10), so the library shows that step
            // only once per id.
            ShowcaseView sv = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .singleShot(8)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("CONNECTABLE PERIOD")
                    .setContentText("Enable/Disable and configure a connectable window every T period")
                    .build();
            sv.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                // Moves on to the advertising step only after this view has fully hidden, so two
                // showcase overlays never appear together.
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    showTut2();
                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                }
            });
            sv.setButtonPosition(params);
            sv.setButtonText("OK");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Advertising period tutorial
    private void showTut2() {
        try {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            float density = getResources().getDisplayMetrics().density;
            final int px = Float.valueOf(16.0f * density).intValue();
            params.setMargins(px, px, px, px);

            ViewTarget target = new ViewTarget(advertisingLayout.getId(), this);
            ShowcaseView sv = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("ADVERTISING PERIOD")
                    .singleShot(9)
                    .setContentText("Enable/Disable and configure a window period during the day (0h-23h) where the beacon will be advetising.")
                    .build();
            sv.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    showTut3();
                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                }
            });
            sv.setButtonPosition(params);
            sv.setButtonText("OK");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Save info tutorial
    private void showTut3() {
        try {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            float density = getResources().getDisplayMetrics().density;
            final int px = Float.valueOf(16.0f * density).intValue();
            params.setMargins(px, px, px, px);

            // The last step points at the toolbar back icon, because leaving through it is what
            // runs checkConfig and stores the values.
            ViewTarget target = new ViewTarget(actionBarBackBtn.getId(), this);
            ShowcaseView sv = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("SAVE")
                    .singleShot(10)
                    .setContentText("All the changes will be applied when you disconnect from the beacon.")
                    .build();
            sv.setButtonPosition(params);
            sv.setButtonText("DONE");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the form and writes the results as hex strings into ConnectionMainActivity.newValues,
     * returning false (after a toast) at the first failed check. Values stored by earlier steps
     * stay in newValues when a later step fails. The caller finishes the activity only on true.
     */
    private boolean checkConfig() {

        // NON CONNECTABLE OPTION
        if (nonConnSw.isChecked()) {
            // Six f digits in both fields mark the non-connectable mode, the same pattern
            // checkInitValues reads back.
            ConnectionMainActivity.newValues.set(ConnectionDefs.CONN_PERIOD, "ffffff");
            ConnectionMainActivity.newValues.set(ConnectionDefs.CONN_WINDOW, "ffffff");
        } else {
            // CUSTOM CONNECTABLE PERIOD
            if (windowSw.isChecked()) {
                // Connectable window
                if (windowET.getText() != null && windowET.getText().length() > 0 && Integer.parseInt(windowET.getText().toString()) > 9 && Integer.parseInt(windowET.getText().toString()) < 86401) {
                    // Window seconds must be 10..86400; the value becomes six hex digits, e.g. 30
                    // gives "1e", padded to "00001e".
                    String hex = Integer.toHexString(Integer.parseInt(windowET.getText().toString()));
                    while (hex.length() < 6) hex = "0" + hex;
                    ConnectionMainActivity.newValues.set(ConnectionDefs.CONN_WINDOW, hex);
                } else {
                    Toast.makeText(this, "Connectable window value must be between 10 and 86.400 seconds!", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Connectable period
                if (periodET.getText() != null && periodET.getText().length() > 0 && Integer.parseInt(periodET.getText().toString()) > 9 && Integer.parseInt(periodET.getText().toString()) < 86401) {
                    // The period must be strictly greater than the window, so period 60 with
                    // window 60 is refused.
                    if (Integer.parseInt(periodET.getText().toString()) <= Integer.parseInt(windowET.getText().toString())) {
                        Toast.makeText(this, "Connectable period value must be greater than Connectable Window!", Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        String hex = Integer.toHexString(Integer.parseInt(periodET.getText().toString()));
                        while (hex.length() < 6) hex = "0" + hex;
                        ConnectionMainActivity.newValues.set(ConnectionDefs.CONN_PERIOD, hex);
                    }
                } else {
                    Toast.makeText(this, "Connectable period value must be between 10 and 86.400 seconds!", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // ALWAYS CONNECTABLE
            else {
                // All-zero period and window mark the always-connectable mode, the case
                // checkInitValues shows with both switches off.
                ConnectionMainActivity.newValues.set(ConnectionDefs.CONN_PERIOD, "000000");
                ConnectionMainActivity.newValues.set(ConnectionDefs.CONN_WINDOW, "000000");
            }
        }

        // ADVERTISING PERIOD
        if (advSw.isChecked()) {
            // Advertising ON
            if (advonET.getText() != null && advonET.getText().length() > 0 && Integer.parseInt(advonET.getText().toString()) >= 0 && Integer.parseInt(advonET.getText().toString()) < 24) {
                // Hours 0..23 fit in two hex digits, e.g. 9 gives "09" and 23 gives "17".
                String hex = Integer.toHexString(Integer.parseInt(advonET.getText().toString()));
                while (hex.length() < 2) hex = "0" + hex;
                ConnectionMainActivity.newValues.set(ConnectionDefs.ON_HOUR, hex);
            } else {
                Toast.makeText(this, "Advertising ON value must be between 0 and 23 hours!", Toast.LENGTH_LONG).show();
                return false;
            }

            // Advertising OFF
            if (advoffET.getText() != null && advoffET.getText().length() > 0 && Integer.parseInt(advoffET.getText().toString()) >= 0 && Integer.parseInt(advoffET.getText().toString()) < 24) {
                String hex = Integer.toHexString(Integer.parseInt(advoffET.getText().toString()));
                while (hex.length() < 2) hex = "0" + hex;
                ConnectionMainActivity.newValues.set(ConnectionDefs.OFF_HOUR, hex);
            } else {
                Toast.makeText(this, "Advertising OFF value must be between 0 and 23 hours!", Toast.LENGTH_LONG).show();
                return false;
            }

            // Measures the on/off gap both ways around the clock; the two spans always add up to
            // 24, so this passes only when each is between 7 and 17 hours. Example: on 8, off 20
            // gives 12 and 12, which passes; on 2, off 22 gives 20 and 4, which fails. Equal hours
            // give 0 and 24 and always fail.
            if (Integer.parseInt(advonET.getText().toString()) > Integer.parseInt(advoffET.getText().toString())) {
                if (Integer.parseInt(advonET.getText().toString()) - Integer.parseInt(advoffET.getText().toString()) > 17 ||
                        (24 - Integer.parseInt(advonET.getText().toString()) + Integer.parseInt(advoffET.getText().toString())) > 17) {
                    Toast.makeText(this, "Difference between Advertising ON and Advertising OFF must be lower than 17 hours!", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                if (Integer.parseInt(advoffET.getText().toString()) - Integer.parseInt(advonET.getText().toString()) > 17 ||
                        (24 - Integer.parseInt(advoffET.getText().toString()) + Integer.parseInt(advonET.getText().toString())) > 17) {
                    Toast.makeText(this, "Difference between Advertising ON and Advertising OFF must be lower than 17 hours!", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // Actual time value
            if (!ConnectionMainActivity.newValues.get(ConnectionDefs.ON_HOUR).equals(ConnectionMainActivity.allValues.get(ConnectionDefs.ON_HOUR)) ||
                    !ConnectionMainActivity.newValues.get(ConnectionDefs.OFF_HOUR).equals(ConnectionMainActivity.allValues.get(ConnectionDefs.OFF_HOUR))) {
                // The clock time is stored only when the on or off hour differs from the value in
                // ConnectionMainActivity.allValues; otherwise ACT_HOUR keeps what newValues
                // already holds.
                Log.i("global", "is different");
                String actualTime = "";
                // Minutes since midnight as four hex digits, e.g. 14:35 gives 875, which is "36b",
                // padded to "036b". The two Calendar.getInstance calls read the clock separately.
                int minutes = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60;
                minutes = minutes + Calendar.getInstance().get(Calendar.MINUTE);
                actualTime = Integer.toHexString(minutes);
                while (actualTime.length() < 4) actualTime = "0" + actualTime;
                ConnectionMainActivity.newValues.set(ConnectionDefs.ACT_HOUR, actualTime);
            }
        } else {
            // All-zero ACT_HOUR, ON_HOUR and OFF_HOUR are the pattern checkInitValues reads as
            // advertising switched off.
            ConnectionMainActivity.newValues.set(ConnectionDefs.ACT_HOUR, "0000");
            ConnectionMainActivity.newValues.set(ConnectionDefs.ON_HOUR, "00");
            ConnectionMainActivity.newValues.set(ConnectionDefs.OFF_HOUR, "00");
        }

        // Reached only when every enabled section passed its checks.
        return true;
    }

    /**
     * Reads the string as pairs of hex digits and turns each pair into one char, e.g. "4869" gives
     * "Hi". An odd length makes the last substring run past the end and throw.
     */
    public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }

        return output.toString();
    }

    /**
     * Sets up the switches and fields from the hex in newValues, using the same markers
     * checkConfig writes: all zeros for always connectable, all f's for non-connectable, anything
     * else for a custom period and window. Advertising is shown as off only when all three time
     * fields are zero.
     */
    private void checkInitValues() {
        // CONNECTABLE
        if (ConnectionMainActivity.newValues.get(ConnectionDefs.CONN_PERIOD).equals("000000") && ConnectionMainActivity.newValues.get(ConnectionDefs.CONN_WINDOW).equals("000000")) {
            // setChecked fires a listener only when the state changes, so on a fresh layout these
            // calls may do nothing, and fromInit is then cleared in onCreate.
            windowSw.setChecked(false);
            nonConnSw.setChecked(false);
            setLayoutEnabledDisabled(windowLayout, false);
        } else {
            // NON-CONNECTABLE
            if (ConnectionMainActivity.newValues.get(ConnectionDefs.CONN_PERIOD).equals("ffffff") && ConnectionMainActivity.newValues.get(ConnectionDefs.CONN_WINDOW).equals("ffffff")) {
                // This fires the nonConnSw listener while fromInit is true, so the warning dialog
                // is skipped and the flag is cleared.
                nonConnSw.setChecked(true);
                windowSw.setChecked(false);
                setLayoutEnabledDisabled(windowLayout, false);
            } else {
                setLayoutEnabledDisabled(windowLayout, true);
                nonConnSw.setChecked(false);
                // Checking windowSw fires its listener, which also unchecks nonConnSw and enables
                // windowLayout.
                windowSw.setChecked(true);
                // Hex back to decimal seconds for editing, e.g. "00001e" shows as 30.
                periodET.setText("" + Integer.parseInt(ConnectionMainActivity.newValues.get(ConnectionDefs.CONN_PERIOD), 16));
                windowET.setText("" + Integer.parseInt(ConnectionMainActivity.newValues.get(ConnectionDefs.CONN_WINDOW), 16));
            }
        }

        // ADVERTISING
        if (ConnectionMainActivity.newValues.get(ConnectionDefs.ACT_HOUR).equals("0000") && ConnectionMainActivity.newValues.get(ConnectionDefs.ON_HOUR).equals("00") && ConnectionMainActivity.newValues.get(ConnectionDefs.OFF_HOUR).equals("00")) {
            advSw.setChecked(false);
            setLayoutEnabledDisabled(advertisingLayout, false);
        } else {
            setLayoutEnabledDisabled(advertisingLayout, true);
            advSw.setChecked(true);

            // The hours go back from hex to decimal, e.g. "17" shows as 23. ACT_HOUR is not shown;
            // only checkConfig rewrites it.
            advonET.setText("" + Integer.parseInt(ConnectionMainActivity.newValues.get(ConnectionDefs.ON_HOUR), 16));
            advoffET.setText("" + Integer.parseInt(ConnectionMainActivity.newValues.get(ConnectionDefs.OFF_HOUR), 16));
        }
    }

    /**
     * Finds the views, sets their fonts and attaches the click and switch listeners. The switch
     * listeners keep windowLayout and advertisingLayout enabled or dimmed to match their switches.
     */
    private void initLayout() {
        periodTtl = (TextView) findViewById(R.id.periodTitle);
        windowTtl = (TextView) findViewById(R.id.windowTitle);
        advonTtl = (TextView) findViewById(R.id.advonTitle);
        advoffTtl = (TextView) findViewById(R.id.advoffTitle);

        periodET = (EditText) findViewById(R.id.periodET);
        windowET = (EditText) findViewById(R.id.windowET);
        advonET = (EditText) findViewById(R.id.advonET);
        advoffET = (EditText) findViewById(R.id.advoffET);

        windowSw = (Switch) findViewById(R.id.windowSwitch);
        advSw = (Switch) findViewById(R.id.advSwitch);
        nonConnSw = (Switch) findViewById(R.id.nonConnSwitch);

        windowLayout = (RelativeLayout) findViewById(R.id.windowLayout);
        advertisingLayout = (RelativeLayout) findViewById(R.id.advLayout);

        // Typeface.createFromAsset builds a new Typeface on each call, one per view here.
        periodTtl.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        windowTtl.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        advonTtl.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        advoffTtl.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

        periodET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        windowET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        advonET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        advoffET.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

        windowSw.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        advSw.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        nonConnSw.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

        disRelockBtn = (LinearLayout) findViewById(R.id.disRelockBtn);
        lockDisBtn = (LinearLayout) findViewById(R.id.lockDisBtn);

        disRelockTV = (TextView) findViewById(R.id.disRelockTV);
        lockDisTV = (TextView) findViewById(R.id.lockDisTV);

        disRelockTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        lockDisTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

        // The relock button is shown only when ConnectionMainActivity.lockStateInt equals 1; the
        // relock thread hides it again after a confirmed write.
        if(ConnectionMainActivity.lockStateInt == 1){
            disRelockBtn.setVisibility(View.VISIBLE);
        }else{
            disRelockBtn.setVisibility(View.GONE);
        }

        disRelockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps the field in a new Thread: a Thread is a Runnable, so starting this one
                // runs the field's run(), which calls the inner Runnable. The field thread itself
                // is never started.
                disRelockThread = new Thread(disRelockThreadMethod);
                disRelockThread.start();
            }
        });

        lockDisBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock write starts only after the user taps YES; the dialog cannot be
                // cancelled, so one of the two buttons must be tapped.
                AlertDialog alertDialog = new AlertDialog.Builder(GlobalConfigActivity.this).create();
                alertDialog.setTitle("Warning!");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("The device will be locked with the previous password! \n\nAre you sure you want to continue?");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                lockDisThread = new Thread(lockDisThreadMethod);
                                lockDisThread.start();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });

        //Non-connectable checked listener
        nonConnSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning non-connectable on turns the custom window off and dims it; turning it
                // off leaves windowLayout as it is.
                if (isChecked) {
                    setLayoutEnabledDisabled(windowLayout, false);
                    windowSw.setChecked(false);

                    if(!fromInit) {
                        AlertDialog alertDialog = new AlertDialog.Builder(GlobalConfigActivity.this).create();
                        alertDialog.setTitle("Warning!");
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("Enabling this option will turn the device unconnectable!" +
                                "\n\nTo be able to connect again you will need to reinsert the battery to enable a 30 seconds connectable window!");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "I UNDERSTAND",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }else{
                        // Clearing the flag here means only the first programmatic check during
                        // setup skips the dialog; later user taps always show it.
                        fromInit = false;
                    }
                }
            }
        });

        //Connectable window checked listener
        windowSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the two modes exclusive: checking the custom window unchecks
                // non-connectable, whose listener does nothing on false.
                if(isChecked){
                    nonConnSw.setChecked(false);
                }
                setLayoutEnabledDisabled(windowLayout, isChecked);
            }
        });

        //Advertising checked listener
        advSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only dims or enables the fields; checkConfig reads advSw itself to choose
                // between the entered hours and the all-zero values.
                setLayoutEnabledDisabled(advertisingLayout, isChecked);
            }
        });
    }

    /**
     * Dims the layout to 60% alpha or restores it, and enables or disables only its direct
     * children. Views nested inside a child ViewGroup keep their own state, because setEnabled on
     * a group does not reach its descendants.
     */
    private void setLayoutEnabledDisabled(RelativeLayout rel, boolean enabled) {
        int i;

        if (enabled) {
            rel.setAlpha(1.0f);
            for (i = 0; i < rel.getChildCount(); i++) {
                rel.getChildAt(i).setEnabled(true);
            }
        } else {
            rel.setAlpha(0.6f);
            for (i = 0; i < rel.getChildCount(); i++) {
                rel.getChildAt(i).setEnabled(false);
            }
        }
    }

    /**
     * A Thread used only as a Runnable for the thread created in the relock click handler. It
     * writes the byte "02", waits for the write to be confirmed, then hides the relock button.
     */
    private Thread disRelockThreadMethod = new Thread(new Runnable() {
        @Override
        public void run() {
            // Show dialog
            runOnUiThread(new Runnable() {
                public void run() {
                    conDialog.setCancelable(false);
                    conDialog.setTitle("Please wait...");
                    conDialog.setMessage("Changing relock state...");
                    conDialog.show();
                }
            });

            // The characteristic at index 13 of ConnectionMainActivity.chars is the one both the
            // relock and lock writes use.
            BluetoothGattCharacteristic c = ConnectionMainActivity.chars.get(13);
            c.setValue(ConnectionMainActivity.hexStringToByteArray("02"));
            ConnectionMainActivity.mBluetoothGatt.writeCharacteristic(c);

            try {
                // Polls every 10 ms until the write callback sets writeOK. The loop also ends when
                // the thread is interrupted or the connection is closed (a refused write or a lost link).
                while (!ConnectionMainActivity.writeOK) {
                    if (!ConnectionMainActivity.isConnected) throw new InterruptedException();
                    Log.i("RELOCK", "WAITING... " + ConnectionMainActivity.writeOK);
                    Thread.sleep(10);
                }

                Log.i("RELOCK", "WRITE DONE!");

                // The flag is shared, so it is reset at once; otherwise the next write's wait loop
                // would see the old true and stop waiting before its own confirmation.
                ConnectionMainActivity.writeOK = false;

                // Adds a one-second pause after the confirmed write while the progress dialog is
                // still shown.
                Thread.sleep(1000);
            } catch (Exception ex) {
                Log.i("EX", "ERROR PARSING VALUE");
                ConnectionMainActivity.closeDis();
                return;
            }

            // View visibility must change on the UI thread, so the hide is posted there.
            runOnUiThread(new Runnable() {
                public void run() {
                    disRelockBtn.setVisibility(View.GONE);
                }
            });

            conDialog.dismiss();
        }
    });

    /**
     * Same flow as the relock runnable, but it writes "00" and then calls closeDis once the write
     * is confirmed, so the session always ends on both the success and the failure path.
     */
    private Thread lockDisThreadMethod = new Thread(new Runnable() {
        @Override
        public void run() {
            // Show dialog
            runOnUiThread(new Runnable() {
                public void run() {
                    conDialog.setCancelable(false);
                    conDialog.setTitle("Please wait...");
                    conDialog.setMessage("Locking device...");
                    conDialog.show();
                }
            });

            BluetoothGattCharacteristic c = ConnectionMainActivity.chars.get(13);
            c.setValue(ConnectionMainActivity.hexStringToByteArray("00"));
            ConnectionMainActivity.mBluetoothGatt.writeCharacteristic(c);

            try {
                while (!ConnectionMainActivity.writeOK) {
                    if (!ConnectionMainActivity.isConnected) throw new InterruptedException();
                    Log.i("LOCKING", "WAITING... " + ConnectionMainActivity.writeOK);
                    Thread.sleep(10);
                }

                Log.i("LOCKING", "WRITE DONE!");

                ConnectionMainActivity.writeOK = false;

                Thread.sleep(1000);
            } catch (Exception ex) {
                Log.i("EX", "ERROR PARSING VALUE");
                ConnectionMainActivity.closeDis();
                return;
            }

            // The dialog is dismissed before closeDis so it does not stay on screen after the
            // connection is closed.
            conDialog.dismiss();

            ConnectionMainActivity.closeDis();
        }
    });

    /**
     * Sets the toolbar as the action bar, shows the device name and address as a two-line title,
     * and makes the back icon run the same save check as the back key.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Title
        actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);

        // Back button
        actionBarBackBtn = (ImageView) findViewById(R.id.actionBarBackIcon);

        // Title
        String itemName = ConnectionMainActivity.dev.getName();
        String itemMac = ConnectionMainActivity.dev.getAddress();
        // Name and address are joined by a newline that the spans below use as the split point; a
        // null name would appear as the text "null".
        SpannableString ss1 = new SpannableString(itemName + "\n" + itemMac);
        // The first line (the name) gets the bold font and 1.2x size, the second line (the
        // address) the light font and 0.8x size, and one colour covers both.
        ss1.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, ss1.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), ss1.toString().indexOf("\n") + 1, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(1.2f), 0, ss1.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new RelativeSizeSpan(0.8f), ss1.toString().indexOf("\n") + 1, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitle.setText(ss1);
        // Back button
        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity closes only when checkConfig accepts every field, so invalid input
                // keeps the user here with the toast showing.
                if (checkConfig()) {
                    finish();
                }
            }
        });
    }

    /**
     * The back key uses the same check as the toolbar icon, so the activity cannot be left with
     * invalid values.
     */
    @Override
    public void onBackPressed() {
        if (checkConfig()) {
            finish();
        }
    }
}
