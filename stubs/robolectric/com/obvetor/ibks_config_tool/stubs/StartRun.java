/*
 * After setup, the test idles the main looper ten times with 100 ms sleeps, giving the radio
 * thread's delayed answers time to arrive and running what they queue, then prints visible
 * non-empty texts indented by depth and draws the decor view.
 */
package com.obvetor.ibks_config_tool.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetor.ibks_config_tool.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (the host): simulated beacons advertise, the device has a
 * Google account whose project the registry stand-in holds, ScanActivity starts as the launcher
 * would, and the screen is printed and saved to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    @Test
    public void start() throws Exception {
        new SimulatedBeacon("C4:BE:84:00:00:01", "iBKS105", -58) {{ eddSlots[0] = "00ee" + "0102030405060708090a" + "000000000001"; }}.advertise();
        new SimulatedBeacon("C4:BE:84:00:00:02", "iBKSPlus", -71) {{ eddSlots[0] = "10ee" + "0061636d6507"; }}.advertise();
        new SimulatedBeacon("C4:BE:84:00:00:03", "iBKS105", -64) {{ eddSlots[0] = "300a00001000" + "0123456789abcdef"; }}.advertise();
        new SimulatedBeacon("C4:BE:84:00:00:04", "iBKS105", -80) {{ dfuMode = "nrf51"; }}.advertise();
        RegistryServer registry = new RegistryServer();
        registry.addProject("demo@example.com", "demo-beacons", "Demo beacons");
        registry.useFor(RuntimeEnvironment.getApplication());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("demo@example.com", "com.google"));
        System.out.println("registry: http://127.0.0.1:" + registry.port() + "/");
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = a.getWindow().getDecorView();
        dump(root, "");
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshot.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(ind + ((TextView) v).getText().toString().replace("\n", " | "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
        }
    }
}
