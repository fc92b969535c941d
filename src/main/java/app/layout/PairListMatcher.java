/*
 * Declares a predicate that tests two ArrayLists against each other.
 */
package app.layout;

import java.util.ArrayList;

public interface PairListMatcher {
    boolean matches(ArrayList left, ArrayList right);
}
