/*
 * Robolectric test for the first-run guide. WelcomeActivity shows four pager pages with one
 * indicator dot each, shows the start button only on the last page, and on start records
 * first_start as false, opens login and finishes. A second launch reads that flag and goes
 * straight to login.
 */
package com.welranex.changyou.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welranex.changyousports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs without the backend base class, since the guide uses no server.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void guideShowsFourPagesThenStartOpensLoginAndIsNotShownAgain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_pager);
        LinearLayout indicator = (LinearLayout) welcome.findViewById(R.id.welcome_viewGroup);
        Button start = (Button) welcome.findViewById(R.id.welcome_start);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, indicator.getChildCount());
        // The start button is hidden on the first page.
        assertTrue(start.getVisibility() != View.VISIBLE);
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            for (int dot = 0; dot < 4; dot++) {
                // Only the dot at the current page uses the focused drawable; e.g. on page 2, dot
                // 2 is focused and dots 0, 1, 3 are not.
                int expected = dot == page ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused;
                assertEquals(expected, shadowOf(indicator.getChildAt(dot).getBackground()).getCreatedFromResId());
            }
            assertEquals(page == 3, start.getVisibility() == View.VISIBLE);
        }

        start.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The stored flag is what makes the next launch skip the guide.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(welcome).getBoolean("first_start", true));

        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The second launch finishes at once and starts login without showing the guide.
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
