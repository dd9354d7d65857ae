package stub.device;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stands in for the phone's camera app: it takes photos (real JPEGs) into DCIM and the media
 * store, and answers the capture intents (ACTION_IMAGE_CAPTURE, ACTION_VIDEO_CAPTURE) the way a
 * camera does: the shot is written to the intent's EXTRA_OUTPUT and the result is OK. The shot is
 * the next photo or video of the run's media folder (-Dmedia), or, with none, one it makes.
 */
public final class Camera {
    private static int shots;

    private Camera() {
    }

    /** Writes a real JPEG photo of the given size and colour. */
    public static File writePhoto(File file, int width, int height, int color) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A photo taken into DCIM/&lt;bucket&gt;/&lt;name&gt; and added to the media store. */
    public static File takePhoto(String bucket, String name, int color) throws IOException {
        File file = writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + name),
                640, 480, color);
        MediaStoreProvider.addImage(file, bucket);
        return file;
    }

    /** The camera's answer to a capture intent, or null when the intent is not one. */
    static Instrumentation.ActivityResult answer(Intent intent) throws Exception {
        boolean photo = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
        if (!photo && !MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
            return null;
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = output != null ? new File(output.getPath())
                : new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + (photo ? "IMG_" : "VID_")
                + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        shot.getAbsoluteFile().getParentFile().mkdirs();
        File source = fromMediaFolder(photo ? new String[]{".jpg", ".jpeg", ".png"} : new String[]{".mp4"});
        if (source != null) {
            Files.copy(source.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (photo) {
            writePhoto(shot, 640, 480, Color.rgb(40 * shots % 256, 120, 200));
        } else {
            Decoders.makeVideo(shot, "160x120", 2, true);
        }
        shots++;
        if (!photo) {
            Decoders.register(new File(shot.getCanonicalPath()));
        }
        System.out.println("== Camera: " + (photo ? "photo" : "video") + " written to " + shot);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
    }

    /** The next file of the run's media folder with one of these endings, taken in turn; null with none. */
    private static File fromMediaFolder(String[] endings) {
        String folder = System.getProperty("media");
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) ->
                Arrays.stream(endings).anyMatch(name.toLowerCase(Locale.ROOT)::endsWith));
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[shots % files.length];
    }
}
