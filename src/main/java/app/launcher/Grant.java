package app.launcher;

/** Permission to start up to units file jobs for a vehicle, as game request or as fetch-ahead. */
public final class Grant {
    public final int slot;
    public final int units;
    public final boolean prefetch;

    public Grant(int slot, int units, boolean prefetch) {
        this.slot = slot;
        this.units = units;
        this.prefetch = prefetch;
    }
}
