/*
 * Edits the two iBeacon slots of a connected beacon by reading and writing hex strings in the
 * shared ConnectionMainActivity.newValues list, with ConnectionMainActivity.allValues holding the
 * values from before editing. Selecting a slot loads its advertising interval, TX power code,
 * calibrated power, UUID/major/minor and extra flag into the form. Switching slots or going back
 * runs checkSlotCfig, which validates the form and writes the slot back only when every check
 * passes. Once UUID, major and minor are all complete, text watchers can query a registration
 * service through ScanActivity.client, and the reply's status drives the register check box on the
 * UI thread. Static fields let the static lookup and callback code reach the activity, its
 * selected slot and its check box, and a chain of three one-time showcase tutorials starts after
 * the form is built.
 */
package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every slot field lives at a fixed index in newValues: slot 0 uses indices 16 to 20 with its
 * registration status at 36, and slot 1 uses 21 to 25 with its status at 37.
 */
public class BeaconConfigActivity extends AppCompatActivity {

    String TAG = "BeaconConfigActivity";

    /**
     * Type of the slot on screen: 0 when advertising is on and the values are edited, 1 when it is
     * off. It is set only by paintSlotType, and checkSlotCfig reads it to choose between
     * validating the form and writing the "00" off marker.
     */
    int actualtype=0;
    /**
     * Index of the selected slot, 0 or 1. It is static so the static changeCheckBoxStatus can find
     * the slot's status entry at actualslot+36, and it keeps its value across activity instances.
     */
    static int actualslot;
    /**
     * Counts complete UUID/major/minor edits since the last slot load; a registration lookup
     * starts only once it reaches 3. paintSlots resets it to 0 just before refilling the fields.
     */
    static int waitToMinor;

    /**
     * Set to true each time a registration lookup ends, whether it succeeded, failed or could not
     * start for lack of a project id.
     */
    static boolean readRegister;
    /**
     * Last registration status that checkBeaconRegister passed to changeCheckBoxStatus.
     */
    static String tmpStatusReg="";

    TextView actionBarTitle;
    ImageView actionBarBackBtn;

    TextView radioTxTitle;
    EditText advet;
    EditText calpwr;
    TextView advTitle;
    TextView calpwrTitle;

    /**
     * TX power codes in the order of the txrb button list built in setTypeValues. It has 8 entries
     * for the n30 layout; after setUidLayout edits it when isnrf52 is set, it has 9 entries,
     * starting with d8 and with 03 inserted before 04.
     */
    List<String> txvalues = new ArrayList<String>(Arrays.asList("e2","ec","f0","f4","f8","fc","00","04"));
    /**
     * TX power codes indexed by each of the ten buttons' position inside txgroup, n40 through p4;
     * checkSlotCfig saves the entry at the checked button's index.
     */
    List<String> txvalues_txgroup = new ArrayList<String>(Arrays.asList("d8","e2","ec","f0","f4","f8","fc","00","03","04"));

    TextView changes;

    RadioGroup txgroup;
    RadioButton n40;
    RadioButton n30;
    RadioButton n20;
    RadioButton n16;
    RadioButton n12;
    RadioButton n8;
    RadioButton n4;
    RadioButton n0;
    RadioButton p3;
    RadioButton p4;

    RelativeLayout valueslayout;

    TextView slot1;
    TextView slot2;

    RadioButton onRB;
    RadioButton offRB;

    static CheckBox checkBox_iB;

    EditText uuidet;
    TextView uuidTitle;
    TextView majorTitle;
    EditText majoret;
    TextView minorTitle;
    EditText minoret;
    TextView extraTitle;
    Switch extra;


    /**
     * Current activity, set in onCreate; the static lookup and check box code use it for
     * preferences and runOnUiThread.
     */
    public static Activity instance;


