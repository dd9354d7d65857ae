/*
 * Drives photo picking under Robolectric. PhotoAlbumActivity lists the albums found by the
 * installed MediaStoreProvider plus a take-photo tile. SelectPhotoActivity picks photos from one
 * album, up to nine. The album then starts NewPostActivity with each pick as a photo section.
 * Camera writes real JPEG files so the screens have pictures to decode. No server is started;
 * setUp only resets PostingScreens and installs the media provider, and tiles are reached through
 * coverOf.
 */
package me.weltator.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.TestSupport;
import me.weltator.android.util.FileUtils;

import stub.device.Screens;

import static stub.device.Screens.findText;
import static stub.device.Screens.openNext;
import static stub.device.Screens.returnResult;
import static stub.device.Screens.tapMenu;
import static stub.device.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import stub.device.Camera;
import stub.device.MediaStoreProvider;
import stub.device.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAlbumActivityTest {

    @Before
    public void setUp() {
        PostingScreens.reset();
        MediaStoreProvider.install();
    }

    /** The touchable cover of the grid tile that shows this text. */
    private static View coverOf(PhotoAlbumActivity album, String text) {
        // Two parents up from the text view is the tile; the touchable cover is looked up inside
        // that tile.
        View tile = (View) findText(album, text).getParent().getParent();
        return tile.findViewById(R.id.album_preview_cover);
    }

    @Test
    public void photosPickedFromAnAlbumOpenTheComposer() throws Exception {
        File first = Camera.takePhoto("Camera", "IMG_1.jpg", Color.RED);
        File second = Camera.takePhoto("Camera", "IMG_2.jpg", Color.GREEN);
        Camera.takePhoto("Screenshots", "S_1.jpg", Color.BLUE);

        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class).putExtra("quickPost", true)).setup().get();
        TestSupport.settle();
        assertNotNull(findText(album, album.getString(R.string.take_photo)));
        assertNotNull(findText(album, "Screenshots"));
        View camera = findText(album, "Camera");
        // The Camera album's count is formatted from photo_count with 2, its two photos; the
        // Screenshots photo belongs to a separate album.
        assertEquals(album.getString(R.string.photo_count, 2),
                ((TextView) ((View) camera.getParent()).findViewById(R.id.album_count)).getText().toString());

        touch(coverOf(album, "Camera"));
        SelectPhotoActivity select = openNext(album, SelectPhotoActivity.class);
        Screens.drawFrame();
        GridView grid = (GridView) select.getContentView();
        // The second photo is picked before the first, and the counter then reads 2 picks out of a
        // cap of 9.
        touch(grid.getChildAt(1).findViewById(R.id.photo_preview_cover));
        touch(grid.getChildAt(0).findViewById(R.id.photo_preview_cover));
        assertNotNull(findText(select, "2/9"));
        tapMenu(select, R.id.select_done);
        returnResult(album, select);

        // After the picker's result the album finishes and starts the composer itself.
        assertTrue(album.isFinishing());
        NewPostActivity composer = openNext(album, NewPostActivity.class);
        LinearLayout sections = composer.findViewById(R.id.sections);
        // Three sections for two photos; each photo shows up as the hact1_photo label, a space and
        // the file name.
        assertEquals(3, sections.getChildCount());
        assertNotNull(findText(composer, composer.getString(R.string.hact1_photo) + " " + first.getName()));
        assertNotNull(findText(composer, composer.getString(R.string.hact1_photo) + " " + second.getName()));
    }

    @Test
    public void aPhotoTakenWithTheCameraTileGoesToTheComposer() throws Exception {
        // Storage is mounted before the album is built; the camera tile's output path comes from
        // the album.
        Phone.mountStorage();
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class).putExtra("quickPost", true)).setup().get();
        TestSupport.settle();
        touch(coverOf(album, album.getString(R.string.take_photo)));

        // The camera tile starts ACTION_IMAGE_CAPTURE for result; the test plays the camera by
        // writing a JPEG to the EXTRA_OUTPUT path and returning RESULT_OK.
        ShadowActivity.IntentForResult camera = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Camera.writePhoto(new File(output.getPath()), 320, 240, Color.CYAN);
        shadowOf(album).receiveResult(camera.intent, Activity.RESULT_OK, null);

        NewPostActivity composer = openNext(album, NewPostActivity.class);
        assertNotNull(findText(composer, composer.getString(R.string.hact1_photo) + " " + new File(output.getPath()).getName()));
    }

    @Test
    public void aPhotoTakenWhileTheAlbumWasRecreatedGoesToTheComposer() throws Exception {
        Phone.mountStorage();
        ActivityController<PhotoAlbumActivity> controller = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class).putExtra("quickPost", true)).setup();
        TestSupport.settle();
        touch(coverOf(controller.get(), controller.get().getString(R.string.take_photo)));
        // The output Uri is read before recreate, from the intent the first instance started.
        Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the phone turns while the camera is in front
        controller.recreate();
        TestSupport.settle();
        Camera.writePhoto(new File(output.getPath()), 320, 240, Color.CYAN);
        // The result with request code 2 goes to the recreated instance, so the output path has to
        // survive recreation for the composer to get the photo.
        shadowOf(controller.get()).callOnActivityResult(2, Activity.RESULT_OK, null);

        NewPostActivity composer = openNext(controller.get(), NewPostActivity.class);
        assertNotNull(findText(composer, composer.getString(R.string.hact1_photo) + " " + new File(output.getPath()).getName()));
    }

    @Test
    public void notAPhotoIsRefusedAndAtMostNineArePicked() throws Exception {
        List<File> photos = new ArrayList<>();
        // Ten valid 64x48 photos in one folder.
        for (int i = 0; i < 10; i++) {
            photos.add(Camera.writePhoto(new File(FileUtils.dir, "DCIM/Many/P" + i + ".jpg"), 64, 48, Color.GRAY));
        }
        File broken = new File(FileUtils.dir, "DCIM/Many/broken.jpg");
        Files.write(broken.toPath(), "not a picture".getBytes());
        ArrayList<String> paths = new ArrayList<>();
        // The non-image file goes first in the path list, so the grid holds 11 entries and the
        // broken one is at position 0.
        paths.add(broken.getPath());
        for (File photo : photos) {
            paths.add(photo.getPath());
        }
        SelectPhotoActivity select = Robolectric.buildActivity(SelectPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectPhotoActivity.class).putExtra("photo_paths", paths)).setup().get();
        GridView grid = (GridView) select.getContentView();

        Screens.drawFrame();
        touch(grid.getChildAt(0).findViewById(R.id.photo_preview_cover));
        // Touching the broken file shows the illegal_photo toast and does not count it as a pick.
        assertEquals(select.getString(R.string.illegal_photo), ShadowToast.getTextOfLatestToast());
        for (int i = 1; i <= 10; i++) {
            // setSelection scrolls position i into view and a frame is drawn; the child index is i
            // minus the first visible position because the grid only holds children for the
            // visible rows.
            grid.setSelection(i);
            Screens.drawFrame();
            touch(grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.photo_preview_cover));
        }
        // Ten photos are touched but the counter stops at 9/9, so the tenth pick is not taken.
        assertNotNull(findText(select, "9/9"));
        tapMenu(select, R.id.select_done);
        assertEquals(9, shadowOf(select).getResultIntent().getIntExtra("selected_photo_count", 0));
        // The first selected path is the first valid photo, since the broken file was never added.
        assertEquals(photos.get(0).getPath(), shadowOf(select).getResultIntent().getStringExtra("selected_photo_0"));
    }
}
