/*
 * Opens FriendsActivity with the source, id and nickName extras and checks the title, the row
 * names and the row tap, signed in as 1001. The followings of 1002 show the title "小鹿的关注" and list
 * 老K then 阿瑞, and tapping the first user row opens UserActivity for 1003. The followers of 1001
 * show "阿瑞的粉丝" and list Mia, 老K and 小鹿. The helpers open, names and list are static, so they can
 * be called without an instance of this class.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FriendsActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the list with the extras UserHeaderFragment passes. */
    static FriendsActivity open(String source, String userId, String nickName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class)
                .putExtra("source", source).putExtra("id", userId).putExtra("nickName", nickName);
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** The names on the rows, top to bottom. */
    static List<String> names(ListView list) {
        // Reads only laid-out children, top to bottom. Rows with no visible user_name view are
        // skipped, so headers do not add empty names.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_name);
            if (name != null && name.getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static ListView list(FriendsActivity activity) {
        // The ListView sits inside the list_view container under android.R.id.list, so the lookup
        // goes through both ids.
        return activity.findViewById(R.id.list_view).findViewById(android.R.id.list);
    }

    @Test
    public void followingsOfAUserListThemAndOpenTheirProfiles() {
        FriendsActivity activity = open("followings", "1002", "小鹿");

        assertEquals("小鹿的关注", ((TextView) activity.getCustomActionBar().getActionBarTitleView()).getText().toString());
        ListView list = list(activity);
        assertEquals(List.of("老K", "阿瑞"), names(list));

        // In a ListView, header rows take the first positions, so the first user row is at
        // getHeaderViewsCount(). For example, with one header it is position 1. getChildAt uses
        // the same index while the list is at the top.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        // The first row is 老K, so the id passed to the profile is 1003.
        assertEquals("1003", profile.getStringExtra("id"));
    }

    @Test
    public void followersUseTheirOwnPathAndTitle() {
        FriendsActivity activity = open("followers", "1001", "阿瑞");

        assertEquals("阿瑞的粉丝", ((TextView) activity.getCustomActionBar().getActionBarTitleView()).getText().toString());
        // The title pattern "<nickName>的<粉丝|关注>" follows the source extra, and the order of the
        // rows is part of the check.
        assertEquals(List.of("Mia", "老K", "小鹿"), names(list(activity)));
    }
}
