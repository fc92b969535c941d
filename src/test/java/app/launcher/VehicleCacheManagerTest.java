/*
 * Tests fetching of vehicle model files against the files StubServer serves from its "vehicles"
 * data folder. The first test starts the background fetcher from a wanted list and polls the disk
 * for its output. The second calls VehicleCacheManager.loadList directly on a folder that holds a
 * corrupted copy. The third makes the manifest name a plain http source and expects
 * fetchVehicleManifest to throw. Downloaded files are compared byte for byte with the served ones
 * in `served`.
 */
package app.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StubServer;

/** The vehicle cache fetcher against the stand-in server's vehicle list and files. */
@RunWith(RobolectricTestRunner.class)
public final class VehicleCacheManagerTest {
    private Application app;
    private File served;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        served = new File(StubServer.dataDir(), "vehicles");
    }

    @Test
    public void fetcherDownloadsWantedVehicleAndIndexesIt() throws Exception {
        File root = new File(app.getExternalFilesDir(null), "dornevio/vehicles");
        // mkdirs returns false when the folder already exists, so isDirectory keeps the assert
        // true on a rerun.
        assertTrue(root.mkdirs() || root.isDirectory());
        // With this wanted list in place, the fetcher is expected to produce buffalo2.dff and
        // buffalo2.txd in the same folder.
        Files.write(new File(root, "wanted.txt").toPath(),
                "GNWANT|1|game|0\nW|15001|0\n".getBytes(StandardCharsets.ISO_8859_1));

        LauncherUtils.startVehicleFetcher(app);
        File dff = new File(root, "buffalo2.dff");
        File txd = new File(root, "buffalo2.txd");
        // The fetcher runs on its own thread, so the test polls every 100 ms for up to 20 s.
        // Afterwards stop() ends the fetcher before the files are compared.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!(dff.isFile() && txd.isFile()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        LauncherUtils.vehicleCache.stop();

        assertArrayEquals(Files.readAllBytes(new File(served, "buffalo2.dff").toPath()), Files.readAllBytes(dff.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "buffalo2.txd").toPath()), Files.readAllBytes(txd.toPath()));
        String index = new String(Files.readAllBytes(new File(root, "cache-index.json").toPath()), StandardCharsets.UTF_8);
        // The index keys each file by name and records its size, which is checked against the
        // length on disk.
        assertTrue(index, index.contains("\"buffalo2.dff\":{\"size\":" + dff.length()));
        assertTrue(DownloadCache.readFirstLine(new File(root, "registry2.txt")).startsWith("GNVEH|2|"));
    }

    @Test
    public void fileWithWrongHashIsRefusedAndFetchedAgain() throws Exception {
        File root = new File(app.getFilesDir(), "vehicles-bad");
        assertTrue(root.mkdirs() || root.isDirectory());
        byte[] good = Files.readAllBytes(new File(served, "sultanrs.dff").toPath());
        // Right size, wrong content.
        Files.write(new File(root, "sultanrs.dff").toPath(), new byte[good.length]);
        new LauncherPrefs(app).verifyApiUrl();

        VehicleCacheManager fetcher = new VehicleCacheManager(root, new StorageHolder(root));
        // The progress callback is ignored; only the returned counts are checked.
        LoadResult result = fetcher.loadList(LauncherUtils.fetchVehicleManifest(), (downloading, done, total, bytes, all) -> {});

        assertArrayEquals(good, Files.readAllBytes(new File(root, "sultanrs.dff").toPath()));
        // All four files of the two vehicles are fetched, the refused one included.
        assertEquals(4, result.fetched);
        assertEquals(2, result.present);
    }

    @Test
    public void insecureFileSourceIsRefused() throws Exception {
        File list = new File(served, "vehicles.json");
        String original = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        // Replacing the first "{" puts baseUrl as the first key of the top-level object.
        Files.write(list.toPath(), original.replaceFirst("\\{", "{\"baseUrl\": \"http://files.example/vehicles/\",")
                .getBytes(StandardCharsets.UTF_8));
        new LauncherPrefs(app).verifyApiUrl();
        try {
            LauncherUtils.fetchVehicleManifest();
            fail("an http file source was accepted");
        } catch (IOException e) {
            assertEquals("INSECURE_VEHICLES_URL", e.getMessage());
        } finally {
            // The list is restored in finally, so later tests read the unchanged manifest even if
            // an assert fails.
            Files.write(list.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
    }
}
