package com.obvetor.ibks_config_tool.connection;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.obvetor.ibks_config_tool.adapters.DevicesAdapter;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConnectionMainActivity extends AppCompatActivity {
	
	/**
	 * These flags are shared between threads, and every wait loop below depends on them.
	 */
	public static boolean writeOK = false;
	
	//Dialog
	static ProgressDialog connDialog;

	//Variables
	public static BluetoothGatt mBluetoothGatt;
	
	static boolean readOK = false, readEID = false, readRegister = false;
	static String devName, hardv, firmv, manuf, serial, capabilities;
	static TextView devInfo, ibksDesc, eddDesc, globalDesc, cardDesc;
	static String tmpID = "", tmpStatusReg = "";
	public static List<String> newValues;
	static List<String> allValues;
	static Map <String, String> txxx;
	static List<BluetoothGattCharacteristic> chars = new ArrayList<BluetoothGattCharacteristic>();
	public static boolean iscardbeacon = false, isplus10 = false;
	String [] listregister ;
	
	//ibks Threads
	private Thread readAllCharsThread = new Thread(new Runnable() {

        @Override
        public void run() {
        	
        	Log.i("ConnectionMainActivity","READING CAPABILITIES");
        	isplus10 = false;
    		// Each characteristic is taken by a fixed position in chars, so the list order must
    		// match these indices.
    		mBluetoothGatt.readCharacteristic(chars.get(8));
    		try{
   	    		while(!readOK)
   	    			Thread.sleep(10);
   	    		Log.i("ConnectionMainActivity","READ CAPABILITIES DONE!");
   	    		readOK = false;
   	    		if (chars.get(8).getValue() != null){
   	    			// This drops the first 12 hex characters (6 bytes). A value shorter than that
   	    			// throws inside the try block and ends the connection.
   	    			capabilities = byteArrayToHex(chars.get(8).getValue()).substring(12);
   	    		}
           	}catch(Exception ex){
   	    		Log.i("ConnectionMainActivity","ERROR PARSING CAPABILITIES");
   	    		closeDis();
   	    		return;
   	    	}

    		// isplus10 is cleared at the start of every run and set only when this byte sequence
    		// is present.
    		if(capabilities.contains("06090a")) {
                isplus10 = true;
            }


    		   BluetoothGattCharacteristic newChar = chars.get(9);
    	        for(int i = 0; i < 4; i++){
    	        	// Writing a single byte 0x00 to 0x03 here selects the slot. The reads of chars
    	        	// 10, 11, 12 and 17 that follow then return that slot's values, so the write
    	        	// must finish first.
    	        	newChar.setValue(hexStringToByteArray("0" + i));
    	        	Log.i("READING EID SLOT","SLOT 0" + i);
    	        	// Android's BluetoothGatt carries out one operation at a time. Every write and
    	        	// read here is therefore awaited, and its flag is reset before the next
    	        	// request is issued.
    	        	mBluetoothGatt.writeCharacteristic(newChar);
    	        	try{
    	        		// This spins in 10 ms steps until writeOK turns true. Resetting it
    	        		// afterwards makes the next write wait afresh.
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
    	        	// Clearing the flag here keeps a leftover true value from ending the next wait
    	        	// early.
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
                        String advSlot = "00";
                        // An empty value leaves advSlot as "00", which the UI shows as OFF.
                        if (byteArrayToHex(chars.get(17).getValue()).length()!= 0) {
							// The first byte is the frame type, and "30" takes the EID path. The
							// second byte is rewritten as a decimal string, so "0a" becomes "10".
							// The stored value is then "30" + tmpID + that number. The UI later
							// reads this number back with a decimal parse.
							if (byteArrayToHex(chars.get(17).getValue()).substring(0, 2).equals("30")) {
								String string = byteArrayToHex(chars.get(17).getValue()).substring(2, 4);
								Log.i("Connmain", "string = " + string);
								String exp = Integer.toString(Integer.parseInt(string, 16));
								Log.i("Connmain", "exp = " + exp);
								Log.i("Connmain", "eid = " + byteArrayToHex(chars.get(17).getValue()).toString());
								// This starts from hex character 12, skipping the first six bytes.
								// It blocks until readEID is raised, and tmpID must be set by
								// then.
								checkBeaconEID(byteArrayToHex(chars.get(17).getValue()).substring(12, byteArrayToHex(chars.get(17).getValue()).length()));

								while (!readEID)
									Thread.sleep(10);
								Log.i("ConnMain", "hola1");
								readEID = false;
								advSlot = "30" + tmpID + exp;
							} else if (byteArrayToHex(chars.get(17).getValue()).substring(0, 2).equals("20")) {
								advSlot = byteArrayToHex(chars.get(17).getValue()).substring(0, 2);
							} else if (byteArrayToHex(chars.get(17).getValue()).length() > 2) {
								// This keeps the frame byte and drops the second byte, so "00XY" +
								// rest becomes "00" + rest. A TLM frame ("20") keeps only its type
								// byte. A value of one byte or less is stored unchanged.
								advSlot = byteArrayToHex(chars.get(17).getValue()).substring(0, 2) + byteArrayToHex(chars.get(17).getValue()).substring(4);
								// UID frames also get a register check on everything after the
								// second byte. The result fills listregister[i] for Eddystone slot
								// i.
								if (byteArrayToHex(chars.get(17).getValue()).substring(0, 2).equals("00")) {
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
    	        
    	        // The dialog belongs to the UI thread, so its message is changed through
    	        // runOnUiThread.
    	        runOnUiThread(new Runnable() { 
	    	           public void run() { 
	    	        	   connDialog.setMessage("Reading iBeacon slots...");
	    	           } 
	    	         }); 
    	        
    	        newChar = chars.get(20);
    	        for(int i = 0; i < 2; i++){
    	        	// This selects iBeacon slot 0 or 1 for the reads of chars 21 to 25.
    	        	newChar.setValue(hexStringToByteArray("0" + i));
    	        	Log.i("READING iBKS SLOT","SLOT 0" + i);
    	        	mBluetoothGatt.writeCharacteristic(newChar);
    	        	
    	        	try{
    	        		while(!writeOK)
    	        			Thread.sleep(10);
    	        		Log.i("READING iBKS SLOT","WRITE DONE!");
    	        		writeOK = false;
    	        		// The thread waits a further second after the slot selection completes
    	        		// before reading.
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
                        // Only a 40-character value (20 bytes) gets a register check: 16 bytes of
                        // UUID, then 2 of major and 2 of minor. The result goes to
                        // listregister[i+4], after the four Eddystone entries.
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

                // The six register results are appended after the 32 slot and global values, so
                // they take indices 32 to 37. Eddystone slots fill entries 0 to 3 and iBeacon
                // slots fill entries 4 and 5. An entry whose check never ran is appended as
                // whatever the array already held.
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
	    	        	   
	    	        	   // A full read yields 38 entries, or 39 with static mode. Anything under
	    	        	   // 32 cannot hold the slot and global values indexed below.
	    	        	   if(allValues.size() < 32){
	    	        		   Toast.makeText(ConnectionMainActivity.this, "Error reading slots!", Toast.LENGTH_SHORT).show();
	    	        		   closeDis();
	    	        		   return;
	    	        	   }
	    	        	   
	    	        	   String [] tempAdv = new String[6];
	    	        	   String [] tempType = new String[6];
	    	        	   String [] tempCal = new String[6];
	    	        	   int k = 0;
	    	        	   for(int i = 0; i < 4; i++){
							    // allValues holds four entries per Eddystone slot, in the order
							    // interval, radio TX power, advertised TX power, frame. The frame
							    // for slot i therefore sits at 4i+3; for example, slot 2 is at 11.
							    String advSlot = allValues.get((4 * (i + 1)) - 1);

							    // Only active slots are packed into tempAdv, tempType and tempCal,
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
                                        String kString = "10";
                                        // 36 characters means "30", a 32-character tmpID and a
                                        // two-digit exponent. A one-digit exponent makes the value
                                        // 35 characters long, so k keeps the default of 10. k
                                        // holds the last EID slot seen and is passed to the
                                        // lifetime calculation.
                                        if (advSlot.length() == 36) {
                                            kString = advSlot.substring(34, 36);
                                        }
                                        k = Integer.parseInt(kString);
                                        Log.i("ConnMain", "K = " + kString);
								        eddDescription.set(i, "EID | " + advSlot.substring(2, advSlot.length()-2).toUpperCase());
							        } else {
                                        eddDescription.set(i,"UNKNOWN");
                                    }
							        // For each Eddystone slot, the interval at 4i is passed as the
							        // advertising value and the radio TX power at 4i+1 as the
							        // calibration value.
							        tempAdv[counter] = allValues.get(i*4);
							        tempCal[counter] = allValues.get((i*4) + 1);
							        counter++;
							    }
							}

                            // Indices 16 to 20 are iBeacon slot 1: interval, TX power,
                            // calibration, UUID/major/minor, extra byte. Slot 2 uses 21 to 25. A
                            // value of "00" at 19 or 24 marks the slot as off.
                            if (!allValues.get(19).equals("00")){
                                // This split relies on the 40-character check made during the
                                // read. The first 32 characters are the UUID, then 4 for major and
                                // 4 for minor. The interval is read as hex, so "0064" is shown as
                                // 100. TX power is looked up in txxx by its raw hex string.
                                String descr = "UID: " + allValues.get(19).substring(0, 32) + "\nM: " + allValues.get(19).substring(32, 36) + " | m: " + allValues.get(19).substring(36, 40) + " | T: " + Integer.parseInt(allValues.get(16), 16) + " ms | Tx: " + txxx.get(allValues.get(17));
                                if(!allValues.get(20).equals("00") ) {
                                    descr = descr + " | Batt: ON";
                                }
                                ibks1Description = descr;

                                tempType[counter] = "iBeacon";
                                tempAdv[counter] = allValues.get(16);
                                tempCal[counter] = allValues.get(17);
                                counter++;
                            }

                            if (!allValues.get(24).equals("00")){
                                String descr = "UID: " + allValues.get(24).substring(0, 32) + "\nM: " + allValues.get(24).substring(32, 36) + " | m: " + allValues.get(24).substring(36, 40) + " | T: " + Integer.parseInt(allValues.get(21), 16) + " ms | Tx: " + txxx.get(allValues.get(22));
                                if(!allValues.get(25).equals("00") ) {
                                    descr = descr + " | Batt: ON";
                                }
                                ibks2Description = descr;

                                tempType[counter] = "iBeacon";
                                tempAdv[counter] = allValues.get(21);
                                tempCal[counter] = allValues.get(22);
                                counter++;
                            }

							if(iscardbeacon){
								// Index 38 exists only when the static mode value was appended.
								// That value follows the 32 read values and the 6 register
								// entries.
								if(allValues.get(38).equals("01")){
									cardDescription = "ON";
								}else{
									cardDescription = "OFF";
								}
							}

	    	        	   //Conn String
							String conmString = "";
							int connMode = 0;

                            // Both values "000000" mean mode 0 and both "ffffff" mean mode 1. Any
                            // other pair is shown as hex seconds, for example "00003c" as 60.
                            // connMode feeds the lifetime calculation.
                            if(allValues.get(ConnectionDefs.CONN_PERIOD).equals("000000") && allValues.get(ConnectionDefs.CONN_WINDOW).equals("000000")){
								conmString = "CONN. PERIOD/WINDOW: Always Connectable";
								connMode = 0;
							}else if(allValues.get(ConnectionDefs.CONN_PERIOD).equals("ffffff") && allValues.get(ConnectionDefs.CONN_WINDOW).equals("ffffff")){
								conmString = "CONN. PERIOD/WINDOW: Not Connectable";
								connMode =1;
							}else{
								conmString = "CONN. PERIOD: " + Integer.parseInt(allValues.get(ConnectionDefs.CONN_PERIOD),16) + " sec.\nCONN. WINDOW: "
										+ Integer.parseInt(allValues.get(ConnectionDefs.CONN_WINDOW),16) + " sec.";
								connMode = 2;
							}
							
							//Adv String
							String advString = conmString + "\n";
							// The window is OFF only when the current hour and both on/off hours
							// are zero. Otherwise the on and off hours are shown as hex, so "0c"
							// becomes 12h.
							if(allValues.get(ConnectionDefs.ACT_HOUR).equals("0000") && allValues.get(ConnectionDefs.ON_HOUR).equals("00") && allValues.get(ConnectionDefs.OFF_HOUR).equals("00")){
								advString = advString + "ADVERT. WINDOW: OFF";
							}else{
								advString = advString + "ADVERT. ON: " + Integer.parseInt(allValues.get(ConnectionDefs.ON_HOUR),16) + "h\nADVERT. OFF: " 
										+ Integer.parseInt(allValues.get(ConnectionDefs.OFF_HOUR),16) + "h";
							}

							//MIRAR SI TENGO EID O UID! PARA COLOCAR TLM O EID-TLM
							boolean eid = false;
							int tlmpos = -1;
                            // Only the first TLM/EID pair is marked. A TLM seen before an EID is
                            // remembered in tlmpos and relabelled once the EID appears. A TLM
                            // after an EID is relabelled at once. For example, [TLM, UID, EID]
                            // turns entry 0 into "eTLM".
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

							String lyf = "-", lyfLITHIUM = "-";
                            String devType = "";
                            // The device type comes only from the serial text. Any other serial
                            // leaves devType empty, and both lifetimes stay "-".
                            if (serial.contains("iBKS105") || serial.contains("IBKS105")) {
                                devType = "iBKS105";
                            } else if (serial.contains("iBKSPlus") || serial.contains("IBKSPlus")) {
                                devType = "iBKSPlus";
                            } else if (serial.contains("iBKSUSB") || serial.contains("IBKSUSB")) {
                                devType = "iBKSUSB";
                            }

                            if (devType.equals("iBKS105")){
                                //CALCULATE THE LIFETIME
                                lyf = ConsumptionCalculation(tempAdv, tempType, tempCal, connMode, counter, k, devType);
                            } else if (devType.equals("iBKSPlus")){
                                //CALCULATE THE LIFETIME
                                String consumptionParameters = ConsumptionCalculation(tempAdv, tempType, tempCal, connMode, counter, k, devType);
                                // For iBKSPlus the result is "alkaline,lithium". A result without
                                // a comma would make tempArray[1] throw.
                                String[] tempArray = consumptionParameters.split(",");
                                lyf = tempArray[0];
                                lyfLITHIUM = tempArray[1];
                            }

                            SpannableString spannableString;
                            if (devType.equals("iBKSPlus")){
                                spannableString = new SpannableString("DEVICE NAME: " + devName + "\nFIRMWARE VER: " + firmv + "\nHARDWARE VER: " + hardv + "\nMANUFACTURER: " + manuf + "\nSN: " + serial + "\nBattery Life Estimation (new batt. Alkaline): " + lyf + " months\nBattery Life Estimation (new batt. Lithium): " + lyfLITHIUM + " months");
                            } else {
                                spannableString = new SpannableString("DEVICE NAME: " + devName + "\nFIRMWARE VER: " + firmv + "\nHARDWARE VER: " + hardv + "\nMANUFACTURER: " + manuf + "\nSN: " + serial + "\nBattery Life Estimation (new batt.): " + lyf + " months");
                            }
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			// 12 is the length of "DEVICE NAME:". The label offsets below must
	    	    			// match the label texts exactly.
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("FIRM"), spannableString.toString().indexOf("FIRM") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("HARD"), spannableString.toString().indexOf("HARD") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("MAN"), spannableString.toString().indexOf("MAN") + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("SN:"), spannableString.toString().indexOf("SN:") + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	    			// 37 covers "Battery Life Estimation (new batt.): ". For iBKSPlus the
	    	    			// longer labels are given their own spans below.
	    	    			spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("Battery"), spannableString.toString().indexOf("Battery") + 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (devType.equals("iBKSPlus")) {
                                spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("Battery Life Estimation (new batt. Alkaline): "), spannableString.toString().indexOf("Battery Life Estimation (new batt. Alkaline): ") + "Battery Life Estimation (new batt. Alkaline): ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString.toString().indexOf("Battery Life Estimation (new batt. Lithium): "), spannableString.toString().indexOf("Battery Life Estimation (new batt. Lithium): ") + "Battery Life Estimation (new batt. Lithium): ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
	    	    			devInfo.setText(spannableString);
	    	    			
	    	    			//Hide loading Dialog
	    			        if (connDialog != null && connDialog.isShowing()) {
	    			            connDialog.dismiss();
	    			        }
	    	    			
	    	    			//Change the corresponding string
	    	    			SpannableString spannableString0 = new SpannableString("SLOT 1 | " + eddDescription.get(0) + "\nSLOT 2 | " + eddDescription.get(1) + "\nSLOT 3 | " + eddDescription.get(2) + "\nSLOT 4 | " + eddDescription.get(3));
	    			        spannableString0.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, spannableString0.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        // 6 is the length of "SLOT 1".
	    			        spannableString0.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        spannableString0.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString0.toString().indexOf("SLOT 2"), spannableString0.toString().indexOf("SLOT 2") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        spannableString0.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString0.toString().indexOf("SLOT 3"), spannableString0.toString().indexOf("SLOT 3") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        spannableString0.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString0.toString().indexOf("SLOT 4"), spannableString0.toString().indexOf("SLOT 4") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        eddDesc.setText(spannableString0);
	    	        	   
	    			        SpannableString spannableString1 = new SpannableString("SLOT 1 | " + ibks1Description + "\nSLOT 2 | " + ibks2Description);
	    			        spannableString1.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, spannableString1.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        spannableString1.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        spannableString1.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), spannableString1.toString().indexOf("SLOT 2"), spannableString1.toString().indexOf("SLOT 2") + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        ibksDesc.setText(spannableString1);
	    			        
	    			        SpannableString spannableString2 = new SpannableString(advString);
	    			        spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, spannableString2.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        
	    			        if(advString.contains("PERIOD/WINDOW")){
	    			        	// 20 covers "CONN. PERIOD/WINDOW:", and 13 covers "CONN. PERIOD:"
	    			        	// and "CONN. WINDOW:".
	    			        	spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }else{
			    			    spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    			    spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("CONN. WINDOW:"), advString.indexOf("CONN. WINDOW:") + 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }
	    			        
	    			        if(advString.contains("ADVERT. WINDOW: OFF")){
		    			    	// 15, 11 and 12 are the lengths of "ADVERT. WINDOW:", "ADVERT.
		    			    	// ON:" and "ADVERT. OFF:".
		    			    	spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("ADVERT. WINDOW:"), advString.indexOf("ADVERT. WINDOW:") + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }else{
	    				    	spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("ADVERT. ON:"), advString.indexOf("ADVERT. ON:") + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				    	spannableString2.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), advString.indexOf("ADVERT. OFF:"), advString.indexOf("ADVERT. OFF:") + 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        }

	    				    globalDesc.setText(spannableString2);
	    				    
	    				    SpannableString spannableString3 = new SpannableString("STATIC MODE | " + cardDescription);
	    			        spannableString3.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "OpenSans-Light.ttf"), 0, spannableString3.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			        // 11 is the length of "STATIC MODE".
	    			        spannableString3.setSpan(new TypefaceSpan(ConnectionMainActivity.this, "Khand-Bold.ttf"), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    				    cardDesc.setText(spannableString3);
	    				    
	    			        //Lanzar el showcase
	    			        showShowcaseExpand();
	    	           } 
	    	    });
        }
	});

}
