/*
 * Runs one command through a shell process and returns its exit code, stdout and stderr as a
 * ShellResult. The calling thread writes the command, closes stdin, reads stdout to its end and
 * then waits for the exit, while a StreamReader thread collects stderr alongside. An IO failure or
 * an interrupt destroys the process and gives exit code -1.
 */
package me.weltator.android.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts a shell ("sh" or "su"), feeds it one command on stdin and collects what it prints.
 */
public class ShellCommand {

    final ShellRunner runner;
    private final String shell;

    public ShellCommand(ShellRunner runner, String shell) {
        this.runner = runner;
        this.shell = shell;
    }

    public ShellResult run(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(shell);
            // stderr is drained on its own thread so a full pipe cannot block the shell.
            StreamReader errReader = new StreamReader(process.getErrorStream());
            errReader.start();
            OutputStream stdin = process.getOutputStream();
            // The trailing exit makes the shell quit after the command, so stdout reaches end of
            // stream and readAll below can return.
            stdin.write((command + "\nexit\n").getBytes("UTF-8"));
            stdin.flush();
            stdin.close();
            // stdout is read to the end before waitFor, so a process that fills the stdout pipe is
            // not left blocked while this thread waits.
            String out = readAll(process.getInputStream());
            int exitCode = process.waitFor();
            errReader.join();
            return new ShellResult(exitCode, out, errReader.text);
        } catch (IOException e) {
            Log.e("ShellCommand", shell + ": " + e);
            if (process != null) {
                process.destroy();
            }
            return new ShellResult(-1, "", String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            if (process != null) {
                process.destroy();
            }
            // Restores the interrupt flag that waitFor or join cleared, so callers still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return new ShellResult(-1, "", "interrupted");
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private static class StreamReader extends Thread {
        private final InputStream in;
        /**
         * Starts empty; once run ends it holds all of stderr, or the error message when reading
         * failed.
         */
        volatile String text = "";

        StreamReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            try {
                text = readAll(in);
            } catch (IOException e) {
                text = String.valueOf(e.getMessage());
            }
        }
    }
}
