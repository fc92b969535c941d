package testsupport;

import android.content.Context;

import androidx.core.content.FileProvider;

import app.layout.ApiClient;
import app.layout.HttpException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubapi.ApiServer;

/**
 * Starts the stand-in API server (stubs/api) once per test JVM on a fresh copy of its sample data,
 * makes the JVM trust its certificate, and points the app's API setting at it.
 */
public final class StubServer {
    private static String baseUrl;
    private static File dataDir;

    private StubServer() {}

    public static synchronized String start() {
        // Each Robolectric sandbox loads this class anew; the server of the first one is kept.
        if (baseUrl == null && System.getProperty("stubapi.baseUrl") != null) {
            baseUrl = System.getProperty("stubapi.baseUrl");
            dataDir = new File("target/stub-api");
        }
        if (baseUrl == null) {
            try {
                // The same folder surefire's argLine names as the trust store.
                dataDir = new File("target/stub-api");
                delete(dataDir);
                copy(new File("stubs/api/data").toPath(), dataDir.toPath());
                System.setProperty("javax.net.ssl.trustStore", ApiServer.trustStore(dataDir).getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStorePassword", ApiServer.TRUST_STORE_PASSWORD);
                baseUrl = ApiServer.start(0, dataDir).baseUrl();
                System.setProperty("stubapi.baseUrl", baseUrl);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        useApi(baseUrl);
        forgetFileProviderRoots();
        return baseUrl;
    }

    /** Points the app's API setting at this URL (the stand-in, a relay, or a port where nothing listens). */
    public static void useApi(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("gtanet_launcher", Context.MODE_PRIVATE).edit()
                .putString("located_api_url", url)
                .putString("located_api_for", "https://api.launcher.example")
                // The host has no EGL (its EGL14 constants stay null), so the texture family a GPU
                // would report is set, as after a probe on a device.
                .putString("gpu_format", "etc").commit();
    }

    /**
     * FileProvider keeps the roots it read in a static map, and one sandbox serves many tests whose
     * app folders differ; the next install has to read the current ones.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A session token of the stand-in for this user, signing up on first use. */
    public static String token(String user) throws Exception {
        JSONObject body = new JSONObject().put("username", user).put("password", "secret123");
        try {
            return new ApiClient().request("POST", start() + "/api/auth/register", body, null).getString("accessToken");
        } catch (HttpException taken) {
            return new ApiClient().request("POST", baseUrl + "/api/auth/login", body, null).getString("accessToken");
        }
    }

    public static File dataDir() {
        start();
        return dataDir;
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
