/*
 * Keeps a local cache of vehicle files in step with a server list and with a register file the
 * game writes. A background fetcher thread calls runCycle again and again. Each cycle applies a
 * list loaded in the meantime, re-reads the wanted register, launches list fetches with backoff,
 * and asks planDownloads for grants, which become download jobs on a shared four-thread executor.
 * loadList is the blocking path: it installs a list, re-checks cached files and downloads the
 * required ones before it returns. Scheduling fields are guarded by stateLock and cache records by
 * the DownloadCache object; where both are held, stateLock is taken first.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;

import app.layout.AnimationHolder;

import com.meldarex.mobile.game.SAMP;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class VehicleCacheManager {

    /**
     * Byte cap for reading wanted.txt; a larger file is not parsed and counts as an empty
     * register.
     */
    static final int MAX_WANTED_SIZE = 262144;

    private static final long MINUTE_MS = 60_000L;
    /**
     * Ceiling of the launcher's list-fetch backoff, and also the greatest age a loaded list may
     * reach while the game is visible before it is fetched again.
     */
    private static final long MAX_BACKOFF_MS = 10 * MINUTE_MS;
    /**
     * Base of the backoff: 30 s, doubled for each retryCount step, so 0 gives 30 s, 2 gives 120 s
     * and 5 would give 960 s, which is capped to 600 s.
     */
    private static final long MIN_LAUNCHER_INTERVAL_MS = 30_000L;
    /** Silence of the wanted register this long resets the retry backoff. */
    private static final long STALE_WANTED_MS = 10 * MINUTE_MS;
    /** Per-load check window: at most this many files, and at most this many bytes. */
    private static final int MAX_OPPORTUNISTIC_FILES = 32;
    /**
     * Once the running sum of file sizes passes 64 MB, loadList stops choosing old files to
     * re-check, so the file that crosses the limit is left out too.
     */
    private static final long MAX_OPPORTUNISTIC_BYTES = 64L * 1024 * 1024;
    /** Files whose timestamp is older than this (3 days) are re-checked once per process. */
    private static final long RECHECK_AFTER_SECONDS = 3L * 24 * 3600;

    /** Identifier of the loaded list; "" = no list. */
    public volatile String currentListName = "";

    /**
     * Holds the manifest, the cache records and the index; code that reads or changes them
     * synchronizes on this object.
     */
    public final DownloadCache store;
    public final StorageHolder host;

    /**
     * Guards the scheduling fields below; stopAndWait and requestWake also use it for wait and
     * notifyAll.
     */
    public final Object stateLock = new Object();
    public final Object jobLock = new Object();
    /** True once a list has been loaded. */
    public boolean listLoaded;
    /** monotonicMillis() of the last loaded list. */
    public long listLoadedTime;
    /**
     * True while a ListFetchTask launched by runCycle is outstanding; no new list fetch is
     * launched until it is cleared.
     */
    public boolean fetchRunning;
    /**
     * Set on the first launch and kept afterwards; once set, the backoff counts from the later of
     * the list load and the last launch.
     */
    public boolean fetchScheduled;
    /** monotonicMillis() of the launcher's last job start. */
    public long lastLaunchTime;
    /**
     * Counts failed list launches and list writes; runCycle passes it to Backoff.delay,
     * and loadList resets it to 0.
     */
    public int failureCount;
    /**
     * Shift count of the launcher backoff. It grows when a fetched list changes nothing, and is
     * reset by a changed list or after ten minutes without a wanted register.
     */
    public int retryCount;
    /**
     * Bumped on each list-fetch launch and by stopAndWait; each ListFetchTask is built with the
     * value current at its launch.
     */
    public int generation;
    /**
     * planDownloads runs only once the monotonic clock reaches this value; loadList resets it to
     * 0.
     */
    public long nextSyncTime;
    public long lastWantedSeenTime;
    public long nextPlanTime;
    public long lastForegroundCheckTime;
    public boolean foregroundChecked;
    public boolean inForeground;
    public long lastNoRoomLogTime;
    public boolean wantedBlocked;
    public boolean scanPending;
    public boolean stopRequested;
    public boolean wakeRequested;
    public long lastVerifyTime;
    public long lastStatusTime;
    public String lastStatusLine = "";
    public boolean gameStarted;
    public long gameStartTime;
    public long lastMeteredCheckTime;
    public boolean meteredChecked;
    public boolean meteredNetwork = true;
    /**
     * Byte counters shown in the status line; bytesPrefetched is also added into the fetch-ahead
     * total that planDownloads weighs against its limits.
     */
    public final AtomicLong bytesFetchedForGame = new AtomicLong();
    public final AtomicLong bytesPrefetched = new AtomicLong();
    public int errorCount;
    public long wantedFileModified;
    public long wantedFileLength;
    /**
     * Number of download jobs handed to the executor and not yet finished; stopAndWait waits for
     * it to reach zero.
     */
    public int runningCount;
    public int evictedCount;
    /** Set after the one-time re-check of old cached files. */
    public boolean staleFilesPicked;
    public long lastMarkTime;
    public long lastMarkValue;
    public boolean markSet;

    public final Set activeKeys = Collections.synchronizedSet(new HashSet<>());

    public final long minPlanDelayMs;
    /** Multiplier of the monotonic clock. */
    public final long timeScale;
    public final Object queueLock = new Object();
    /**
     * Zero point of monotonicMillis, taken when the manager is built.
     */
    public final long startNanos = System.nanoTime();
    /**
     * Shared by list-fetch tasks and file downloads; the core threads may time out, so the pool
     * shrinks to zero threads when idle for 30 s.
     */
    public final ThreadPoolExecutor executor;
    public final long poll;
    public final long verifyIntervalMs;
    public final long idleVerifyIntervalMs;
    public final long logIntervalMs;
    public FetcherWorker fetcher;
    /** In-memory wanted register; reloaded only when wanted.txt's size or mtime change. */
    public WantedList wantedCache;

    /** A list whose load finished while a fetch was running; applied under stateLock at the next cycle. */
    public AnimationHolder pendingRequest;
    public long pendingTime;
    public boolean pendingScheduled;

    /**
     * Base for the fetcher thread's priority; with the default of 3 the thread runs at priority 4.
     */
    public volatile int threadPriorityBase;

    public volatile boolean gameVisible;

    /**
     * Fixes the timings used by the cycle (verify the index at most every 10 s when it is dirty
     * and every 5 min for usage-only changes; log at most once a minute) and builds the bounded
     * executor.
     */
    public VehicleCacheManager(File cacheDir, StorageHolder host) {
        minPlanDelayMs = 500L;
        timeScale = 1L;
        threadPriorityBase = 3;
        verifyIntervalMs = 10_000L;
        idleVerifyIntervalMs = 300_000L;
        logIntervalMs = MINUTE_MS;
        poll = 400L;
        store = new DownloadCache(cacheDir);
        this.host = host;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                4, 4, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new IndexedThreadFactory(1, this));
        executor.allowCoreThreadTimeOut(true);
        this.executor = executor;
    }

    /**
     * Throws any Throwable without declaring it: the unchecked cast to the type parameter is
     * erased, so checked exceptions from loadList pass out unchanged. The declared return type
     * lets callers write "throw rethrow(th)".
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable exception) throws E {
        throw (E) exception;
    }

    /**
     * Returns the parsed register of what the game asks for, or WantedList.EMPTY. The parse is
     * cached, and the file is parsed again only when its length or mtime changes, or while its
     * mtime is within 3 s of now. That way a second write of equal length inside the same
     * timestamp tick is still picked up. The now argument is wall-clock milliseconds, because it
     * is compared with File.lastModified.
     */
    public final WantedList loadWantedList(long now, boolean gameVisible) {
        File file = new File(store.dir, "wanted.txt");
        long modified = file.lastModified();
        long length = file.length();
        // File.lastModified and File.length both return 0 for a missing file, so this pair treats
        // a missing register as empty.
        if (modified == 0 && length == 0) {
            // Register is gone: nothing is wanted.
            wantedCache = WantedList.EMPTY;
            wantedFileModified = wantedFileLength = 0;
            return wantedCache;
        }
        // An unchanged signature is trusted only once the mtime is at least 3 s away from now.
        if (wantedCache == null || modified != wantedFileModified || length != wantedFileLength
                || Math.abs(now - modified) < 3000) {
            // A null result leaves the parse to the branch below.
            byte[] bytes = DownloadCache.readFileBounded(file, MAX_WANTED_SIZE);
            if (bytes != null) {
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail and the parser
                // works on the bytes as they are.
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                HashMap<Integer, Integer> ranks = new HashMap<>();
                HashSet<Integer> used = new HashSet<>();
                int textLength = text.length();
                String header = null;
                String listName = null;
                int pos = 0;
                WantedList parsed;
                while (true) {
                    // The loop ends only after pos passes the text length. A last line without a
                    // newline sets end to the length and end++ moves one past it. A trailing
                    // newline gives one more empty line with the same result.
                    if (pos > textLength) {
                        parsed = header == null ? WantedList.EMPTY : new WantedList(ranks, used, listName);
                        break;
                    }
                    int end = text.indexOf('\n', pos);
                    if (end < 0) {
                        end = textLength;
                    }
                    String line = text.substring(pos, end).trim();
                    end++;
                    if (!line.isEmpty()) {
                        // The -1 limit keeps trailing empty fields, so "L|" yields two parts and
                        // sets an empty list name.
                        String[] parts = line.split("\\|", -1);
                        if (header == null) {
                            // First line: GNWANT|1|<name>|<number>
                            if (parts.length >= 4 && "GNWANT".equals(parts[0]) && "1".equals(parts[1])
                                    && WantedFormat.NAME_PATTERN.matcher(parts[2]).matches()) {
                                header = parts[2];
                                Math.max(0L, WantedFormat.parseBounded(4611686018427387903L, parts[3]));
                                pos = end;
                                continue;
                            }
                            // A first non-empty line that is not a valid header makes the whole
                            // file count as empty; entry lines are never read before a header.
                            parsed = WantedList.EMPTY;
                            break;
                        }
                        if ("W".equals(parts[0]) && parts.length >= 3) {
                            // W|slot|rank: the lowest rank of a slot wins.
                            long slot = WantedFormat.parseBounded(99999L, parts[1]);
                            long rank = WantedFormat.parseBounded(99L, parts[2]);
                            if (slot >= 0L && rank >= 0L) {
                                int key = (int) slot;
                                Integer current = ranks.get(key);
                                // For example, "W|12|5" followed by "W|12|2" leaves slot 12 at
                                // rank 2; a later "W|12|7" is ignored.
                                if (current == null || rank < current.intValue()) {
                                    ranks.put(key, (int) rank);
                                }
                            }
                        } else if ("U".equals(parts[0]) && parts.length >= 2) {
                            long slot = WantedFormat.parseBounded(99999L, parts[1]);
                            if (slot >= 0L) {
                                used.add((int) slot);
                            }
                        } else if ("L".equals(parts[0]) && listName == null) {
                            listName = parts.length >= 2 ? parts[1] : "";
                        }
                    }
                    pos = end;
                }
                wantedCache = parsed;
                wantedFileModified = modified;
                wantedFileLength = length;
            } else if (length > MAX_WANTED_SIZE || wantedCache == null) {
                // Oversized or unreadable: not retried until the file changes.
                wantedCache = WantedList.EMPTY;
                // The signature is recorded, so an oversized file is not read again until its
                // length or mtime changes.
                wantedFileModified = modified;
                wantedFileLength = length;
            }
        }
        WantedList wanted = wantedCache;
        // A non-empty register counts while the game wrote it during this session,
        // or while it is at most two minutes old.
        if (wanted != null && !(wanted.ranks.isEmpty() && wanted.used.isEmpty() && wanted.listName == null)) {
            // With && binding before ||, a register is accepted either when the game is visible
            // and the file was written no more than 3 s before the game started, or when the file
            // is at most 120 s old. For example, a file written 5 minutes ago still counts during
            // a session that began 10 minutes ago.
            if (gameVisible && modified >= gameStartTime - 3000
                    || now - modified <= 120_000L) {
                return wanted;
            }
            return WantedList.EMPTY;
        }
        return WantedList.EMPTY;
    }

    /**
     * One fetcher wake-up. Returns true when no game and no foreground process is present.
     */
    public static boolean runCycle(VehicleCacheManager manager, FetcherWorker worker) {
        // The monotonic clock drives the intervals and the backoff; the wall clock is used only
        // against file timestamps and the game's start time.
        long now = manager.monotonicMillis();
        long currentMillis = System.currentTimeMillis();
        // A finishing or destroyed game is no longer in front.
        Activity visibleGame = SAMP.getInstance();
        // The game activity counts as visible only while it exists and is neither finishing nor
        // destroyed.
        boolean gameVisible = visibleGame != null && !visibleGame.isFinishing() && !visibleGame.isDestroyed();
        manager.gameVisible = gameVisible;
        synchronized (manager.stateLock) {
            // Returning false tells the caller that a game or foreground process is present, so a
            // stopped worker is not sent into idle handling.
            if (worker.stopped || manager.stopRequested) {
                return false;
            }
            if (gameVisible && !manager.gameStarted) {
                manager.gameStarted = true;
                manager.gameStartTime = currentMillis;
            }
            // A list that finished loading while a fetch was running is applied first, so the
            // register and the plan below see the new manifest.
            AnimationHolder pending = manager.pendingRequest;
            if (pending != null) {
                manager.pendingRequest = null;
                manager.applyPendingRequest(pending, manager.pendingTime, manager.pendingScheduled);
            }
            WantedList wanted = manager.loadWantedList(currentMillis, gameVisible);
            // wantedActive holds while the register names a list or while wantedBlocked is set. It
            // marks the time of the last sighting, and ten minutes without one resets retryCount.
            boolean wantedActive = wanted.listName != null || manager.wantedBlocked;
            if (wantedActive) {
                manager.lastWantedSeenTime = now;
            } else if (now - manager.lastWantedSeenTime >= STALE_WANTED_MS) {
                manager.retryCount = 0;
            }

            // Launcher-side list fetch with bounded exponential backoff.
            if (!manager.fetchRunning) {
                boolean listLoaded = manager.listLoaded;
                long listLoadedTime = manager.listLoadedTime;
                boolean fetchScheduled = manager.fetchScheduled;
                long lastLaunchTime = manager.lastLaunchTime;
                int failureCount = manager.failureCount;
                int retryCount = manager.retryCount;
                // Without failures, or before any launch, a retry is always due; after failures
                // the gap since the last launch must reach Backoff.delay(failureCount).
                boolean retryDue = !fetchScheduled || failureCount <= 0
                        || (now - lastLaunchTime) >= Backoff.delay(failureCount);
                if (retryDue) {
                    long since = fetchScheduled ? Math.max(listLoadedTime, lastLaunchTime) : listLoadedTime;
                    // A fetch starts when no list was ever loaded, when the game is asking and the
                    // backoff interval has passed, or when the game is visible and the loaded list
                    // is at least ten minutes old. Because monotonicMillis starts at one hour,
                    // zero timestamps count as long past.
                    if (!listLoaded
                            || (wantedActive
                                    && now - since >= Math.min(MIN_LAUNCHER_INTERVAL_MS
                                            << Math.min(Math.max(retryCount, 0), 16),
                                        MAX_BACKOFF_MS))
                            || (gameVisible && now - listLoadedTime >= MAX_BACKOFF_MS)) {
                        manager.fetchRunning = true;
                        manager.fetchScheduled = true;
                        manager.lastLaunchTime = now;
                        // The new generation is taken under stateLock, together with the flags
                        // that block a second launch.
                        int gen = ++manager.generation;
                        try {
                            manager.executor.execute(new ListFetchTask(manager, gen, wantedActive));
                        } catch (RuntimeException ex) {
                            // A rejected task clears fetchRunning and counts as a failure, so the
                            // next launch waits out Backoff.delay instead of retrying at once.
                            manager.fetchRunning = false;
                            manager.failureCount++;
                        }
                    }
                }
            }

            VehicleManifest manifest;
            // The manifest is read under the store's lock and used afterwards without it; later
            // steps look up the current manifest again when they need consistency.
            synchronized (manager.store) {
                manifest = manager.store.manifest;
            }
            if (manifest == null) {
                return false;
            }

            if (!wanted.used.isEmpty()) {
                // Vehicles the game reports as used get the current wall-clock time, which the
                // store's usage records keep.
                manager.store.touchUsed(wanted.used, currentMillis);
            }

            // Without a visible game, the process itself must be visible.
            boolean inForeground;
            if (!gameVisible) {
                // The process importance is queried at most every 2 s, and any failure counts as
                // not in the foreground.
                if (!manager.foregroundChecked || now - manager.lastForegroundCheckTime >= 2000) {
                    boolean selfForeground;
                    try {
                        ActivityManager.RunningAppProcessInfo processState = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(processState);
                        selfForeground = processState.importance
                                <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                    } catch (Throwable ignored) {
                        selfForeground = false;
                    }
                    manager.inForeground = selfForeground;
                    manager.lastForegroundCheckTime = now;
                    manager.foregroundChecked = true;
                }
                inForeground = manager.inForeground;
            } else {
                inForeground = true;
            }

            // Planning waits for nextSyncTime and then runs when a wake asked for a scan, when the
            // game asks for vehicles, or when the interval set by the last plan has passed. A
            // non-empty register therefore plans on every cycle.
            if (now >= manager.nextSyncTime
                    && (manager.scanPending || !wanted.ranks.isEmpty() || now >= manager.nextPlanTime)) {
                manager.scanPending = false;
                manager.planDownloads(manifest, wanted, now, gameVisible, inForeground);
            }

            boolean indexDirty;
            synchronized (manager.store) {
                indexDirty = manager.store.indexDirty;
            }
            // A dirty index is saved at most every 10 s. Usage-only changes wait five minutes, and
            // the two branches share lastVerifyTime.
            if (indexDirty && now - manager.lastVerifyTime >= manager.verifyIntervalMs) {
                manager.store.saveIndex();
                manager.lastVerifyTime = now;
            } else {
                boolean usageDirty;
                synchronized (manager.store) {
                    usageDirty = manager.store.usageDirty;
                }
                if (usageDirty && now - manager.lastVerifyTime >= manager.idleVerifyIntervalMs) {
                    manager.store.saveIndex();
                    manager.lastVerifyTime = now;
                }
            }

            if (inForeground && now - manager.lastStatusTime >= manager.logIntervalMs) {
                manager.logStatus(now, wanted, gameVisible);
            }
            // true means neither the game nor this process is visible.
            return !inForeground;
        }
    }

    /**
     * Stops scheduling and cancels downloads, then waits up to 15 s for running jobs.
     * stateLock.wait releases the lock in 200 ms steps so other threads can update runningCount.
     * The subtraction compares nanoTime values safely even across a wrap.
     */
    public final void stopAndWait() {
        synchronized (stateLock) {
            stopRequested = true;
            // Bumping generation here gives any list fetch still in flight an outdated number.
            generation++;
            pendingRequest = null;
            store.cancelDownloads();
            long deadline = System.nanoTime() + 15_000_000_000L;
            while (runningCount > 0 && System.nanoTime() - deadline < 0L) {
                try {
                    stateLock.wait(200L);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the wait ends early, so runningCount may
                    // still be positive on return.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    public final long monotonicMillis() {
        // Milliseconds since construction, times timeScale, plus one hour. For example, 2.5 s
        // after start this gives 3,602,500, so fields still at 0 pass every "now minus last"
        // interval check on the first cycle.
        return (System.nanoTime() - startNanos) / 1_000_000 * timeScale + 3_600_000L;
    }

    /** Wakes the fetcher for a cycle. */
    public final void requestWake() {
        synchronized (stateLock) {
            // Clearing stopRequested lets runCycle work again after stopAndWait.
            stopRequested = false;
            scanPending = true;
            wakeRequested = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Applies a list whose download finished while a fetch was running. Caller holds stateLock.
     */
    public final void applyPendingRequest(AnimationHolder pending, long loadedTime, boolean scheduled) {
        // The previous manifest is read first so that, after the update, an unchanged list can be
        // told apart from a new one.
        VehicleManifest previous;
        synchronized (store) {
            previous = store.manifest;
        }
        DiffResult changes;
        try {
            changes = store.updateManifest((VehicleManifest) pending.first);
        } catch (IOException ex) {
            // A failed write leaves the loaded-list state as it was and only adds to failureCount,
            // which delays the next launch.
            failureCount++;
            logMessage("list " + ((VehicleManifest) pending.first).title + " not written: " + ex.getMessage());
            return;
        }
        currentListName = (String) pending.second;
        listLoaded = true;
        this.listLoadedTime = loadedTime;
        wantedBlocked = false;
        // The same list name, an empty change set and no registry change mean the fetch brought
        // nothing new; only a scheduled fetch then lengthens the backoff.
        if (previous != null && previous.title.equals(((VehicleManifest) pending.first).title) && changes.isEmpty()) {
            boolean registryChanged;
            synchronized (store) {
                registryChanged = store.registryChanged;
            }
            if (!registryChanged) {
                if (scheduled) {
                    // Nothing changed: the backoff interval grows.
                    retryCount++;
                }
                return;
            }
        }
        retryCount = 0;
        logMessage(describeChanges((VehicleManifest) pending.first, changes));
    }

    /**
     * Builds one log line from the store's totals and the sizes of the four change sets; an empty
     * list name is printed as "none".
     */
    public final String describeChanges(VehicleManifest list, DiffResult changes) {
        CacheStats stats = store.getStats();
        String name = list.title;
        return new StringBuilder("list ").append(name.isEmpty() ? "none" : name).append(": ")
                .append(stats.total).append(" vehicle(s), ").append(stats.present)
                .append(" on the device (+").append(changes.addedIds.size()).append(" -")
                .append(changes.removedIds.size()).append(", ").append(changes.changedFiles.size())
                .append(" file(s) changed, ").append(changes.removedFiles.size()).append(" gone)").toString();
    }

    /**
     * Starts a fetcher thread when there is none or the current one is stopped or dead, otherwise
     * wakes the live one. The new daemon thread runs at priority min(NORM_PRIORITY,
     * threadPriorityBase + 1), and scanPending makes its first cycle plan.
     */
    public final void start() {
        synchronized (stateLock) {
            FetcherWorker current = this.fetcher;
            if (current == null || current.stopped || !current.thread.isAlive()) {
                FetcherWorker worker = new FetcherWorker(this);
                Thread thread = new Thread(worker, "gn-vehicle-fetcher");
                thread.setDaemon(true);
                thread.setPriority(Math.min(Thread.NORM_PRIORITY, threadPriorityBase + 1));
                worker.thread = thread;
                fetcher = worker;
                scanPending = true;
                thread.start();
                return;
            }
            wakeRequested = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Blocking load of a list. It writes the manifest, resets the backoff and error state,
     * re-checks cached files, downloads missing required files, saves the index and returns the
     * counts. Every Throwable, checked ones included, is rethrown unchanged.
     */
    public final LoadResult loadList(AnimationHolder request, ModelRequest callback) {
        try {
            VehicleManifest newManifest = (VehicleManifest) request.first;
            VehicleManifest previous;
            synchronized (store) {
                previous = store.manifest;
            }
            DiffResult changes = store.updateManifest(newManifest);

            WantedList wanted;
            // The reset happens under stateLock because runCycle reads these fields. nextSyncTime
            // = 0 lets the next cycle plan at once.
            synchronized (stateLock) {
                currentListName = (String) request.second;
                listLoaded = true;
                listLoadedTime = monotonicMillis();
                failureCount = 0;
                retryCount = 0;
                wantedBlocked = false;
                errorCount = 0;
                nextSyncTime = 0;
                long currentMillis = System.currentTimeMillis();
                Activity visibleGame = SAMP.getInstance();
                wanted = loadWantedList(currentMillis,
                        visibleGame != null && !visibleGame.isFinishing() && !visibleGame.isDestroyed());
            }
            if (newManifest.ranksIrregular) {
                logMessage("list " + newManifest.title + ": its ranks are not 0.."
                        + (newManifest.vehicles.size() - 1) + ", the list's order is used");
            }

            // Changes are logged only when a previous manifest existed, so the first load of a
            // process stays quiet.
            if (previous != null && !changes.isEmpty()) {
                logMessage(describeChanges(newManifest, changes));
            }

            ArrayList<FileStatus> files = store.snapshotFiles();
            HashSet<String> pinned = new HashSet<>();
            {
                // Once per process: re-check a bounded number of old cached files.
                ArrayList<FileStatus> stale = new ArrayList<>();
                long staleBefore = System.currentTimeMillis() / 1000 - RECHECK_AFTER_SECONDS;
                for (FileStatus file : files) {
                    // Only the first loadList call of this manager gathers candidates;
                    // staleFilesPicked is set even when none are found.
                    if (!staleFilesPicked && file.state == DownloadCache.STATE_COMPLETE && !file.verified
                            && file.lastUsed <= staleBefore) {
                        stale.add(file);
                    }
                }
                staleFilesPicked = true;
                stale.sort(new IndexedComparator(5));
                long bytes = 0;
                // The pick stops at 32 files or at the first file that would take the running sum
                // past 64 MB. For example, sizes of 40 MB and 30 MB pin only the first file.
                for (FileStatus file : stale) {
                    if (pinned.size() >= MAX_OPPORTUNISTIC_FILES) break;
                    FileSpec vehicleFile = file.file;
                    bytes += vehicleFile.size;
                    if (bytes > MAX_OPPORTUNISTIC_BYTES) break;
                    pinned.add(vehicleFile.key);
                }
            }
            int total = files.size();
            int index = 0;
            long partialBytes = 0;
            for (FileStatus file : files) {
                // The false flag marks the checking phase; the download phase below reports with
                // true.
                callback.onProgress(false, index++, total, 0, 0);
                boolean keep = pinned.contains(file.file.key);
                if (file.state == DownloadCache.STATE_PARTIAL) {
                    // Required files are always checked; others only within 512 MB in total.
                    boolean required = file.required;
                    // Unlike the old-file pick, this does not stop at the first file that does not
                    // fit. For example, optional files of 300, 250 and 200 MB keep the first and
                    // third (500 MB) and skip the second.
                    keep = required || file.file.size + partialBytes <= 512L * 1024 * 1024;
                    if (keep && !required) partialBytes += file.file.size;
                }
                if (keep) {
                    // A null task means the file is not checked this time. endDownload runs in
                    // finally, so the entry is released even when verifyExisting throws.
                    DownloadTask task = store.beginDownload(file.file);
                    if (task != null) {
                        try {
                            store.verifyExisting(file.file, task, monotonicMillis());
                        } finally {
                            store.endDownload(file.file, task);
                        }
                    }
                }
            }
            callback.onProgress(false, total, total, 0, 0);

            LoadResult result = fetchIfNeededFor(newManifest, (String) request.second, callback, wanted);

            // Reached only when fetchIfNeededFor returned normally; that method saves the index
            // itself before it throws.
            store.saveIndex();
            CacheStats stats = store.getStats();
            result.vehicles = stats.total;
            result.files = total;
            result.present = stats.present;
            result.listName = newManifest.title;
            return result;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Downloads every missing required file of the list with limited parallelism.
     */
    private LoadResult fetchIfNeededFor(VehicleManifest list, String listName, ModelRequest callback,
            WantedList wanted) throws IOException {
        LoadResult result = new LoadResult();
        result.listName = "";
        ArrayList<FileSpec> queue = new ArrayList<>();
        long missingBytes = 0;
        int requiredCount = 0;
        for (FileStatus file : store.snapshotFiles()) {
            if (!file.required) continue;
            requiredCount++;
            if (file.state != DownloadCache.STATE_MISSING) continue;
            queue.add(file.file);
            missingBytes += Math.max(0L, file.file.size - file.presentBytes);
        }
        if (queue.isEmpty()) {
            return result;
        }

        // Make room for the required files before downloading them.
        DownloadPlan plan = store.summarize(wanted, monotonicMillis());
        long limit = list.policy.maxBytes;
        long free;
        try {
            free = Math.max(0L, host.directory.getUsableSpace());
        } catch (Throwable ignored) {
            free = 0L;
        }
        // The budget is half of the bytes in use plus free space, capped by the list's policy
        // limit when that is positive. For example, 200 MB used and 1000 MB free give 600 MB, and
        // a 500 MB limit lowers it to 500 MB.
        long halfBudget = (Math.max(0L, plan.usedBytes) + Math.max(0L, free)) / 2L;
        plan.budgetBytes = limit > 0L ? Math.min(limit, halfBudget) : halfBudget;
        PlanDecision eviction = new PlanDecision();
        SpaceBudget budget = new SpaceBudget(plan);
        // Evictions are planned only when the missing bytes exceed what the budget still allows.
        if (missingBytes > budget.availableBytes) {
            budget.makeRoom(missingBytes, eviction, true);
        }
        for (int slot : eviction.evictions) {
            evictVehicle(slot, "the essential vehicles");
        }

        DownloadCache store = this.store;
        int total = queue.size();
        long[] doneBytes = {0};
        int[] doneFiles = {0};
        Object progressLock = new Object();
        AtomicInteger nextIndex = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        AtomicBoolean abort = new AtomicBoolean();
        ArrayList<String> failed = new ArrayList<>();
        String[] lastError = {""};
        callback.onProgress(true, 0, total, 0, missingBytes);
        // The queue is not empty here, so the pool gets between one and three threads.
        int threads = Math.min(3, total);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        ArrayList<Future<?>> tasks = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            tasks.add(pool.submit(new EssentialFetchWorker(this, nextIndex, total, queue, abort, progressLock,
                    doneBytes, doneFiles, result, callback, missingBytes, listName, failures, failed, lastError)));
        }
        // shutdown accepts no more tasks but lets the submitted workers finish; get then waits for
        // each one in turn.
        pool.shutdown();
        try {
            for (Future<?> task : tasks) {
                task.get();
            }
        } catch (InterruptedException ex) {
            // Interruption stops the workers, cancels store downloads and restores the interrupt
            // flag before failing the load.
            pool.shutdownNow();
            store.cancelDownloads();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        } catch (ExecutionException ex) {
            pool.shutdownNow();
            throw new IOException(ex.getCause() == null ? ex.toString() : ex.getCause().toString());
        }

        // The index is saved before throwing because the caller's own save is skipped. The message
        // counts failures against all required files, not only those that were missing.
        if (!failed.isEmpty()) {
            store.saveIndex();
            throw new IOException("Không tải được " + failed.size() + "/" + requiredCount
                    + " file xe của máy chủ (" + lastError[0] + ").");
        }
        return result;
    }

    /**
     * Plans downloads in two stages.
     *
     * First the vehicles the game asks for are granted, in rank order, within the dispatch budget.
     * Only when the game asks for none, vehicles not yet cached are fetched ahead, cheapest first,
     * within the fetch-ahead byte limit.
     */
    public final void planDownloads(VehicleManifest manifest, WantedList wanted, long now,
            boolean gameVisible, boolean inForeground) {
        DownloadPlan plan = store.summarize(wanted, now);
        plan.gameVisible = gameVisible;
        plan.inForeground = inForeground;
        boolean metered;
        if (inForeground) {
            // The network is queried at most every 10 s and only in the foreground. A background
            // plan, a missing context or ConnectivityManager, or any failure counts as metered.
            if (!meteredChecked || now - lastMeteredCheckTime >= 10000) {
                boolean isMetered;
                try {
                    Context context = host.context;
                    if (context != null) {
                        ConnectivityManager connectivity =
                                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        isMetered = connectivity == null || connectivity.isActiveNetworkMetered();
                    } else {
                        isMetered = true;
                    }
                } catch (Throwable ignored) {
                    isMetered = true;
                }
                meteredNetwork = isMetered;
                lastMeteredCheckTime = now;
                meteredChecked = true;
            }
            metered = meteredNetwork;
        } else {
            metered = true;
        }
        plan.metered = metered;
        long limit = manifest.policy.maxBytes;
        long free = 0;
        try {
            free = Math.max(0L, host.directory.getUsableSpace());
        } catch (Throwable ignored) {
        }
        // The same half-of-used-plus-free budget as in fetchIfNeededFor.
        long halfBudget = (Math.max(0L, plan.usedBytes) + Math.max(0L, free)) / 2L;
        plan.budgetBytes = limit > 0L ? Math.min(limit, halfBudget) : halfBudget;
        // Adds the bytes already fetched ahead in this process, so the fetch-ahead limits apply
        // across all plans.
        plan.aheadBytes = bytesPrefetched.get() + plan.aheadBytes;
        MemoryPolicy policy = manifest.policy;
        plan.aheadLimit = policy.aheadBytes;
        plan.meteredAheadLimit = policy.meteredAheadBytes;
        PlanDecision decision = new PlanDecision();
        ArrayList<Grant> grants = decision.grants;
        ArrayList<PlanEntry> entries = plan.entries;

        boolean visible = plan.gameVisible || plan.inForeground;
        // With neither the game nor this process visible, no new work is granted; fetch-ahead
        // downloads already running are cancelled.
        if (!visible) {
            decision.abortAhead = plan.activeAheadDownloads > 0;
        } else {
            // At most three downloads run at once, so with two active only one file may be granted
            // in this plan.
            int dispatchBudget = Math.max(0, 3 - plan.activeDownloads);
            SpaceBudget budget = new SpaceBudget(plan);
            Map<Integer, Integer> ranks = plan.wanted.ranks;

            if (!ranks.isEmpty()) {
                ArrayList<PlanEntry> listed = new ArrayList<>();
                for (PlanEntry entry : entries) {
                    // Only wanted vehicles that are missing or not current are listed; listedCount
                    // counts them even when no file is missing.
                    if (ranks.containsKey(entry.slot)
                            && (!entry.present || !entry.current)) {
                        listed.add(entry);
                    }
                }
                listed.sort(new RankComparator(ranks));
                decision.listedCount = listed.size();
                for (PlanEntry entry : listed) {
                    int missing = entry.missingFiles;
                    if (missing == 0) {
                        // Nothing missing for this vehicle.
                    } else if (dispatchBudget == 0) {
                        decision.abortAhead = plan.activeAheadDownloads > 0;
                        break;
                    } else if (entry.present || entry.partial || budget.reserve(entry, true, decision)) {
                        int grant = Math.min(missing, dispatchBudget);
                        grants.add(new Grant(entry.slot, grant, false));
                        dispatchBudget -= grant;
                    } else {
                        decision.noRoom++;
                    }
                }
            }

            // Fetch-ahead runs only when the game asks for no missing or stale vehicle and
            // download slots are left.
            if (decision.listedCount == 0 && dispatchBudget > 0) {
                // During a game session at most one fetch-ahead download runs.
                if (plan.gameVisible) {
                    // For example, with three free slots and one fetch-ahead download already
                    // running during a game, no fetch-ahead is granted.
                    dispatchBudget = Math.min(dispatchBudget, Math.max(0, 1 - plan.activeAheadDownloads));
                }
                long aheadLimit = plan.metered ? plan.meteredAheadLimit : plan.aheadLimit;

                long aheadBytes = plan.aheadBytes;
                ArrayList<PlanEntry> ranked = new ArrayList<>();
                for (PlanEntry entry : entries) {
                    if (!entry.present && entry.missingFiles > 0) {
                        ranked.add(entry);
                    }
                }
                ranked.sort(new IndexedComparator(6));
                for (PlanEntry entry : ranked) {
                    if (dispatchBudget == 0) break;
                    // A partial download is charged only for its remaining bytes.
                    long cost = entry.partial ? entry.remainingBytes : entry.downloadBytes;
                    // A vehicle that would pass the ahead limit is skipped and later, smaller ones
                    // are still tried. For example, with 90 MB counted and a 100 MB limit, a 20 MB
                    // vehicle is skipped but an 8 MB one fits.
                    if ((cost > 0 && aheadBytes + cost > aheadLimit)
                            || !(entry.partial || budget.reserve(entry, false, decision))) {
                        continue;
                    }
                    aheadBytes += cost;
                    int grant = Math.min(entry.missingFiles, dispatchBudget);
                    grants.add(new Grant(entry.slot, grant, true));
                    dispatchBudget -= grant;
                }
            }

            // On a metered network, queued fetch-ahead work is cancelled once the bytes fetched
            // ahead exceed the metered limit.
            if (plan.metered && plan.pendingAheadDownloads > 0 && plan.aheadBytes > plan.meteredAheadLimit) {
                decision.abortAhead = true;
            }
        }

        // Cancel running fetch-ahead downloads.
        if (decision.abortAhead) {
            // Running jobs are flagged cancelled and their connections are disconnected under the
            // store's lock; an exception from disconnect is ignored.
            synchronized (store) {
                for (FileEntry record : store.entries.values()) {
                    if (record.downloading && record.prefetch) {
                        DownloadTask task = record.task;
                        if (task != null) {
                            task.cancelled = true;
                            HttpURLConnection conn = task.connection;
                            if (conn != null) {
                                try {
                                    conn.disconnect();
                                } catch (RuntimeException e) {
                                }
                            }
                        }
                    }
                }
            }
        }

        // Evictions run before the grants so that the planned space is freed before new files
        // arrive.
        for (int slot : decision.evictions) {
            evictVehicle(slot, "a vehicle the game asks for");
        }

        for (Grant grant : grants) {
            ArrayList<DownloadJob> jobs = new ArrayList<>(2);
            {
                int slot = grant.slot;
                int units = grant.units;
                boolean prefetch = grant.prefetch;
                synchronized (store) {
                    VehicleManifest currentManifest = store.manifest;
                    ManifestLink vehicle = currentManifest == null ? null : currentManifest.vehiclesById.get(slot);

                    // Marks the entries active and queues their jobs in one step.
                    if (vehicle != null) {
                        // A vehicle has at most two files. An entry that is missing, or that
                        // canStart refuses, is passed over, and the loop stops once the granted
                        // number of files is marked.
                        for (int i = 0; i < 2 && jobs.size() < units; i++) {
                            FileEntry record = store.entries.get((i == 0 ? vehicle.model : vehicle.texture).key);
                            if (record == null) {
                                continue;
                            } else if (!DownloadCache.canStart(record, !prefetch, now)) {
                                continue;
                            } else {
                                record.downloading = true;
                                record.prefetch = prefetch;
                                record.task = new DownloadTask();
                                record.sessionBytes = 0;
                                // The job receives the task object stored on the record, which
                                // lets the abort path above reach its connection.
                                jobs.add(new DownloadJob(slot, record.spec, record.state != DownloadCache.STATE_MISSING,
                                        prefetch, record.task));
                            }
                        }
                    }
                }
            }
            for (DownloadJob job : jobs) {
                // runningCount is raised before submission. If the executor rejects the job, the
                // count and the entry's active mark are rolled back through endDownload.
                runningCount++;
                try {
                    executor.execute(new IndexedRunnable(this, 14, job));
                } catch (RuntimeException ex) {
                    runningCount--;
                    store.endDownload(job.file, job.task);
                }
            }
        }

        // The no-room message is logged at most once per logIntervalMs.
        if (decision.noRoom > 0 && now - lastNoRoomLogTime >= logIntervalMs) {
            lastNoRoomLogTime = now;
            logMessage("no room for " + decision.noRoom + " vehicle(s) the game asks for: budget "
                    + formatMegabytes(plan.budgetBytes) + ", in use " + formatMegabytes(plan.usedBytes));
        }
        // The next plan runs after 5 s when nothing is due, otherwise when the next due time
        // arrives, kept between minPlanDelayMs and 5 s. For example, a due time 200 ms away gives
        // 500 ms, 3 s gives 3 s, and one minute gives 5 s.
        nextPlanTime = now + (
                plan.nextDueTime == Long.MAX_VALUE ? 5000
                : Math.max(minPlanDelayMs, Math.min(5000, plan.nextDueTime - now))
        );
    }

    /**
     * Removes the files of a vehicle that no other vehicle shares and are not downloading.
     */
    public final void evictVehicle(int slot, String reason) {
        DownloadCache store = this.store;
        long freed;
        synchronized (store) {
            VehicleManifest manifest = store.manifest;
            ManifestLink vehicle = manifest == null ? null : manifest.vehiclesById.get(slot);
            freed = 0;
            if (vehicle != null) {
                for (int i = 0; i < 2; i++) {
                    FileEntry record = store.entries.get((i == 0 ? vehicle.model : vehicle.texture).key);
                    // The main file is deleted first, then its ".part" file.
                    if (record != null && !record.downloading && record.links.size() == 1) {
                        boolean mainKept = !DownloadCache.deleteFile(new File(store.dir, record.spec.path));
                        // When either delete returns false, the record is rebuilt from what is on
                        // disk instead of reset, and its bytes do not count as freed.
                        if (!DownloadCache.deleteFile(new File(store.dir, record.spec.path + ".part")) | mainKept) {
                            store.refreshEntry(record, null);
                        } else {
                            freed += record.bytes;
                            record.bytes = 0;
                            record.state = DownloadCache.STATE_MISSING;
                            record.verified = false;
                            record.failures = 0;
                            record.retryAt = 0;
                            store.indexRecords.remove(record.spec.key);
                        }
                    }
                }
                store.usedTimes.remove(Integer.valueOf(slot));
                store.indexDirty = true;
            }
        }
        // The counter lives under stateLock, which is taken only after the store's lock has been
        // released.
        synchronized (stateLock) {
            evictedCount++;
        }
        logMessage("evicted " + slot + " (" + formatMegabytes(freed) + ") to make room for " + reason);
    }

    /**
     * Marks the current worker stopped and drops it, cancels downloads, and wakes any wait on
     * stateLock so the worker notices. The index is saved after the lock is released.
     */
    public final void stop() {
        synchronized (stateLock) {
            FetcherWorker current = this.fetcher;
            if (current != null) {
                current.stopped = true;
                this.fetcher = null;
            }
            store.cancelDownloads();
            wakeRequested = true;
            stateLock.notifyAll();
        }
        store.saveIndex();
    }

    /**
     * Logging errors are swallowed so that no caller fails because of a log write.
     */
    public final void logMessage(String message) {
        try {
            LauncherUtils.appendLog("VEHICLES", message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * lastStatusTime advances even when the line is suppressed. The comparison leaves out the
     * wanted, running and network parts, so a change in those alone is not logged.
     */
    public final void logStatus(long now, WantedList wanted, boolean gameVisible) {
        lastStatusTime = now;
        CacheStats stats = store.getStats();
        String status = "fetcher: " + stats.present + "/" + stats.total + " on the device ("
                + formatMegabytes(stats.bytes) + "), fetched "
                + formatMegabytes(bytesFetchedForGame.get()) + " for the game + "
                + formatMegabytes(bytesPrefetched.get()) + " ahead, evicted " + evictedCount;
        if (status.equals(lastStatusLine)) return;
        lastStatusLine = status;
        logMessage(status
                + "; now " + wanted.ranks.size()
                + " wanted, " + runningCount + " running"
                + ", " + (gameVisible ? "game" : "launcher")
                + (meteredChecked ? (meteredNetwork ? ", metered" : ", not metered") : ""));
    }

    /**
     * Locale.ROOT keeps the decimal point as '.'; for example, 1,572,864 bytes give "1.5 MB".
     */
    public static String formatMegabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }
}
