/*
 * Shared constants for the connection screens: eight-hex-digit prefixes of GATT characteristic
 * UUIDs, device model names, beacon status strings, integer result codes for writing a
 * configuration, and index positions of values within a configuration. The fields are public
 * static and not final. The constructor adds nothing beyond Object's.
 */
package com.obvetor.ibks_config_tool.connection;

public class ConnectionDefs {

    //Standard GATT characteristic UUIDs
    public static String SERIAL_NUM_UUID               = "00002a25";
    public static String MANUFACTURER_UUID             = "00002a29";
    public static String SOFTWARE_REV_UUID             = "00002a28";
    public static String HARDWARE_REV_UUID             = "00002a27";
    public static String DEVICE_NAME_UUID              = "00002a00";
    public static String SERVICE_CHANGED_UUID          = "00002a05";
    public static String CENTRAL_ADDR_UUID             = "00002aa6";
    //Static mode characteristic UUID
    public static String STATIC_MODE_UUID = "0000fb01";

    //Device models types
    public static  String IBKS105 		= "iBKS105";
    public static  String IBKSPLUS 	    = "iBKSPlus";
    public static  String IBKSUSB 	    = "iBKSUSB";

    //Beacon statuses
    public static String STATUS_UNSPECIFIED          = "STATUS_UNSPECIFIED";
    public static String STATUS_PERMISSION_DENIED    = "PERMISSION_DENIED";
    public static String STATUS_NOT_FOUND            = "NOT_FOUND";
    public static String STATUS_ACTIVE               = "ACTIVE";
    public static String STATUS_DECOMMISSIONED       = "DECOMMISSIONED";
    public static String STATUS_INACTIVE             = "INACTIVE";
    public static String STATUS_REGISTER             = "REGISTER";
    public static String STATUS_READ_ERROR           = "READ_ERROR";
    public static String STATUS_NOT_UID              = "NOT_UID";
    public static String ALL_DEV                     = "ALL_DEV";

    //Write configuration statuses
    public static int WRITE_ERROR       = 1;
    public static int WRITE_OK          = 0;
    public static int WRITE_ERR_EID     = 2;
    public static int WRITE_ERR_EID_REG_FAIL = 3;
    public static int WRITE_ERR_REG_FAIL = 4;


    //Configuration value positions
    public static int IBEACON = 1;
    public static int EDDYSTONE_UID = 0;
    public static int DEV_NAME = 26;
    public static int CONN_PERIOD = 27;
    public static int CONN_WINDOW = 28;
    public static int ACT_HOUR = 29;
    public static int ON_HOUR = 30;
    public static int OFF_HOUR = 31;


    public ConnectionDefs(){
        super();
    }
}
