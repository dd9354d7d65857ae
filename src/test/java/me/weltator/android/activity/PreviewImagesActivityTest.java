/*
 * Tests the image previews under Robolectric against a StubServer started before each test, signed
 * in as user 1003, and stopped after it. The pager test opens post 5002 and taps its image row. It
 * builds PreviewImagesActivity from the recorded intent, then checks the starting page, a
 * double-tap zoom, fitting after a page change and closing on a single tap. The avatar test opens
 * PreviewImageActivity directly with a user's avatar id and checks that a tap closes it. The
 * private helpers send touches and read the image matrix, so the assertions check what is drawn.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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
import stub.server.StubServer;

import stub.device.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The image previews (PreviewImagesActivity with PreviewImageFragment, PreviewImageActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreviewImagesActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "1003");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends a down and then an up 50 ms later at the same point (100,100), starting at time at.
     * Two calls 100 ms apart read as a double tap; a lone call is a single tap, which is why
     * callers wait before checking the result.
     */
    private static void tap(View view, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static float scale(ImageView view) {
        // The image matrix is 3x3 and flattens to 9 values; MSCALE_X is the horizontal scale, so 1
        // means drawn at bitmap size.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The photo of the page the pager shows. */
    private static ImageView shownPhoto(ViewPager pager) {
        // The shown page is the child whose left edge equals the pager's scroll offset; e.g. with
        // page width W on item 1, scrollX is W and the child laid out at W matches. Gives null if
        // none lines up.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i).findViewById(R.id.photo_view);
            }
        }
        return null;
    }

    @Test
    public void aPostImageOpensThePagerAtItThenZoomsPagesAndClosesOnATap() {
        Intent post = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", "5002");
        PostActivity postActivity = Robolectric.buildActivity(PostActivity.class, post).setup().get();
        TestSupport.settle();
        // Row 2 of the post's list holds the image. Under Robolectric the click only records the
        // start, which nextStarted returns, and the extra lists the post's two image ids in order.
        Screens.rowAt(postActivity.listView, 2).findViewById(R.id.image).performClick();
        Intent intent = Screens.nextStarted();
        assertEquals(Arrays.asList("f0000000000000000000000000000002", "f0000000000000000000000000000003"),
                intent.getStringArrayListExtra("imageIds"));

        PreviewImagesActivity preview = Robolectric.buildActivity(PreviewImagesActivity.class, intent).setup().get();
        TestSupport.settle();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        // Item 1 means the pager opened at the tapped second image, not at the first one.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        ImageView photo = shownPhoto(pager);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // the second image is drawn 450 wide on the stand-in's image host
        assertEquals(450, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // The fitted scale is kept as a baseline; after a double tap and a 600 ms wait for the
        // zoom, the scale must exceed 1.5 times it.
        float fitted = scale(photo);
        long now = SystemClock.uptimeMillis();
        tap(photo, now);
        tap(photo, now + 100);
        Screens.after(600);
        assertTrue(scale(photo) > fitted * 1.5f);

        // Switches without smooth scrolling; Screens.frame lays the pages out so shownPhoto finds
        // page 0.
        pager.setCurrentItem(0, false);
        Screens.frame();
        assertEquals(0, pager.getCurrentItem());
        ImageView first = shownPhoto(pager);
        // the first image, 800x450 (decoded smaller for this small screen), fitted across the screen's width
        Bitmap bitmap = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // Cross-multiplied aspect check, which holds whatever size the decode picked; e.g. a
        // 400x225 bitmap gives 450*400 = 800*225 = 180000.
        assertEquals(450 * bitmap.getWidth(), 800 * bitmap.getHeight());
        // Fitted to width: bitmap width times the matrix scale equals the view width to within one
        // pixel.
        assertEquals(first.getWidth(), bitmap.getWidth() * scale(first), 1f);
        assertFalse(preview.isFinishing());
        // A single tap finishes the preview; the 400 ms wait lets it be told apart from the start
        // of a double tap.
        tap(first, SystemClock.uptimeMillis());
        Screens.after(400);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void anAvatarOpensAloneAndClosesOnATap() {
        // The avatar id is read from the store's user 1002, so the test follows whatever the store
        // is seeded with.
        String avatar = server.store().users.get("1002").getString("avatar");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewImageActivity.class).putExtra("imageId", avatar);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        TestSupport.settle();
        ImageView photo = preview.findViewById(R.id.photo_view);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        tap(photo, SystemClock.uptimeMillis());
        Screens.after(400);
        assertTrue(preview.isFinishing());
    }
}
