package app.layout;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Work run on UpdateManager's worker. Kind 16 is the full check: fetch and parse the game-data
 * manifest, compare it with the files on disk, and end in 3 (up to date), 4 (files to download,
 * with pendingUpdate set), 8 (error) or 9 (the launcher is too old for this data).
 */
public final class SwitchSelectFragment implements Runnable {
    public final int kind;
    public final Object target;

    public SwitchSelectFragment(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 16) {
            fullCheck((UpdateManager) target, "full");
        }
    }

    public static void fullCheck(UpdateManager manager, String profile) {
        long start = System.currentTimeMillis();
        try {
            manager.stateStore.verifyApiUrl();
            // The texture family picks the gpu-specific files; it is asked once and kept.
            String gpu = manager.stateStore.prefs.getString("gpu_format", null);
            if (gpu == null) {
                gpu = app.launcher.LauncherUtils.queryTextureFormat();
                manager.stateStore.saveGpuFormat(gpu);
            }
            Manifest manifest = Manifest.parse(new ApiClient().request("GET",
                    "/api/game/manifest?platform=android&profile=" + profile, null, null));
            File external = manager.getExternalDir();
            if (external == null) {
                throw new IOException("STORAGE_UNAVAILABLE");
            }
            InstallJournal journal = manager.getInstallState();
            DownloadTask patcher = manager.createPatcher(external, journal, gpu);
            long size = 0;
            for (ManifestFile f : manifest.files) {
                if (patcher.wanted(f)) {
                    size += f.size;
                }
            }
            manager.manifest = manifest;
            manager.remoteRelease = new GameDataInfo(size, manifest.resourceVersion, manifest.minimumResourceVersion, 200);
            if (manifest.minimumAppVersionCode > UpdateManager.getAppVersionCode(manager.context)) {
                manager.updateState(9, start, profile, null);
                return;
            }
            List<ManifestFile> need = patcher.compare(manifest, new BackdropCallback(manager, profile));
            boolean deletions = false;
            for (String path : manifest.deletedFiles) {
                deletions |= new File(external, path).isFile();
            }
            if (need.isEmpty() && !deletions && !patcher.installFile.isFile()) {
                journal.profile = manifest.profile;
                journal.version = manifest.version;
                journal.resourceVersion = manifest.resourceVersion;
                journal.gpu = gpu;
                journal.abi = patcher.abi;
                journal.save();
                manager.updateState(3, start, profile, null);
                return;
            }
            // Keeps the hashes taken above, so the download does not read the files again.
            journal.save();
            long bytes = 0;
            for (ManifestFile f : need) {
                bytes += f.size;
            }
            manager.pendingUpdate = new PendingUpdate(manifest, bytes, start);
            manager.requiredBytes = bytes;
            manager.updateState(4, start, profile, null);
        } catch (IOException | RuntimeException e) {
            app.launcher.LauncherUtils.appendLog("FAILED", "UPDATE_CHECK " + e);
            manager.classifyError(e);
            manager.updateState(8, start, profile, UpdateManager.describeError(e));
        }
    }
}
