/*
 * Device console: the stand-in of the phone (a plain, stdin-driven console over Robolectric).
 * This file: the console's main class, started by tools/device.sh. It runs the Robolectric session
 * (DeviceSession) through JUnitCore and exits 0 when the session ended normally (quit / end of input /
 * the app closed), 1 otherwise. Standard output belongs to the console; everything else that would
 * print to System.out (Robolectric, JUnit, the app) is sent to standard error.
 */
package kg.onlinetaxi.stub.console;

import java.io.PrintStream;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class DeviceConsole {

    private DeviceConsole() {
    }

    public static void main(String[] args) {
        PrintStream err = System.err;
        PrintStream console = System.out;
        // The session writes the console's output straight to file descriptor 1; all other
        // System.out printing goes to stderr so stdout stays the console's alone.
        System.setOut(err);
        int code;
        try {
            Result result = new JUnitCore().run(DeviceSession.class);
            for (Failure f : result.getFailures()) {
                err.println("device console failed: " + f.getMessage());
                err.println(f.getTrace());
                // a line on the console too, so a piped transcript says why it stopped
                console.println("! the device could not run the app: " + f.getException());
                console.flush();
            }
            code = result.wasSuccessful() ? 0 : 1;
        } catch (Throwable t) {
            t.printStackTrace(err);
            code = 1;
        }
        err.flush();
        // Background threads of the app (sockets, executors) must not keep the JVM alive.
        System.exit(code);
    }
}
