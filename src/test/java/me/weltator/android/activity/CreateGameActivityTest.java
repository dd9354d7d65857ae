/*
 * Checks the create-game form: required-field validation, refusal of a name the server already
 * knows, and the gallery icon path that squares a picked picture before uploading it. Each test
 * runs against a StubServer with user 1001 signed in. open builds the form from a bare intent and
 * submit taps the confirm menu item, and both settle so requests and toasts finish before
 * asserting. NATIVE graphics mode gives real Bitmap encoding, so the uploaded bytes can be read
 * back with ImageIO.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateGameActivityTest {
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

    /** Opened from the search screen's "create a game", with no package. */
    private static CreateGameActivity open() {
        CreateGameActivity form = Robolectric.buildActivity(CreateGameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateGameActivity.class)).setup().get();
        TestSupport.settle();
        return form;
    }

    private static void submit(CreateGameActivity form) {
        form.getCustomActionBar().getMenu().findItemView(R.id.menu_confirm).performClick();
        TestSupport.settle();
    }

    @Test
    public void nameAndPlatformAreRequiredAndAKnownNameIsRefused() {
        CreateGameActivity form = open();
        // With every field blank, the name check fails first, so its toast is the latest one.
        submit(form);
        assertEquals("请填写游戏名称", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.name)).setText("星落之境");
        submit(form);
        assertEquals("请选择游戏平台", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.platform).performClick();
        // Picks PC in the platform chooser with the helper shared with AddLocalGamesActivityTest.
        AddLocalGamesActivityTest.choose("PC");
        submit(form);
        // Only now is a request made; the server answers -1, which the form shows in its failure
        // toast while staying open.
        assertEquals("创建游戏失败 -1", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The store is read under its own lock; the count staying at 6 shows the refused name
        // added no game.
        synchronized (server.store()) {
            assertEquals(6, server.store().games.size());
        }
    }

    @Test
    public void aGalleryPictureIsSquaredAndUploaded() throws Exception {
        CreateGameActivity form = open();
        form.findViewById(R.id.icon).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A 200x100 red bitmap is encoded as PNG; its wide shape is what makes the squaring
        // observable.
        wide.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // Hands the picked Uri back as the result of the ACTION_GET_CONTENT request captured
        // above.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.settle();

        // The image id is the last path segment of iconUrl, for example ".../abc" gives "abc",
        // which is the key in the server's images map.
        String id = form.iconUrl.substring(form.iconUrl.lastIndexOf('/') + 1);
        BufferedImage uploaded;
        synchronized (server.store()) {
            uploaded = ImageIO.read(new ByteArrayInputStream(server.store().images.get(id)));
        }
        // 200x100 arrives as 100x100: the square's side is the shorter edge.
        assertEquals(100, uploaded.getWidth());
        assertEquals(100, uploaded.getHeight());
    }
}
