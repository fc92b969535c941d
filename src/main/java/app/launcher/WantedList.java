package app.launcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The game's register (wanted.txt): rank per wanted vehicle, the vehicles in use, and the list it names. */
public final class WantedList {
    public static final WantedList EMPTY = new WantedList(new HashMap<>(), new HashSet<>(), null);

    public final Map<Integer, Integer> ranks;
    public final Set<Integer> used;
    public final String listName;

    public WantedList(HashMap<Integer, Integer> ranks, HashSet<Integer> used, String listName) {
        this.ranks = ranks;
        this.used = used;
        this.listName = listName;
    }
}
