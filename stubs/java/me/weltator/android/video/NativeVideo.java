package me.weltator.android.video;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the app's native video library, which this machine lacks: the same trim, rotate
 * and merge jobs done by Debian's ffmpeg. Each call returns 0 on success and a negative value on
 * failure.
 */
public final class NativeVideo {
    /** Option bits, as EditVideoActivity passes them. */
    public static final int MERGE_PARTS = 1;
    public static final int MERGE_AUDIO = 2;

    private NativeVideo() {
    }

    /** The part from start to end (seconds; end not after start: to the end), turned by rotation degrees. */
    public static int processVideo(String src, String dst, double start, double end, int rotation) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-ss", seconds(start), "-i", src));
        if (end > start) {
            command.addAll(Arrays.asList("-t", seconds(end - start)));
        }
        String turn = rotation == 90 ? "transpose=1" : rotation == 180 ? "transpose=1,transpose=1"
                : rotation == 270 ? "transpose=2" : null;
        if (turn != null) {
            command.addAll(Arrays.asList("-vf", turn));
        }
        command.add(dst);
        return run(command);
    }

    /**
     * Joins base-0.mp4, base-1.mp4 ... (MERGE_PARTS; else base itself) and lays the sound track
     * audio under it (MERGE_AUDIO), the sound shifted by audioOffset and the picture by
     * videoOffset seconds, into out.
     */
    public static int mergeVideo(String base, String audio, double audioOffset, double videoOffset, String out,
                                 int options) {
        try {
            String picture = base;
            File list = null;
            if ((options & MERGE_PARTS) != 0) {
                list = File.createTempFile("parts", ".txt");
                String stem = base.endsWith(".mp4") ? base.substring(0, base.length() - 4) : base;
                try (PrintWriter writer = new PrintWriter(list, "UTF-8")) {
                    for (int i = 0; new File(stem + "-" + i + ".mp4").exists(); i++) {
                        writer.println("file '" + stem + "-" + i + ".mp4'");
                    }
                }
            }
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
            if (list != null) {
                command.addAll(Arrays.asList("-itsoffset", seconds(videoOffset), "-f", "concat", "-safe", "0",
                        "-i", list.getPath()));
            } else {
                command.addAll(Arrays.asList("-itsoffset", seconds(videoOffset), "-i", picture));
            }
            if ((options & MERGE_AUDIO) != 0 && audio != null && new File(audio).exists()) {
                command.addAll(Arrays.asList("-itsoffset", seconds(audioOffset), "-i", audio,
                        "-map", "0:v:0", "-map", "1:a:0?", "-shortest"));
            }
            command.add(out);
            int result = run(command);
            if (list != null) {
                list.delete();
            }
            return result;
        } catch (IOException e) {
            return -1;
        }
    }

    private static String seconds(double value) {
        return String.format(Locale.US, "%.3f", value);
    }

    private static int run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0 ? 0 : -1;
        } catch (IOException e) {
            return -2;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -3;
        }
    }
}
