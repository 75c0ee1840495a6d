package com.obvetor.ibks_config_tool.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.utilities.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionMainActivity extends AppCompatActivity
{

	private Beacon beacon;
	boolean hasChanges = false;
	
	/**
	 * These static fields are shared by every instance of the activity and by the callbacks that
	 * outlive it.
	 */
	static Activity _instance;
	static ProgressDialog connDialog;
	static int error_write = ConnectionDefs.WRITE_OK;
	static boolean disconnect = true;
	
	//Thread to write information in beacon through BLE
	static Thread writeNewConfig;
	
	/**
	 * Returns null if the JSON cannot be built. namespacedType joins its parts with a slash: "ns"
	 * and "t" give "ns/t". data is the base64 of the string's default-charset bytes.
	 */
	private JSONObject buildCreateAttachmentJsonBody(String namespace, String type, String data) {
		JSONObject createAttachmentRequest = null;
		try {
			createAttachmentRequest = new JSONObject()
			.put("namespacedType", namespace + "/" + type)
			.put("data", Utils.base64Encode(data.getBytes()));
		} catch (JSONException error) {
			Log.e("ConnMain", "JSONException", error);
		}
		return createAttachmentRequest;
	}
	
	private void updateBeacon()
	{
		// Unregistered and decommissioned beacons are never updated. A null status throws here.
		if (beacon.status.equals("UNREGISTERED") || beacon.status.equals("DECOMMISSIONED"))
		{
			return;
		}
		
		okhttp3.Callback ondone = new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException error) {
				Log.i("ConnMain", "Failed request: " + call, error);
				
			}
			
			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				String strResponse = response.body().string();
				if( response.isSuccessful()) {
					try {
						// The local beacon is replaced with the server's copy on the OkHttp
						// callback thread. Only a successful reply with a parseable body reaches
						// closeDis.
						beacon = new Beacon(new JSONObject(strResponse));
						runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								closeDis();
							}
						});
						Log.i("ConnMain", "update beacon successfully");
					} catch (JSONException error) {
						Log.i("ConnMain", "Failed JSON creation from response: " + strResponse, error);
					}
				} else {
					Log.i("ConnMain", "Unsuccessful updateBeacon request: " + strResponse);
				}
				
			}
		};
		
		JSONObject request = null;
		try {
			request = beacon.toJson();
	
		} catch (JSONException error) {
			Log.i("ConnMain", "JSONException in creating update request", error);
			return;
		}
		// The literal string "null" is the "no project" sentinel. A stored value of "null" is
		// treated the same as a missing one, and the update is silently skipped.
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		if(projectId.equals("null"))
		{
			return;
		}
		ScanActivity.client.updateBeacon(ondone, beacon.getBeaconName(), request, projectId);
		Log.i("ConnMain","UpdateBeacon"+beacon.getBeaconName()+"  "+ request);
		
	}
	
	
	
	
	private void registerBeacon()
	{
	    okhttp3.Callback resbeacon = new okhttp3.Callback()
	    {
	        @Override
	        public void onFailure(Call call, IOException e)
	        {
	            Log.i("EID REGISTRY", "REGISTERING FAILED: " + e.toString());
	            
	            runOnUiThread(new Runnable() 
	            {
	            	public void run() 
	            	{	   
	            		error_write = ConnectionDefs.WRITE_ERR_EID_REG_FAIL;
	            		closeDis();
				    }
				});
	            
	        }
	        @Override
	        public void onResponse(Call call, final Response response) throws IOException
	        {
	        	final String res = response.body().string();
	        	if(response.isSuccessful())
	        	{
	        		runOnUiThread(new Runnable() 
		            {
		            	public void run() 
		            	{	   
		            		closeDis();
					    }
					});
	        		
	        		Log.i("RESGISTER","SUCCESSFULL");
	        		
	        	} else {
	        		
	        		// error_write is set before the dialog, so it already holds the failure when
	        		// the user presses OK and closeDis runs.
	        		error_write = ConnectionDefs.WRITE_ERR_EID_REG_FAIL;
	        		
	        		final AlertDialog alertDialog = new AlertDialog.Builder(ConnectionMainActivity.this).create();
	    			
	    		    alertDialog.setCancelable(false);
	    			String stitle = "", sinfo = "", scode = "";
	    			
	    			// If the error body cannot be parsed, no dialog is shown and closeDis runs at
	    			// once.
	    			try {
						JSONObject jsonresult = new JSONObject(res);
						
			        	JSONObject jerror = jsonresult.getJSONObject("error");
			        	scode = jerror.getString("code");
			        	sinfo = jerror.getString("message")  + "\n\nStatus: " + jerror.getString("status");
			        	stitle = "Error " + scode;
					} catch (JSONException e) {
						Log.i("EID REGISTRY", "PARSING JSON EXCEPTION: " + e.toString());
						runOnUiThread(new Runnable() 
			            {
			            	public void run() 
			            	{	   
			            		closeDis();
						    }
						});
						
						return;
					}
	    			
	    			alertDialog.setTitle(stitle);
	    			alertDialog.setMessage(sinfo);
	    		    
	    		    // On a server error, closing waits for the user to acknowledge the message.
	    		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int which) 
	    		        { 
	    		            dialog.dismiss();
	    		            runOnUiThread(new Runnable() 
				            {
				            	public void run() 
				            	{	   
				            		closeDis();
							    }
							});
	    		            
	    		        }
	    		        
	    		        
	    		    });
	    		    
	    		    // The dialog is only built on this callback thread. Showing it must happen on
	    		    // the UI thread.
	    		    runOnUiThread(new Runnable() 
		            {
		            	public void run() 
		            	{	   
		            		alertDialog.show();
					    }
					});
	        		Log.i("RESGISTER","UNSUCCESSFULL");
	        		
	          
	        	}
	                
	        }
	    };
	    
		// Without a project id, registration fails through the same error code and close path as a
		// network failure.
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		if(projectId.equals("null"))
		{
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		error_write = ConnectionDefs.WRITE_ERR_EID_REG_FAIL;
            		closeDis();
			    }
			});
			return;
		}
	    JSONObject jsonbeacon;
		try {
			jsonbeacon = new JSONObject();
			// tempIDEID is base64-encoded as a string. The keys and EID go through
			// Utils.toByteArray first.
			jsonbeacon.put("advertisedId", new JSONObject()
					.put("type", "EDDYSTONE")
					.put("id",Utils.base64Encode(tempIDEID)));
			jsonbeacon.put("status", "ACTIVE");
			
		
		
			Log.i("ConnMain", "beacon Public key = " + beaconEcdhPublicKey);
			Log.i("ConnMain", "service Public key = " + serviceEcdhPublicKey);
			Log.i("ConnMain", "tempRotation = " + Integer.toString(tempRotation));
			Log.i("ConnMain", "clockValuejson = "+ clockValue);
			Log.i("ConnMain", "initialEid = "+ EID);
	    	    
		    jsonbeacon.put("ephemeralIdRegistration", new JSONObject()
		    		.put("beaconEcdhPublicKey", Utils.base64Encode(Utils.toByteArray(beaconEcdhPublicKey)))
		    		.put("serviceEcdhPublicKey", Utils.base64Encode(Utils.toByteArray(serviceEcdhPublicKey)))
		    		.put("rotationPeriodExponent", tempRotation)
		    		.put("initialClockValue", clockValue)
		    		.put("initialEid", Utils.base64Encode(Utils.toByteArray(EID))));
		    
		    
		    
    	
		    Log.d("EID", "request:"+jsonbeacon.toString(2));
		    
		} catch (JSONException e1) {
			
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		closeDis();
			    }
			});
			Log.i("EID", "EXCEPTION POARSSSESE RESPONSE: " + e1.toString());
			return;
		}
		
		ScanActivity.client.registerBeacon(resbeacon,jsonbeacon,projectId);
	    
	}
	

	private void registerBeacon_UID_iBeacon(final String uid, int uidType)
	{
		// On this path, success and failure only record error_write and never call closeDis.
		// closeDis runs only when the request body cannot be built.
		okhttp3.Callback resbeacon = new okhttp3.Callback()
	    {
			@Override
	        public void onFailure(Call call, IOException e)
	        {
	            Log.i("EDDY-UID REGISTRY", "REGISTERING FAILED: " + e.toString());
	            
	            runOnUiThread(new Runnable() 
	            {
	            	public void run() 
	            	{	   	
	            		error_write = ConnectionDefs.WRITE_ERR_REG_FAIL;
				    }
				});
	        }
	        @Override
	        public void onResponse(Call call, final Response response) throws IOException
	        {
	        	final String res = response.body().string();
	        	if(response.isSuccessful())
	        	{
	        		Log.i("RESGISTER","SUCCESSFULL");
	        		
	        	} else {
	        		
	        		error_write = ConnectionDefs.WRITE_ERR_REG_FAIL;
	        		
	        		final AlertDialog alertDialog = new AlertDialog.Builder(ConnectionMainActivity.this).create();
	    			
	    		    alertDialog.setCancelable(false);
	    			String stitle = "", sinfo = "", scode = "";
	    			
	    			try {
						JSONObject jsonresult = new JSONObject(res);
						
			        	JSONObject jerror = jsonresult.getJSONObject("error");
			        	scode = jerror.getString("code");
			        	sinfo = jerror.getString("message")  + "\n\nStatus: " + jerror.getString("status");
			        	stitle = "Error " + scode;
					} catch (JSONException e) {
						Log.i("EDDY_UID REGISTRY", "PARSING JSON EXCEPTION: " + e.toString());
						return;
					}
	    			
	    			alertDialog.setTitle(stitle);
	    			alertDialog.setMessage(sinfo);
	    		    
	    		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
	    		    {
	    		        public void onClick(DialogInterface dialog, int which) 
	    		        { 
	    		            dialog.dismiss();
	    		            
	    		        }
	    		        
	    		        
	    		    });
	    		    
	    		    runOnUiThread(new Runnable() 
		            {
		            	public void run() 
		            	{	   
		            		alertDialog.show();
					    }
					});
	        		Log.i("RESGISTER","UNSUCCESSFULL");
	        		
	          
	        	}  
	        }
	    };
	    
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		if(projectId.equals("null"))
		{
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		error_write = ConnectionDefs.WRITE_ERR_REG_FAIL;
			    }
			});
			return;
		}
	    JSONObject jsonbeacon;
		try {
			jsonbeacon = new JSONObject();
			// Any uidType other than EDDYSTONE_UID is registered as IBEACON.
			if(uidType == ConnectionDefs.EDDYSTONE_UID)
			{
				jsonbeacon.put("advertisedId", new JSONObject()
	            		.put("type", "EDDYSTONE")
						.put("id",Utils.base64Encode(uid)));
				Log.i("ConnMain", "Eddystone UID = " + uid);
			}
			else
			{
				jsonbeacon.put("advertisedId", new JSONObject()
	            		.put("type", "IBEACON")
						.put("id",Utils.base64Encode(uid)));
				Log.i("ConnMain", "iBeacon UID = " + uid);
			}
			jsonbeacon.put("status", "ACTIVE");
			Log.i("ConnMain", "UID = " + uid);
		    Log.d("EDDY-UID", "request:"+jsonbeacon.toString(2));
		    
		} catch (JSONException e1) {
			
			runOnUiThread(new Runnable() 
            {
            	public void run() 
            	{	   
            		closeDis();
			    }
			});
			Log.i("EDDY-UID", "EXCEPTION PARSE RESPONSE: " + e1.toString());
			return;
		}
		
		ScanActivity.client.registerBeacon(resbeacon,jsonbeacon,projectId);
	    
	}
	
	/**
	 * Each byte becomes exactly two lowercase hex digits, hence the exact capacity. For example,
	 * {0x0A, (byte)0xFF} gives "0aff". Masking with 0xff keeps negative bytes to two digits.
	 */
	public static String byteArrayToHex(byte[] a) {
	   StringBuilder sb = new StringBuilder(a.length * 2);
	   for(byte b: a)
	      sb.append(String.format("%02x", b & 0xff));
	   return sb.toString();
	}
	
	/**
	 * Each hex pair becomes one char from 0 to 255: "4869" gives "Hi", and "" gives "". An
	 * odd-length input throws on the last substring, and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static String hexToAscii(String hexStr) {
	    StringBuilder output = new StringBuilder("");
	    
	    for (int i = 0; i < hexStr.length(); i += 2) {
	        String str = hexStr.substring(i, i + 2);
	        output.append((char) Integer.parseInt(str, 16));
	    }
	    
	    return output.toString();
	}
	
	String tempIDEID = "";
	int tempRotation = 0;
	private static String EID;
	private static String clockValue;
	private static String serviceEcdhPublicKey = "";
	private static String beaconEcdhPublicKey = "";
	static boolean show_dialog = false;

	
	
	private void checkBeaconEID(String id)
	{

		Log.i("API", "EID = "+id);
		Log.i("API", "ON CHECK");
		
		
		String projectId = PreferenceManager.getDefaultSharedPreferences(this).getString("projectId","null");
		Log.i("ConnMain", "projectId = " + projectId);
		if(projectId.equals("null"))
		{
			Log.i("ConnMain", "project id null");
			// Without a project id, the placeholder id is reported and no request is made.
			tmpID = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
			readEID = true;
			return;
		}
		
	    // Every exit path sets readEID to true, with tmpID holding either the parsed id or the
	    // 32-character placeholder. tmpID is assigned before readEID is raised, so keep that order
	    // and that pairing on any new path.
	    ScanActivity.client.getBeacon(new okhttp3.Callback() 
	    {

	        @Override
	        public void onFailure(Call call, IOException e) 
	        {
	            Log.i("FAILIURE", "TEST" + e.toString());
	            tmpID = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	            readEID = true;
	        }

	        @Override
	        public void onResponse(Call call, final Response response) throws IOException 
	        {
	            String res = response.body().string();
	            Log.i("RESPONSE", res);
	            JSONObject jres;
	            try 
	            {
	            	jres = new JSONObject(res);
	                String idEID = jres.getString("beaconName");
	                // The lookup is sent under the "beacons/4!" prefix, but only a "beacons/3!"
	                // prefix is stripped from the returned name. Any other prefix stays in tmpID
	                // as returned.
	                tmpID = idEID.replace("beacons/3!", "");
	                readEID = true;
	            }
	            catch(Exception e)
	            {
	            	Log.i("EXCEPTION PARSING JSON",e.toString());
	            	tmpID = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	            	readEID = true;
	            }
	        }
	    },"beacons/4!"+id,projectId);
	}
	
	static String tmpID = "";
	static String tmpStatusReg = "";
	static boolean readEID = false;
	static boolean readRegister = false;
	
	private  void checkBeaconRegister(String id, int type)
	{
		Log.i("API", "UID = "+id);
		Log.i("API", "ON CHECK");
		
		// This reads preferences through the static _instance rather than this, so it depends on
		// _instance being set.
		String projectId = PreferenceManager.getDefaultSharedPreferences(_instance).getString("projectId","null");
		if(projectId.equals("null"))
		{
			tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
			readRegister = true;
			return;
		}
		
		Log.i("ConnMain", "projectId = " + projectId);
		// Any type other than EDDYSTONE_UID is looked up under "beacons/1!". Only EDDYSTONE_UID
		// uses "beacons/3!".
		String beacon = "beacons/1!";
		if(type == ConnectionDefs.EDDYSTONE_UID)
		{
			beacon ="beacons/3!";
		}
	    ScanActivity.client.getBeacon(new okhttp3.Callback() 
	    {
	        @Override
	        public void onFailure(Call call, IOException e) 
	        {
	            Log.i("FAILIURE", "TEST" + e.toString());
	            
	            tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
	            readRegister = true;
	        }

	        @Override
	        public void onResponse(Call call, final Response response) throws IOException 
	        {
	            String res = response.body().string();
	            Log.i("RESPONSE", res);
	            JSONObject jres;
	            try 
	            {
	            	// A normal reply carries a top-level "status". An error reply has none, so the
	            	// fallback reads error.status instead. Anything else leaves STATUS_READ_ERROR,
	            	// and readRegister is set on every path.
	            	jres = new JSONObject(res);
	                String status = "";	
	                status = jres.getString("status");
	                Log.i("onResponse", status);
	                tmpStatusReg = status;
	            	readRegister = true;
	                
	            }
	            catch(Exception e1)
	            {
	            	Log.i("EXCEPTION PARSING JSON",e1.toString());
	            	
	            	String status = "";	
	            	try
	            	{
	            		jres = new JSONObject(res);
		                JSONObject jerror = jres.getJSONObject("error");
		                status = jerror.getString("status");
		                Log.i("onResponse", status);
		                tmpStatusReg = status;
		            	readRegister = true;
		                
	            	}
	            	catch(Exception e2)
	            	{
	            		tmpStatusReg = ConnectionDefs.STATUS_READ_ERROR;
	            		readRegister = true;
	            	}
	            	
	                
	            }
	            
	        }
	    },beacon+id,projectId);
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connection, menu);
        
		return true;
    }
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		switch(item.getItemId())
		{
			case R.id.action_change_pass:
				showSetNewPassDialog();
				return true;
		
				case R.id.action_change_devname:
					showChangeDevNameDialog();
					return true;

			case R.id.action_factory_reset:
				showFactoryResetDialog();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		// hasChanges is cleared before the prompt is shown. If the dialog is dismissed without a
		// choice, the next back press disconnects without asking.
		if(hasChanges)
		{
			hasChanges = false;
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		    alertDialog.setTitle("Warning!");
		    alertDialog.setMessage("You have modified the beacon's configuration!\n\nWould you like to apply changes?\n");
		    
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save &\nDisconnect", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which) 
		        { 
		            dialog.dismiss();
		            // The two save buttons differ only in the disconnect flag.
		            disconnect = true;
		            connDialog.setMessage("Writing Eddystone configuration...");
		        	connDialog.show();
		        	// Each write starts with error_write set to WRITE_ERROR, so the result counts
		        	// as an error unless it is replaced later.
		        	error_write = ConnectionDefs.WRITE_ERROR;
				    show_dialog = true;
			    	// A new thread is created on every save, because a Thread cannot be started
			    	// twice.
			    	writeNewConfig = new Thread(writeNewConfigThread);
			    	writeNewConfig.start();
		            
		        }
		        
		        
		    });
		    
		    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Save", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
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
		    
		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Don't save &\nDisconnect", new DialogInterface.OnClickListener() 
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            dialog.dismiss();
		            disconnect = true;
		    		closeDis();
		        }
		    });
		    // Button text sizes are set in onShow because getButton returns null until the dialog
		    // has been shown.
		    alertDialog.setOnShowListener( new DialogInterface.OnShowListener() 
		    {
		    	  @Override
		    	  public void onShow(DialogInterface arg0) 
		    	  {
		    		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(13);
		    	    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(13);
		    	    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(13);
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

	

}
