/*
 * Edits the four Eddystone slots of a connected beacon through the shared
 * ConnectionMainActivity.newValues list. Each slot owns four entries there: 4*slot holds the
 * interval as hex, 4*slot+1 the TX power code, 4*slot+2 the calibrated power as hex, and 4*slot+3
 * a two-character type code plus payload; the slot's registration status sits at slot+32. onCreate
 * binds the views, then paintSlots loads slot 1 into the form through paintSlotType and
 * setTypeValues. Switching slot, pressing back or tapping the toolbar icon first runs
 * checkSlotCfig, which validates the form and writes it back, and the move happens only if that
 * succeeds. A full 32-character UID or ID starts a lookup through ScanActivity.client, whose
 * callbacks update the register checkbox or the status label on the UI thread through the static
 * instance.
 */
package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.adapters.DevicesAdapter;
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

public class EddystoneConfigActivity extends AppCompatActivity {
	/**
	 * Assigned in onCreate and read by the static status methods and network callbacks, both to
	 * post work to the UI thread and to read the default preferences, so it must be set before any
	 * of them run.
	 */
	public static Activity instance;
	
	String TAG = "EddystoneConfigActivity";


	TextView changes;
	TextView slot1, slot2, slot3, slot4;
	TextView uidTitle, urlTitle, eidTitle, eidKTitle, advTitle, radioTxTitle, calpwrTitle;
	ImageView actionBarBackBtn;
	TextView actionBarTitle;
	EditText uidet, urlet, eidet, advet, calpwr;
	RadioButton uidRB, urlRB, tlmRB, eidRB, offRB, n4, n8, n0, n12,  n16, n20, n30, n40, p3, p4;
	RadioButton k10, k11, k12, k13, k14, k15;
	RadioGroup txgroup, kgroup;

	/**
	 * Static so that the static changeEIDStatus and changeCheckBoxStatus, which network callbacks
	 * call, can reach these views.
	 */
	static TextView eidstatus;
	static CheckBox checkBox_UID;

	RelativeLayout uidlayout, urllayout, tlmlayout, eidlayout, valueslayout;
	
	/**
	 * Type shown in the form: 0 UID, 1 URL, 2 TLM, 3 EID, 4 off. It doubles as the index into the
	 * type radio list in paintSlotType and picks the case that checkSlotCfig saves.
	 */
	int actualtype = 0; 
	/**
	 * Slot shown, 0 to 3, set by paintSlots; that slot's entries start at 4*actualslot in
	 * newValues and its registration status is at actualslot+32. Being static, it keeps its value
	 * across instances of this activity.
	 */
	static int actualslot;
	
