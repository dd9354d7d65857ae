/*
 * Checks GameDetailActivity for user 1001 against a stub server. For game 2001 it checks the name,
 * score, long description, meta table and photos, the link from a platform name and the market
 * link of the download button. For game 2005 it covers three cases: installed with a launcher
 * screen, installed by HomeActivityTest.install, and with packageName removed from the store.
 * install() and uninstall() change the shadow package manager and then reload LocalGameManager, so
 * the page reads the changed state; the two installing tests uninstall at their end.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.LocalGameManager;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameDetailActivityTest {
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

    /**
     * Unlike GameActivityTest.open, this gives the window no focus; it only sets up the activity
     * and waits.
     */
    private static GameDetailActivity open(String gameId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("id", gameId);
        GameDetailActivity activity = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    @Test
    public void showsTheGameAndOpensAPhoto() {
        GameDetailActivity detail = open("2001");

        // Reads from the decor view, so any TextView in the window can be found by id.
        assertEquals("星落之境", GameActivityTest.text(detail.getWindow().getDecorView(), R.id.txt_game_info_name));
        assertEquals("8.0", GameActivityTest.text(detail.getWindow().getDecorView(), R.id.game_score));
        assertEquals("在坠落的星辰间冒险的角色扮演游戏。收集伙伴，探索七座浮空岛。",
                GameActivityTest.text(detail.getWindow().getDecorView(), R.id.txt_game_detail_long_desc));
        TableLayout meta = detail.findViewById(R.id.meta);
        // The first meta row is titled "别名", and the last row's value is the game's site address.
        assertEquals("别名", GameActivityTest.text(meta.getChildAt(0), R.id.title));
        assertEquals("http://starfall.game.example", GameActivityTest.text(meta.getChildAt(meta.getChildCount() - 1), R.id.value));
        LinearLayout photos = detail.findViewById(R.id.layout_game_detail_photos);
        assertEquals(2, photos.getChildCount());

        photos.getChildAt(1).performClick();
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(PreviewImagesActivity.class.getName(), preview.getComponent().getClassName());
        // Each photo id becomes an image URL under the server's base URL, in order. Tapping the
        // second photo still passes both URLs.
        assertEquals(Arrays.asList(server.baseUrl() + "/image/d0000000000000000000000000000001",
                server.baseUrl() + "/image/d0000000000000000000000000000002"), preview.getStringArrayListExtra("imageIds"));
        // Setting up PreviewImagesActivity with this intent checks that it can open with these
        // extras.
        Robolectric.buildActivity(PreviewImagesActivity.class, preview).setup();
    }

    @Test
    public void categoryNamesAndTheDownloadButtonLeadOn() {
        GameDetailActivity detail = open("2001");
        TableLayout meta = detail.findViewById(R.id.meta);
        TextView platforms = meta.getChildAt(1).findViewById(R.id.platforms_layout);
        // The platform names are joined with a space after each, giving "Android iOS ". The second
        // clickable span opens CategoryActivity with id 3002.
        assertEquals("Android iOS ", platforms.getText().toString());

        ClickableSpan[] spans = ((Spanned) platforms.getText()).getSpans(0, platforms.length(), ClickableSpan.class);
        spans[1].onClick(platforms);
        Intent category = shadowOf(detail).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("3002", category.getStringExtra("id"));

        detail.findViewById(R.id.download_btn).performClick();
        assertEquals("market://details?id=com.example.starfall", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /** Installs a game's package with a launcher screen, as the phone would have it. */
    static void install(String packageName) throws Exception {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        // The application's name and label are both the package name itself.
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(pm).installPackage(info);
        // A MAIN/LAUNCHER filter on the .Main activity gives the package a launcher screen, and
        // the launch test expects an intent for this package.
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        // The reload must come after the shadow install, or LocalGameManager keeps the old package
        // list.
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }

    /** Takes the package off again, so the installed-package cache holds no stale game. */
    static void uninstall(String packageName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
        // The cache is reloaded after the delete, so later tests do not see the game as installed.
        LocalGameManager.INSTANCE.reloadInstalledPackages();
    }

    @Test
    public void anInstalledGameWithoutPhotosLaunches() throws Exception {
        install("com.example.deepspace");
        GameDetailActivity detail = open("2005");

        // Game 2005 has no photos, so the photo strip is gone. Because its package is installed,
        // the button reads "启动" and starts an activity in com.example.deepspace.
        assertEquals(View.GONE, detail.findViewById(R.id.photo_scrollview).getVisibility());
        assertEquals("启动", GameActivityTest.text(detail.getWindow().getDecorView(), R.id.download_btn));
        detail.findViewById(R.id.download_btn).performClick();
        assertEquals("com.example.deepspace", shadowOf(detail).getNextStartedActivity().getComponent().getPackageName());
        uninstall("com.example.deepspace");
    }

    @Test
    public void anInstalledGameWithoutALauncherScreenIsNotLaunched() throws Exception {
        // Here the package is installed by HomeActivityTest.install, and tapping the button must
        // start no activity.
        HomeActivityTest.install("com.example.deepspace");
        GameDetailActivity detail = open("2005");
        detail.findViewById(R.id.download_btn).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        uninstall("com.example.deepspace");
    }

    @Test
    public void aGameWithoutPackageHasNoDownload() {
        synchronized (server.store()) {
            // packageName is removed under the store's lock before the page opens. Without a
            // package the download button is gone.
            server.store().games.get("2005").remove("packageName");
        }
        GameDetailActivity detail = open("2005");
        assertEquals(View.GONE, detail.findViewById(R.id.download_btn).getVisibility());
    }
}
