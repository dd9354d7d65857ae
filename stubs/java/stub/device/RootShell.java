package stub.device;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's root shell ("su -c") and its {@code screenrecord} command, which a
 * host has neither of. The phone stood in for runs Android 4.4 or later, so it has
 * /system/bin/screenrecord, and is rooted (/system/bin/su) unless the system property
 * {@code stub.device.root} is "false"; {@link #exists} answers for those files and
 * {@link #shell} starts its "sh" or "su" (the host's sh). {@link #exec} runs one command line as root would:
 * "screenrecord [--time-limit SECONDS] [--size WIDTHxHEIGHT] [--bit-rate RATE] FILE" records
 * into FILE (a name with spaces in single quotes) with Debian's ffmpeg, which writes a real MP4 (H.264, test pattern, in real time) and,
 * like screenrecord, stops by itself after the time limit (180 s by default); any other command
 * runs in the host's "sh -c". {@link #interrupt} is the SIGINT with which screenrecord finishes
 * its file early.
 */
public final class RootShell {

    /** screenrecord's own default and longest time limit, in seconds. */
    static final int MAX_TIME_LIMIT = 180;

    private RootShell() {
    }

    /** Whether the phone has the file: its su (when rooted) and screenrecord, else what the host has. */
    public static boolean exists(String path) {
        if (path.equals("/system/bin/su")) {
            return rooted();
        }
        return path.equals("/system/bin/screenrecord") || new File(path).exists();
    }

    /**
     * Starts the phone's shell "sh" or "su", which reads commands on its input; "su" fails to
     * start, as a missing program does, when the phone is not rooted.
     */
    public static Process shell(String name) throws IOException {
        if (name.equals("su") && !rooted()) {
            throw new IOException("Cannot run program \"su\": error=2, No such file or directory");
        }
        return new ProcessBuilder("sh").start();
    }

    private static boolean rooted() {
        return !"false".equals(System.getProperty("stub.device.root"));
    }

    /** Starts the command line; the caller waits for the returned process. */
    public static Process exec(String command) throws IOException {
        List<String> args = split(command);
        if (!args.get(0).equals("screenrecord")) {
            return new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        }
        int timeLimit = MAX_TIME_LIMIT;
        // screenrecord's default size is the screen's; this phone's is a small 240x320
        String size = "240x320";
        String file = null;
        for (int i = 1; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.equals("--time-limit") && i + 1 < args.size()) {
                timeLimit = Math.min(Integer.parseInt(args.get(++i)), MAX_TIME_LIMIT);
            } else if (arg.equals("--size") && i + 1 < args.size()) {
                size = args.get(++i);
            } else if (arg.equals("--bit-rate") && i + 1 < args.size()) {
                i++;
            } else {
                file = arg;
            }
        }
        if (file == null) {
            throw new IOException("screenrecord: no output file in \"" + command + "\"");
        }
        File parent = new File(file).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // -re reads the test pattern at its frame rate, so the file grows as a recording does.
        return new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-re",
                "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=15", "-t", String.valueOf(timeLimit),
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-f", "mp4", file)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
    }

    /** The words of a command line; single quotes keep spaces inside a word. */
    private static List<String> split(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * Asks the process to finish as screenrecord does on SIGINT (ffmpeg: "q" on its input), and
     * ends it by force when it has not done so within five seconds.
     */
    public static void interrupt(Process process) {
        try {
            OutputStream in = process.getOutputStream();
            in.write('q');
            in.flush();
            in.close();
        } catch (IOException e) {
            // already ended: nothing to ask
        }
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        }
    }
}
