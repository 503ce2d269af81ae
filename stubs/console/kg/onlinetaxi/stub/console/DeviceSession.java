/*
 * Device console: the stand-in of the phone (a plain, stdin-driven console over Robolectric).
 * This file: the Robolectric session. Its name does not end in "Test", so surefire never runs it;
 * DeviceConsole.main runs it through JUnitCore. It reads commands from standard input (one a line)
 * and prints the screen to standard output; see Device for the commands.
 */
package kg.onlinetaxi.stub.console;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {ConsoleShadowActivity.class, ConsoleShadowKeyguardManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceSession {

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(
                new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 1 << 16),
                false, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            new Device(out, in).run();
        } finally {
            out.flush();
        }
    }
}
