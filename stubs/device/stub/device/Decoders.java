package stub.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's media decoders beneath MediaMetadataRetriever, ThumbnailUtils and
 * MediaPlayer (Robolectric decodes no video): ffprobe reads a file's size, length and rotation,
 * ffmpeg its frames, and the decoders are told them ({@link #register}; in the program's start
 * {@link Retriever} has them read any file, and new MP4s on the storage are read as the media
 * scanner does); the player learns the length of any file or http address it is given from
 * ffprobe. Also makes the real test videos (ffmpeg) that the camera records.
 */
public final class Decoders {
    /** Each file told to the retriever, with the modification time it had then. */
    private static final Map<String, Long> known = new HashMap<>();

    private Decoders() {
    }

    /** Has the player learn the length of whatever source it is given, as a real decoder would. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                return new ShadowMediaPlayer.MediaInfo(probe(pathOf(source))[2], 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static String pathOf(DataSource source) throws ReflectiveOperationException {
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(source);
    }

    /** Writes a real H.264 MP4 of the given size ("160x120") and length, with a sound track when asked. */
    public static File makeVideo(File file, String size, double seconds, boolean sound) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10"));
        if (sound) {
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac"));
        }
        command.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", file.getPath()));
        run(command);
        return file;
    }

    /** {width, height, duration in ms, rotation in degrees} as ffprobe reads them from the file or address. */
    public static int[] probe(File file) throws Exception {
        return probe(file.getPath());
    }

    static int[] probe(String source) throws Exception {
        String out = run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration",
                "-of", "default=nw=1", source));
        int[] info = new int[4];
        for (String line : out.split("\n")) {
            String[] pair = line.trim().split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            switch (pair[0]) {
                case "width": info[0] = Integer.parseInt(pair[1]); break;
                case "height": info[1] = Integer.parseInt(pair[1]); break;
                case "duration": info[2] = (int) Math.round(Double.parseDouble(pair[1]) * 1000); break;
                case "rotate":
                case "rotation": info[3] = ((Integer.parseInt(pair[1]) % 360) + 360) % 360; break;
                default: break;
            }
        }
        return info;
    }

    /**
     * Tells the decoders about the file as it now is: the retriever gets its size, length,
     * rotation and its real frames (taken every 0.1 s, each answering the times it covers that
     * the app asks for), the player its length.
     */
    public static synchronized int[] register(File file) throws Exception {
        String path = file.getPath();
        int[] info = probe(file);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(info[0]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(info[1]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info[2]));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(info[3]));
        File frameDir = Files.createTempDirectory("frames").toFile();
        run(Arrays.asList("ffmpeg", "-v", "error", "-y", "-i", path, "-vf", "fps=10", "-frames:v", "600",
                new File(frameDir, "f%04d.png").getPath()));
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 1; new File(frameDir, String.format("f%04d.png", i)).exists(); i++) {
            File png = new File(frameDir, String.format("f%04d.png", i));
            byte[] bytes = Files.readAllBytes(png.toPath());
            frames.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            png.delete();
        }
        frameDir.delete();
        // the times the editor's strip asks for (i / n of the length, n from 5 to 60) and the
        // middle, where a thumbnail is taken
        List<Long> times = new ArrayList<>();
        for (int n = 5; n <= 60; n++) {
            for (int i = 0; i < n; i++) {
                times.add((long) (i * 1.0 / n * info[2] * 1000));
            }
        }
        long middle = (long) info[2] * 1000 / 2;
        times.add(middle);
        for (long time : times) {
            Bitmap frame = frames.get((int) Math.min(frames.size() - 1, time / 100000));
            ShadowMediaMetadataRetriever.addFrame(path, time, frame);
        }
        // ThumbnailUtils scales down to its kinds' sizes (MINI 512x384, FULL_SCREEN 1024x786)
        Bitmap middleFrame = frames.get((int) Math.min(frames.size() - 1, middle / 100000));
        for (int[] size : new int[][]{{512, 384}, {1024, 786}}) {
            float scale = Math.min(1f, Math.min(size[0] / (float) info[0], size[1] / (float) info[1]));
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), middle, size[0], size[1],
                    Bitmap.createScaledBitmap(middleFrame, Math.round(info[0] * scale), Math.round(info[1] * scale), true));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(info[2], 0));
        known.put(path, file.lastModified());
        return info;
    }

    /** Tells the decoders about the file unless they know it as it now is. */
    static synchronized void know(File file) {
        if (file.isFile() && !Long.valueOf(file.lastModified()).equals(known.get(file.getPath()))) {
            try {
                int[] info = register(file);
                System.out.println("== Decoder read: " + file + " " + info[0] + "x" + info[1] + ", "
                        + info[2] + " ms" + (info[3] != 0 ? ", rotated " + info[3] : ""));
            } catch (Exception e) {
                known.put(file.getPath(), file.lastModified());
            }
        }
    }

    /**
     * Tells the decoders about the MP4 files under the folder that are new or changed since they
     * were last told, and complete (unchanged for a second), as the phone's media scanner does.
     */
    static void notice(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                notice(file);
            } else if (file.getName().endsWith(".mp4") && file.length() > 0
                    && System.currentTimeMillis() - file.lastModified() > 1000) {
                know(file);
            }
        }
    }

    private static String run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command + ": " + out);
        }
        return out;
    }
}
