package com.obvetor.ibks_config_tool.connection;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

public class ConnectionMainActivity extends AppCompatActivity {

    //Error code:
    static int error_write = ConnectionDefs.WRITE_OK;

    //Progress Dialog
    static ProgressDialog connDialog;

    //BLE variables
    public static  BluetoothGatt mBluetoothGatt;

    /**
     * A value is written only where its newValues entry differs from allValues. Both lists share
     * the index layout used by the writer thread.
     */
    static List<String> allValues;
    public static List<String> newValues;
    /**
     * The position of each characteristic in this list decides what the writer thread sends to it.
     */
    static List<BluetoothGattCharacteristic> chars = new ArrayList<>();

    /**
     * Stays empty until the key exchange fills it. The EID adv data includes it only after getKeys
     * is set.
     */
    private static String serviceEcdhPublicKey = "";
    private static String EID;
    private static String clockValue;

    private static String beaconEcdhPublicKey = "";

    /**
     * Completion flags. Only code outside the writer thread sets them true, and the writer resets
     * each one after every wait.
     */
    static boolean readOK =false;
    public static boolean writeOK =false;
    static boolean getKeys =false;

    //For eddystone EID purposes
    String tempIDEID = "";
    /**
     * Rotation parsed as decimal from the EID adv value, then sent as one hex byte.
     */
    int tempRotation = 0;
    public static boolean iscardbeacon = false;

    // Writes every changed configuration value to the connected beacon, one characteristic at a time
    private Thread writeNewConfigThread = new Thread(new Runnable() {
        @Override
        public void run() {
            boolean writeEddystoneEID = false;

            // Characteristics are taken by fixed position, so chars must hold at least 34 entries
            // in the expected order.
            BluetoothGattCharacteristic blueFactoryServiceAdvSlotCharacteristic = chars.get(9);
            BluetoothGattCharacteristic blueFactoryServiceAdvIntCharacteristic = chars.get(10);
            BluetoothGattCharacteristic blueFactoryServiceRadioTxPowerCharacteristic = chars.get(11);
            BluetoothGattCharacteristic blueFactoryServiceAdvTxPowerCharacteristic = chars.get(12);
            BluetoothGattCharacteristic blueFactoryServiceAdvDataCharacteristic = chars.get(17);
            BluetoothGattCharacteristic blueFactoryServicePublicKeyCharacteristic = chars.get(15);

            BluetoothGattCharacteristic blueFactoryServicebeaconSlotCharacteristic = chars.get(20);
            BluetoothGattCharacteristic blueFactoryServicebeaconIntervalCharacteristic = chars.get(21);
            BluetoothGattCharacteristic blueFactoryServicebeaconTxpowerCharacteristic= chars.get(22);
            BluetoothGattCharacteristic blueFactoryServicebeaconCalpowerCharacteristic = chars.get(23);
            BluetoothGattCharacteristic blueFactoryServicebeaconBeaconCharacteristic = chars.get(24);
            BluetoothGattCharacteristic blueFactoryServicebeaconExtraCharacteristic = chars.get(25);

            BluetoothGattCharacteristic blueFactoryServiceRemainCharacteristic = chars.get(19);
            BluetoothGattCharacteristic blueFactoryServiceDeviceNameCharacteristic = chars.get(27);
            BluetoothGattCharacteristic blueFactoryServicePeriodCharacteristic = chars.get(28);
            BluetoothGattCharacteristic blueFactoryServiceWindowCharacteristic = chars.get(29);
            BluetoothGattCharacteristic blueFactoryServiceAdvOnHourCharacteristic = chars.get(32);
            BluetoothGattCharacteristic blueFactoryServiceAdvOffHourCharacteristic = chars.get(33);
            BluetoothGattCharacteristic blueFactoryServiceActualHourCharacteristic = chars.get(31);
            // Index 34 exists only when chars has exactly 35 entries; otherwise this is null.
            BluetoothGattCharacteristic blueFactoryServiceCardBeaconStaticCharacteristic = chars.size() == 35 ? chars.get(34) : null;



            //Writing each slot:
            for(int x= 0; x<4; x++) {

                // Selecting the slot must come before its field writes, because those writes carry
                // no slot number. x is 0..3, giving "00".."03". For slot 2, the writes use
                // newValues 8 (interval), 9 (radio power), 10 (adv power) and 11 (adv data).
                blueFactoryServiceAdvSlotCharacteristic.setValue(hexStringToByteArray("0" + x));
                Log.i("WRITE CONFIG", "WRITING SLOT: 0" + x);
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvSlotCharacteristic);

                //Wait until write done:
                try {
                    // Busy-waits in 10 ms steps with no timeout. This thread only ever clears
                    // writeOK. Resetting it to false right after it turns true is what makes the
                    // next wait block until the next write completes.
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }
                catch (Exception ex ){
                    // An interrupt during sleep lands here. closeDis runs and every remaining
                    // write is abandoned; writes already sent are not undone.
                    Log.i("EX", "ERROR PARSING VALUE slot 0"+x );
                    closeDis();
                    return;
                }

                // A changed value with the "30" prefix marks the slot as EID. Its adv data,
                // interval and power writes are skipped here and done after the key exchange at
                // the end.
                if(!allValues.get((x*4)+3).equals(newValues.get((x*4)+3)) && newValues.get((x * 4) + 3).substring(0, 2).equals("30")) {
                    writeEddystoneEID = true;
                }else {

                    //Check ADV packet
                    if (!allValues.get((x*4)+3).equals(newValues.get((x*4)+3))) {
                        Log.i("WRITE CONFIG", "WRITING ADV SLOT: " + newValues.get((x*4)+3));
                        //Write ADV packet
                        if (newValues.get((x*4)+3).equals("00")) {
                            // "00" writes a single zero byte.
                            blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray("00"));
                        } else if (newValues.get((x*4)+3).substring(0, 2).equals("20")) {
                            // For the "20" frame type only the two-character prefix is sent; the
                            // rest of the value is not written.
                            blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray(newValues.get((x*4)+3).substring(0, 2)));
                        } else {
                            // Prefix plus remainder is the whole value, so any other frame type is
                            // sent complete, decoded from hex.
                            blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray(newValues.get((x*4)+3).substring(0, 2) + newValues.get((x*4)+3).substring(2, newValues.get((x*4)+3).length())));
                        }
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvDataCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }
                        catch (Exception ex ){
                            Log.i("EX", "ERROR PARSING VALUE");
                            closeDis();
                            return;
                        }
                    }

