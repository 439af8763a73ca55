package al.buop.cam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests take from the machine: stand-ins from stubs/ and time on the main looper. */
final class Device {

    /** Starts a stand-in as its own process, as the README does, once it says it is ready. */
    static Process stub(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String first = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (first == null || !first.contains("ready")) fail(args[0] + ": " + first);
        return p;
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("timed out");
    }
}
