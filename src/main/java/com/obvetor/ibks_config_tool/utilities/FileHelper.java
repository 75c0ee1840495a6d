package com.obvetor.ibks_config_tool.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the firmware packages shipped in assets to the "iBKSConfigTool DFU" folder of the
 * external storage, where the user can find them.
 */
public class FileHelper {
    private static final String TAG = "FileHelper";

    /**
     * Kept apart from the "iBKSConfigTool" folder, which must hold only config.csv.
     */
    private static final String SAMPLES_FOLDER = "iBKSConfigTool DFU";

    /**
     * The same files as DfuActivity's DFU_PATH_* names.
     */
    private static final String[] SAMPLES = {
            "edd_new.hex",
            "sd_bl_app_pkg_card_ibks52_V2_2018_08_16_0.zip",
            "2019_04_12_V2_app_pkg_ibks52.zip"
    };

    private FileHelper() {
    }

    /**
     * True while any of the samples is missing from the folder.
     */
    public static boolean newSamplesAvailable(final Context context) {
        final File folder = new File(Environment.getExternalStorageDirectory(), SAMPLES_FOLDER);
        for (String name : SAMPLES) {
            if (!new File(folder, name).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every missing sample from assets. A file that can't be copied is logged and skipped.
     */
    public static void createSamples(final Context context) {
        final File folder = new File(Environment.getExternalStorageDirectory(), SAMPLES_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        for (String name : SAMPLES) {
            final File f = new File(folder, name);
            if (f.exists()) {
                continue;
            }
            try {
                copyAsset(context, name, f);
                Log.i(TAG, "Sample created: " + f.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "Creating sample " + name + " failed", e);
                f.delete();
            }
        }
    }

    private static void copyAsset(final Context context, final String assetName, final File out) throws IOException {
        final InputStream is = context.getAssets().open(assetName);
        final OutputStream os = new FileOutputStream(out);
        try {
            final byte[] buf = new byte[1024];
            int count;
            while ((count = is.read(buf)) > 0) {
                os.write(buf, 0, count);
            }
        } finally {
            is.close();
            os.close();
        }
    }
}
