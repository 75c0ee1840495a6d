/*
 * Checks that the welcome pages open on the scan screen's first start only. The first start
 * launches the welcome screen, which has five pages and finishes on skip. A second scan screen,
 * started after the first is destroyed, launches no welcome screen.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void welcomeShowsOnFirstStartOnly() {
        ActivityController<ScanActivity> first = Robolectric.buildActivity(ScanActivity.class).setup();
        Intent welcome = started(first.get(), WelcomeActivity.class);
        assertNotNull(welcome);

        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertEquals(5, intro.getPager().getAdapter().getCount());
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());

        // The first screen is destroyed and the looper idled, so pending work has run before the
        // second start.
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ScanActivity second = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertNull(started(second, WelcomeActivity.class));
    }

    /**
     * Drains the activity's started-intent queue and returns the first intent that targets cls, or
     * null if none does. Intents for other classes are consumed on the way.
     */
    static Intent started(android.app.Activity a, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }
}
