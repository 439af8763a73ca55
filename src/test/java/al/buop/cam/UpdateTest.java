/*
 * Runs AppUpdater's check and install against a local update site that each test starts on a
 * temporary copy of the built APK, advertised as versionCode 2 and versionName 2.0, and stops
 * afterwards, deleting the copy. One test walks the whole path: an update from 1.0 to 2.0 is
 * found, a first install halts for the unknown-sources permission, and a second install, once
 * installs are allowed, ends idle and updated. The other test expects a changed file to end in an
 * error with no installer session left.
 */
package al.buop.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update job against stubs/UpdateSite.java, reached as https://updates.example/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Path apk;
    private Process site;

    @Before
    public void site() throws Exception {
        // The copy lets a test alter the served bytes freely: the site hashes the file once when
        // it starts but reads it anew for each download.
        apk = Files.createTempFile("update", ".apk");
        Files.copy(Path.of("target/buop-cam.apk"), apk, StandardCopyOption.REPLACE_EXISTING);
        site = Device.stub("stubs/UpdateSite.java", apk.toString(), "2", "2.0", "target/updates.p12", "changeit");
    }

    @After
    public void stop() throws Exception {
        site.destroy();
        site.waitFor();
        Files.delete(apk);
    }

    private static String phase() throws Exception {
        return new JSONObject(AppUpdater.status()).getString("phase");
    }

    @Test
    public void checkFindsTheUpdateAndInstallAsksThenInstalls() throws Exception {
        JSONObject check = new JSONObject(AppUpdater.check(app));
        assertTrue(check.getBoolean("available"));
        assertEquals("1.0", check.getString("current"));
        assertEquals("2.0", check.getString("latest"));

        AppUpdater.install(app);
        assertEquals("permission", phase());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdater.install(app);
        Device.until(() -> Start.installer(app));
        assertEquals("{\"phase\":\"idle\",\"message\":\"Updated.\",\"percent\":100}", AppUpdater.status());
    }

    @Test
    public void aChangedFileFailsItsChecksum() throws Exception {
        byte[] b = Files.readAllBytes(apk);
        // Flipping one bit keeps the length equal to the advertised size, so only the SHA-256
        // differs.
        b[b.length - 1] ^= 1;
        Files.write(apk, b);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AppUpdater.install(app);
        Device.until(() -> !"loading".equals(phase()));
        assertEquals("error", phase());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
