package me.weltator.android.activity;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.weltator.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LauncherActivityTest {

    @Test
    public void withoutTicketShowsTheLoginButtons() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        Button wechat = launcher.findViewById(R.id.wechat);
        Button weibo = launcher.findViewById(R.id.weibo);
        assertEquals(View.VISIBLE, wechat.getVisibility());
        assertEquals(View.VISIBLE, weibo.getVisibility());
        assertNull(org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity());
    }
}
