package com.obvetor.ibks_config_tool.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import com.obvetor.ibks_config_tool.utilities.Utils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.IOException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionMainActivity extends AppCompatActivity {
    private static String serviceEcdhPublicKey = "";
    private static String actualPasswordTmp = "";
    static List<String> allValues;
    public static List<String> newValues;
    boolean hasChanges = false;
    String adv = "null";
    static boolean disconnect = true;
    static boolean getKeys = false;
    public static int lockStateInt;
    public static BluetoothDevice dev;
    String newPass, newDevName;
    RotateAnimation rotateanticlock;
    RotateAnimation rotateclock;
    static Thread writeNewConfig;
    static RelativeLayout globalBtn;
    static ProgressDialog connDialog;
    static int error_write = ConnectionDefs.WRITE_OK;
    static String error_write_str = "";
    static boolean show_dialog = false;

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

    private void showShowcaseExpand() {
        try {
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            int margin = ((Number) (getResources().getDisplayMetrics().density * 16)).intValue();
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

    private void showSetNewPassDialog() {
        if(lockStateInt == 1) {
            final Dialog dialogPass = new Dialog(ConnectionMainActivity.this);
            dialogPass.setContentView(R.layout.new_pass_dialog);
            dialogPass.setTitle("Unlock beacon!");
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
                            new Thread(ttt).start();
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
    private static String asciiToHex(String value) {

        char[] chars = value.toCharArray();
        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < chars.length; i++)
        {
            hex.append(Integer.toHexString((int)chars[i]));
        }
        return hex.toString();
    }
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

    private String encryptAES(String f, String text) {
        byte[] encrypted;
        String encryptedHex;
        try {
            SecretKeySpec skc;
            skc = new SecretKeySpec(hexStringToByteArray(f), "AES");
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
    private String decryptAESEAX(byte[] keyFactory, byte[] nonce, byte[] sol) {

        SecretKeySpec skc;
        skc = new SecretKeySpec(keyFactory , "AES");
        final Cipher cipher;
        byte[] encrypted;
        try {
            cipher = Cipher.getInstance("AES/EAX/NoPadding", "SC");
            cipher.init(Cipher.DECRYPT_MODE, skc, new IvParameterSpec(nonce));
            encrypted = cipher.doFinal(sol);
        } catch (Exception e) {
            Log.i("ConnMain", "error = " + e.getMessage());
            return null;
        }
        return byteArrayToHex(encrypted);
    }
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
    static TextView actionBarTitle;
    static ImageView actionBarBackBtn;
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
                                    disconnect = true;
                                    connDialog.setMessage("Writing Eddystone configuration...");
                                    connDialog.show();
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
                        public void onShow(DialogInterface arg0) {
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
}
