/*
 * Models one attachment point on a layout widget. An anchor connects to a target anchor with a
 * margin, and the target records it in its dependents set, so links can be walked both ways.
 * connectTarget and reset keep that back-reference in step, getMargin picks the effective gap from
 * the visibility of both owners, and isValidConnection decides which anchor types may pair. Each
 * anchor also caches a resolved integer position and a solver variable, while
 * collectDependentGroups and hasConnectedOppositeDependents walk the dependents set.
 */
package app.layout;

import java.util.ArrayList;
import java.util.HashSet;

public final class ConstraintAnchor {
    public int resolvedValue;
    public boolean hasResolvedValue;
    public ConstraintAnchor target;
    public LayoutVariable variable;
    /**
     * Anchors whose target is this one. The set is created on first connect, and reset sets it
     * back to null once it becomes empty.
     */
    public HashSet dependents = null;
    public int margin = 0;
    /**
     * Integer.MIN_VALUE means no gone margin was set.
     */
    public int goneMargin = Integer.MIN_VALUE;
    public final LayoutWidget owner;
    public final int type;

    public ConstraintAnchor(LayoutWidget owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    /**
     * A plain connect sets no gone margin and validates the connection instead of forcing it.
     */
    public final void connect(ConstraintAnchor anchor, int margin) {
        connectTarget(anchor, margin, Integer.MIN_VALUE, false);
    }

    /**
     * A null target disconnects through reset and still returns true. Otherwise the method returns
     * false only when force is off and validation fails.
     */
    public final boolean connectTarget(ConstraintAnchor target, int margin, int goneMargin, boolean force) {
        if (target == null) {
            reset();
            return true;
        }
        if (!force && !isValidConnection(target)) {
            return false;
        }
        this.target = target;
        if (target.dependents == null) {
            target.dependents = new HashSet<>();
        }
        HashSet dependents = this.target.dependents;
        if (dependents != null) {
            dependents.add(this);
        }
        this.margin = margin;
        this.goneMargin = goneMargin;
        return true;
    }

    public final void collectDependentGroups(int orientation, AnchorGroup group, ArrayList list) {
        HashSet dependents = this.dependents;
        if (dependents != null) {
            for (ConstraintAnchor anchor : (HashSet<ConstraintAnchor>) dependents) {
                // Each dependent's owning widget goes to GroupFinder, which gets the same list and
                // group every time.
                GroupFinder.collect(anchor.owner, orientation, list, group);
            }
        }
    }

    public final int getResolvedValue() {
        // Returns 0 until setResolvedValue has been called, and again after reset.
        if (!hasResolvedValue) {
            return 0;
        }
        return resolvedValue;
    }

    public final int getMargin() {
        // 8 = gone
        if (owner.visibility == 8) {
            return 0;
        }
        int goneMargin = this.goneMargin;
        // The gone margin applies only when this widget is not gone and the target's owner is
        // gone. For example, margin 8, goneMargin 16 and a gone target give 16; a gone owner gives
        // 0 whatever the margins are.
        if (goneMargin != Integer.MIN_VALUE) {
            ConstraintAnchor target = this.target;
            if (target != null && target.owner.visibility == 8) {
                return goneMargin;
            }
        }
        return margin;
    }

    /** The anchor on the opposite side of the owner, or null if there is none. */
    public final ConstraintAnchor getOpposite() {
        int type = this.type;
        // Ordinals 1 to 4 map to the owner's right, bottom, left and top anchors. Ordinals 0 and 5
        // to 8 have no opposite, and any other ordinal throws AssertionError.
        int ordinal = EnumHelper.ordinal(type);
        LayoutWidget owner = this.owner;
        switch (ordinal) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
                return null;
            case 1:
                return owner.rightAnchor;
            case 2:
                return owner.bottomAnchor;
            case 3:
                return owner.leftAnchor;
            case 4:
                return owner.topAnchor;
            default:
                throw new AssertionError(EnumHelper.name(type));
        }
    }

