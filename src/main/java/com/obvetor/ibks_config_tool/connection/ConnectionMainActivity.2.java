package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen shown after connecting. It reads the device information characteristics, displays them,
 * then either offers a firmware update or moves on to the password check. Its state is static and
 * shared with worker threads.
 */
public class ConnectionMainActivity extends AppCompatActivity {
	static Activity _instance;
	static ProgressDialog connDialog;
	static String devName;
	static String firmv;
	static String hardv;
	static String manuf;
	static String serial;
	static boolean readOK = false;
	static boolean updateinvalidFW = false;
	static List<BluetoothGattCharacteristic> chars = new ArrayList<>();
	public static BluetoothGatt mBluetoothGatt;
	static TextView devInfo;
	public static boolean isnrf52=false;
	static boolean active = false;
    boolean update_FW;
	BluetoothGattCharacteristic updateChar = null;

	String FW_DEV_UPDATE=ConnectionDefs.ALL_DEV;		/*firmware update only for devices whose SN contains this, or ALL_DEV for all devices*/
	String NO_UPDATE_FW="EDSTEID52 V2.2017.12.11.1";	/*not firmware update if you have this version*/
	/**
	 * Cut-off date for EDSTEID V5 firmware, compared against the date inside the firmware string.
	 */
	int FW_YEAR=2016;
	int FW_MONTH=12; 
	int FW_DAY=13;
	int FW52_YEAR=2019;					/*only V2.xxx*/
	int FW52_MONTH=4;				/*firmware update only if the device firmware date is before this date*/
	int FW52_DAY=12;
	static Thread checkPass;
	static Thread updateThread;
	/**
	 * Runs off the UI thread because it blocks while waiting on each GATT read. UI changes are
	 * posted with runOnUiThread.
	 */
	private Thread readDeviceInfoThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// After the break, i stays at the matched index, so chars.get(i) below reads the
			// characteristic that was just requested.
			int i;
			Log.i("DEV INFO", "READING DEVICE NAME");
			
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.DEVICE_NAME_UUID)) {
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}

			try {
				// Reads go out one at a time. Each waits, polling every 10 ms, until readOK turns
				// true, and clears it before the next read so the following wait is not released
				// early.
				while (!readOK)
					Thread.sleep(10);
				Log.i("DEV INFO", "DONE!");
				readOK = false;
				/*Getting the value*/
				if (chars.get(i).getValue() != null)
					devName = hexToAscii(byteArrayToHex(chars.get(i).getValue()));
			} catch (Exception ex) {
				// Any failure while waiting or decoding drops the connection and ends the thread
				// before any information is shown.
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
			for (i = 0; i < chars.size(); i++)
				if (chars.get(i).getUuid().toString().contains(ConnectionDefs.MANUFACTURER_UUID)) {
					found = true;
					mBluetoothGatt.readCharacteristic(chars.get(i));
					break;
				}

			// Without a manufacturer characteristic no read is issued, so the wait is skipped and
			// a fixed name is used.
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
			// Text is built on the UI thread after all five reads have finished, so every field
			// holds this connection's values.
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
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, styledText.toString().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Labels in Khand-Bold are laid over the light font that covers the whole
					// text. Each end offset is a label's length: "DEVICE NAME:" is 12 characters
					// and "FIRMWARE VER: " is 14 including the trailing space.
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("FIRM"), styledText.toString().indexOf("FIRM") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("HARD"), styledText.toString().indexOf("HARD") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("MAN"), styledText.toString().indexOf("MAN") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("SN:"), styledText.toString().indexOf("SN:") + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 37 covers "Battery Life Estimation (new batt.):", which is 36 characters,
					// plus the space after it.
					styledText.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), styledText.toString().indexOf("Battery"), styledText.toString().indexOf("Battery") + 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					devInfo.setText(styledText);
					connDialog.setMessage("Checking lock state...");
				}
			});

			// The flag is used once: clearing it here means a later run takes the normal version
			// check.
			if(updateinvalidFW){
				updateinvalidFW=false;
				/*here we know if we have a invalid firmware*/
				Log.i("ConnMain","firmv = "+firmv);
				// Only these listed firmware versions may continue into the update. Any other gets
				// a non-cancellable error and is then disconnected.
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
					for(i=0;i<chars.size();i++){
						// The update characteristic is the first one whose UUID contains FF05 or
						// FFF8, compared in upper case. If none matches, no update thread starts.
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
			}
			else{
				/*if is not invalid FW, we check it
				go to choose the kind of device for compare it.*/
				isnrf52=false;
				// isnrf52 was cleared just before and is set again only for EDSTEID52 firmware.
				if(firmv.contains("ZENSIB")){
					/*this kind of device can't be updated. It's all ok.*/
					update_FW=false;
				}else if(firmv.contains("EDSTEID V5")){
					/*check firmware version for ibks EDSTeid V5*/
					boolean devok;
					// This is a reference comparison. It holds only while FW_DEV_UPDATE is the
					// very ConnectionDefs.ALL_DEV object; any other string, even with equal text,
					// falls through to the serial-number match.
					if(FW_DEV_UPDATE==ConnectionDefs.ALL_DEV) devok=true;
					else if(serial.toUpperCase().contains(FW_DEV_UPDATE.toUpperCase())) devok=true;
					else devok=false;


					if(devok){
						// Offsets assume the layout "EDSTEID V5.yyyy.mm.dd", so "EDSTEID
						// V5.2016.11.30.1" gives yy 2016, mm 11, dd 30.
						String yy = firmv.substring(11,15);
						String mm = firmv.substring(16,18);
						String dd = firmv.substring(19,21);

						String CONFFW = FW_DAY+"/"+FW_MONTH+"/"+FW_YEAR;
						String IBKSFW = dd+"/"+mm+"/"+yy;

						update_FW=false;
						SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
						try{
							Date CONFdate = format.parse(CONFFW);
							Date IBKSdate = format.parse(IBKSFW);
							// Only a strictly earlier firmware date triggers an update. An equal
							// date or a parse failure leaves update_FW false.
							if (IBKSdate.before(CONFdate))
							{
								update_FW=true;
							}
						}catch (Exception e){
							Log.i("ConnectionMainActivity","Parse date error");
						}
					}
				}else if(firmv.contains("EDSTEID52")){
					isnrf52=true;
					// The exact NO_UPDATE_FW build and any EDSTEID52 firmware without " V2." are
					// never offered an update.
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
								// Same rule as for V5: only a date before 12/4/2019 sets
								// update_FW, and a parse failure leaves it false.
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

				// Every path here ends in another thread: Yes starts the update, while No, or no
				// update being needed, starts the password check.
				if(update_FW){
					// If the activity is finishing, the dialog is not shown and neither thread is
					// started.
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
					checkPass.start();
				}
			}
			
		}
	});

	String challenge = "";

}
