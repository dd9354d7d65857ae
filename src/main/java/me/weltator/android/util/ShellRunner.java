/*
 * Runs one command through a ShellCommand started with su if superuser is requested, otherwise sh.
 */
package me.weltator.android.util;

public class ShellRunner {
    public static final ShellRunner instance = new ShellRunner();

    public ShellResult execute(boolean useSuperUser, String command){
        return new ShellCommand(this, (useSuperUser ? "su" : "sh")).run(command);
    }
}
