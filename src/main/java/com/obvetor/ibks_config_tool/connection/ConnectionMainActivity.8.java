package com.obvetor.ibks_config_tool.connection;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvetor.ibks_config_tool.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ConnectionMainActivity extends AppCompatActivity {



	/**
	 * These fields are static and shared by every instance of the activity and by the read thread.
	 */
	static ProgressDialog connDialog;
	static RelativeLayout cardBtn;
	static boolean updateinvalidFW = false;
	public static boolean iscardbeacon=false;


	private void showShowcaseExpanded(RelativeLayout view){
		try{

			//To place the button in the desired location
			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// 16 dp converted to pixels. For example, density 2.0 gives a 32 px margin on each
			// side.
			int margin = Float.valueOf(getResources().getDisplayMetrics().density * 16.0F).intValue();
			lps.setMargins(margin, margin, margin, margin);

			ViewTarget target = new ViewTarget(view.getId(), this);
			ShowcaseView expandedHint = new ShowcaseView.Builder(this)
					.setTarget(target)
					.setStyle(R.style.CustomShowcaseTheme)
					.setContentTitle("CONFIGURE")
					.singleShot(7L)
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
		// A null list returns without clearing chars, allValues or newValues, so the previous
		// contents stay.
		if (gattServices == null) return;

		// New lists are created rather than cleared, so code holding the old ones keeps their
		// contents.
		allValues = null;
		newValues = null;
		allValues = new ArrayList<>();
		newValues = new ArrayList<>();

		/*All characteristics in an array!*/
		chars.clear();
		String uuid;
		boolean ss=false;
		boolean mn=false;
		for (BluetoothGattService gattService : gattServices) {
			final List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString();
				// Every characteristic except the central address one is added. Software revision
				// and serial number are added a second time when they come before the
				// service-changed and manufacturer characteristics. The final count therefore
				// depends on the order in which the device reports them.
				if(!uuid.contains(ConnectionDefs.CENTRAL_ADDR_UUID)) chars.add(gattCharacteristic);
				if(uuid.contains(ConnectionDefs.SOFTWARE_REV_UUID) && !ss) chars.add(gattCharacteristic);
				if(uuid.contains(ConnectionDefs.SERIAL_NUM_UUID) && !mn) chars.add(gattCharacteristic);
				if(uuid.contains(ConnectionDefs.SERVICE_CHANGED_UUID)) ss=true;
				if(uuid.contains(ConnectionDefs.MANUFACTURER_UUID)) mn=true;
				// iscardbeacon is only ever set to true here and is static, so it keeps that value
				// for later devices.
				if(uuid.contains(ConnectionDefs.STATIC_MODE_UUID)) iscardbeacon =true;
			}
		}

		// Logs each collected characteristic with its index, to help match the 34 or 35 count
		// check.
		for (int i = 0; i < chars.size(); i++) {
			Log.i("CHARS IN ARRAY", i + " - " + chars.get(i).getUuid().toString());
		}

		/*Once chars is full we look for its size*/
		int nofchars = chars.size();
		/* if it is not 34 or 35 the device is not valid -> show error dialog*/
		if (nofchars == 34 ||  nofchars==35) {
			// Views are changed only through runOnUiThread, so this method can be called from a
			// non-UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(chars.size()==35) cardBtn.setVisibility(View.VISIBLE);
					else cardBtn.setVisibility(View.GONE);
					connDialog.setMessage("Reading device information...");
				}
			});

			// The same device-info read starts from both the accepted path and the update path.
			// Only the update path sets updateinvalidFW first.
			readDeviceInfo = new Thread(readDeviceInfoThread);
			readDeviceInfo.start();

		} else{
			/*Firmware does not fit, ask the user whether to update it*/
			if(connDialog.isShowing()){
				connDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/*Creation of custom dialog*/
					final Dialog dialog = new Dialog(ConnectionMainActivity.this);
					dialog.setContentView(R.layout.custom_dialog);
					// The dialog cannot be cancelled, so the user must choose yes or no, and both
					// choices are handled.
					dialog.setCancelable(false);

					ImageView imageview = (ImageView)dialog.findViewById(R.id.imagecustom);
					imageview.setImageResource(R.drawable.alerticon);

					TextView titletv = (TextView)dialog.findViewById(R.id.titlecustom);
					TextView textviewtv1 = (TextView)dialog.findViewById(R.id.textcustom1);
					TextView textviewtv2 = (TextView)dialog.findViewById(R.id.textcustom2);
					TextView textviewtv3 = (TextView)dialog.findViewById(R.id.textcustom3);

					textviewtv2.setVisibility(View.VISIBLE);
					String [] textview = new String[2];
					textview[0] = "Invalid or old firmware found!\n\nWould you like to try to update your device?";
					textview[1] = "\n"+"* The update implies an extra power consumption, so it is recommended to change the battery after update!";

					titletv.setText("Error!");
					titletv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));
					textviewtv1.setText(textview[0]);
					textviewtv1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf"));
					textviewtv3.setText(textview[1]);
					textviewtv3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Khand-Bold.ttf"));

					// if button is clicked, close the custom dialog
					final Button yesButton = (Button)dialog.findViewById(R.id.yesButton);
					final Button noButton = (Button)dialog.findViewById(R.id.noButton);

					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();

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
					// The dialog is shown only between onStart and onStop. Otherwise the
					// connection is closed without asking.
					if(active)	dialog.show();
					else closeDis();
				}
			});

		}
	}


	/**
	 * Static, so this reflects the most recently started or stopped instance of this activity.
	 */
	static boolean active = false;
	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}
	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}


	static List<String> allValues;
	public static List<String> newValues;
	static List<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
	static Thread readDeviceInfo;

	/**
	 * Returns the estimated battery life as whole numbers. For "iBKS105" it is one value; for any
	 * other model it is two values joined by a comma. EDD_FRAME_NUM must not exceed the length of
	 * the interval, frame-type and TX-power arrays. A null MODEL throws.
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

		// Payload columns are: 0 single frame with LION_DISABLED 0, 1 multiple frames with
		// LION_DISABLED 0, 2 single frame with LION nonzero, 3 multiple frames with LION nonzero.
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

		// Frame types not matched below add no energy and no advertising time.
		for(int j=0;j<EDD_FRAME_NUM;j++){				//iterate the number of frames

			switch (EDDYSTONE_ADV_FRAME_TYPE[j])
			{
			case "UID":
			case "URL":
			{
				int txpind=txpowertoind(TX_POWER[j]);
				// The interval string is parsed as hexadecimal and divided into 32768000. For
				// example, "A0" is 160, giving 204800 advertisements. An interval of "0" throws
				// ArithmeticException, and a non-hex string throws NumberFormatException.
				int adv_count = 32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16));
				double eddy_payload, eddy_current;

				if (LION_DISABLED == 0)
				{
					if (EDD_FRAME_NUM > 1)
					{
						if (MODEL.equals("iBKS105"))
						{
							eddy_payload = EDDY_ADV_PAYLOAD[0][1];
							// With more than one frame, each advertisement also pays a fixed extra
							// current that depends on the model.
							eddy_current = 4.480111265+EDDYSTONE_INT_UID_DISABLED[0][txpind];
						}
						else
						{
							eddy_payload = EDDYSTONE_ADV_PAYLOAD_B[0][1];
							eddy_current = 4.508486464+EDDYSTONE_SLOT_UID_DISABLED[0][txpind];
						}
						total_eddy_ener += eddy_current*(32768000/(Integer.parseInt(EDDYSTONE_ADV_INTERVAL[j],16)));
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
					// Each EID frame adds a fixed encryption energy. Part of it is halved for each
					// step of ADV_MODE; for example, ADV_MODE 3 divides that part by 8.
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
		// Ticks not spent advertising are charged at a model-specific idle rate. If totaladvtime
		// exceeds 32768000, this term turns negative.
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

		// Example: total_eddy_ener 1.0e6 and active_current 6.0e4 give 1.06e6 / 32768000, about
		// 0.0323.
		avg_current	= (total_eddy_ener + active_current)/32768000; //to calculate average current
		double total_current = avg_current + min_current;

		// The "#" pattern after Math.floor yields a plain integer string with no decimals.
		DecimalFormat df = new DecimalFormat("#");
		if (MODEL.equals("iBKS105")){
			// 8760 is the number of hours in a year, so capacity divided by current is converted
			// to months. For example, total_current 0.05 gives 1000 / 0.05 * 12 / 8760 ≈ 27.4,
			// shown as "27".
			totalconsum = 1000.0 / total_current * 12.0 / 8760.0;

			textconsumption=df.format(Math.floor(totalconsum));
		}

		else{
			totalconsum = 5400.0 / total_current * 12.0 / 8760.0;

			// The second figure uses 10400 and adds lion instead of min_current.
			textconsumption=df.format(Math.floor(totalconsum))+","+df.format(Math.floor(10400.0 / (avg_current + lion) * 12.0 / 8760.0));
		}
		Log.i("ConnMain", "totalconsum = " + Double.toString(totalconsum) + " " + df.format(Math.floor(totalconsum)));
		return textconsumption;
	}
}