    /**
     * Toolbar, fields and listeners are set up before paintSlots, since paintSlots fills the views
     * those steps look up, and the first slot view is always selected on start. The tutorial comes
     * last because its target views must already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_config);

        instance=this;

        initToolbar();
        setTextLayouts();
        setUidLayout();
        paintSlots(slot1);
        showTut1();
    }

    /**
     * First of three chained tutorials: its hide callback opens showTut2, which in turn opens
     * showTut3. Each step uses its own single-shot id, so the ShowcaseView library shows it only
     * once, and any exception while building it is only printed.
     */
    private void showTut1() {
        try {

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


            // The OK button sits in the bottom-left corner with a 16 dp margin converted to
            // pixels; for example, density 2.0 gives 32 px.
            Float d = getResources().getDisplayMetrics().density * 16;
            int margin = d.intValue();
            lps.setMargins(margin, margin, margin, margin);

            ViewTarget target = new ViewTarget(slot1.getId(), this);

            final ShowcaseView a =new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("SLOTS")
                    .singleShot(22)
                    .setContentText("Select the iBeacon slot you want to configure. iBKS supports up to 2 active iBeacon slots.")
                    .build();

            a.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                // Starting the next tutorial only after this one is fully hidden keeps two
                // showcase overlays from being on screen together.
                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    showTut2();
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                }
            });

            a.setButtonPosition(lps);
            a.setButtonText("OK");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Second tutorial, pointing at the off button; hiding it starts showTut3.
     */
    private void showTut2() {
        try {

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


            Float d = getResources().getDisplayMetrics().density * 16;
            int margin = d.intValue();
            lps.setMargins(margin, margin, margin, margin);


            ViewTarget target = new ViewTarget(offRB.getId(), this);

            final ShowcaseView a =  new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("ADVERTISING")
                    .singleShot(23)
                    .setContentText("Enable or disable the advertising for each slot.")
                    .build();

            a.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                    showTut3();
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                }
            });


            a.setButtonPosition(lps);
            a.setButtonText("OK");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Last tutorial, pointing at the back icon, which saves through checkSlotCfig. No listener is
     * attached, so the chain ends here.
     */
    private void showTut3() {
        try {

            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


            Float d = getResources().getDisplayMetrics().density * 16;
            int margin = d.intValue();
            lps.setMargins(margin, margin, margin, margin);

            ViewTarget target = new ViewTarget(actionBarBackBtn.getId(), this);

            final ShowcaseView a =   new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setContentTitle("SAVE")
                    .singleShot(10)
                    .setContentText("All the changes will be applied when you disconnect from the beacon.")
                    .build();

            a.setButtonPosition(lps);
            a.setButtonText("OK");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Highlights the chosen slot view, records its index in actualslot and loads its values. Any
     * view other than the two slots still gets the highlight colours, but the method returns
     * before touching actualslot.
     */
    private void paintSlots(TextView actual) {
        slot1.setBackgroundColor(Color.parseColor("#3a3c3e"));
        slot2.setBackgroundColor(Color.parseColor("#3a3c3e"));

        slot1.setTextColor(Color.parseColor("#ffffff"));
        slot2.setTextColor(Color.parseColor("#ffffff"));
        actual.setBackgroundColor(Color.parseColor("#EBC340"));
        actual.setTextColor(Color.parseColor("#3a3c3e"));

        String actualtypeHex;

        if(actual==slot1) {
            Log.i(TAG,"paintSlots = slot1");
            actualslot=0;
            // Entry 19 for slot 0 and entry 24 for slot 1 is the slot's UUID/major/minor entry
            // (offset+3). The value "00" there marks the slot as off, as written by checkSlotCfig.
            actualtypeHex=ConnectionMainActivity.newValues.get(19);
            Log.i(TAG,"paintSlots = slot1 "+actualtypeHex);
        }else if(actual==slot2) {
            actualslot=1;
            actualtypeHex=ConnectionMainActivity.newValues.get(24);
            Log.i(TAG,"paintSlots = slot2 "+actualtypeHex);
        }else{
            return;
        }

        // An off slot only shows the off button. For an on slot, paintSlotType(0) may already have
        // loaded the values through the onRB listener if onRB was not checked; waitToMinor is then
        // reset and the fields are loaded again, so the text changes count from zero.
        if(actualtypeHex.equals("00")) {
            paintSlotType(1);
        }else{
            paintSlotType(0);
            waitToMinor=0;
            setTypeValues(actualslot,0);
        }

    }

    /**
     * Fills the form from the five newValues entries of the given slot. Each setText below fires
     * that field's text watcher, so filling the UUID, major and minor in turn advances waitToMinor
     * only while the other two fields are already complete.
     */
    private void setTypeValues(int actualslot, int value) {

        // Slot 0 starts at index 16 and slot 1 at 21; any other slot number falls back to slot 0's
        // offset.
        int actual_tx_offset=16; //Beacon slot0

        if (actualslot==0){  //Beacon slot0
            actual_tx_offset=16;
        }else if(actualslot==1) {  //Beacon slot1
            actual_tx_offset=21;
        }

        // Calibrated power is stored as one hex byte, and values above 128 are turned into their
        // negative two's-complement form. For example, "c5" is 197, 197 ^ 0xff is 58, plus 1 is
        // 59, giving -59.
        int cpwr = Integer.valueOf(ConnectionMainActivity.newValues.get(actual_tx_offset+2),16);

        if(cpwr>128) cpwr=((((cpwr^0xff)+1)*(-1)));

        Log.i("Beacon","cpwr = "+cpwr);

        // The advertising interval is stored as hex and shown in decimal; for example, "03b6"
        // shows as 950.
        advet.setText(""+Integer.parseInt(ConnectionMainActivity.newValues.get(actual_tx_offset),16));
        calpwr.setText(""+Integer.toString(cpwr));

        List<RadioButton> txrb;

        // The button list must match txvalues entry for entry: 9 buttons including n40 and p3 when
        // isnrf52 is set, otherwise 8 buttons with n30.
        if(ConnectionMainActivity.isnrf52) {
            txrb = new ArrayList<RadioButton>(Arrays.asList(n40,n20,n16,n12,n8,n4,n0,p3,p4));
        } else{
            txrb = new ArrayList<RadioButton>(Arrays.asList(n30,n20,n16,n12,n8,n4,n0,p4));
        }

        // The isplus10 code table set up in setUidLayout has no "00", so a stored "00" is
        // rewritten in newValues itself to "06", the n0 button's code, before the lookup.
        if( ConnectionMainActivity.isplus10) {
            if (ConnectionMainActivity.newValues.get(actual_tx_offset + 1).equals("00")) {
                ConnectionMainActivity.newValues.set(actual_tx_offset + 1, "06");
            }
        }

        // The stored code's position in txvalues selects the button to check, so the code has to
        // be one of txvalues. For example, without isnrf52, "f0" is index 2, which checks n16.
        txrb.get(txvalues.indexOf(ConnectionMainActivity.newValues.get(actual_tx_offset+1))).setChecked(true);

        // A 40-character entry splits into 32 UUID characters, 4 major and 4 minor, and the next
        // entry sets the extra switch when it is non-zero hex. Anything else, such as the "00" off
        // marker, clears the three fields and the switch and locks the check box off.
        if (ConnectionMainActivity.newValues.get(actual_tx_offset+3).length() == 40) {

            uuidet.setText(ConnectionMainActivity.newValues.get(actual_tx_offset+3).substring(0,32));
            majoret.setText(ConnectionMainActivity.newValues.get(actual_tx_offset+3).substring(32, 36));
            minoret.setText(ConnectionMainActivity.newValues.get(actual_tx_offset+3).substring(36, ConnectionMainActivity.newValues.get(actual_tx_offset+3).length()));

            int extraFlag=Integer.parseInt(ConnectionMainActivity.newValues.get(actual_tx_offset+4),16);
            if(extraFlag==0){
                extra.setChecked(false);
            }else{
                extra.setChecked(true);
            }

        } else {

            uuidet.setText("");
            majoret.setText("");
            minoret.setText("");

            extra.setChecked(false);
            changeCheckBoxStatus(ConnectionDefs.STATUS_NOT_UID);

        }

    }

    /**
     * Shows the value fields for type 0 and hides them for type 1, then checks the matching on/off
     * button. Checking a button that was not yet checked fires its listener, which calls this
     * method again with the same type.
     */
    private void paintSlotType(int slotType) {
        actualtype = slotType;
        valueslayout.setVisibility(View.VISIBLE);
        if (slotType==1) {
            valueslayout.setVisibility(View.GONE);
            offRB.setChecked(true);
        } else {
            valueslayout.setVisibility(View.VISIBLE);
            onRB.setChecked(true);
        }

    }

    /**
     * Validates the form for the selected slot and writes it into newValues only when every check
     * passes, returning true. On false it shows a toast and writes nothing to newValues, and
     * callers then neither switch slot nor finish.
     */
    private boolean checkSlotCfig() {
        Log.i(TAG, "checkSlotCfig");

        // An empty or non-numeric interval falls back to 950 ms, which then passes the range
        // check.
        int advinterval = 950;
        if (advet.getText().length() > 0 && TextUtils.isDigitsOnly(advet.getText())) {
            // More than 9 digits would overflow an int; such a value is over the limit anyway.
            advinterval = advet.getText().length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(advet.getText().toString());
        }
        String advhex = Integer.toHexString(advinterval);

        int actual_tx_offset=16; //Beacon slot0
        int actual_status_offset=36;

        if (actualslot==0){  //Beacon slot0
            actual_tx_offset=16;
            actual_status_offset=36;
        }else if(actualslot==1) {  //Beacon slot1
            actual_tx_offset=21;
            actual_status_offset=37;
        }

        // Only an on slot is validated; an off slot skips every check and is saved with the "00"
        // marker below.
        if (actualtype != 1) {

            if (advinterval < 100) {
                Toast.makeText(this,"Advertising Interval must be greater than 100ms!", Toast.LENGTH_LONG).show();
                return false;
            }else if (advinterval > 10000) {
                Toast.makeText(this,"Advertising Interval must be lower than 10000ms!", Toast.LENGTH_LONG).show();
                return false;
            }

            // The interval is padded to four hex digits; for example, 950 gives "3b6" and then
            // "03b6".
            while(advhex.length() < 4){
                advhex = "0" + advhex;
            }

            // Accepted range is -126..127, which always fits one signed byte. A lone minus sign or
            // more than three digits (after leading zeros) is out of range too.
            if (calpwr.getText().length() == 0) {
                Toast.makeText(this,"Introduce a value for Cal. power", Toast.LENGTH_LONG).show();
                return false;
            }else if(!calpwr.getText().toString().matches("-?0*\\d{1,3}") || Integer.parseInt(calpwr.getText().toString())>127 || Integer.parseInt(calpwr.getText().toString())<-126) {
                Toast.makeText(this,"Cal. Power values range is from -126dBm to 127dBm.", Toast.LENGTH_LONG).show();
                return false;
            }

            // Only lengths are checked: UUID 32, major 4 and minor 4 characters, which together
            // make the 40-character entry that setTypeValues splits.
            if (uuidet.getText().toString().length() != 32){
                Toast.makeText(this,"UUID must be 32 characters long! (16 Bytes)", Toast.LENGTH_LONG).show();
                return false;
            }else if (majoret.getText().toString().length() != 4) {
                Toast.makeText(this,"Major must be 4 characters long! (2 Bytes)", Toast.LENGTH_LONG).show();
                return false;
            }else if (minoret.getText().toString().length() != 4) {
                Toast.makeText(this,"Minor must be 4 characters long! (2 Bytes)", Toast.LENGTH_LONG).show();
                return false;
            }

            String calhex;

            // Non-negative power is padded to two hex digits; for example, 5 gives "5" and then
            // "05", and 127 gives "7f".
            if(Integer.parseInt(calpwr.getText().toString())>=0) {
                calhex=String.format("%1$2s", Integer.toHexString(Integer.parseInt(calpwr.getText().toString()))).replace(' ', '0');
            }else{
                // Negative power keeps the last two digits of the 32-bit hex form. For example,
                // -59 gives "ffffffc5" and so "c5", which setTypeValues turns back into -59.
                String nhex=Integer.toHexString(Integer.parseInt(calpwr.getText().toString()));
                calhex=nhex.substring(nhex.length()-2);
            }

            // Writes the five slot entries in order: interval, TX code, calibrated power,
            // UUID+major+minor, and the extra flag as "01" or "00".
            ConnectionMainActivity.newValues.set(actual_tx_offset,advhex);
            // The checked button's child index in txgroup picks its code from txvalues_txgroup.
            // For example, n16 at index 3 saves "f0", or "f6" when both isnrf52 and isplus10 are
            // set.
            ConnectionMainActivity.newValues.set(actual_tx_offset+1,txvalues_txgroup.get(txgroup.indexOfChild(findViewById(txgroup.getCheckedRadioButtonId()))));
            ConnectionMainActivity.newValues.set(actual_tx_offset+2,calhex.toLowerCase());
            ConnectionMainActivity.newValues.set(actual_tx_offset+3,uuidet.getText().toString()+majoret.getText().toString()+minoret.getText().toString());

            if (extra.isChecked()) {
                ConnectionMainActivity.newValues.set(actual_tx_offset+4, "01");
            }else{
                ConnectionMainActivity.newValues.set(actual_tx_offset+4, "00");
            }


            // The status is decided against allValues. With the box checked and the identifier
            // changed, registration is requested only while the label reads exactly "Register
            // iBeacon"; other labels keep the old status. With the identifier unchanged, it is
            // requested only if the old status was not-found or no-identifier. An unchecked box
            // restores the old status.
            if(checkBox_iB.isChecked()){
                Log.i("iBeaconConfig","isChecked");
                String prevStatus =ConnectionMainActivity.allValues.get(actual_status_offset);
                if(!ConnectionMainActivity.allValues.get(actual_tx_offset+3).equals(ConnectionMainActivity.newValues.get(actual_tx_offset+3))){
                    Log.i("iBeaconConfig","difference");
                    Log.i("iBeaconConfig","text = "+checkBox_iB.getText());
                    if(checkBox_iB.getText().equals("Register iBeacon")){

                        ConnectionMainActivity.newValues.set(actual_status_offset,ConnectionDefs.STATUS_REGISTER);
                        Log.i("iBeaconConfig",ConnectionMainActivity.newValues.get(actual_tx_offset+3));

                    }else{

                        //Keep the previous status
                        ConnectionMainActivity.newValues.set(actual_status_offset,ConnectionMainActivity.allValues.get(actual_status_offset));
                    }
                }else{

                    //Only update the status if we have no status or if we have been forced.
                    if(prevStatus.equals(ConnectionDefs.STATUS_NOT_FOUND)||prevStatus.equals(ConnectionDefs.STATUS_NOT_UID)){
                        ConnectionMainActivity.newValues.set(actual_status_offset,ConnectionDefs.STATUS_REGISTER);
                    }
                }
            }else{

                //Get the previous status if there have been a forced registration
                ConnectionMainActivity.newValues.set(actual_status_offset,ConnectionMainActivity.allValues.get(actual_status_offset));
            }


        } else {

            // Writing "00" as the identifier entry is what marks the slot as off for paintSlots;
            // the slot's other entries are left as they are.
            ConnectionMainActivity.newValues.set(actual_tx_offset + 3, "00");
            //Get the previous status if there have been a forced registration
            ConnectionMainActivity.newValues.set(actual_status_offset,ConnectionMainActivity.allValues.get(actual_status_offset));
        }

        return true;
    }

    /**
     * Sets the toolbar title to the device name above its address, and makes the back icon save
     * before leaving.
     */
    private void initToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBarTitle = findViewById(R.id.actionBarTitle);
        actionBarBackBtn = findViewById(R.id.actionBarBackIcon);

        String deviceName = ConnectionMainActivity.dev.getName();
        String deviceMac = ConnectionMainActivity.dev.getAddress();

        // The name, up to the newline, gets the bold font at 1.2 times size, and the address after
        // it gets the light font at 0.8 times; one colour spans the whole text.
        SpannableString s = new SpannableString(deviceName + "\n" + deviceMac);
        s.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, s.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), s.toString().indexOf("\n") + 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        s.setSpan(new RelativeSizeSpan(1.2f), 0, s.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(0.8f), s.toString().indexOf("\n") + 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBarTitle.setText(s);

        // As in onBackPressed, the activity closes only when checkSlotCfig accepts and stores the
        // form.
        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkSlotCfig()){
                  finish();
                }
            }

        });

    }

    /**
     * Looks up the slot and on/off views, sets their fonts and wires their listeners.
     */
    private void setTextLayouts() {

        changes = findViewById(R.id.changes);
        changes.setVisibility(View.VISIBLE);

        slot1 = findViewById(R.id.slot1);
        slot2 = findViewById(R.id.slot2);
        slot1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        slot2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

        onRB = findViewById(R.id.onRB);
        offRB = findViewById(R.id.offRB);

        onRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        offRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

        // The current slot is saved before switching, so an invalid form keeps the user on it, and
        // a valid one is written to newValues before the other slot is loaded.
        slot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkSlotCfig()) {
                    paintSlots(slot1);
                }
            }
        });

        slot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkSlotCfig()) {
                    paintSlots(slot2);
                }
             }
        });

        // Turning advertising on shows the value fields and reloads them from newValues for the
        // current slot. A slot stored as off has the "00" entry, so its fields come back empty.
        onRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    paintSlotType(0);
                    setTypeValues(actualslot,0);
                }
            }
        });

        // Turning advertising off only hides the fields; nothing is written until checkSlotCfig
        // runs.
        offRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    paintSlotType(1);
                }

            }
        });

    }

    /**
     * Looks up the registration status of an identifier and reports it through
     * changeCheckBoxStatus, always ending with readRegister set to true. With no stored projectId
     * (a missing preference reads as "null") it reports a read error without any network call.
     * Otherwise it calls ScanActivity.client.getBeacon with a type-dependent path prefix plus the
     * identifier, and the answer arrives on the OkHttp callback.
     */
    public static void checkBeaconRegister(String uuid, int beacon_type) {

        Log.i("API","UID = "+uuid);

        Log.i ("API", "ON CHECK");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(instance);
        String projectId = sharedPrefs.getString("projectId", "null");

        if(projectId.equals("null")){

            tmpStatusReg=ConnectionDefs.STATUS_READ_ERROR;
            changeCheckBoxStatus(tmpStatusReg);
            readRegister =true;

        }else {

            Log.i("ConnMain", "projectId = " + projectId);

            String resources;

            // Eddystone UID identifiers use one path prefix, and every other type, iBeacon
            // included, uses the other.
            if(beacon_type == ConnectionDefs.EDDYSTONE_UID) {
                resources  = "beacons/3!";
            }else{
                resources = "beacons/1!";
            }



            ScanActivity.client.getBeacon(new Callback() {
                // A network failure is shown as a read error.
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("FAILIURE", "TEST" + e.toString());

                    tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
                    changeCheckBoxStatus(tmpStatusReg);
                    readRegister = true;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Runs on the OkHttp callback thread. The body can only be read once, so it is
                    // kept in body for both parse attempts.
                    final String body = response.body().string();
                    Log.i("RESPONSE", body);

                    // A normal reply carries "status" at the top level, and an error reply carries
                    // it inside an "error" object, which is tried second. If neither parses, the
                    // lookup counts as a read error.
                    try {

                        JSONObject json = new JSONObject(body);
                        String status = json.getString("status");
                        Log.i("onResponse", status);
                        tmpStatusReg = status;
                        changeCheckBoxStatus(tmpStatusReg);
                        readRegister = true;

                    } catch (Exception e) {

                        Log.i("EXCEPTION PARSING JSON", e.toString());
                        try {

                            JSONObject json = new JSONObject(body);
                            String status = json.getJSONObject("error").getString("status");
                            Log.i("onResponse", status);
                            tmpStatusReg = status;
                            changeCheckBoxStatus(tmpStatusReg);
                            readRegister = true;

                        } catch (Exception ex) {

                            tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
                            changeCheckBoxStatus(tmpStatusReg);
                            readRegister = true;
                        }
                    }
                }
            }, resources + uuid, projectId);
        }
    }


    /**
     * Maps a registration status to the check box's checked state, enabled state and label. It can
     * be called from the OkHttp thread, so all view work is posted to the UI thread through
     * instance. Statuses not listed leave the check box unchanged.
     */
    private static void changeCheckBoxStatus(final String reg_status) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Eddystone","reg_status = "+reg_status);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(instance);
                String projectId = sharedPrefs.getString("projectId", "null");

                if(reg_status.equals(ConnectionDefs.STATUS_NOT_UID)) {
                    checkBox_iB.setChecked(false);
                    checkBox_iB.setEnabled(false);
                    checkBox_iB.setText("Register iBeacon");

                }else if(reg_status.equals(ConnectionDefs.STATUS_READ_ERROR)) {
                    checkBox_iB.setChecked(false);
                    checkBox_iB.setEnabled(false);
                    checkBox_iB.setText("Register iBeacon (READ_ERROR)");

                }else if(reg_status.equals(ConnectionDefs.STATUS_NOT_FOUND)) {

                    // Not found: the box stays checked only if this slot's status entry (36 or 37)
                    // already asks for registration, and it is enabled only when a project id is
                    // stored.
                    if (ConnectionMainActivity.newValues.get(actualslot+32+4).equals(ConnectionDefs.STATUS_REGISTER)) {
                        checkBox_iB.setChecked(true);

                    } else {
                        checkBox_iB.setChecked(false);
                    }

                    if (projectId != null && !projectId.equals("null")) {
                        checkBox_iB.setEnabled(true);
                    }else { checkBox_iB.setEnabled(false); }
                    checkBox_iB.setText("Register iBeacon");

                }else if(reg_status.equals(ConnectionDefs.STATUS_ACTIVE) || reg_status.equals(ConnectionDefs.STATUS_INACTIVE) || reg_status.equals(ConnectionDefs.STATUS_DECOMMISSIONED) || reg_status.equals(ConnectionDefs.STATUS_UNSPECIFIED)) {
                    checkBox_iB.setChecked(true);
                    checkBox_iB.setEnabled(false);
                    checkBox_iB.setText("Register iBeacon ("+reg_status+")");

                }else if(reg_status.equals(ConnectionDefs.STATUS_PERMISSION_DENIED)) {
                    checkBox_iB.setChecked(false);
                    checkBox_iB.setEnabled(false);
                    checkBox_iB.setText("Register iBeacon (ALREADY_EXISTS)");
                }
            }
        });
    }

    /**
     * Looks up the value fields, applies fonts, sets the check box from the stored status and
     * wires the watchers. It then adapts the TX buttons and both code tables to the device flags.
     */
    private void setUidLayout() {

        advTitle = findViewById(R.id.advTitle);
        radioTxTitle = findViewById(R.id.radioTxTitle);
        calpwrTitle = findViewById(R.id.calpwrTitle);

        advet = findViewById(R.id.advet);
        calpwr = findViewById(R.id.calpwr);

        advet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        calpwr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

        advTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        radioTxTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        calpwrTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

        txgroup = findViewById(R.id.txgroup);

        n40 = findViewById(R.id.n40RB);
        n30 = findViewById(R.id.n30RB);
        n20 = findViewById(R.id.n20RB);
        n16 = findViewById(R.id.n16RB);
        n12 = findViewById(R.id.n12RB);
        n8 = findViewById(R.id.n8RB);
        n4 = findViewById(R.id.n4RB);
        n0 = findViewById(R.id.n0RB);
        p3 = findViewById(R.id.p3RB);
        p4 = findViewById(R.id.p4RB);

        n40.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n30.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n20.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n16.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n12.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n8.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        n0.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        p3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        p4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));



        uuidTitle = findViewById(R.id.uuidTitle);
        uuidet = findViewById(R.id.uuidet);

        majorTitle = findViewById(R.id.majorTitle);
        majoret = findViewById(R.id.majoret);

        minorTitle = findViewById(R.id.minorTitle);
        minoret = findViewById(R.id.minoret);

        extraTitle = findViewById(R.id.extraTitle);
        extra = findViewById(R.id.extraSwitch);

        checkBox_iB=findViewById(R.id.checkbox_iBeacon);

        uuidTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        uuidet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

        majorTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        majoret.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

        minorTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        minoret.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));

        extraTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
        checkBox_iB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
        // This runs before paintSlots sets actualslot, so it reads the status of the slot left in
        // the static actualslot, which is 0 unless an earlier instance changed it. Other statuses
        // leave the box as the layout set it.
        if(ConnectionMainActivity.newValues.get(actualslot+32+4).equals(ConnectionDefs.STATUS_REGISTER))
            checkBox_iB.setChecked(true);
        else if(ConnectionMainActivity.newValues.get(actualslot+32+4).equals(ConnectionDefs.STATUS_NOT_UID))
            checkBox_iB.setChecked(false);

        valueslayout = findViewById(R.id.valueslayout);

        // The three watchers share one rule. When the UUID has 32 characters and major and minor
        // have 4, one more complete edit is counted, and from the third on the combined
        // 40-character identifier is looked up. Any incomplete state instead clears and disables
        // the check box at once.
        uuidet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int i = s.length();
                Log.i("Beacon", "UUID changed = " + Integer.toString(i));
                if (i == 32 && majoret.getText().length()==4 && minoret.getText().length()==4) {
                    waitToMinor++;

                    Log.i("iBeacon", "lng = " + Integer.toString(i));
                    String uid = s.toString() + majoret.getText() + minoret.getText();

                    if(waitToMinor>=3) {
                        checkBeaconRegister(uid, ConnectionDefs.IBEACON);
                    }

                } else {
                    changeCheckBoxStatus(ConnectionDefs.STATUS_NOT_UID);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        majoret.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int i = s.length();
                Log.i("Beacon", "Major changed = " + Integer.toString(i));

                // Same rule as the UUID watcher, with the new major text in the middle of the
                // identifier.
                if (i == 4 && uuidet.getText().length()==32 && minoret.getText().length()==4) {
                    Log.i("iBeacon", "lng majordet = " + Integer.toString(i)+" "+Integer.toString(waitToMinor));
                    String uid = uuidet.getText() + s.toString() + minoret.getText();
                    waitToMinor++;

                    if(waitToMinor>=3) {
                        checkBeaconRegister(uid, ConnectionDefs.IBEACON);
                    }
                } else {
                    changeCheckBoxStatus(ConnectionDefs.STATUS_NOT_UID);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
            });

        minoret.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int i = s.length();
                Log.i("Beacon", "Minor changed = " + Integer.toString(i));

                // Same rule again, with the new minor text at the end of the identifier.
                if (i == 4 && uuidet.getText().length()==32 && majoret.getText().length()==4) {
                    Log.i("iBeacon", "lng minordet = " + Integer.toString(i));
                    String uid = uuidet.getText().toString() + majoret.getText() + s.toString();
                    waitToMinor++;
                    if(waitToMinor>=3) {
                        checkBeaconRegister(uid, ConnectionDefs.IBEACON);
                    }

                }else{
                    changeCheckBoxStatus(ConnectionDefs.STATUS_NOT_UID);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
            });


        // When isnrf52 is set, n30 is hidden and n40 and p3 are shown. txvalues becomes d8, ec,
        // f0, f4, f8, fc, 00, 03, 04, so its nine entries line up with the nine-button list in
        // setTypeValues.
        if(ConnectionMainActivity.isnrf52){
            n30.setVisibility(View.GONE);
            n40.setVisibility(View.VISIBLE);
            p3.setVisibility(View.VISIBLE);

            txvalues.set(0,"d8");
            txvalues.add(7,"03");

            // isplus10 relabels the buttons and replaces their codes in both tables, with txvalues
            // index i matching txvalues_txgroup index i+1 for every button but n40, which is index
            // 0 in both. For example, n20 becomes "f2" at txvalues 1 and txvalues_txgroup 2, while
            // txvalues_txgroup index 1, the hidden n30, keeps "e2".
            if(ConnectionMainActivity.isplus10) {
                n40.setText("-34");
                txvalues.set(0, "de");
                txvalues_txgroup.set(0, "de");

                n20.setText("-14");
                txvalues.set(1, "f2");
                txvalues_txgroup.set(2, "f2");

                n16.setText("-10");
                txvalues.set(2, "f6");
                txvalues_txgroup.set(3, "f6");

                n12.setText("-6");
                txvalues.set(3, "fa");
                txvalues_txgroup.set(4, "fa");

                n8.setText("-2");
                txvalues.set(4, "fe");
                txvalues_txgroup.set(5, "fe");

                n4.setText("+2");
                txvalues.set(5, "02");
                txvalues_txgroup.set(6, "02");

                n0.setText("+6");
                txvalues.set(6, "06");
                txvalues_txgroup.set(7, "06");

                p3.setText("+9");
                txvalues.set(7, "09");
                txvalues_txgroup.set(8, "09");

                p4.setText("+10");
                txvalues.set(8, "0a");
                txvalues_txgroup.set(9, "0a");
            }
        }else {

            // Other devices show n30 and hide n40 and p3, keeping the eight-entry txvalues.
            n30.setVisibility(View.VISIBLE);
            n40.setVisibility(View.GONE);
            p3.setVisibility(View.GONE);

        }
    }

    /**
     * Back navigation saves the slot first and stays on screen if the form is rejected.
     */
    @Override
    public void onBackPressed() {
        if(checkSlotCfig()){
           finish();
        }
    }

}
