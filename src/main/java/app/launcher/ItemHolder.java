/*
 * Holds one raw ArrayList created at construction; the final field is never replaced.
 */
package app.launcher;

import java.util.ArrayList;

public final class ItemHolder {
    public final ArrayList items = new ArrayList();
}
