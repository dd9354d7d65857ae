/*
 * Tests EditProfileActivity both as the first wizard step and as a plain editor, against a
 * StubServer whose user 1005 is given three pending wizard steps and whose ticket is saved
 * locally. openStep starts LauncherActivity and builds whatever it starts next, so the launcher's
 * routing is part of every wizard test. The avatar test walks album, photo pick, crop and upload
 * through pairs of openForResult and returnResult, then checks the server's user record and the
 * stored image. Assertions read the same JSONObject the server holds, so server-side edits show
 * without a fetch.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.storage.TicketStore;
import stub.server.StubServer;

import stub.device.Screens;

import static stub.device.Screens.findText;
import static stub.device.Screens.tapMenu;
import static stub.device.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Camera;
import stub.device.MediaStoreProvider;

/** The first wizard step: the new user's profile, opened as WizardNavigator opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EditProfileActivityTest {
    private StubServer server;
    /**
     * The server's own record for 1005, changed in setUp and read directly by the assertions.
     */
    private JSONObject user;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        user = server.store().users.get("1005");
        // Seeds three pending steps; finishing the profile should drop the first one.
        user.put("wizard", JSONArray.parseArray("[\"profile\",\"games\",\"users\"]"));
        // Saves a ticket issued for 1005 so the launcher starts as that signed-in user.
        TicketStore.saveTicket(app, server.store().issueTicket("1005"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the launcher as the signed-in new user; it asks the server for the step and opens it. */
    private EditProfileActivity openStep() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        TestSupport.settle();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        return profile;
    }

    /** Lets the child screen opened for a result run, then hands its result back to the parent. */
    private static <T extends Activity> T openForResult(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult opened = shadowOf(parent).getNextStartedActivityForResult();
        // Takes the pending request for a result and fails unless it targets the expected screen,
        // so each link of the chain is checked.
        assertEquals(type.getName(), opened.intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(type, opened.intent).setup().get();
        TestSupport.settle();
        return child;
    }

    private static void returnResult(Activity parent, Activity child, Intent opened) {
        // The child must have finished itself before its result is handed to the parent.
        assertTrue(child.isFinishing());
        Screens.giveResult(parent, opened, child);
        TestSupport.settle();
    }

    @Test
    public void newUserFillsTheProfileWithAnAvatarAndGoesToTheGamesStep() throws Exception {
        // Kept so the test can show the avatar later changes.
        String seededAvatar = user.getString("avatar");
        MediaStoreProvider.install();
        // Installs a media store holding one red photo, me.jpg, in a Camera album for the picker
        // to list.
        Camera.takePhoto("Camera", "me.jpg", Color.RED);
        EditProfileActivity profile = openStep();
        assertEquals("路人甲", ((EditText) profile.findViewById(R.id.edt_user_profile_name)).getText().toString());

        ((EditText) profile.findViewById(R.id.edt_user_profile_name)).setText("新玩家");
        profile.findViewById(R.id.radio_user_gender_female).performClick();
        ((EditText) profile.findViewById(R.id.edt_user_profile_signature)).setText("爱玩游戏");

        // avatar: album -> photos of the album -> crop -> upload
        profile.findViewById(R.id.img_user_profile_portrait).performClick();
        // peek leaves the request queued for openForResult to take; the intent is kept so
        // returnResult can answer it.
        Intent albumIntent = shadowOf(profile).peekNextStartedActivityForResult().intent;
        PhotoAlbumActivity album = openForResult(profile, PhotoAlbumActivity.class);
        GridView albums = album.findViewById(R.id.grid_view);
        // Touches the cover of the second album in the grid.
        touch(albums.getChildAt(1).findViewById(R.id.album_preview_cover));
        Intent photosIntent = shadowOf(album).peekNextStartedActivityForResult().intent;
        SelectPortraitActivity photos = openForResult(album, SelectPortraitActivity.class);
        // Picks the first photo of that album.
        touch(((GridView) photos.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.photo_preview_cover));
        // Results go back innermost first: the photos to the album, then the album to the profile,
        // which then starts the crop screen.
        returnResult(album, photos, photosIntent);
        returnResult(profile, album, albumIntent);
        Intent cropIntent = shadowOf(profile).peekNextStartedActivityForResult().intent;
        CropImageActivity crop = openForResult(profile, CropImageActivity.class);
        // The crop's done button is found by its text.
        findText(crop, crop.getString(R.string.hact1_done)).performClick();
        TestSupport.settle();
        returnResult(profile, crop, cropIntent);

        // Next saves the profile and moves to the following step.
        tapMenu(profile, R.id.menu_next);
        TestSupport.settle();

        assertEquals("新玩家", user.getString("nickName"));
        // The female radio button is stored as gender 1.
        assertEquals(1, user.getIntValue("gender"));
        assertEquals("爱玩游戏", user.getString("description"));
        assertNotEquals(seededAvatar, user.getString("avatar"));
        // The avatar URL's last path segment is the image's key in the store.
        byte[] uploaded = server.store().images.get(user.getString("avatar").substring(user.getString("avatar").lastIndexOf('/') + 1));
        Bitmap square = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Width equals height, so the crop produced a square picture.
        assertEquals(square.getWidth(), square.getHeight());
        // Finishing the step removes profile from the front of the list, leaving two steps.
        assertEquals(JSONArray.parseArray("[\"games\",\"users\"]"), user.getJSONArray("wizard"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FollowGamesActivity.class.getName(), next.getComponent().getClassName());
        // The next screen is told its step through the wizard_step extra.
        assertEquals("games", next.getStringExtra("wizard_step"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void nicknameMustBeFilledFreeOfTheAppNameAndAtMost30Long() {
        EditProfileActivity profile = openStep();
        EditText name = profile.findViewById(R.id.edt_user_profile_name);
        // Three refused names in turn: blank after trimming, containing the app name, and 31
        // characters (three runs of ten plus one), one over the limit.
        String[] bad = {" ", "我爱" + profile.getString(R.string.app_name), "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一"};
        // Toasts expected for the names above, in the same order.
        String[] toasts = {"昵称不能为空", "昵称不可包含“示例应用”", "昵称长度不能超过30"};
        for (int i = 0; i < bad.length; i++) {
            name.setText(bad[i]);
            tapMenu(profile, R.id.menu_next);
            TestSupport.settle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Nothing was saved, the wizard still has all three steps, and the screen stays open.
        assertEquals("路人甲", user.getString("nickName"));
        assertEquals(3, user.getJSONArray("wizard").size());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void editingOutsideTheWizardSavesAndClosesWithoutTouchingTheWizard() {
        // A plain intent with no wizard step, so the screen offers confirm rather than next.
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class)).setup().get();
        TestSupport.settle();
        ((EditText) profile.findViewById(R.id.edt_user_profile_name)).setText("改个名");
        tapMenu(profile, R.id.menu_confirm);
        TestSupport.settle();

        assertEquals("改个名", user.getString("nickName"));
        assertEquals(3, user.getJSONArray("wizard").size());
        assertTrue(profile.isFinishing());
        // Saving outside the wizard broadcasts load_user_profile; the assertion only needs one
        // such intent among all broadcasts.
        assertNotNull(shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "load_user_profile".equals(i.getAction())).findFirst().orElse(null));
    }
}
