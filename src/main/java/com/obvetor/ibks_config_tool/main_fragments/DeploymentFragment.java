/*
 * Runs a camera preview that decodes a barcode from each frame with ZXing and looks the decoded
 * text up in a semicolon-separated config file on external storage, then shows a dialog built from
 * the matching line or an error. The config file is either found when the view is created or
 * picked through the system file chooser, copied into the app folder as config.csv, and read into
 * configLines by parseCfg. The camera is opened in surfaceCreated, set up in surfaceChanged and
 * released in surfaceDestroyed, while toggleScan starts and stops its preview. The views and the
 * camera sit in static fields, so the static methods act on whichever view was created last.
 */
package com.obvetor.ibks_config_tool.main_fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.ScanActivity;
import com.obvetor.ibks_config_tool.utilities.CustomTypefaceSpan;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the preview surface's callback in onCreateView, so opening and
 * releasing the camera follows the lifecycle of that surface.
 */
public class DeploymentFragment extends Fragment implements SurfaceHolder.Callback {

    /**
     * True while the preview runs. Only toggleScan changes it.
     */
    static boolean isScanning;
    // camera variables
    private static Camera mCamera;
    /**
     * The static views are assigned in onCreateView, and toggleScan, checkQRScan and showNoCfg
     * read them, so those methods only work once a view has been created.
     */
    private static SurfaceView mSurfaceView;
    private static ImageView overlay;
    public static LinearLayout scanBtn;
    static TextView scanText, deplInstr;
    static TextView rmvCfg, nocfgtext;
    public static RelativeLayout nocfg;
    Button addcfg;
    Dialog dialog;
    /**
     * Filled in surfaceChanged and applied to the camera right before each start, from the scan
     * button or from a resume; it is null until surfaceChanged has run, which is why the scan
     * button starts out disabled.
     */
    private Camera.Parameters parameters;
    // file chooser variable
    private static final int FILE_SELECT_CODE = 3;
    /**
     * Set just before parseCfg runs after an import, so parseCfg shows its "Done!" toast only for
     * an imported file and then clears the flag.
     */
    boolean fromImport = false;
    /**
     * Set when surfaceDestroyed ends a running scan, so surfaceChanged starts it again.
     */
    boolean resumeScan = false;
    // variable to hold the config file's data
    List<String> configLines;
    List<String[]> mcfg2;

