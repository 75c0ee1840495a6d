/*
 * Builds the scan screen and checks that its tab strip has three tabs labelled Configuration,
 * Deployment and Support, in that order.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void startsWithItsThreeTabs() {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Idling runs work posted during setup before the tabs are counted.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("CONFIGURATION", tabs.getTabAt(0).getText().toString());
        assertEquals("DEPLOYMENT", tabs.getTabAt(1).getText().toString());
        assertEquals("SUPPORT", tabs.getTabAt(2).getText().toString());
    }
}
