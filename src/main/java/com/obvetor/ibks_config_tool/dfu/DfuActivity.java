/*
 * Scans over Bluetooth LE for a beacon that is in update mode, picks a firmware package from the
 * app's bundled assets to suit it, and hands that package to DfuService through the DFU library
 * while an arc shows progress. Control runs from onCreate to startScan, then through the scan
 * callback to setFile, updateFileInfo and startUpload. Progress events from the service then
 * update the screen, retry once on the first error, and close the activity on success. The fields
 * deviceType, mSelectedDevice, mFilePath, mFileType and mStatusOk carry the choice between these
 * steps. Default shared preferences keep the file details so that a recreated activity can rejoin
 * an upload that is still running.
 */
package com.obvetor.ibks_config_tool.dfu;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.connection.ConnectionMainActivity;
import com.obvetor.ibks_config_tool.dfu.fragment.UploadCancelFragment;
import com.obvetor.ibks_config_tool.utilities.FileHelper;
import com.obvetor.ibks_config_tool.utilities.TypefaceSpan;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends AppCompatActivity implements UploadCancelFragment.CancelFragmentListener {
	private final static String TAG = "DfuActivity";
	/**
	 * Request code checked in onRequestPermissionsResult; on a grant, the sample files are
	 * created.
	 */
	private final static int PERMISSION_REQ = 25;
	/**
	 * Request code of the enable-Bluetooth prompt; onActivityResult matches it to restart the
	 * scan.
	 */
	private final static int ENABLE_BT_REQ = 0;
	private static final long SCAN_DURATION =20000;

	private ArcProgress progr;
	private TextView titleView;
	private Button tryAgain;
	private Button cancelBtn;

	private boolean firsttry = true;

	/**
	 * Asset names copied by setFile. Each name's extension must pass the pattern chosen in
	 * updateFileInfo, or the upload is refused.
	 */
	String DFU_PATH_NRF51 = "edd_new.hex";
	String DFU_PATH_NRF52_BL_SD_APP = "sd_bl_app_pkg_card_ibks52_V2_2018_08_16_0.zip";
	String DFU_PATH_NRF52_APP = "2019_04_12_V2_app_pkg_ibks52.zip";

	/**
	 * Device categories chosen in onScanResult and stored in deviceType. setFile and
	 * updateFileInfo switch on these values.
	 */
	final int DFU_TYPE_NRF51 = 0;
	final int DFU_TYPE_NRF52_BL_SD_APP = 1;
	final int DFU_TYPE_NRF52_APP = 2;

	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreate. Both sides must
	 * use the same key for each value.
	 */
	private static final String DATA_FILE_TYPE = "file_type";
	private static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
	private static final String DATA_FILE_PATH = "file_path";
	private static final String DATA_FILE_STREAM = "file_stream";
	private static final String DATA_INIT_FILE_PATH = "init_file_path";
	private static final String DATA_INIT_FILE_STREAM = "init_file_stream";
	private static final String DATA_DEVICE = "device";
	private static final String DATA_STATUS = "status";

	private String mFilePath;
	private Uri mFileStreamUri;
	private String mInitFilePath;
	private Uri mInitFileStreamUri;
	/**
	 * Holds a DfuService type, either TYPE_APPLICATION or TYPE_AUTO, rather than a DFU_TYPE
	 * constant. setFile sets it before every upload, and startUpload uses it to choose between zip
	 * and bin/hex.
	 */
	private int mFileType;
	private int mFileTypeTmp;
	/**
	 * True when the chosen file's extension matches the device category; startUpload refuses to
	 * start while it is false.
	 */
	private boolean mStatusOk;
	private BluetoothDevice mSelectedDevice;
	private String mFileNameString;
	private String mFileSizeString;
	private String mFileTypeString;

	/**
	 * Preference keys written by startUpload and read back by setGUI when the service is found
	 * running.
	 */
	private final static String PREFS_DEVICE_NAME = "com.obvetor.ibksconfigtool.dfu.PREFS_DEVICE_NAME";
	private final static String PREFS_FILE_NAME = "com.obvetor.ibksconfigtool.dfu.PREFS_FILE_NAME";
	private final static String PREFS_FILE_SIZE = "com.obvetor.ibksconfigtool.dfu.PREFS_FILE_SIZE";
	private final static String PREFS_FILE_TYPE = "com.obvetor.ibksconfigtool.dfu.PREFS_FILE_TYPE";

	ParcelUuid legacyDfuUuid;
	ParcelUuid secureDfuUuid;

	private BluetoothAdapter mBluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature_dfu);
		initToolbar();
		//Init BLE
		isBLESupported();
		if( !isBLEEnabled() ){
			showBLEDialog();
		}
		//GUI
		setGUI();
		//Permissions
		if( FileHelper.newSamplesAvailable(this) ){
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// We have to generate some example files...
				FileHelper.createSamples(this);
			}else{
				showToast("Writing external permissions not granted!");
			}
		}

		// This placeholder value is replaced by setFile before any upload reads mFileType.
		mFileType = DFU_TYPE_NRF51;
		// Restore saved state
		if (savedInstanceState != null) {
			mFileType = savedInstanceState.getInt(DATA_FILE_TYPE);
			mFileTypeTmp = savedInstanceState.getInt(DATA_FILE_TYPE_TMP);
			mFilePath = savedInstanceState.getString(DATA_FILE_PATH);
			mFileStreamUri = savedInstanceState.getParcelable(DATA_FILE_STREAM);
			mInitFilePath = savedInstanceState.getString(DATA_INIT_FILE_PATH);
			mInitFileStreamUri = savedInstanceState.getParcelable(DATA_INIT_FILE_STREAM);
			mSelectedDevice = savedInstanceState.getParcelable(DATA_DEVICE);
			// setGUI has already run and may have set mStatusOk to true for a running service, so
			// the OR keeps that true even when the saved flag is false.
			mStatusOk = mStatusOk || savedInstanceState.getBoolean(DATA_STATUS);
		}

		startScan();
	}

	private Handler mHandler = new Handler();
	private boolean mIsScanning = false;

	/**
	 * Starts as DFU_TYPE_NRF51 (0), so Try again before any scan result selects the NRF51 package.
	 */
	int deviceType = 0;

	private void startScan() {
		try {
			// Any failure in this block, such as a missing scanner while Bluetooth is off, is only
			// logged, and no scan runs.
			mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			legacyDfuUuid = ParcelUuid.fromString("00001530-1212-EFDE-1523-785FEABCD123");
			secureDfuUuid = ParcelUuid.fromString("0000FE59-0000-1000-8000-00805F9B34FB");

			BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();

			// Android reports a result that matches any one of the listed filters, so both service
			// UUIDs are searched in one scan.
			List<ScanFilter> filters = new ArrayList<>();
			ScanFilter filter1 = new ScanFilter.Builder().setServiceUuid(legacyDfuUuid).build();
			ScanFilter filter2 = new ScanFilter.Builder().setServiceUuid(secureDfuUuid).build();

			filters.add(filter1);
			filters.add(filter2);

			// The flag is set before startScan so that stopScan will later try to stop it.
			// dfuDeviceFound is reset so the name branch can select a device again.
			mIsScanning = true;
			dfuDeviceFound = false;
			bluetoothLeScanner.startScan(filters, settings, scanCallback);
			Log.i("TAG", "STARTING SCAN!");
		}catch(Exception e){
			Log.i("TAG", "EXCEPTION: " + e.toString());

		}
	}

	private void stopScan() {
		if( mIsScanning ){
			Log.i("TAG", "STOPING SCAN!");
			// Drops anything posted to mHandler along with the scan.
			mHandler.removeCallbacksAndMessages(null);
			BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// With Bluetooth off there is no scanner and no scan left to stop.
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(scanCallback);
			}
			mIsScanning = false;
		}
	}

	boolean dfuDeviceFound = false;

	private ScanCallback scanCallback = new ScanCallback() {
		// Runs for each advertisement that passes a filter. The first accepted result stops the
		// scan, records the device and category, and calls setFile, which starts the upload right
		// away.
		@Override
		public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
			Log.i("TAG", "ON SCAN RESULT!");
			// getScanRecord may be null; the log line is wrapped so a missing record cannot stop
			// the checks below.
			try {
				Log.i("TAG", "SCANNED: " + result.getScanRecord().getDeviceName() + "SERVICES: " + result.getScanRecord().getServiceUuids());
			}catch(NullPointerException ex){
				Log.i("TAG", "SCAN RECORD EMPTY: " + ex.toString());
			}
			// Only legacyDfuUuid is tested here, so a device found through the secureDfuUuid filter is picked only
			// if its name contains "DFU". Unlike the name branch below, this branch does not check
			// dfuDeviceFound, so a later legacyDfuUuid result selects its device again.
			if ((result.getScanRecord() != null) && (result.getScanRecord().getServiceUuids() != null) && (result.getScanRecord().getServiceUuids().contains(legacyDfuUuid)) ) {
				dfuDeviceFound = true;

				Log.i("TAG", "FOUND DFU: " + result.getScanRecord().getDeviceName() + "SERVICES: " + result.getScanRecord().getServiceUuids());
				stopScan();
				mSelectedDevice = result.getDevice();
				deviceType = DFU_TYPE_NRF51;
				setFile(deviceType);
			}else if((result.getScanRecord() != null) && (result.getScanRecord().getDeviceName() != null) && (result.getScanRecord().getDeviceName().contains("DFU")) && !dfuDeviceFound) {
				dfuDeviceFound = true;
				Log.i("TAG", "FOUND DFU: " + result.getScanRecord().getDeviceName() + "SERVICES: " + result.getScanRecord().getServiceUuids());
				stopScan();
				mSelectedDevice = result.getDevice();
				String deviceName = result.getScanRecord().getDeviceName();
				// "IBKSDFU52V3" is tested before "IBKSDFU52" because the shorter text is contained
				// in the longer. For example, "iBKSDFU52V3" upper-cases to IBKSDFU52V3 and gets
				// DFU_TYPE_NRF52_APP. "IBKSDFU52" gets DFU_TYPE_NRF52_BL_SD_APP. Any other name
				// containing "DFU" falls to NRF51. The "DFU" test above is case-sensitive, but
				// these tests are not.
				if(deviceName.toUpperCase().contains("IBKSDFU52V3")) {
					Log.i("TAG", "SELECTING TYPE WITH APP");
					deviceType = DFU_TYPE_NRF52_APP;
				}else if(deviceName.toUpperCase().contains("IBKSDFU52")){
					Log.i("TAG", "SELECTING TYPE WITH ALL");
					deviceType = DFU_TYPE_NRF52_BL_SD_APP;
				}else{
					Log.i("TAG", "SELECTING TYPE FOR NRF51");
					deviceType = DFU_TYPE_NRF51;
				}
				setFile(deviceType);
			}

		}
	};

	/**
	 * Builds a two-line title from the static ConnectionMainActivity.dev. The "" + prefix turns a
	 * null name or address into the text "null" rather than throwing.
	 */
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		TextView actionBarTitle = (TextView) findViewById(R.id.actionBarTitle);
		String textbold = ""+ ConnectionMainActivity.dev.getName();
		String textLight = ""+ ConnectionMainActivity.dev.getAddress();

		SpannableString mNewTitle = new SpannableString("Updating " + textbold + "\n" + textLight);
		// Spans are split at the first newline: the name line gets the bold font at 1.2x size, and
		// the address line gets the light font at 0.8x size. One colour span covers both lines.
		mNewTitle.setSpan(new TypefaceSpan(this, "Khand-Bold.ttf"), 0, mNewTitle.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mNewTitle.setSpan(new TypefaceSpan(this, "OpenSans-Light.ttf"), mNewTitle.toString().indexOf("\n")+1, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mNewTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mNewTitle.setSpan(new RelativeSizeSpan(1.2f), 0, mNewTitle.toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mNewTitle.setSpan(new RelativeSizeSpan(0.8f), mNewTitle.toString().indexOf("\n") + 1, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBarTitle.setText(mNewTitle);
	}

	/**
	 * Sets up the UI
	 */
	private void setGUI(){
		progr = (ArcProgress) findViewById(R.id.arc_progress);
		titleView = (TextView)findViewById(R.id.updateTitle);
		titleView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Khand-Bold.ttf"));

		tryAgain = (Button) findViewById(R.id.tryDfuAgain);
		cancelBtn = (Button) findViewById(R.id.cancelDfu);
		tryAgain.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Khand-Bold.ttf"));
		cancelBtn.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Khand-Bold.ttf"));

		// Hides both buttons and runs the whole pick-copy-upload chain again for the last device
		// category.
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryAgain.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				setFile(deviceType);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//Restore saved values
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When the activity is recreated during an upload, it restores the saved file details and
		// marks the file valid. A later startUpload then offers to cancel rather than refusing.
		if (isDfuServiceRunning()) {
			mFileNameString = preferences.getString(PREFS_FILE_NAME, "");
			mFileSizeString = preferences.getString(PREFS_FILE_SIZE, "");
			mFileTypeString = preferences.getString(PREFS_FILE_TYPE, "");
			mStatusOk = true;

			showProgressBar();
		}
	}

	/**
	 * Chooses a label index and an extension pattern from dfuType, validates the file name against
	 * the pattern, then starts the upload. The fileType argument is not read here.
	 */
	private void updateFileInfo(final String name, final long size, final int fileType, final int dfuType) {

		String extension = "(?i)HEX|BIN";
		switch (dfuType) {
			case DFU_TYPE_NRF51:
				mFileTypeString = getResources().getStringArray(R.array.dfu_file_type)[3];
				extension = "(?i)HEX|BIN"; // The singular text flag (?i) enables case insensitive matching
				break;
			case DFU_TYPE_NRF52_BL_SD_APP:
				mFileTypeString = getResources().getStringArray(R.array.dfu_file_type)[0];
				extension = "(?i)ZIP";
				break;
			case DFU_TYPE_NRF52_APP:
				mFileTypeString = getResources().getStringArray(R.array.dfu_file_type)[3];
				extension = "(?i)ZIP";
				break;
			default:
				break;
		}
		mFileNameString = name;
		mFileSizeString = getString(R.string.dfu_file_size_text, size);

		// getFileExtensionFromUrl returns the text after the last dot. For example, "edd_new.hex"
		// gives "hex", which matches "(?i)HEX|BIN", and the zip assets give "zip", which matches
		// "(?i)ZIP".
		mStatusOk = MimeTypeMap.getFileExtensionFromUrl(name).matches(extension);
		// Init-file fields are cleared so no stale init file reaches setInitFile in startUpload.
		mInitFilePath = null;
		mInitFileStreamUri = null;

		startUpload();
	}


	public void setFile(int type){
		// TYPE_APPLICATION stays in place when the type is not one of the three categories.
		mFileType = DfuService.TYPE_APPLICATION;
		String currentFile = "";
		switch (type){
			case DFU_TYPE_NRF51:
				currentFile = DFU_PATH_NRF51;
				mFileType = DfuService.TYPE_APPLICATION;
				break;
			case DFU_TYPE_NRF52_BL_SD_APP:
				currentFile = DFU_PATH_NRF52_BL_SD_APP;
				mFileType = DfuService.TYPE_AUTO;
				break;
			case DFU_TYPE_NRF52_APP:
				currentFile = DFU_PATH_NRF52_APP;
				mFileType = DfuService.TYPE_AUTO;
				break;
			default:
				break;
		}
		try {
			File file = new File(getFilesDir(), currentFile);
			// The asset is copied again on every call, overwriting the file in internal storage. A
			// missing asset throws into the catch, so no upload starts.
			CopyFromAssetsToStorage(this, currentFile, file.getAbsolutePath());
			mFilePath = file.getAbsolutePath();

			Log.i("ON BUTTON PRESSED", "NAME: " + file.getName() + " SIZE: " + file.length() + " TYPE: " + mFileType);
			updateFileInfo(file.getName(), file.length(), mFileType,type);

		}catch(Exception ex){
			// All failures, whether from copying or from starting the upload, end here with only a
			// log line; the screen does not change.
			Log.i("EX","EXCEPTION: " + ex.toString());
		}

	}

	private void CopyFromAssetsToStorage(Context ctx, String SourceName, String DestinationName) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		is = ctx.getAssets().open(SourceName);
		// FileOutputStream truncates an existing file, so a retry replaces any earlier partial
		// copy.
		os = new FileOutputStream(DestinationName);

		CopyStream(is, os);

		os.flush();
		os.close();
		is.close();
	}

	private void CopyStream(InputStream Input, OutputStream Output) throws IOException
	{
		// Copies in 5120-byte chunks until read returns -1 at the end of the stream.
		byte[] buffer = new byte[5120];
		int length = Input.read(buffer);
		while (length > 0)
		{
			Output.write(buffer, 0, length);
			length = Input.read(buffer);
		}
	}

	/**
	 * Last part label shown in the title; onProgressChanged compares against it to avoid redrawing
	 * the same text.
	 */
	String parts = "";

	/**
	 * Starts uploading the file to the DFU target
	 */
	public void startUpload() {
		// Check if service is already running
		if (isDfuServiceRunning()) {
			// A second request while the service runs pauses the transfer and asks the user rather
			// than starting another one.
			showUploadCancelDialog();
			return;
		}

		// Check if the selected file is valid
		if (!mStatusOk) {
			Toast.makeText(this, R.string.dfu_file_status_invalid_message, Toast.LENGTH_LONG).show();
			return;
		}

		// Save current state in order to restore it if user quits the Activity
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// These values let setGUI restore the screen if the activity is recreated while DfuService
		// runs.
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFS_DEVICE_NAME, mSelectedDevice.getName());
		editor.putString(PREFS_FILE_NAME, mFileNameString);
		editor.putString(PREFS_FILE_TYPE, mFileTypeString);
		editor.putString(PREFS_FILE_SIZE, mFileSizeString);
		editor.apply();

		showProgressBar();
		// Bond retention comes from the "settings_keep_bond" preference and defaults to false.
		final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);

		Log.i("DfuActivity","BEFORE DFU SERVICE INITIATOR");
		final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
				.setDeviceName(mSelectedDevice.getName())
				.setKeepBond(keepBond);

		// Android 8 and later need a notification channel before the service can post its
		// notification.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
			DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
		}

		// The zip path is used for both NRF52 packages, and the hex/bin path for NRF51. setFile
		// fills only mFilePath, so the stream URIs are null unless restored from a saved state.
		if (mFileType == DfuService.TYPE_AUTO)
			starter.setZip(mFileStreamUri, mFilePath);
		else {
			starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath).setInitFile(mInitFileStreamUri, mInitFilePath);
		}
		starter.start(this, DfuService.class);
	}


	/**
	 * Resets UI
	 */
	private void clearUI(final boolean clearDevice) {
		// true only forgets the device. false keeps the device and shows Try again and Cancel
		// beside a reset arc. Both then clear the file state, so a file must be picked again
		// before the next upload.
		if (clearDevice) {
			mSelectedDevice = null;
		} else {
			progr.setProgress(0);
			progr.setBottomText("Disconnected");
			tryAgain.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.VISIBLE);
		}

		mFilePath = null;
		mFileStreamUri = null;
		mInitFilePath = null;
		mInitFileStreamUri = null;
		mStatusOk = false;


	}


	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save service state
		outState.putInt(DATA_FILE_TYPE, mFileType);
		// Mirror of the restore block in onCreate; every value written here is read back there
		// under the same key.
		outState.putInt(DATA_FILE_TYPE_TMP, mFileTypeTmp);
		outState.putString(DATA_FILE_PATH, mFilePath);
		outState.putParcelable(DATA_FILE_STREAM, mFileStreamUri);
		outState.putString(DATA_INIT_FILE_PATH, mInitFilePath);
		outState.putParcelable(DATA_INIT_FILE_STREAM, mInitFileStreamUri);
		outState.putParcelable(DATA_DEVICE, mSelectedDevice);
		outState.putBoolean(DATA_STATUS, mStatusOk);
	}

	/**
	 * The progress listener is registered only while the activity is in the foreground. Events
	 * that arrive while it is paused are not shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Register for the progress updates
		DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the progress updates listener
		DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
	}

	@Override
	protected void onDestroy() {
		// A scan that has found no DFU device yet would otherwise go on holding this activity.
		stopScan();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scan in onCreate failed with Bluetooth off; it starts once the user has turned it on.
		if (requestCode == ENABLE_BT_REQ && resultCode == RESULT_OK) {
			startScan();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults[0] is read as the answer for the single storage permission this request
		// code covers.
		if (requestCode == PERMISSION_REQ) {
			// With the storage permission granted, the sample files can be generated
			if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				FileHelper.createSamples(this);
			}else{
				Toast.makeText(this,"NO REQUIRED PERMISSION",Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void isBLESupported() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			showToast( "NO BLE");
			finish();
		}
	}

	private boolean isBLEEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// A device with no Bluetooth adapter counts as not enabled.
		return adapter != null && adapter.isEnabled();
	}

	private void showBLEDialog() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, ENABLE_BT_REQ);
	}

	/**
	 * Pauses the running upload and asks the user whether to cancel it.
	 */
	private void showUploadCancelDialog() {
		// The pause request goes to DfuService as a local broadcast. UploadCancelFragment then
		// reports the user's choice through CancelFragmentListener, which calls onCancelUpload
		// here.
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
		pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
		manager.sendBroadcast(pauseAction);

		final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
		fragment.show(getSupportFragmentManager(), "DfuActivity");
	}

	private void showProgressBar() {
		progr.setProgress(0);
		progr.setBottomText(getString(R.string.dfu_status_uploading));
	}

	/**
	 * Called when DFU has finished successfully.
	 *
	 */
	private void onTransferCompleted() {
		showToast(R.string.dfu_success);
		finish();
	}

	public void onUploadCanceled() {
		clearUI(false);
		showToast(R.string.dfu_aborted);
	}

	@Override
	public void onCancelUpload() {
		progr.setProgress(0);
		progr.setBottomText("DFU CANCELLED");
	}

	/**
	 * Maps each service phase to an arc value and status text. Completion, abort and error each
	 * cancel the service notification after a 200 ms delay.
	 */
	private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			progr.setProgress(0);
			progr.setBottomText(getString(R.string.dfu_status_connecting));
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			progr.setProgress(0);
			progr.setBottomText(getString(R.string.dfu_status_starting));
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
			progr.setProgress(0);
			progr.setBottomText(getString(R.string.dfu_status_switching_to_dfu));
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			progr.setProgress(0);
			progr.setBottomText(getString(R.string.dfu_status_validating));
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			progr.setProgress(0);
			progr.setBottomText(getString(R.string.dfu_status_disconnecting));
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			progr.setBottomText(getString(R.string.dfu_status_completed));
			// wait a bit before cancelling the notification
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Completion shows a success toast and closes the activity.
					onTransferCompleted();

					// cancel the DFU notification
					final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(DfuService.NOTIFICATION_ID);
				}
			}, 200);
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			progr.setBottomText(getString(R.string.dfu_status_aborted));
			// wait a bit before cancelling the notification
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onUploadCanceled();

					// cancel the DFU notification
					final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(DfuService.NOTIFICATION_ID);
				}
			}, 200);
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
			// percent runs from 0 to 100. For example, part 1 of 2 shows "Uploading (1/2)..." on
			// the arc and "Updating beacon (part 1/2)..." as the title.
			progr.setProgress(percent);
			progr.setBottomText("Uploading ("+ currentPart+"/"+partsTotal+")...");
			if( !parts.equals("(part "+currentPart+"/" + partsTotal + ")...") ){
				parts = "(part "+currentPart+"/" + partsTotal + ")...";
				titleView.setText("Updating beacon " +parts );
			}
		}

		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			// The first error of the activity's life silently recopies the file and restarts the
			// upload. firsttry is never reset, so every later error shows the message and the Try
			// again and Cancel buttons.
			if( firsttry ){
				firsttry = false;
				setFile(deviceType);
			}else {
				showErrorMessage(message);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// cancel the DFU notification
					final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(DfuService.NOTIFICATION_ID);
				}
			}, 200);

		}
	};

	/**
	 * Resets the arc, shows the retry buttons and keeps the selected device, so Try again can
	 * reuse it.
	 */
	private void showErrorMessage(final String message) {
		clearUI(false);
		showToast("Upload failed: " + message);
	}

	private void showToast(final int messageResId) {
		Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
	}

	private void showToast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Decides that an upload is in progress by matching each running service against DfuService's
	 * class name.
	 */
	private boolean isDfuServiceRunning() {
		final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (DfuService.class.getName().equals(service.service.getClassName()))
				return true;
		return false;
	}

}
