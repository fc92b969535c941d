package app.launcher;

/** Retry delay after failed attempts: 15 s, doubled per further attempt, at most 10 minutes. */
public final class Backoff {
    private Backoff() {}

    public static long delay(int attempts) {
        return Math.min(600_000L, 15_000L << Math.min(Math.max(attempts - 1, 0), 10));
    }
}
