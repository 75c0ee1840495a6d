/*
 * Switches the scan screen's pager to its third page, the support text, and checks how that text
 * starts and ends. It then clicks the link over the website name and checks that it starts a view
 * intent for the website address.
 */
package com.obvetor.ibks_config_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void supportTabLinksToTheWebsite() {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        TextView support = a.findViewById(R.id.suppTV);
        String text = support.getText().toString();
        assertTrue(text.startsWith("Do you need help?"));
        assertTrue(text.endsWith("App Version:\n1.0"));

        int website = text.indexOf("Sample Company");
        // Asking for spans over the first character of the name finds the one link that covers it.
        ClickableSpan[] links = ((Spanned) support.getText()).getSpans(website, website + 1, ClickableSpan.class);
        assertEquals(1, links.length);
        // Activities started during setup are cleared, so the next started intent is the link's.
        shadowOf(a).clearNextStartedActivities();
        links[0].onClick(support);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://sample-vendor.example/", view.getDataString());
    }
}