    /**
     * toggleScan attaches this to the surface only while scanning, so each tap on the preview asks
     * for one focus pass; the null check skips taps that come after the camera has been released.
     */
    static View.OnClickListener previewTapListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mCamera != null)
                mCamera.autoFocus(autofocus);
        }
    };

    /**
     * The focus outcome is ignored; a failed focus changes no state, and the next tap simply tries
     * again.
     */
    static Camera.AutoFocusCallback autofocus = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_deployment, container, false);

        // initilize array list for the config file
        configLines = new ArrayList<String>();

        // camera initialization
        mSurfaceView = (SurfaceView) mView.findViewById(R.id.qrscanner);
        // From here on the surface callbacks below drive opening, setting up and releasing the
        // camera.
        mSurfaceView.getHolder().addCallback(this);

        // scan button text
        scanText = (TextView) mView.findViewById(R.id.scanTV);
        scanText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf"));

        // deployment instructions
        deplInstr = (TextView) mView.findViewById(R.id.deplTV);
        deplInstr.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf"));

        // scan button
        scanBtn = (LinearLayout) mView.findViewById(R.id.scanBtn);
        // Stays disabled until surfaceChanged has built the camera parameters and enables it.
        scanBtn.setEnabled(false);

        // camera area overlay
        overlay = (ImageView) mView.findViewById(R.id.camera_overlay);
        overlay.bringToFront();

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The focus mode and sizes from surfaceChanged are applied here because toggleScan
                // itself never sets camera parameters.
                mCamera.setParameters(parameters);
                toggleScan();
            }
        });

        // remove config file text button initialization
        rmvCfg = (TextView) mView.findViewById(R.id.removeCfg);
        rmvCfg.setText(Html.fromHtml("<u>REMOVE CONFIG FILE</u>"));

        rmvCfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ask user to confirm the config file deletion
                AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                builder.setTitle("Warning!");
                // Not cancelable, so the dialog closes only through YES or NO, and never through
                // the back key or a tap outside it.
                builder.setCancelable(false);
                builder.setMessage("Are you sure you want to remove the loaded config file?");
                builder.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ScanActivity.removeConfigFile();
                            }
                        });

                builder.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        });

        // layout to show if no config file found
        nocfg = (RelativeLayout) mView.findViewById(R.id.noconfig);

        nocfgtext = (TextView) mView.findViewById(R.id.nocfgtext);
        nocfgtext.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf"));

        addcfg = (Button) mView.findViewById(R.id.addcfg);
        addcfg.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf"));

        addcfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        // The same path, the external storage root plus the app folder plus config.csv, is also
        // built in parseCfg and copyFileToStorage.
        File configFile = new File(Environment.getExternalStorageDirectory() + File.separator + "iBKSConfigTool" + File.separator + "config.csv");
        if (configFile.exists()) {
            // config file exists, do not show the layout and parse the config file
            nocfg.setVisibility(View.GONE);
            parseCfg();
        } else {
            // config file does not exist, show the layout
            nocfg.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    /**
     * Stops a running scan and does nothing when none is running; surfaceDestroyed uses it to stop
     * the preview before releasing the camera.
     */
    public static void checkQRScan() {
        if (isScanning) {
            toggleScan();
        }
    }

    private void showFileChooser() {
        // commit writes the preference synchronously, so the value is stored before the chooser
        // activity opens.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putInt("tab", 1).commit();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any type is accepted; the chooser title asks for a CSV, but nothing filters by
        // extension.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a Config File (*.csv)"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the file chooser's request code is handled; any other result goes to the superclass
        // alone.
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // get the file's path
                    Uri uri = data.getData();
                    // The URI path only names the copy; the file itself is read through the URI.
                    String uriPath = uri.getPath();

                    // A URI with no path part is dropped without any message.
                    if(uriPath != null){
                        if(!copyFileToStorage(uri, uriPath)) {
                            Toast.makeText(getActivity(), "Error parsing config file!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "No file selected!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Queries the single media data column for the URI and returns the first row's value; any
     * exception, including a null cursor from the query, shows a toast and returns null, and the
     * finally block closes the cursor on both paths.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return cursor.getString(column_index);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error getting file path!", Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * src is the URI path and is used only for its last segment; for a path
     * "/document/primary:Download/cfg.csv" the copy is named "cfg.csv" before it is renamed. A
     * path with no "/" gives lastindx -1, substring(0, -1) throws, and the method returns false.
     */
    private boolean copyFileToStorage(Uri uri, String src) {
        try{
            // copy the file to ibkstool folder
            File externalStorageDir = Environment.getExternalStorageDirectory();

            if (externalStorageDir.canWrite()) {
                int lastindx = src.lastIndexOf("/");
                String fold = src.substring(0, lastindx);
                String fname = src.substring(lastindx + 1, src.length());

                // FileOutputStream throws when the app folder does not exist, and the catch below
                // turns that into a false result.
                File copiedFile = new File(Environment.getExternalStorageDirectory() + File.separator + "iBKSConfigTool", fname);

                // A picked file usually comes as a content URI, which only the ContentResolver opens.
                // Both channels are closed also when opening or copying throws.
                try (ReadableByteChannel inChannel = Channels.newChannel(getActivity().getContentResolver().openInputStream(uri));
                     FileChannel outChannel = new FileOutputStream(copiedFile).getChannel()) {
                    // Position 0 with a count of Long.MAX_VALUE copies from the start until the
                    // input runs out, since transferFrom stops early when its source ends.
                    outChannel.transferFrom(inChannel, 0, Long.MAX_VALUE);
                }

                // rename the copied file to config.csv
                File to = new File(Environment.getExternalStorageDirectory() + File.separator + "iBKSConfigTool", "config.csv");
                // The copy takes the name config.csv because that is the only name onCreateView
                // and parseCfg look for.
                copiedFile.renameTo(to);

                fromImport = true;
                // With fromImport set, a successful read ends with the "Done!" toast.
                parseCfg();
            } else {
                // Nothing is copied when the storage cannot be written.
                return false;
            }

            // True means the copy was made and a read was attempted; parseCfg reports its own read
            // errors with a toast, so those still return true here.
            return true;
        }catch (Exception ex){
            // Any failure while copying ends here, and onActivityResult then shows the error
            // toast.
            return false;
        }
    }

    /**
     * Acts on the no-config layout of the view created last, since nocfg is static.
     */
    public static void showNoCfg(){
        nocfg.setVisibility(View.VISIBLE);
    }

    /**
     * Reads config.csv from the iBKSConfigTool folder, adding each line to configLines unchanged. The
     * no-config layout is hidden only when the read succeeds.
     */
    private void parseCfg() {
        try {
            File configFile = new File(Environment.getExternalStorageDirectory() + File.separator + "iBKSConfigTool", "config.csv");
            BufferedReader bufferedReader = new BufferedReader(new FileReader(configFile));
            String line;
            // readLine strips the line terminators, so each entry holds one line without its
            // newline, and blank lines are stored as empty strings.
            while ((line = bufferedReader.readLine()) != null) {
                configLines.add(line);
            }

            bufferedReader.close();

            // Hidden here too because on the import path onCreateView has already shown this
            // layout.
            nocfg.setVisibility(View.GONE);

            if(fromImport){
                fromImport = false;
                Toast.makeText(getActivity(), "Done!", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException ex) {
            // there was an error while parsing
            Toast.makeText(getActivity(), "Error parsing config file!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips between the two states, changing the instruction text, button label, button background
     * and overlay together; mCamera must be open, which holds between surfaceCreated and
     * surfaceDestroyed. The frame callback stays attached in both states, and frames arrive only
     * while the preview runs.
     */
    public static void toggleScan() {
        if (isScanning) {
            isScanning = false;
            deplInstr.setText("Scan the QR code on the\nbackside of the iBKS");
            mCamera.stopPreview();
            mSurfaceView.setOnClickListener(null);
            scanText.setText("SCAN");
            scanBtn.setBackgroundResource(R.drawable.custom_btn);
            overlay.setVisibility(View.VISIBLE);
        } else {
            isScanning = true;
            deplInstr.setText("\nScanning...");
            mCamera.startPreview();
            mSurfaceView.setOnClickListener(previewTapListener);
            scanText.setText("STOP SCAN");
            scanBtn.setBackgroundResource(R.drawable.custom_btn_off);
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open opens the first back-facing camera, and returns null when the device has
        // none.
        mCamera = Camera.open();

        // set the right orientation for the specific device
        if (android.os.Build.MODEL.equals("Nexus 5X")) {
            // One device model, matched by its exact model string, gets 270 degrees.
            mCamera.setDisplayOrientation(270);
        } else {
            // Every other device turns the preview 90 degrees clockwise so a landscape sensor
            // image shows upright in the portrait layout.
            mCamera.setDisplayOrientation(90);
        }

        try {
            // A failure is only printed; the camera stays open with no display attached.
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The frame callback is attached before any preview starts, so it receives every frame
        // once toggleScan starts the preview.
        mCamera.setPreviewCallback(previewCallback);

        // camera's auto-focus
        parameters = mCamera.getParameters();
        // Newer releases use continuous picture focus where the camera has it. Others fall back to
        // auto focus, which focuses only when autoFocus is called, as a tap on the surface does; a
        // camera with neither keeps its own mode.
        List<String> focusModes = parameters.getSupportedFocusModes();
        // SDK_INT > 14 means API level 15 or higher.
        if (android.os.Build.VERSION.SDK_INT > 14 && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // set the camera preview to its highest resolution that the device supports
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // The first size is the starting best, and later sizes replace it only with a strictly
        // larger area, so ties keep the earlier size; 1920x1080 (2,073,600 pixels) beats 1280x720
        // (921,600 pixels).
        Camera.Size currentPreviewSize = previewSizes.get(0);

        for (int i = 1; i < previewSizes.size(); i++) {
            if (previewSizes.get(i).width * previewSizes.get(i).height > currentPreviewSize.width * currentPreviewSize.height) {
                currentPreviewSize = previewSizes.get(i);
            }
        }

        parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
        // The picture size must be one the camera offers, or setParameters throws.
        if (parameters.getSupportedPictureSizes().contains(currentPreviewSize)) {
            parameters.setPictureSize(currentPreviewSize.width, currentPreviewSize.height);
        }
        // The scan button is enabled only now, once the parameters exist for its click handler to
        // apply.
        scanBtn.setEnabled(true);
        // A scan stopped by surfaceDestroyed restarts here once the surface is back, with the new
        // parameters applied first, as the scan button does.
        if (resumeScan) {
            resumeScan = false;
            mCamera.setParameters(parameters);
            toggleScan();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A running scan ends with its camera, so isScanning never outlives mCamera.
        resumeScan = isScanning;
        // Stopping the scan here also stops the preview, so isScanning is false before the camera
        // goes away.
        checkQRScan();
        // The callback is removed before release so no frame is delivered for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.release();
        // Clearing the field makes the tap listener's null check skip taps until a new camera is
        // opened.
        mCamera = null;
    }

    /**
     * Called for each preview frame while the preview runs; each frame is wrapped and handed to
     * ZXing, and a decoded text is checked against the config lines.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // While a result dialog is open, frames are ignored so one code is not reported again
            // and again; decoding resumes as soon as the dialog is closed.
            if (dialog != null && dialog.isShowing())
                // if the dialog is currently showing, do nothing, and return
                return;

            // read the frame data and check if it's a QR code
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // The source uses the whole frame as the crop, and PlanarYUVLuminanceSource reads the
            // first width times height bytes as luminance, which is the layout of the default
            // preview format.
            PlanarYUVLuminanceSource yuvSource = new PlanarYUVLuminanceSource(data,
                    previewSize.width, previewSize.height, 0, 0,
                    previewSize.width, previewSize.height, false);

            BinaryBitmap bBitMap = new BinaryBitmap(new HybridBinarizer(yuvSource));
            // MultiFormatReader tries several barcode formats, so a readable non-QR barcode also
            // yields text here.
            Reader reader = new MultiFormatReader();
            try {
                Result qrCode = reader.decode(bBitMap);

                // QR scanned successfully, check if there's a match in the config file
                String decodedQR = qrCode.getText();
                // This runs on every frame that decodes, and the open-dialog check above is what
                // keeps a code that stays in view from opening dialog after dialog.
                checkScannedQR(decodedQR);
            } catch (NotFoundException | FormatException | ChecksumException e) {
            }
        }
    };

    /**
     * Looks for every config line containing the decoded text and opens one dialog per matching
     * line. A line is split on ";" and read by fixed positions: 0 board name, 1 and 24 decimal bit
     * masks, 5/6, 10/11, 15/16 and 20/21 the type and value of the first four slots, 23 lock code,
     * 28–31 and 35–38 the other two slots, 39 connection mode and 44 MAC, so a matching line needs
     * at least 45 fields.
     */
    private void checkScannedQR(String decodedQR) {
        // check for a match in the config file
        Boolean match = false;

        for (int i = 0; i < configLines.size(); i++) {
            // This is a substring match, not field equality; a decoded "123" matches a line
            // holding "A1234".
            if (configLines.get(i).contains(decodedQR)) {
                // found a match
                match = true;
                SpannableString title;
                SpannableString info = null;
                SpannableString extraInfo = null;
                Drawable mDrawable;

                // format the data for display
                String[] array = configLines.get(i).split(";");
                String[] nameArray = array[0].split("-");
                // The first character is lowercased, characters 1 to 3 are uppercased and a space
                // is put before the rest, so "Abcdef12" becomes "aBCD ef12"; the name needs at
                // least four characters. The span end of the name's length plus 1 equals the title
                // length because of the added space.
                title = new SpannableString(nameArray[0].substring(0, 1).toLowerCase() + nameArray[0].substring(1, 4).toUpperCase() + " " + nameArray[0].substring(4, nameArray[0].length()));
                title.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), 0, nameArray[0].length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                title.setSpan(new RelativeSizeSpan(1.5f), 0, nameArray[0].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                int slotbyte0, slotbyte1;
                // Parsed as decimal; bits 0x01, 0x02, 0x04 and 0x08 switch the four slots below
                // on, so "5" (binary 0101) turns on slots 1 and 3.
                slotbyte0 = Integer.parseInt(array[1]);
                slotbyte1 = Integer.parseInt(array[24]);

                String sl1 = null, sl1tst = null, sl1tt = null, sl2 = null, sl2tst = null, sl2tt = null, sl3 = null, sl3tst = null, sl3tt = null, sl4 = null, sl4tst = null, sl4tt = null;
                String ib1 = null, ib1uuid = null, ib1eb = null, ib2 = null, ib2uuid = null, ib2eb = null;
                String connectionMode = null;

                // slot 1
                if ((slotbyte0 & 0x01) == 0x01) {
                    sl1 = "ON";

                    sl1tst = " | " + array[6] + "";

                    // Type code "00" shows UID, "01" URL and "02" TLM; for TLM the value text is
                    // dropped, and an unknown code shows the value with no type.
                    if (array[5].equals("01")) {
                        // url
                        sl1tt = " | URL";
                    } else if (array[5].equals("00")) {
                        // uid
                        sl1tt = " | UID";
                    } else if (array[5].equals("02")) {
                        // tlm
                        sl1tt = " | TLM";
                        sl1tst = "";
                    } else {
                        sl1tt = "";
                    }
                } else {
                    sl1 = "OFF";
                    sl1tst = "";
                    sl1tt = "";
                }

                // slot 2
                if ((slotbyte0 & 0x02) == 0x02) {
                    sl2 = "ON";

                    sl2tst = " | " + array[11] + "";

                    if (array[10].equals("01")) {
                        // url
                        sl2tt = " | URL";
                    } else if (array[10].equals("00")) {
                        // uid
                        sl2tt = " | UID";
                    } else if (array[10].equals("02")) {
                        // tlm
                        sl2tt = " | TLM";
                        sl2tst = "";
                    } else {
                        sl2tt = "";
                    }
                } else {
                    sl2 = "OFF";
                    sl2tst = "";
                    sl2tt = "";
                }

                // slot 3
                if ((slotbyte0 & 0x04) == 0x04) {
                    sl3 = "ON";
                    sl3tst = " | " + array[16] + "";

                    if (array[15].equals("01")) {
                        // url
                        sl3tt = " | URL";
                    } else if (array[15].equals("00")) {
                        // uid
                        sl3tt = " | UID";

                    } else if (array[15].equals("02")) {
                        // tlm
                        sl3tt = " | TLM";
                        sl3tst = "";
                    } else {
                        sl3tt = "";
                    }
                } else {
                    sl3 = "OFF";
                    sl3tst = "";
                    sl3tt = "";
                }

                // slot 4
                if ((slotbyte0 & 0x08) == 0x08) {
                    sl4 = "ON";
                    sl4tst = " | " + array[21] + "";

                    if (array[20].equals("01")) {
                        sl4tt = " | URL";
                    } else if (array[20].equals("00")) {
                        sl4tt = " | UID";
                    } else if (array[20].equals("02")) {
                        sl4tt = " | TLM";
                        sl4tst = "";
                    } else {
                        sl4tt = "";
                    }
                } else {
                    sl4 = "OFF";
                    sl4tst = "";
                    sl4tt = "";
                }

                // ibeacon slot 1
                if ((slotbyte1 & 0x01) == 0x01) {
                    ib1 = "ON";

                    // Shows the three fields after the slot's start position as UUID, Major and
                    // Minor, with the next field as the EB flag.
                    ib1uuid = " | UUID: " + array[28] + " | Major: " + array[29] + " | Minor: " + array[30];

                    // Only the exact text "0" counts as off; any other value shows EB as on.
                    if (array[31].equals("0")) {
                        ib1eb = " | EB: OFF";
                    } else {
                        ib1eb = " | EB: ON";
                    }
                } else {
                    ib1 = "OFF";
                    ib1uuid = "";
                    ib1eb = "";
                }

                // ibeacon slot 2
                if ((slotbyte1 & 0x02) == 0x02) {
                    ib2 = "ON";

                    ib2uuid = " | UUID: " + array[35] + " | Major: " + array[36] + " | Minor: " + array[37];

                    if (array[38].equals("0")) {
                        ib2eb = " | EB: OFF";
                    } else {
                        ib2eb = " | EB: ON";
                    }
                } else {
                    ib2 = "OFF";
                    ib2uuid = "";
                    ib2eb = "";
                }

                // "0" and "1" pick the first two labels, and any other value falls back to
                // "Connectable Window".
                if (array[39].equals("0")) {
                    connectionMode = "Always Connectable";
                } else if (array[39].equals("1")) {
                    connectionMode = "Always Non-Connectable";
                } else {
                    connectionMode = "Connectable Window";
                }

                info = new SpannableString("Case: " + decodedQR + "\nBoard: " + array[0] + "\nMAC: " + formatMac(array[44]) + "\nEddystone Slots\nSlot 1: " + sl1 + sl1tt + sl1tst + "\nSlot 2: " + sl2 + sl2tt + sl2tst + "\nSlot 3: " + sl3 + sl3tt + sl3tst + "\nSlot 4: " + sl4 + sl4tt + sl4tst + "\niBeacon Slots\nSlot 1 iB: " + ib1 + ib1uuid + ib1eb + "\nSlot 2 iB: " + ib2 + ib2uuid + ib2eb + "\nLock Code: " + array[23] + "\nConnection: " + connectionMode);
                // The whole text gets the light font first, and each label is then given the bold
                // font on top. Each label is found with indexOf, its first occurrence, so a label
                // that also appears earlier, for example inside the decoded text, would put the
                // bold span there.
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 0, info.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Case:"), info.toString().indexOf("Case:") + 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Board:"), info.toString().indexOf("Board:") + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("MAC:"), info.toString().indexOf("MAC:") + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Eddystone Slots"), info.toString().indexOf("Eddystone Slots") + 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Slot 1:"), info.toString().indexOf("Slot 1:") + 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Slot 2:"), info.toString().indexOf("Slot 2:") + 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Slot 3:"), info.toString().indexOf("Slot 3:") + 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Slot 4:"), info.toString().indexOf("Slot 4:") + 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("iBeacon Slots"), info.toString().indexOf("iBeacon Slots") + 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Slot 1 iB:"), info.toString().indexOf("Slot 1 iB:") + 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Slot 2 iB:"), info.toString().indexOf("Slot 2 iB:") + 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Lock Code:"), info.toString().indexOf("Lock Code:") + 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf("Connection:"), info.toString().indexOf("Connection:") + 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                // The picture is picked by a lowercase substring of the board name, and any name
                // matching neither substring gets the default picture.
                if (array[0].toLowerCase().contains("ibksusb")) {
                    mDrawable = getActivity().getDrawable(R.drawable.ibksusb);
                } else if (array[0].toLowerCase().contains("ibksplus")) {
                    mDrawable = getActivity().getDrawable(R.drawable.ibksplus);
                } else {
                    mDrawable = getActivity().getDrawable(R.drawable.ibks105);
                }

                // Extra text is taken from field 18 only when the line has exactly 19 fields;
                // otherwise it is empty.
                if (array.length == 19) {
                    extraInfo = new SpannableString(array[18]);
                } else {
                    extraInfo = new SpannableString("");
                }

                // if match, show dialog with the data in the config file
                showDialog(i, title, mDrawable, info, extraInfo, true);
            }
        }

        // Reached only when no config line contained the decoded text.
        if (!match) {
            // there's no match, show the dialog with error message
            SpannableString info = new SpannableString("iBKS with serial:\n" + decodedQR + "\nnot found in your config file!");
            info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 0, info.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Bold and 1.5 times size go on the first occurrence of the decoded text, which is
            // right after the fixed prefix unless the text also occurs within that prefix.
            info.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), info.toString().indexOf(decodedQR), info.toString().indexOf(decodedQR) + decodedQR.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            info.setSpan(new RelativeSizeSpan(1.5f), info.toString().indexOf(decodedQR), info.toString().indexOf(decodedQR) + decodedQR.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString title = new SpannableString("Error!");
            title.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            showDialog(0, title, getActivity().getDrawable(R.drawable.err), info, new SpannableString(""), false);
        }
    }

    /**
     * Builds a dialog from the scanner dialog layout holding the title, info text and picture.
     * Storing it in the field dialog is what pauses decoding in the preview callback until the
     * close button is tapped.
     */
    private void showDialog(final Integer pos, SpannableString title, Drawable mDrawable, SpannableString info, SpannableString extra, Boolean match) {
        // prepare the custom dialog for showing its data
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the close button dismisses it, not the back key or a tap
        // outside.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_scanner);

        TextView titleView = (TextView) dialog.findViewById(R.id.dialogTitle);
        TextView infoView = (TextView) dialog.findViewById(R.id.dialogInfo);
        ImageView dIcon = (ImageView) dialog.findViewById(R.id.dialogDevIcon);

        titleView.setText(title);
        infoView.setText(info);
        dIcon.setImageDrawable(mDrawable);

        Button close = (Button) dialog.findViewById(R.id.closeBtn);
        close.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Joins the input two characters at a time with colons: "A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6". An odd length drops the last character, since length / 2 rounds down (5
     * characters give 2 pairs), and an empty input returns "".
     */
    public String formatMac(String pMac) {
        String result = "";
        int offset = 0;

        for (int i = 0; i < (pMac.length() / 2); i++) {
            if (i == 0) {
                result = pMac.substring(offset, offset + 2);
            } else {
                result += ":" + pMac.substring(offset, offset + 2);
            }
            offset += 2;
        }

        return result;
    }
}