	/**
	 * TX power codes in the same order as the button list that setTypeValues builds, so a code's
	 * position picks the button. setTextLayouts rewrites and lengthens it for nrf52 and plus10
	 * hardware so that its length keeps matching that list.
	 */
	List<String> txvalues = new ArrayList<>(Arrays.asList("e2","ec","f0","f4","f8","fc","00","04"));
	/**
	 * TX power codes indexed by child position inside txgroup; checkSlotCfig maps the checked
	 * child's index through this list, so its order must follow the children of that RadioGroup.
	 */
	List<String> txvalues_txgroup = new ArrayList<>(Arrays.asList("d8","e2","ec","f0","f4","f8","fc","00","03","04"));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eddystone_config);
		
		instance = this;
		
		// Binds the toolbar back icon, which the third tutorial step targets.
		initToolbar();

		// The slot views, radio buttons and TX tables, and then the edit fields, must all be ready
		// before paintSlots, which reads and fills them.
		setTextLayouts();
		setUidLayout();
		
		// Loads slot 1 into the form and sets actualslot to 0.
		paintSlots(slot1);
		
		// Starts the tutorial chain; each step opens the next only after it has been dismissed.
		showTut1();

	}
	
	/********************************************************************************
	* SHOWCASE TUTORIALS
	*/
	private void showTut1(){

		try{
			RelativeLayout.LayoutParams co1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			co1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			co1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Converts a margin of 16 density-independent pixels to real pixels for the OK button;
			// at density 2.0 this gives 32.
			Float x = getResources().getDisplayMetrics().density * 16;
			int margin = x.intValue();
			co1.setMargins(margin,margin,margin,margin);

			ViewTarget vt1 = new ViewTarget(slot1.getId(), this);

			// singleShot with an id makes the ShowcaseView library show this step only once for
			// that id, so the chain does not come back on later visits.
			ShowcaseView.Builder tute1 = new ShowcaseView.Builder(this).setTarget(vt1).setStyle(R.style.CustomShowcaseTheme)
					.setContentTitle("SLOTS").singleShot(20)
					.setContentText("Select the Eddystone slot you want to configure. iBKS supports up to 4 active Eddystone slots.");
			ShowcaseView sv1 = tute1.build();
			sv1.setOnShowcaseEventListener(new OnShowcaseEventListener()
			{
				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {

				}

				@Override
				public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
					// Chaining from the did-hide callback makes the next step appear only after
					// this one has finished hiding.
					showTut2();
				}

				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {

				}

				@Override
				public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

				}
			});
			sv1.setButtonPosition(co1);
			sv1.setButtonText("OK");
		} catch (Exception e) {
			// Any failure while building a tutorial step is printed and swallowed, so the editor
			// still opens without it.
			e.printStackTrace();
		}
	}
	private void showTut2(){

		try{
			RelativeLayout.LayoutParams co2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			co2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			co2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			Float x = getResources().getDisplayMetrics().density * 16;
			int margin = x.intValue();
			co2.setMargins(margin,margin,margin,margin);

			// Points at the TLM radio button to illustrate the advertising type choice.
			ViewTarget vt2 = new ViewTarget(tlmRB.getId(), this);

			ShowcaseView.Builder tute2 = new ShowcaseView.Builder(this).setTarget(vt2).singleShot(21)
					.setStyle(R.style.CustomShowcaseTheme).setContentTitle("ADVERTISING")
					.setContentText("Select the advertising type for each slot. Select OFF to disable the slot.*\n\n*iBKS supports 1 EID and 1 TLM at the same time.");
			ShowcaseView sv2 = tute2.build();
			sv2.setOnShowcaseEventListener(new OnShowcaseEventListener()
			{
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
			sv2.setButtonPosition(co2);
			sv2.setButtonText("OK");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showTut3(){

		try{
			RelativeLayout.LayoutParams co3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			co3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			co3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			Float x = getResources().getDisplayMetrics().density * 16;
			int margin = x.intValue();
			co3.setMargins(margin,margin,margin,margin);

			// Targets the toolbar back icon bound in initToolbar; this last step sets no listener,
			// so the chain ends here.
			ViewTarget vt3 = new ViewTarget(actionBarBackBtn.getId(), this);

			ShowcaseView.Builder tute3 = new ShowcaseView.Builder(this).setTarget(vt3).setStyle(R.style.CustomShowcaseTheme)
					.setContentTitle("SAVE").singleShot(10)
					.setContentText("All the changes will be applied when you disconnect from the beacon.");
			ShowcaseView sv3 = tute3.build();

			sv3.setButtonPosition(co3);
			sv3.setButtonText("DONE");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/********************************************************************************
	* set Specific Layout for each kind of Slot according with the Advertising type
	*/
	 private void paintSlots(TextView selectedSlot){
		// Every slot is reset to the unselected colours before the chosen one is highlighted, so
		// only the chosen slot looks selected.
		slot1.setBackgroundColor(Color.parseColor("#3a3c3e"));
		slot2.setBackgroundColor(Color.parseColor("#3a3c3e"));
		slot3.setBackgroundColor(Color.parseColor("#3a3c3e"));
		slot4.setBackgroundColor(Color.parseColor("#3a3c3e"));
		slot1.setTextColor(Color.parseColor("#ffffff"));
		slot2.setTextColor(Color.parseColor("#ffffff"));
		slot3.setTextColor(Color.parseColor("#ffffff"));
		slot4.setTextColor(Color.parseColor("#ffffff"));
		selectedSlot.setBackgroundColor(Color.parseColor("#EBC340"));
		selectedSlot.setTextColor(Color.parseColor("#3a3c3e"));

		String type_field;
		// The type field of each slot is entry 4*slot+3, which gives 3, 7, 11 and 15 for the four
		// slots.
		if(selectedSlot == slot1){
			actualslot = 0; 
			type_field = ConnectionMainActivity.newValues.get(3);
		}else if(selectedSlot == slot2){
			actualslot = 1; 
			type_field = ConnectionMainActivity.newValues.get(7);
		}else if(selectedSlot == slot3){
			actualslot = 2; 
			type_field = ConnectionMainActivity.newValues.get(11);
		}else if(selectedSlot == slot4){
			actualslot = 3; 
			type_field = ConnectionMainActivity.newValues.get(15);
		}else{
			return;
		}

		// An exact "00" means the slot is off, while a longer field starting with "00" is a UID
		// and falls into case 0 below.
		if(type_field.equals("00")){
			paintSlotType(4);
		}else{
			// The first two characters pick the type: "10" parses to 10 for URL, "20" for TLM and
			// "30" for EID. Any other code matches no case and leaves the form as it was.
			switch(Integer.parseInt(type_field.substring(0, 2))){
				case 0:
					// paintSlotType runs first so that actualtype and the visible layout are set
					// before setTypeValues fills in the fields.
					paintSlotType(0);
					setTypeValues(actualslot,0);
					
					break;
				case 10:
					paintSlotType(1);
					setTypeValues(actualslot,1);
					break;
				case 20:
					paintSlotType(2);
					setTypeValues(actualslot,2);
					break;
				case 30:
					paintSlotType(3);
					setTypeValues(actualslot,3);
					break;
			}
		}
	}
	

	/********************************************************************************
	* Update Status TextViews according with API status
	*/
	private static void changeEIDStatus(final String statusEID){
		// Posting to the UI thread lets this be called both from network callbacks and from the
		// text watcher on the main thread.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PreferenceManager.getDefaultSharedPreferences(instance).getString("projectId", "null");
					// NOT_UID shows a dash. A status that is not listed in this chain leaves the
					// label unchanged.
					if(statusEID.equals(ConnectionDefs.STATUS_NOT_UID)){
						eidstatus.setText("ID Status: -");
					}else if(statusEID.equals(ConnectionDefs.STATUS_READ_ERROR)){
						eidstatus.setText("ID Status: READ_ERROR");
					}else if(statusEID.equals(ConnectionDefs.STATUS_NOT_FOUND)){
						eidstatus.setText("ID Status: Ready to be registered");
					}else if(statusEID.equals(ConnectionDefs.STATUS_ACTIVE) || statusEID.equals(ConnectionDefs.STATUS_INACTIVE) || statusEID.equals(ConnectionDefs.STATUS_DECOMMISSIONED) || statusEID.equals(ConnectionDefs.STATUS_UNSPECIFIED)){
						// A known registration state is worded differently depending on whether
						// the shown slot's type code in newValues is "30".
						if(ConnectionMainActivity.newValues.get(actualslot*4 + 3).substring(0, 2).equals("30")){
							eidstatus.setText("ID Status: " + statusEID);
						}else{
							eidstatus.setText("ID Status: " + statusEID + " in this project (This ID can not be registered again)");
						}
					}else if(statusEID.equals(ConnectionDefs.STATUS_PERMISSION_DENIED)){
						eidstatus.setText("ID Status: ALREADY_EXISTS in other project (This ID can not be registered)");
					}

			}
		});
	}

	private static void changeCheckBoxStatus(final String statusReg){
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The default "null" string marks that no project is chosen.
				String proj = PreferenceManager.getDefaultSharedPreferences(instance).getString("projectId", "null");

				// These two statuses disable and untick the box. The following chain is a separate
				// if, so the remaining statuses are still tested after them.
				if(statusReg.equals(ConnectionDefs.STATUS_NOT_UID)){
					checkBox_UID.setChecked(false);
					checkBox_UID.setEnabled(false);
					checkBox_UID.setText("Register Eddystone-UID");
				}else if(statusReg.equals(ConnectionDefs.STATUS_READ_ERROR)){
					checkBox_UID.setChecked(false);
					checkBox_UID.setEnabled(false);
					checkBox_UID.setText("Register Eddystone-UID (READ_ERROR)");
				}

				if(statusReg.equals(ConnectionDefs.STATUS_NOT_FOUND)){
					// For an unregistered UID, the box mirrors whether a register request is
					// already pending in the slot's status entry at actualslot+32.
					if(ConnectionMainActivity.newValues.get(actualslot + 32).equals(ConnectionDefs.STATUS_REGISTER)){
						checkBox_UID.setChecked(true);
					}else{
						checkBox_UID.setChecked(false);
					}
					// The box can be ticked only while a project is selected.
					if(proj != null && !proj.equals("null")){
						checkBox_UID.setEnabled(true);
					}else{
						checkBox_UID.setEnabled(false);
					}
					checkBox_UID.setText("Register Eddystone-UID");

				}else if(statusReg.equals(ConnectionDefs.STATUS_ACTIVE) || statusReg.equals(ConnectionDefs.STATUS_INACTIVE) || statusReg.equals(ConnectionDefs.STATUS_DECOMMISSIONED) || statusReg.equals(ConnectionDefs.STATUS_UNSPECIFIED)){
					// The service already knows this UID, so the box is shown ticked but locked
					// with the status appended to its label. checkSlotCfig relies on that suffix
					// to tell this case from a fresh registration.
					checkBox_UID.setChecked(true);
					checkBox_UID.setEnabled(false);
					checkBox_UID.setText("Register Eddystone-UID (" + statusReg + ")");
				}else if(statusReg.equals(ConnectionDefs.STATUS_PERMISSION_DENIED)){
					checkBox_UID.setChecked(false);
					checkBox_UID.setEnabled(false);
					checkBox_UID.setText("Register Eddystone-UID (ALREADY_EXISTS)");
				}

			}
		});
	}

	/**
	 * Fills the common fields from the slot's stored entries, then the type-specific field for
	 * type 0, 1 or 3. The type radio handlers pass 4, which matches no case, so only the interval,
	 * calibrated power and TX power are refreshed.
	 */
	private void setTypeValues(int slotNumber, int type){
		Log.i(TAG,"setTypeValues");

		// The interval is stored as hex and shown in decimal, so "03b6" is displayed as 950.
		advet.setText("" + Integer.parseInt(ConnectionMainActivity.newValues.get(4 * slotNumber), 16));
		int cpwr_int = Integer.valueOf(ConnectionMainActivity.newValues.get(4 * slotNumber + 2), 16);
		// Values above 128 are read as signed bytes: "c4" is 196, and (196 ^ 0xff) + 1 = 60, which
		// is shown as -60.
		if(cpwr_int > 128) cpwr_int = (( cpwr_int ^ 0xff)+1)*-1;
		calpwr.setText(""+Integer.toString(cpwr_int));
		Log.i(TAG,"cpwr_int_conv = "+calpwr.getText().toString());

		List<RadioButton> tx_buttons;
		// The button lists match txvalues as setTextLayouts leaves it: nine entries for nrf52 and
		// eight otherwise.
		if(ConnectionMainActivity.isnrf52){
			tx_buttons = new ArrayList<>(Arrays.asList(n40, n20, n16, n12,  n8, n4, n0, p3, p4));
		}else{
			tx_buttons = new ArrayList<>(Arrays.asList(n30, n20, n16, n12,  n8, n4, n0, p4));
		}

		List<RadioButton> key_buttons = new ArrayList<>(Arrays.asList(k10, k11, k12, k13, k14, k15));

		// The plus10 tables contain no "00", so a stored "00" is rewritten to "06" in newValues
		// before the lookup below needs it.
		if(ConnectionMainActivity.isplus10 && ConnectionMainActivity.newValues.get(4 * slotNumber + 1).equals("00")){
			ConnectionMainActivity.newValues.set(4 * slotNumber + 1, "06" );
		}

		// The stored tx power code must be one of txvalues; txvalues and tx_buttons have the
		// same order, so the code's position picks the button to check.
		tx_buttons.get(txvalues.indexOf(ConnectionMainActivity.newValues.get(4 * slotNumber + 1))).setChecked(true);
		Log.i("ADV INT","HE: "+txvalues.indexOf(ConnectionMainActivity.newValues.get(4 * slotNumber + 1)));
		// Editable again on each slot shown; case 3 locks it for a slot that was already EID.
		eidet.setEnabled(true);
		switch(type){

			case 0:
				// The UID is the type field without its "00" prefix; the slot's saved registration
				// status then sets the checkbox.
				uidet.setText(ConnectionMainActivity.newValues.get(4 * slotNumber + 3).substring(2, ConnectionMainActivity.newValues.get(4 * slotNumber + 3).length()));
				changeCheckBoxStatus(ConnectionMainActivity.newValues.get(slotNumber + 32));
				break;

			case 1:
				// The URL payload after the "10" prefix is turned back into text by
				// DevicesAdapter.parseURL.
				urlet.setText(DevicesAdapter.parseURL(ConnectionMainActivity.newValues.get(4 * slotNumber + 3).substring(2, ConnectionMainActivity.newValues.get(4 * slotNumber + 3).length())));
				break;

			case 3:
				// The ID sits between the "30" prefix and the two trailing key digits.
				eidet.setText(ConnectionMainActivity.newValues.get(4 * slotNumber + 3).substring(2, ConnectionMainActivity.newValues.get(4 * slotNumber + 3).length() - 2));
				if(ConnectionMainActivity.newValues.get(4 * slotNumber + 3).substring(0, 2).equals(ConnectionMainActivity.allValues.get(4 * slotNumber + 3).substring(0, 2))){
					eidet.setEnabled(false);
				}
				// The last two characters are a decimal key choice written by checkSlotCfig as a
				// kgroup position plus 10; subtracting 10 gives the index into key_buttons, so
				// "12" checks k12.
				String k = ConnectionMainActivity.newValues.get(4 * slotNumber + 3).substring(ConnectionMainActivity.newValues.get(4 * slotNumber + 3).length() - 2, ConnectionMainActivity.newValues.get(4 * slotNumber + 3).length());
				key_buttons.get(Integer.parseInt(k)-10).setChecked(true);
				break;

		}

	}


	/********************************************************************************
	* set Specific Layout for each kind of Slot according with the Advertising type
	*/	 
	private void paintSlotType(int indexTypeSlot){

		List<RadioButton> type_adv = new ArrayList<>(Arrays.asList(uidRB, urlRB, tlmRB, eidRB, offRB));

		// Choosing TLM or EID while another slot already holds one is refused: the radio returns
		// to the current type and nothing else changes.
		if(indexTypeSlot == 2 && !checkTLM()){
			Toast.makeText(this, "Only 1 telemetry slot per beacon is supported!", Toast.LENGTH_LONG).show();
			type_adv.get(actualtype).setChecked(true);
			return;
		}else if(indexTypeSlot == 3 && !checkEID()){
			Toast.makeText(this, "Only 1 EID slot per beacon is supported!", Toast.LENGTH_LONG).show();
			type_adv.get(actualtype).setChecked(true);
			return;
		}else{
			actualtype = indexTypeSlot;	
		}


		// All type layouts are hidden before the one for the new type is shown, and the common
		// values layout is visible by default.
		uidlayout.setVisibility(View.GONE);
		urllayout.setVisibility(View.GONE);
		tlmlayout.setVisibility(View.GONE);
		eidlayout.setVisibility(View.GONE);
		valueslayout.setVisibility(View.VISIBLE);
		
		
		List<RelativeLayout> list_layout = new ArrayList<>(Arrays.asList(uidlayout, urllayout, tlmlayout, eidlayout, valueslayout));

		type_adv.get(indexTypeSlot).setChecked(true);
		// Off hides the common values as well, leaving no fields to edit.
		if(indexTypeSlot == 4){
			list_layout.get(4).setVisibility(View.GONE);
		}else{
			list_layout.get(indexTypeSlot).setVisibility(View.VISIBLE);
			// The TLM layout has no calibrated power field.
			if(indexTypeSlot == 2){
				calpwrTitle.setVisibility(View.GONE);
				calpwr.setVisibility(View.GONE);
			}else{
				calpwrTitle.setVisibility(View.VISIBLE);
				calpwr.setVisibility(View.VISIBLE);
			}
		}

		// An empty UID field puts the register checkbox into its NOT_UID state, unticked and
		// disabled.
		if(actualtype == 0 && (uidet.getText().length() == 0 )){
			changeCheckBoxStatus(ConnectionDefs.STATUS_NOT_UID);
		}
	}
	
	/********************************************************************************
	*  Check that there is no other TLM slot configured or active
	*/	
	private boolean checkTLM(){
		// Scans the type code of the other three slots in newValues; "20" in any of them blocks a
		// second TLM slot.
		for(int i = 0; i < 4; i++){
			if((i != actualslot) && (ConnectionMainActivity.newValues.get(4 * i + 3).substring(0, 2).equals("20"))){
				return false;
			}
		}
		return true;
	}
	/********************************************************************************
	*  Check that there is no other EID slot configured or active
	*/
	private boolean checkEID(){
		// Same scan for the "30" type code, so that at most one slot holds an EID.
		for(int i = 0; i < 4; i++){
			if((i != actualslot) && (ConnectionMainActivity.newValues.get(4 * i + 3).substring(0, 2).equals("30"))){
				return false;
			}
		}
		return true;
	}
	
	/********************************************************************************
	*  Check Slot values before updating and  Check values before slot changes
	*/
	private boolean checkSlotCfig(){
		
		// Validates the form for the current slot and writes it into newValues. On a failed check
		// it shows a toast and returns false before writing any of that slot's entries; callers
		// switch slot or close only on true.
		String pwr_adj_txt = "";
		int adv_int;
		if(this.advet.getText().length() > 0 && TextUtils.isDigitsOnly(this.advet.getText())){
			// More than 9 digits would overflow an int; such a value is over every limit anyway.
			adv_int = this.advet.getText().length() > 9 ? Integer.MAX_VALUE : Integer.parseInt(this.advet.getText().toString());
		}else{
			// An empty or non-numeric interval falls back to 950 ms.
			adv_int = 950;
		}
		
		// Decimal to hex, so 950 becomes "3b6"; it is padded to four digits further down.
		String adv_txt = Integer.toHexString(adv_int);
		
		// Off slots skip the interval and power checks; only their type field and status are reset
		// in the switch.
		if (actualtype != 4) {

			if (adv_int < 100 ) {
				Toast.makeText(this, "Advertising Interval must be greater than or equal to 100 ms!", Toast.LENGTH_LONG).show();
				return false;
			}else if(actualtype == 2 && adv_int < 1000){
				Toast.makeText(this, "Advertising Interval for TLM must be greater than or equal to 1000 ms!", Toast.LENGTH_LONG).show();
				return false;
			}else if(actualtype == 2 && adv_int > 65535){
				Toast.makeText(this, "Advertising Interval for TLM must be lower than or equal to 65535 ms!", Toast.LENGTH_LONG).show();
				return false;
			}else if(actualtype == 2 && adv_int > 10000){
				Toast.makeText(this, "Advertising Interval for TLM could be greater than 10000 ms if there's more than one slot configured!", Toast.LENGTH_LONG).show();
			}else if (adv_int > 10000 && actualtype != 2){
				Toast.makeText(this, "Advertising Interval must be lower than or equal to 10000 ms!", Toast.LENGTH_LONG).show();
				return false;
			}
			if (calpwr.getText().length() == 0) {
				Toast.makeText(this, "Introduce a value for Cal. power", Toast.LENGTH_LONG).show();
				return false;
			}else if(!calpwr.getText().toString().matches("-?0*\\d{1,3}") || Integer.parseInt(calpwr.getText().toString()) > 127 || Integer.parseInt(calpwr.getText().toString()) < -126){
				// A lone minus sign or more than three digits (after leading zeros) is out of range too.
				Toast.makeText(this, "Cal. Power values range is from -126dBm to 127dBm.", Toast.LENGTH_LONG).show();
				return false;
			}

			while(adv_txt.length() < 4) adv_txt = "0" + adv_txt;

			// By now adv_txt has been padded, so "3b6" has become "03b6". Zero and positive powers
			// are padded to two hex digits, so 5 gives "5", then " 5", then "05". Negative powers
			// keep the low byte of the 32-bit two's complement, so -60 gives "ffffffc4" and then
			// "c4".
			if(Integer.parseInt(calpwr.getText().toString())>=0){
				pwr_adj_txt = String.format("%1$2s", Integer.toHexString(Integer.parseInt(calpwr.getText().toString()))).replace(' ', '0');
			}else{
				String aux = Integer.toHexString(Integer.parseInt(calpwr.getText().toString()));
				pwr_adj_txt = aux.substring(aux.length() - 2);

			}
		
		}

		// Each type writes the interval, TX code and power, then its type field: "00" plus the
		// UID, "10" plus the encoded URL, "20" alone, or "30" plus the ID and key digits. Off
		// writes only "00".
		switch(actualtype){
		
		case 0:
			if (uidet.getText().length() != 32) {
				Toast.makeText(this, "UID length must be 32 hex. characters!", Toast.LENGTH_LONG).show();
				return false;
			}
			ConnectionMainActivity.newValues.set(4 * actualslot, adv_txt);
			// The index of the checked button among txgroup's children selects the code from
			// txvalues_txgroup.
			ConnectionMainActivity.newValues.set(4 * actualslot + 1, txvalues_txgroup.get(txgroup.indexOfChild(findViewById(txgroup.getCheckedRadioButtonId()))));
			ConnectionMainActivity.newValues.set(4 * actualslot + 2, pwr_adj_txt.toLowerCase());
			ConnectionMainActivity.newValues.set(4 * actualslot + 3, "00" + uidet.getText().toString());


			// If the box is ticked and the UID differs from the beacon's value, a plain label
			// requests registration, while a label with a status suffix keeps the original status.
			// If ticked and unchanged, registration is requested only when the original status was
			// NOT_FOUND or NOT_UID. If unticked, the original status is restored.
			if(checkBox_UID.isChecked()){
				String prev_status = ConnectionMainActivity.allValues.get(actualslot + 32);
				if(!ConnectionMainActivity.allValues.get(4 * actualslot + 3).equals(ConnectionMainActivity.newValues.get(4 * actualslot + 3))){
					// changeCheckBoxStatus sets the plain label only for the NOT_UID and NOT_FOUND
					// states; a suffix means the service has already reported this UID.
					if(checkBox_UID.getText().equals("Register Eddystone-UID")){
						ConnectionMainActivity.newValues.set(actualslot + 32, ConnectionDefs.STATUS_REGISTER);
					}else{
						ConnectionMainActivity.newValues.set(actualslot + 32, ConnectionMainActivity.allValues.get(actualslot + 32));
					}
				}else{
					if(prev_status.equals(ConnectionDefs.STATUS_NOT_FOUND) || prev_status.equals(ConnectionDefs.STATUS_NOT_UID)){
						ConnectionMainActivity.newValues.set(actualslot + 32, ConnectionDefs.STATUS_REGISTER);
					}
				}
			}else{
				ConnectionMainActivity.newValues.set(actualslot + 32, ConnectionMainActivity.allValues.get(actualslot + 32));
			}

		break;
		
		case 1:
			String url_txt;
		  	if (urlet.getText().toString().startsWith("http://") || urlet.getText().toString().startsWith("https://")) {
	        	url_txt = this.parseHEX(urlet.getText().toString());
		  	} else {
		  		Toast.makeText(this, "Incorrect URL format!! The URL must start with 'http://' or https://", Toast.LENGTH_LONG).show();
		  		return false;
		  	}
			// A payload over 36 hex characters, that is 18 bytes, is rejected.
			if(url_txt.length()>36){
				Toast.makeText(this, "Incorrect URL length!! The URL is too large!\nTry a shorter URL or shorten it at http://goo.gl/", Toast.LENGTH_LONG).show();
				return false;
			}
			ConnectionMainActivity.newValues.set(4 * actualslot, adv_txt);
			ConnectionMainActivity.newValues.set(4 * actualslot + 1, txvalues_txgroup.get(txgroup.indexOfChild(findViewById(txgroup.getCheckedRadioButtonId()))));
			ConnectionMainActivity.newValues.set(4 * actualslot + 2, pwr_adj_txt.toLowerCase());
			ConnectionMainActivity.newValues.set(4 * actualslot + 3, "10" + url_txt);
		break;
		
		case 2:
			ConnectionMainActivity.newValues.set(4 * actualslot, adv_txt);
			ConnectionMainActivity.newValues.set(4 * actualslot + 1, txvalues_txgroup.get(txgroup.indexOfChild(findViewById(txgroup.getCheckedRadioButtonId()))));
			ConnectionMainActivity.newValues.set(4 * actualslot + 2, pwr_adj_txt.toLowerCase());
			ConnectionMainActivity.newValues.set(4 * actualslot + 3, "20");
		break;
		
		case 3:
			if (eidet.getText().length() != 32) {
				Toast.makeText(this, "EID length must be 32 hex. characters!", Toast.LENGTH_LONG).show();
				return false;
			}
			ConnectionMainActivity.newValues.set(4 * actualslot, adv_txt);
			ConnectionMainActivity.newValues.set(4 * actualslot + 1, txvalues_txgroup.get(txgroup.indexOfChild(findViewById(txgroup.getCheckedRadioButtonId()))));
			ConnectionMainActivity.newValues.set(4 * actualslot + 2, pwr_adj_txt.toLowerCase());
			// The key digits are the checked button's position in kgroup plus 10, so the third
			// child writes "12", which setTypeValues reads back as k12.
			ConnectionMainActivity.newValues.set(4 * actualslot + 3, "30" + eidet.getText().toString() + (kgroup.indexOfChild(findViewById(kgroup.getCheckedRadioButtonId()))+10));

		break;

		case 4:
			// Off stores an exact "00", which paintSlots reads as off, and drops any pending
			// registration by restoring the slot's original status.
			ConnectionMainActivity.newValues.set(4 * actualslot + 3,"00");
			ConnectionMainActivity.newValues.set(actualslot + 32,ConnectionMainActivity.allValues.get(actualslot + 32));
			break;
					
		}
		return true;
	}
	
	/**
	* init ActionBar
	*/
	private void initToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBarTitle = findViewById(R.id.actionBarTitle);
		actionBarBackBtn = findViewById(R.id.actionBarBackIcon);

		// The title shows the device name with its address on the line below.
		String devName = ConnectionMainActivity.dev.getName();
		String devAddr = ConnectionMainActivity.dev.getAddress();
		SpannableString finalTitle = new SpannableString(devName + "\n" + devAddr);
		// Spans are split at the first newline: the name gets the bold font at 1.2x, the address
		// the light font at 0.8x, and both lines get the dark colour.
		finalTitle.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, finalTitle.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		finalTitle.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), finalTitle.toString().indexOf("\n") + 1, finalTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		finalTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, finalTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		finalTitle.setSpan(new RelativeSizeSpan(1.2f), 0, finalTitle.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		finalTitle.setSpan(new RelativeSizeSpan(0.8f), finalTitle.toString().indexOf("\n") + 1, finalTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBarTitle.setText(finalTitle);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon saves like a slot switch: the activity closes only if the current
				// slot passes checkSlotCfig.
				if(checkSlotCfig()) finish();
			}
		});
		
	}
	
	/********************************************************************************
	*  General Config shared values
	*/
	
	private void setTextLayouts(){
		
		changes = findViewById(R.id.changes);
		changes.setVisibility(View.VISIBLE);
		slot1 = findViewById(R.id.slot1);
		slot2 = findViewById(R.id.slot2);
		slot3 = findViewById(R.id.slot3);
		slot4 = findViewById(R.id.slot4);

		slot1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		slot2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		slot3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		slot4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));

		uidRB = findViewById(R.id.uidRB);
		urlRB = findViewById(R.id.urlRB);
		tlmRB = findViewById(R.id.tlmRB);
		eidRB = findViewById(R.id.eidRB);
		offRB = findViewById(R.id.offRB);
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

		k10 = findViewById(R.id.k10);
		k11 = findViewById(R.id.k11);
		k12 = findViewById(R.id.k12);
		k13 = findViewById(R.id.k13);
		k14 = findViewById(R.id.k14);
		k15 = findViewById(R.id.k15);

		uidRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		urlRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		tlmRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		eidRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		offRB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		n40.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n30.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n20.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n16.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n12.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n8.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		n0.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		p3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		p4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));

		k10.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		k11.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		k12.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		k13.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		k14.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		k15.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		
		// Switching slot first saves the shown one; if it fails validation, the selection stays
		// where it was.
		slot1.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(checkSlotCfig()) paintSlots(slot1);
		    }
		});
		slot2.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(checkSlotCfig()) paintSlots(slot2);
		    }
		});
		slot3.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(checkSlotCfig()) paintSlots(slot3);
		    }
		});
		slot4.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(checkSlotCfig()) paintSlots(slot4);
		    }
		});
		
		uidRB.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Type buttons change the layout, then reload the common fields from newValues
		    	// with type 4, which matches no type case. Edits made in the interval, power or TX
		    	// fields are therefore replaced by the stored values, while the type-specific
		    	// field keeps its text.
		    	paintSlotType(0);
		    	setTypeValues(actualslot,4);
		    }
		});
		
		urlRB.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	paintSlotType(1);
		    	setTypeValues(actualslot,4);

		    }
		});
		tlmRB.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	paintSlotType(2);
		    	setTypeValues(actualslot,4);
		    }
		});
		
		eidRB.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	paintSlotType(3);
		    	setTypeValues(actualslot,4);
		    }
		});
		offRB.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Off changes only the layout, and nothing is reloaded.
		    	paintSlotType(4); 
		    }
		});
		
		// nrf52 hides n30, shows n40 and p3, and turns txvalues into d8, ec, f0, f4, f8, fc, 00,
		// 03, 04 to match the nine-button list in setTypeValues.
		if(ConnectionMainActivity.isnrf52){

			n30.setVisibility(View.GONE);
			n40.setVisibility(View.VISIBLE);
			p3.setVisibility(View.VISIBLE);

			txvalues.set(0, "d8");
			txvalues.add(7, "03");
			// plus10 relabels the buttons and replaces the codes in both tables at matching
			// buttons. From index 1 on, positions in txvalues_txgroup are one higher than in
			// txvalues, because that list keeps an extra "e2" at index 1.
			if(ConnectionMainActivity.isplus10){
				n40.setText("-34");
				txvalues.set(0, "de");
				txvalues_txgroup.set(0, "de");
				n20.setText("-14");
				txvalues.set(1, "f2");
				txvalues_txgroup.set(2, "f2");
				n16.setText("-10");
				txvalues.set(2,"f6");
				txvalues_txgroup.set(3, "f6");
				n12.setText("-6");
				txvalues.set(3,"fa");
				txvalues_txgroup.set(4, "fa");
				n8.setText("-2");
				txvalues.set(4,"fe");
				txvalues_txgroup.set(5, "fe");
				n4.setText("+2");
				txvalues.set(5,"02");
				txvalues_txgroup.set(6, "02");
				n0.setText("+6");
				txvalues.set(6,"06");
				txvalues_txgroup.set(7, "06");
				p3.setText("+9");
				txvalues.set(7,"09");
				txvalues_txgroup.set(8, "09");
				p4.setText("+10");
				txvalues.set(8,"0a");
				txvalues_txgroup.set(9, "0a");
			}
		}else{

			n30.setVisibility(View.VISIBLE);
			n40.setVisibility(View.GONE);
			p3.setVisibility(View.GONE);

		}
	
	}

	/**
	 * Looks up an ID in the selected project and reports the outcome through changeEIDStatus;
	 * without a project it reports READ_ERROR at once.
	 */
	public static void checkEIDRegister(String uid){
		Log.i("API","UID = "+ uid);
	    Log.i("API","ON CHECK");
		String pId = PreferenceManager.getDefaultSharedPreferences(instance).getString("projectId", "null");
		if(pId.equals("null")){
			changeEIDStatus(ConnectionDefs.STATUS_READ_ERROR);
			return;
		}
		Log.i("ConnMain","projectId = "+ pId);
	    Callback callback = new Callback() {
	        @Override
	        public void onFailure(Call call, IOException e) {
	        	Log.i("FAILIURE","TEST"+e.toString());
				changeEIDStatus(ConnectionDefs.STATUS_READ_ERROR);
	        }

	        @Override
	        public void onResponse(Call call, Response res) throws IOException {
	    		// A top-level "status" in the body is used first, then the "status" inside an
	    		// "error" object, and anything else becomes READ_ERROR.
	    		final String body = res.body().string();
	    	  	Log.i("RESPONSE", body);
	    	  	try{
	    	  		JSONObject jsonObject = new JSONObject(body);
	    	  		final String status = jsonObject.getString("status");
		    	  	Log.i("onResponse", status);
	    			changeEIDStatus(status);
	    	  	}catch(Exception e){
	    	  		Log.i("EXCEPTION PARSING JSON", e.toString());
		    	  	try{
		    	  		JSONObject jsonObject = new JSONObject(body);
		    	  		JSONObject errorJson = jsonObject.getJSONObject("error");
			    	  	final String status = errorJson.getString("status");
			    	  	Log.i("onResponse", status);
		    			changeEIDStatus(status);
		    	  	}catch(Exception f){
						changeEIDStatus(ConnectionDefs.STATUS_READ_ERROR);
		    	  	}
	    	  	}
	        }
	    };

	    // The outcome arrives only through the callback above.
	    ScanActivity.client.getBeacon(callback, "beacons/3!" + uid, pId);
	}
	/**
	 * Last status reported by checkBeaconRegister's callbacks.
	 */
	static String tmpStatusReg = "";
	/**
	 * Like checkEIDRegister, but drives the register checkbox instead; without a project it
	 * returns and leaves the checkbox as it is.
	 */
	public static void checkBeaconRegister(String uid, int type){
		
		Log.i("API","UID = "+ uid);
		Log.i("API","ON CHECK");
		String pId = PreferenceManager.getDefaultSharedPreferences(instance).getString("projectId", "null");
		if(pId.equals("null")) {
			return;
		}
	    Log.i("ConnMain","projectId = "+ pId);
		// The resource prefix depends on the type; EDDYSTONE_UID uses the same prefix as
		// checkEIDRegister.
		String resourcePrefix = "beacons/1!";
	    if(type == ConnectionDefs.EDDYSTONE_UID){
	    	resourcePrefix = "beacons/3!";
		}
	    
	    Callback callback = new Callback() {
	        @Override
	        public void onFailure(Call call, IOException e) {
	        	Log.i("FAILIURE","TEST"+e.toString());
				tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
				changeCheckBoxStatus(tmpStatusReg);
	        }

	        @Override
	        public void onResponse(Call call, Response res) throws IOException {
	    		// The response is parsed in the same order as in checkEIDRegister: top-level
	    		// status, then error status, then READ_ERROR.
	    		final String body = res.body().string();
	    	  	Log.i("RESPONSE", body);
	    	  	try{
	    	  		JSONObject jsonObject = new JSONObject(body);
					tmpStatusReg = jsonObject.getString("status");
		    	  	Log.i("onResponse", tmpStatusReg);
					changeCheckBoxStatus(tmpStatusReg);
	    	  	}catch(Exception e){
	    	  		Log.i("EXCEPTION PARSING JSON", e.toString());
		    	  	try{
		    	  		JSONObject jsonObject = new JSONObject(body);
		    	  		JSONObject errorJson = jsonObject.getJSONObject("error");
						tmpStatusReg = errorJson.getString("status");
			    	  	Log.i("onResponse", tmpStatusReg);
						changeCheckBoxStatus(tmpStatusReg);
		    	  	}catch(Exception f){
		    	  		tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
						changeCheckBoxStatus(tmpStatusReg);
		    	  	}
	    	  	}
	        }
	    };

	    ScanActivity.client.getBeacon(callback, resourcePrefix + uid, pId);
	}

	private void setUidLayout(){
		advTitle = findViewById(R.id.advTitle);
		radioTxTitle = findViewById(R.id.radioTxTitle);
		calpwrTitle = findViewById(R.id.calpwrTitle);
		txgroup = findViewById(R.id.txgroup);
		kgroup = findViewById(R.id.kvalues);
		advTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		radioTxTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		calpwrTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));

		advet = findViewById(R.id.advet);
		calpwr = findViewById(R.id.calpwr);

		advet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		calpwr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		
		uidlayout = findViewById(R.id.uidlayout);
		uidTitle = findViewById(R.id.uidTitle);
		uidet = findViewById(R.id.uidet);
		checkBox_UID = findViewById(R.id.checkbox_UID);
		uidTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		uidet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		checkBox_UID.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));

		
		// Ticks the box if a registration request is pending for whichever slot actualslot names
		// at this point.
		if(ConnectionMainActivity.newValues.get(actualslot + 32).equals(ConnectionDefs.STATUS_REGISTER)){
			checkBox_UID.setChecked(true);
		}
		// "UID" gets the bold font, and the text from index 4 onward is smaller, lighter and grey.
		SpannableString uidTitle_txt = new SpannableString("UID (32 HEX chars left)");
		uidTitle_txt.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		uidTitle_txt.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), 4, uidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		uidTitle_txt.setSpan(new ForegroundColorSpan(Color.parseColor("#979797")), 4, uidTitle_txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		uidTitle_txt.setSpan(new RelativeSizeSpan(0.8f), 4, uidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		uidTitle.setText(uidTitle_txt);

		uidet.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts down from 32, so at 20 characters the title reads "UID (12 HEX chars
				// left)"; past 32 characters the count goes negative.
				int charsLeft = 32 -  s.length();
				SpannableString uidTitle_txt = new SpannableString("UID (" + charsLeft + " HEX chars left)");
				uidTitle_txt.setSpan(new TypefaceSpan(EddystoneConfigActivity.this, "Khand-Bold.ttf"), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				uidTitle_txt.setSpan(new TypefaceSpan(EddystoneConfigActivity.this, "OpenSans-Light.ttf"), 4, uidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				uidTitle_txt.setSpan(new ForegroundColorSpan(Color.parseColor("#979797")), 4, uidTitle_txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				uidTitle_txt.setSpan(new RelativeSizeSpan(0.8f), 4, uidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				uidTitle.setText(uidTitle_txt);

	        	// Only a full 32-character UID is looked up, and any other length resets the
	        	// checkbox to NOT_UID. Text set by setTypeValues also fires this watcher, so
	        	// loading a UID slot starts a lookup as well.
	        	if(s.length() == 32){
					checkBeaconRegister(s.toString(), ConnectionDefs.EDDYSTONE_UID);
				}else{
					changeCheckBoxStatus(ConnectionDefs.STATUS_NOT_UID);
				}
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        }
		});


		urllayout = findViewById(R.id.urllayout);
		urlTitle = findViewById(R.id.urlTitle);
		urlet = findViewById(R.id.urlet);
		urlTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		urlet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));

		
		eidlayout = findViewById(R.id.eidlayout);
		eidTitle = findViewById(R.id.eidTitle);
		eidKTitle = findViewById(R.id.eidKTitle);
		eidet = findViewById(R.id.eidet);
		eidstatus = findViewById(R.id.eidStatus);
		eidTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		eidKTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "Khand-Bold.ttf"));
		eidet.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));
		eidstatus.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + "OpenSans-Light.ttf"));

		SpannableString eidTitle_txt = new SpannableString("ID (32 HEX chars left)");
		eidTitle_txt.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		eidTitle_txt.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), 3, eidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		eidTitle_txt.setSpan(new ForegroundColorSpan(Color.parseColor("#979797")), 3, eidTitle_txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		eidTitle_txt.setSpan(new RelativeSizeSpan(0.8f), 3, eidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		eidTitle.setText(eidTitle_txt);

	    eidet.setOnTouchListener(new OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event){
	            // Without a project the field consumes every touch and so cannot take focus. The
	            // toast is shown on ACTION_DOWN only, so one tap gives one toast.
	            String proj = PreferenceManager.getDefaultSharedPreferences(instance).getString("projectId", "null");
	            if(proj.equals("null")){
	            	if(event.getAction() == MotionEvent.ACTION_DOWN){
	            		Toast.makeText(instance, "To configure an EID slot you must select a Project!", Toast.LENGTH_LONG).show();
		            }
		            return true; // the listener has consumed the event, event propagation stops here
	            }
	            return false; // the listener has not consumed the event, event propagation continues as usual
	        }
	    });

		eidet.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Same countdown as the UID title; the spans start at index 3 because the prefix
	        	// here is "ID".
	        	int charsLeft = 32 -  s.length();
				SpannableString eidTitle_txt = new SpannableString("ID (" + charsLeft + " HEX chars left)");
				eidTitle_txt.setSpan(new TypefaceSpan(EddystoneConfigActivity.this, "Khand-Bold.ttf"), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				eidTitle_txt.setSpan(new TypefaceSpan(EddystoneConfigActivity.this, "OpenSans-Light.ttf"), 3, eidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				eidTitle_txt.setSpan(new ForegroundColorSpan(Color.parseColor("#979797")), 3, eidTitle_txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				eidTitle_txt.setSpan(new RelativeSizeSpan(0.8f), 3, eidTitle_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				eidTitle.setText(eidTitle_txt);

	        	// A full 32-character ID triggers a lookup, and any other length resets the status
	        	// label to a dash.
	        	if(s.length() == 32){
					checkEIDRegister(s.toString());
				}else{
					changeEIDStatus(ConnectionDefs.STATUS_NOT_UID);
				}
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        }
		});
		

		tlmlayout = findViewById(R.id.tlmlayout);
		valueslayout = findViewById(R.id.valueslayout);
	}
	
	/**
	 * Builds the URL payload: each character becomes its hex code, then known hex sequences are
	 * replaced by one-byte codes.
	 */
	private String parseHEX(String s){
		String parsedstr = "";
		for(char c : s.toCharArray() ) parsedstr += Integer.toHexString(c);
		// Each longer sequence is tried before the shorter sequence it starts with, so the longer
		// match is replaced whole instead of being split.
		if(parsedstr.contains("687474703a2f2f7777772e")) parsedstr = parsedstr.replace("687474703a2f2f7777772e", "00");
	    if(parsedstr.contains("68747470733a2f2f7777772e")) parsedstr = parsedstr.replace("68747470733a2f2f7777772e", "01");
	    if(parsedstr.contains("687474703a2f2f")) parsedstr = parsedstr.replace("687474703a2f2f", "02");
	    if(parsedstr.contains("68747470733a2f2f")) parsedstr = parsedstr.replace("68747470733a2f2f", "03");
	    // Sequences that end in two extra hex digits are tried before the same sequences without
	    // them, so their one-byte codes cover those digits when present.
	    if(parsedstr.contains("2e636f6d2f")) parsedstr = parsedstr.replace("2e636f6d2f", "00");
	    if(parsedstr.contains("2e6f72672f")) parsedstr = parsedstr.replace("2e6f72672f", "01");
	    if(parsedstr.contains("2e6564752f")) parsedstr = parsedstr.replace("2e6564752f", "02");
	    if(parsedstr.contains("2e6e65742f")) parsedstr = parsedstr.replace("2e6e65742f", "03");
	    if(parsedstr.contains("2e696e666f2f")) parsedstr = parsedstr.replace("2e696e666f2f", "04");
	    if(parsedstr.contains("2e62697a2f")) parsedstr = parsedstr.replace("2e62697a2f", "05");
	    if(parsedstr.contains("2e676f762f")) parsedstr = parsedstr.replace("2e676f762f", "06");
	    if(parsedstr.contains("2e636f6d")) parsedstr = parsedstr.replace("2e636f6d", "07");
	    if(parsedstr.contains("2e6f7267")) parsedstr = parsedstr.replace("2e6f7267", "08");
	    if(parsedstr.contains("2e656475")) parsedstr = parsedstr.replace("2e656475", "09");
	    if(parsedstr.contains("2e6e6574")) parsedstr = parsedstr.replace("2e6e6574", "0a");
	    if(parsedstr.contains("2e696e666f")) parsedstr = parsedstr.replace("2e696e666f", "0b");
	    if(parsedstr.contains("2e62697a")) parsedstr = parsedstr.replace("2e62697a", "0c");
	    if(parsedstr.contains("2e676f76")) parsedstr = parsedstr.replace("2e676f76", "0d");
		return parsedstr;
	}

	
	@Override
    public void onBackPressed() {
		// The system back button follows the same save-then-close rule as the toolbar icon.
		if(checkSlotCfig()) finish();
    }
    
}
