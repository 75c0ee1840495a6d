/*
 * Screen that edits one flag, the static mode, held at index 38 of
 * ConnectionMainActivity.newValues as "01" for on and "00" for off. onCreate builds the toolbar
 * from ConnectionMainActivity.dev, finds the switch, then sets it from the stored value. The
 * switch state is written back only when the user leaves through the toolbar back icon or the
 * system back button.
 */
package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;

public class CardConfigActivity extends AppCompatActivity {

    Switch staticModeSW;

    ImageView actionBarBackBtn;
    TextView actionBarTitle;
    /**
     * Static reference to the most recently created instance, set in onCreate so other classes can
     * reach this screen.
     */
    public static Activity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_config);
        instance = this;

        initToolbar();

        // Must run before checkInitValues, which calls setChecked on the switch this step looks
        // up.
        initLayout();

        checkInitValues();
    }

    private void initLayout() {

        staticModeSW = (Switch)findViewById(R.id.staticModeSwitch);
        staticModeSW.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
    }

    /**
     * Always returns true, so both back paths always finish after writing the flag.
     */
    private Boolean checkConfig() {

        if(staticModeSW.isChecked()){

            ConnectionMainActivity.newValues.set(38,"01");

        } else {

            ConnectionMainActivity.newValues.set(38,"00");
        }

        return true;
    }

    private void initToolbar () {

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBarTitle = (TextView)findViewById(R.id.actionBarTitle);
        actionBarBackBtn = (ImageView)findViewById(R.id.actionBarBackIcon);

        String name = ConnectionMainActivity.dev.getName();
        String address = ConnectionMainActivity.dev.getAddress();

        // The newline splits the title into a name line and an address line, and every span below
        // finds that split with indexOf("\n"), so a newline inside the name would move it. A null
        // name becomes the text "null".
        SpannableString barTitle = new SpannableString(name + "\n" + address);
        barTitle.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, barTitle.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        barTitle.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), barTitle.toString().indexOf("\n") + 1, barTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        barTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, barTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        barTitle.setSpan(new RelativeSizeSpan(1.2f), 0, barTitle.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        barTitle.setSpan(new RelativeSizeSpan(0.8f), barTitle.toString().indexOf("\n") + 1, barTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBarTitle.setText(barTitle);

        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(checkConfig()){
                    finish();
                }
            }});
    }

    private void checkInitValues() {

        // Anything other than exactly "01" leaves the switch off, and newValues must already hold
        // an entry at index 38.
        if (ConnectionMainActivity.newValues.get(38).equals("01")) {
            staticModeSW.setChecked(true);
        } else {
            staticModeSW.setChecked(false);
        }
    }

    @Override
    public void onBackPressed() {

        if(checkConfig()) {
            finish();
        }
    }
}