                    //Check ADV interval:
                    if (!allValues.get(x*4).equals(newValues.get(x*4))) {
                        Log.i("WRITE CONFIG", "WRITING ADV INT");
                        //Write ADV interval
                        blueFactoryServiceAdvIntCharacteristic.setValue(hexStringToByteArray(newValues.get(x*4)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvIntCharacteristic);

                        //Wait until write done:
                        try {
                            while (writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                                writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE adv int 0"+x );
                            closeDis();
                            return;
                        }

                    }

                        //Check radio tx power and advxpower
                        if (!allValues.get((x * 4) + 1).equals(newValues.get((x * 4) + 1)) ||
                                !allValues.get((x * 4) + 2).equals(newValues.get((x * 4) + 2))) {
                            //Write radio power
                            Log.i("WRITE CONFIG", "WRITING RADIO TX POWER");
                            // If either power value changed, both are rewritten, radio power
                            // first.
                            blueFactoryServiceRadioTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((x * 4) + 1)));
                            mBluetoothGatt.writeCharacteristic(blueFactoryServiceRadioTxPowerCharacteristic);

                            //Wait until write done:
                            try {
                                while (writeOK != true)
                                    Thread.sleep(10);
                                Log.i("WRITE CONFIG", "WRITE DONE!");
                                writeOK=false;
                            }catch(Exception ex){
                                Log.i("EX", "ERROR PARSING VALUE" );
                                closeDis();
                                return;
                            }

                            //write ADV power
                            Log.i("WRITE CONFIG", "WRITING ADV TX POWER");
                            blueFactoryServiceAdvTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((x * 4) + 2)));
                            mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvTxPowerCharacteristic);

                            //Wait until write done:
                            try {
                                while (writeOK != true)
                                    Thread.sleep(10);
                                Log.i("WRITE CONFIG", "WRITE DONE!");
                                writeOK=false;
                            }catch(Exception ex){
                                Log.i("EX", "ERROR PARSING VALUE" );
                                closeDis();
                                return;
                            }

                        }

                    }




                // Entries 32..35 are per-slot flags. When a flag changes, the slot's adv data
                // without its two-character prefix is registered as a UID.
                if (!allValues.get(x +32).equals(newValues.get(x+32))) {
                    //Register the new Eddystone UID
                    registerBeacon_UID_iBeacon(newValues.get((x * 4) + 3).substring(2, newValues.get((x * 4) + 3).length()), ConnectionDefs.EDDYSTONE_UID);

                }
            }
            // connDialog is a view, so this worker changes its text only through runOnUiThread.
            ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connDialog.setMessage("Writing Beacon configuration...");
                }
            });

            //Beacon slots:
            for(int x=0; x<2; x++) {
                // Beacon slots use five consecutive entries: 16..20 for slot 0 and 21..25 for slot
                // 1. The order is interval, tx power, cal power, beacon value, extra byte.
                int baseValueBE=0;
                if(x==0) baseValueBE = 16;
                else if(x==1) baseValueBE = 21;
                //Writing slot
                blueFactoryServicebeaconSlotCharacteristic.setValue(hexStringToByteArray("0" + x));
                Log.i("WRITE CONFIG", "WRITING SLOT: 0" + x);
                // The slot ("00" or "01") is selected before its fields are written.
                mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconSlotCharacteristic);

                //Wait until write done:
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE" );
                    closeDis();
                    return;
                }

                if (!allValues.get(baseValueBE).equals(newValues.get(baseValueBE))) {
                    Log.i("WRITE CONFIG", "WRITING ADV INT");
                    blueFactoryServicebeaconIntervalCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconIntervalCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }
                // A change in either tx power or cal power rewrites both, tx power first.
                if (!allValues.get(baseValueBE+1).equals(newValues.get((baseValueBE+1))) ||
                        !allValues.get(baseValueBE+2).equals(newValues.get(baseValueBE+2))) {
                    //writetxpower
                    Log.i("WRITE CONFIG", "WRITING TX POWER");
                    blueFactoryServicebeaconTxpowerCharacteristic.setValue(hexStringToByteArray(newValues.get((baseValueBE+1))));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconTxpowerCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                    //wrtitecalpower:
                    Log.i("WRITE CONFIG", "WRITING CAL POWER");
                    blueFactoryServicebeaconCalpowerCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE+2)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconCalpowerCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }
                if (!allValues.get(baseValueBE+3).equals(newValues.get((baseValueBE+3)))) {
                    //BEACONUUID
                    Log.i("WRITE CONFIG", "WRITING UUID MAJOR MINOR");
                    blueFactoryServicebeaconBeaconCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE+3)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconBeaconCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }
                if (!allValues.get(baseValueBE+4).equals(newValues.get((baseValueBE+4)))) {
                    //extra byte
                    Log.i("WRITE CONFIG", "WRITING EXTRA BYTE");
                    blueFactoryServicebeaconExtraCharacteristic.setValue(hexStringToByteArray(newValues.get(baseValueBE+4)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicebeaconExtraCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }

                // Entries 36 and 37 flag iBeacon registration for beacon slots 0 and 1, using that
                // slot's beacon value unchanged.
                if(!allValues.get(36 + x).equals(newValues.get(36 + x))){
                    registerBeacon_UID_iBeacon(newValues.get(baseValueBE+3), ConnectionDefs.IBEACON);
                }
            }

            ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connDialog.setMessage("Writing Global configuration...");
                }
            });



            //Device name:
            if (!allValues.get(ConnectionDefs.DEV_NAME).equals(newValues.get(ConnectionDefs.DEV_NAME))) {
                //Write device name
                Log.i("WRITE CONFIG", "WRITING DEVICE NAME");
                // The device name is sent as the string itself, not decoded from hex like the
                // other values.
                blueFactoryServiceDeviceNameCharacteristic.setValue(newValues.get(ConnectionDefs.DEV_NAME));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceDeviceNameCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE" );
                    closeDis();
                    return;
                }
            }

            // Period and window are checked together; a change in either enters this block.
            if(!allValues.get(ConnectionDefs.CONN_PERIOD).equals(newValues.get(ConnectionDefs.CONN_PERIOD)) ||
                    !allValues.get(ConnectionDefs.CONN_WINDOW).equals(newValues.get(ConnectionDefs.CONN_WINDOW))){
                // Both "000000" means remain connectable: only "01" goes to the remain
                // characteristic, and period and window are not written.
                if(newValues.get(ConnectionDefs.CONN_PERIOD).equals("000000") && newValues.get(ConnectionDefs.CONN_WINDOW).equals("000000")){
                    //Remain connectable
                    Log.i("WRITE CONFIG", "WRITING REMAIN CONNECTABLE");
                    blueFactoryServiceRemainCharacteristic.setValue(hexStringToByteArray("01"));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceRemainCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }else if(newValues.get(ConnectionDefs.CONN_PERIOD).equals("ffffff") && newValues.get(ConnectionDefs.CONN_WINDOW).equals("ffffff")){
                    //Not remain connectable
                    Log.i("WRITE CONFIG", "WRITING NOT REMAIN CONNECTABLE");
                    // Both "ffffff" sends "00" to the remain characteristic instead, again without
                    // period or window.
                    blueFactoryServiceRemainCharacteristic.setValue(hexStringToByteArray("00"));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceRemainCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE");
                        closeDis();
                        return;
                    }

                }else{
                    //Write period and window:
                    //Write period
                    Log.i("WRITE CONFIG", "WRITING CONNECTABLE PERIOD");
                    // Any other pair writes period, then window, both decoded from hex.
                    blueFactoryServicePeriodCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.CONN_PERIOD)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServicePeriodCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                    //Write window
                    Log.i("WRITE CONFIG", "WRITING CONNECTABLE WINDOW");
                    blueFactoryServiceWindowCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.CONN_WINDOW)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceWindowCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE!");
                        writeOK=false;
                    }catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE" );
                        closeDis();
                        return;
                    }

                }

            }

            // Set when the on or off hour changes, so the current hour is sent after them.
            boolean writeAdvHour = false;

            if(!allValues.get(ConnectionDefs.ON_HOUR).equals(newValues.get(ConnectionDefs.ON_HOUR))) {
                //ADVON hour
                writeAdvHour = true;

                Log.i("WRITE CONFIG", "WRITING ADV ON");
                blueFactoryServiceAdvOnHourCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.ON_HOUR)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvOnHourCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }
            if(!allValues.get(ConnectionDefs.OFF_HOUR).equals(newValues.get(ConnectionDefs.OFF_HOUR))) {
                //Advoff hour
                writeAdvHour = true;

                Log.i("WRITE CONFIG", "WRITING ADV OFF");
                blueFactoryServiceAdvOffHourCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.OFF_HOUR)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvOffHourCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }
            // The current hour is written only when an on or off hour was written, and always
            // after both.
            if(writeAdvHour) {
                //Write actual hour
                Log.i("WRITE CONFIG", "WRITING ACTUAL HOUR");
                blueFactoryServiceActualHourCharacteristic.setValue(hexStringToByteArray(newValues.get(ConnectionDefs.ACT_HOUR)));
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceActualHourCharacteristic);

                //Wait until write done:
                try {
                    while (writeOK != true)
                        Thread.sleep(10);
                    Log.i("WRITE CONFIG", "WRITE DONE!");
                    writeOK=false;
                }catch(Exception ex){
                    Log.i("EX", "ERROR PARSING VALUE");
                    closeDis();
                    return;
                }
            }

            // The card beacon message and static mode apply only when iscardbeacon is set.
            if(iscardbeacon) {
                ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connDialog.setMessage("Writing Card Beacon configuration...");
                    }
                });
                // Index 38 holds static mode. The static characteristic is non-null only when
                // chars had 35 entries, so iscardbeacon must match that.
                if (!allValues.get(38).equals(newValues.get(38))) {
                    Log.i("WRITE CONFIG", "WRITING STATIC MODE");
                    blueFactoryServiceCardBeaconStaticCharacteristic.setValue(hexStringToByteArray(newValues.get(38)));
                    mBluetoothGatt.writeCharacteristic(blueFactoryServiceCardBeaconStaticCharacteristic);

                    //Wait until write done:
                    try {
                        while (writeOK != true)
                            Thread.sleep(10);
                        Log.i("WRITE CONFIG", "WRITE DONE! (STATIC MODE)");
                        writeOK = false;
                    } catch (Exception ex) {
                        Log.i("EX", "ERROR PARSING VALUE STATIC MODE");
                        closeDis();
                        return;
                    }
                }
            }


                // The EID slot is written last because its adv data needs the key exchange result.
                if(writeEddystoneEID){
                    ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connDialog.setMessage("Registering EID slot...");
                        }
                    });

                    // slot keeps 0 only until the loop finds the EID slot.
                    int slot = 0;
                // The first loop only recorded that an EID slot exists. This finds the first slot
                // whose changed value starts with "30". Any later such slot is not processed here.
                for(int x=0; x <4; x++){
                    if(!allValues.get((x*4)+3).equals(newValues.get((x*4)+3)) && newValues.get((x * 4) + 3).substring(0, 2).equals("30")){
                        // An EID adv value is "30", then 32 hex digits (16 bytes) of identity,
                        // then two decimal digits of rotation. It must be at least 36 characters
                        // long.
                        tempIDEID=newValues.get((x * 4) + 3).substring(2, 34);
                        tempRotation = Integer.parseInt(newValues.get((x * 4) + 3).substring(34, 36));
                        Log.i("ConnMain", "EID = "+tempIDEID+" rot = "+tempRotation);
                        slot = x;
                        break;
                    }
                }

                //Writing slot
                blueFactoryServiceAdvSlotCharacteristic.setValue(hexStringToByteArray("0" + slot));
                Log.i("EID", "WRITING SLOT: 0" + slot);
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvSlotCharacteristic);

                //Wait until write done:
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("EID", "WRITE DONE!");
                    writeOK=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE: "+ex.toString() );
                    closeDis();
                    return;
                }
                //Start ephimeral exchange algorithm:
                getEphimeral();

                //Wait until the keys are exchanged:
                try {
                    // The adv data written next embeds serviceEcdhPublicKey, so this waits for
                    // getKeys, which only code outside this thread sets true. It is reset so a
                    // later exchange waits again.
                    while(getKeys != true)
                        Thread.sleep(10);
                    getKeys=false;
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR IN WAIT: "+ex.toString() );
                    closeDis();
                    return;
                }

                //Writing advslot
                Log.i("EID", "WRITING ADV SLOT");
                // The rotation was parsed as decimal and is sent as one hex byte. For example,
                // "10" becomes 10, then "a", padded to "0a". Two decimal digits give at most 99,
                // which is "63".
                String timeC = Integer.toHexString(tempRotation);
                while(timeC.length()<2) timeC="0"+timeC;
                // The payload is the "30" frame type, then the exchanged service public key, then
                // the rotation byte.
                blueFactoryServiceAdvDataCharacteristic.setValue(hexStringToByteArray("30"+serviceEcdhPublicKey + timeC));
                Log.i("EID", "reg eid = " +"30"+serviceEcdhPublicKey + timeC);
                mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvDataCharacteristic);
                try {
                    while(writeOK != true)
                        Thread.sleep(10);
                    Log.i("EID", "WRITE DONE!");
                    writeOK=false;
                    // The beacon clock read after this pause gets 15 added, which matches these 15
                    // seconds.
                    Thread.sleep(15000);
                }
                catch (Exception ex ){
                    Log.i("EX", "ERROR PARSING VALUE" );
                    closeDis();
                    return;
                }

                    //Read pubkey
                    Log.i("EID", "READING PUBLIC KEY");

                    // Reads the beacon's public key after the pause. beaconEcdhPublicKey keeps its
                    // previous value if the read returns no data.
                    mBluetoothGatt.readCharacteristic(blueFactoryServicePublicKeyCharacteristic);
                    try {
                        while (readOK != true)Thread.sleep(10);
                        Log.i("EID", "DONE!");
                        readOK = false;
                        if (blueFactoryServicePublicKeyCharacteristic.getValue() != null)
                            beaconEcdhPublicKey=byteArrayToHex((blueFactoryServicePublicKeyCharacteristic.getValue()));
                    }
                    catch(Exception ex){
                        Log.i("EX", "ERROR PARSING VALUE");
                        closeDis();
                        return;
                    }

                    //Read Clock & EID
                    mBluetoothGatt.readCharacteristic(blueFactoryServiceAdvDataCharacteristic);
                    try {
                        while (readOK != true)Thread.sleep(10);
                        Log.i("EID", "DONE!");
                        readOK = false;
                        if (blueFactoryServiceAdvDataCharacteristic.getValue() != null) {
                            // The adv data, as hex, is split at fixed offsets: characters 4 to 12
                            // are the clock (8 hex digits, parsed as a long), and everything from
                            // 12 on is the EID. For example, a clock of "0000003c" is 60, so
                            // clockValue becomes "75".
                            Log.i("ConnMain", "clockValue = "+byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).substring(4, 12));
                            //Beacon clock plus 15:
                            clockValue = String.valueOf(Long.parseLong(byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).substring(4, 12), 16)+15);
                            EID=byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).substring(12, byteArrayToHex((blueFactoryServiceAdvDataCharacteristic.getValue())).length());
                        }
                    }
                    catch(Exception ex){
                        // On this path closeDis is posted to the UI thread before returning.
                        Log.i("EX", "ERROR PARSING VALUE");
                        ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeDis();
                            }
                        });
                        return;
                    }
                    //Register Eddystone beacon
                    registerBeacon();

                    //ADV int:
                    if (!allValues.get(slot*4).equals(newValues.get(slot*4))) {
                        // The EID slot is still selected from before the exchange, so its interval
                        // and power values, skipped in the first loop, go to the right slot here.
                        Log.i("WRITE CONFIG", "WRITING ADV INT");
                        //Write ADV interval
                        blueFactoryServiceAdvIntCharacteristic.setValue(hexStringToByteArray(newValues.get(slot*4)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvIntCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE" );
                            closeDis();
                            return;
                        }
                    }
                    //RAdio pow, adv pow:
                    if (!allValues.get((slot*4)+1).equals(newValues.get((slot*4)+1)) ||
                            !allValues.get((slot*4)+2).equals(newValues.get((slot*4)+2))) {
                        //Write radio power
                        Log.i("WRITE CONFIG", "WRITING RADIO TX POWER");
                        blueFactoryServiceRadioTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((slot*4)+1)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceRadioTxPowerCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE" );
                            closeDis();
                            return;
                        }

                        //write ADV power
                        Log.i("WRITE CONFIG", "WRITING ADV TX POWER");
                        blueFactoryServiceAdvTxPowerCharacteristic.setValue(hexStringToByteArray(newValues.get((slot*4)+2)));
                        mBluetoothGatt.writeCharacteristic(blueFactoryServiceAdvTxPowerCharacteristic);

                        //Wait until write done:
                        try {
                            while(writeOK != true)
                                Thread.sleep(10);
                            Log.i("WRITE CONFIG", "WRITE DONE!");
                            writeOK=false;
                        }catch(Exception ex){
                            Log.i("EX", "ERROR PARSING VALUE" );
                            closeDis();
                            return;
                        }

                    }
                    // This path sets the status but does not call closeDis.
                    error_write = ConnectionDefs.WRITE_OK;
            }else{
                Log.i("INTERRUPTS HERE", "YEAAH");

                // Without an EID slot, the status is set and closeDis runs together on the UI
                // thread once all writes are done.
                ConnectionMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                        error_write = ConnectionDefs.WRITE_OK;
                        closeDis();
                    }
                });
            }
        }
    });

}
