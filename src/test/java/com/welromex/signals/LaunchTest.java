package com.welromex.signals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchShowsSignInForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        ImageView logo = (ImageView) activity.page.getChildAt(0);
        assertEquals(R.drawable.vtm_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
    }
}
