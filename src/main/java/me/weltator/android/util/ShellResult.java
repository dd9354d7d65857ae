package me.weltator.android.util;

/**
 * Exit code and output of one ShellCommand run. An exit code of -1 means the shell could not be
 * started or was interrupted.
 */
public class ShellResult {

    public final int exitCode;
    public final String stdout;
    public final String stderr;

    public ShellResult(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }

    @Override
    public String toString() {
        return "ShellResult [exitCode=" + exitCode + ", stdout=" + stdout + ", stderr=" + stderr + "]";
    }
}