    /**
     * Returns true as soon as any dependent's opposite anchor has a target, and false when there
     * are no dependents.
     */
    public final boolean hasConnectedOppositeDependents() {
        HashSet dependents = this.dependents;
        if (dependents == null) {
            return false;
        }
        for (ConstraintAnchor anchor : (HashSet<ConstraintAnchor>) dependents) {
            if (anchor.getOpposite().isConnected()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isConnected() {
        return target != null;
    }

    /**
     * A null anchor never connects. An anchor of the same type connects, unless the type is 6 and
     * either owner lacks a baseline. Anchors of different types follow the switch on this anchor's
     * ordinal, where ordinals 0, 7 and 8 reject them all.
     */
    public final boolean isValidConnection(ConstraintAnchor anchor) {
        if (anchor != null) {
            LayoutWidget owner = anchor.owner;
            int type = anchor.type;
            int ownType = this.type;
            if (type == ownType) {
                if (ownType == 6 && (!owner.hasBaseline || !this.owner.hasBaseline)) {
                    return false;
                }
            } else {
                switch (EnumHelper.ordinal(ownType)) {
                    case 0:
                    case 7:
                    case 8:
                        return false;
                    case 1:
                    case 3:
                        {
                            boolean matches;
                            // For ordinals 1 and 3, only types 2 and 4 match. A LayoutGuide owner
                            // also accepts type 8.
                            if (type != 2 && type != 4) {
                                matches = false;
                            } else {
                                matches = true;
                            }
                            if (owner instanceof LayoutGuide) {
                                if (!matches && type != 8) {
                                    return false;
                                }
                                break;
                            }
                            return matches;
                        }
                    case 2:
                    case 4:
                        {
                            boolean matches;
                            // Ordinals 2 and 4 follow the same pattern with types 3 and 5, and a
                            // LayoutGuide owner also accepts type 9.
                            if (type != 3 && type != 5) {
                                matches = false;
                            } else {
                                matches = true;
                            }
                            if (owner instanceof LayoutGuide) {
                                if (!matches && type != 9) {
                                    return false;
                                }
                                break;
                            }
                            return matches;
                        }
                    case 5:
                        // Ordinal 5 rejects types 2 and 4 and accepts any other type.
                        if (type != 2 && type != 4) {
                            break;
                        }
                        return false;
                    case 6:
                        // Ordinal 6 rejects types 6, 8 and 9 and accepts the rest.
                        if (type != 6 && type != 8 && type != 9) {
                            break;
                        }
                        return false;
                    default:
                        throw new AssertionError(EnumHelper.name(ownType));
                }
            }
            return true;
        }
        return false;
    }

    public final void reset() {
        // Removes this anchor from its target's dependents and nulls that set once it is empty. It
        // then clears its own dependents, target, margins and resolved value. Anchors that still
        // target this one keep their target field.
        ConstraintAnchor target = this.target;
        if (target != null) {
            HashSet dependents = target.dependents;
            if (dependents != null) {
                dependents.remove(this);
                if (this.target.dependents.size() == 0) {
                    this.target.dependents = null;
                }
            }
        }
        this.dependents = null;
        this.target = null;
        margin = 0;
        goneMargin = Integer.MIN_VALUE;
        hasResolvedValue = false;
        resolvedValue = 0;
    }

    public final void resetVariable() {
        // Reuses the existing solver variable by resetting it, and creates one with argument 1
        // only when none exists.
        LayoutVariable variable = this.variable;
        if (variable == null) {
            this.variable = new LayoutVariable(1);
            return;
        }
        variable.reset();
    }

    public final void setResolvedValue(int value) {
        this.resolvedValue = value;
        hasResolvedValue = true;
    }

    @Override
    public final String toString() {
        return owner.debugName + ":" + EnumHelper.name(type);
    }
}
