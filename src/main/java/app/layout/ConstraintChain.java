/*
 * Groups a run of consecutive entries of the container's displayedWidgets array into one chain
 * along a main axis, then connects their anchors so they lay out in sequence. addToChain measures
 * each widget as it joins: it sums main-axis sizes and gaps, and remembers the widget with the
 * largest cross-axis size as firstWidget. matchConstraints can then split free space among widgets
 * with behaviour 3 and rebuild the totals. applyChainConstraints relies on widgetCount, firstIndex
 * and firstWidget from those earlier steps: it resets and reconnects every anchor, and uses
 * firstWidget as the cross-axis reference that neighbouring chains attach to. Orientation 0 runs
 * along the width and any other value along the height.
 */
package app.layout;

public final class ConstraintChain {
    public final ConstraintWidgetContainer2 container;
    /**
     * Widget with the largest cross-axis size added so far, or null before the first add; later
     * steps align the other widgets to it.
     */
    public LayoutWidget firstWidget = null;
    /**
     * Cross-axis size of firstWidget, compared strictly, so on a tie the earlier widget stays.
     */
    public int firstSize = 0;
    /**
     * For orientation 0, the sum of widths plus one horizontalGap per widget whose visibility is
     * not 8; otherwise just the width of firstWidget.
     */
    public int totalWidth = 0;
    public int totalHeight = 0;
    /**
     * Storage offset of the chain's first widget in container.displayedWidgets; every loop reads
     * entries firstIndex to firstIndex+widgetCount-1 and stops early at displayedWidgetsCount.
     */
    public int firstIndex = 0;
    public int widgetCount = 0;
    /**
     * Widgets whose main-axis behaviour is 3; they add 0 to the main-axis total until
     * matchConstraints sizes them.
     */
    public int matchCount = 0;
    public int orientation;
    public LayoutAnchor startAnchor;
    public LayoutAnchor topAnchor;
    public LayoutAnchor endAnchor;
    public LayoutAnchor bottomAnchor;
    public int startMargin;
    public int topMargin;
    public int endMargin;
    public int bottomMargin;
    /**
     * Passed unchanged to the container's getWidgetWidth and getWidgetHeight.
     */
    public int measureSpec;

    /**
     * The margins start as the container's four paddings; configure can later replace them.
     */
    public ConstraintChain(ConstraintWidgetContainer2 container, int orientation, LayoutAnchor startAnchor, LayoutAnchor topAnchor, LayoutAnchor endAnchor, LayoutAnchor bottomAnchor, int measureSpec) {
        this.container = container;
        configure(orientation, startAnchor, topAnchor, endAnchor, bottomAnchor, container.startPadding, container.topPadding, container.endPadding, container.bottomPadding, measureSpec);
    }

    /**
     * Overwrites every setting but leaves totals, counts and firstWidget untouched, so a chain
     * that already holds widgets keeps its measurements.
     */
    public void configure(int orientation, LayoutAnchor startAnchor, LayoutAnchor topAnchor, LayoutAnchor endAnchor, LayoutAnchor bottomAnchor, int startMargin, int topMargin, int endMargin, int bottomMargin, int measureSpec) {
        this.orientation = orientation;
        this.startAnchor = startAnchor;
        this.topAnchor = topAnchor;
        this.endAnchor = endAnchor;
        this.bottomAnchor = bottomAnchor;
        this.startMargin = startMargin;
        this.topMargin = topMargin;
        this.endMargin = endMargin;
        this.bottomMargin = bottomMargin;
        this.measureSpec = measureSpec;
    }

    /**
     * addToChain adds a gap after every widget whose visibility is not 8, so one trailing gap is
     * removed along the main axis; e.g. widths 40 and 60 with gap 8 give totalWidth 116 and a
     * chain width of 108.
     */
    public int getChainWidth() {
        if (this.orientation == 0) {
            return this.totalWidth - this.container.horizontalGap;
        }
        return this.totalWidth;
    }

    /**
     * Same as getChainWidth but for the height, trimmed only when orientation is 1.
     */
    public int getChainHeight() {
        if (this.orientation == 1) {
            return this.totalHeight - this.container.verticalGap;
        }
        return this.totalHeight;
    }

    /**
     * Measures both axes, adds the main-axis size plus gap to the running total and may replace
     * the cross-axis reference; widgetCount grows for every widget, including those with
     * visibility 8.
     */
    public void addToChain(LayoutWidget widget) {
        if (this.orientation == 0) {
            int width = this.container.getWidgetWidth(widget, this.measureSpec);
            // Counted and sized as 0 so matchConstraints can hand it free space later; its gap is
            // still added.
            if (widget.dimensionBehaviour[0] == 3) {
                this.matchCount++;
                width = 0;
            }
            this.totalWidth = width + (widget.visibility != 8 ? this.container.horizontalGap : 0) + this.totalWidth;
            int height = this.container.getWidgetHeight(widget, this.measureSpec);
            // The strict comparison keeps the earliest widget on ties; e.g. heights 30, 50, 50
            // leave the second widget as firstWidget and totalHeight at 50.
            if (this.firstWidget == null || this.firstSize < height) {
                this.firstWidget = widget;
                this.firstSize = height;
                this.totalHeight = height;
            }
        } else {
            int width = this.container.getWidgetWidth(widget, this.measureSpec);
            int height = this.container.getWidgetHeight(widget, this.measureSpec);
            if (widget.dimensionBehaviour[1] == 3) {
                this.matchCount++;
                height = 0;
            }
            this.totalHeight = height + (widget.visibility != 8 ? this.container.verticalGap : 0) + this.totalHeight;
            // Mirror of the horizontal case: the widest widget becomes the reference and sets
            // totalWidth.
            if (this.firstWidget == null || this.firstSize < width) {
                this.firstWidget = widget;
                this.firstSize = width;
                this.totalWidth = width;
            }
        }
        this.widgetCount++;
    }

    /**
     * Splits availableSpace evenly among the matchCount widgets, re-measures them, then rebuilds
     * totals and the reference from the new sizes; returning when matchCount is 0 also avoids
     * dividing by zero.
     */
    public void matchConstraints(int availableSpace) {
        if (this.matchCount == 0) {
            return;
        }
        int count = this.widgetCount;
        // Integer division drops the remainder; e.g. 100 across 3 widgets gives each 33 and leaves
        // 1 unused.
        int remainingSpace = availableSpace / this.matchCount;
        ConstraintWidgetContainer2 container = this.container;
        // Give each match-constraint widget its share of the free space
        for (int i = 0; i < count; i++) {
            int index = this.firstIndex + i;
            // Stops at displayedWidgetsCount so a chain extending past the filled part of the
            // array reads no further entries.
            if (index >= container.displayedWidgetsCount) {
                break;
            }
            LayoutWidget widget = container.displayedWidgets[index];
            if (this.orientation == 0) {
                if (widget != null) {
                    int[] behaviour = widget.dimensionBehaviour;
                    // Only widgets whose default is 0 are re-measured, yet the share was divided
                    // by every behaviour-3 widget; the first argument 1 and the share set the
                    // width, while the height keeps its behaviour and current value.
                    if (behaviour[0] == 3 && widget.matchConstraintDefaultWidth == 0) {
                        container.measureWidget(1, remainingSpace, behaviour[1], widget.getHeight(), widget);
                    }
                }
            } else if (widget != null) {
                int[] behaviour = widget.dimensionBehaviour;
                // Vertical mirror: the height gets mode 1 and the share, while the width keeps its
                // behaviour and current value.
                if (behaviour[1] == 3 && widget.matchConstraintDefaultHeight == 0) {
                    container.measureWidget(behaviour[0], widget.getWidth(), 1, remainingSpace, widget);
                }
            }
        }
        // Sizes changed during re-measure, so the totals are rebuilt from scratch; the main axis
        // now reads the widget's measured size, and the cross axis is measured again through the
        // container.
        this.totalWidth = 0;
        this.totalHeight = 0;
        this.firstWidget = null;
        this.firstSize = 0;
        int count2 = this.widgetCount;
        // Recompute the chain sizes from the new measurements
        for (int i = 0; i < count2; i++) {
            int index = this.firstIndex + i;
            if (index >= container.displayedWidgetsCount) {
                // Returns rather than breaks, leaving totals that cover only the entries before
                // the end of the array.
                return;
            }
            LayoutWidget widget = container.displayedWidgets[index];
            if (this.orientation == 0) {
                int width = widget.getWidth();
                int gap = container.horizontalGap;
                if (widget.visibility == 8) {
                    gap = 0;
                }
                this.totalWidth = width + gap + this.totalWidth;
                int height = container.getWidgetHeight(widget, this.measureSpec);
                if (this.firstWidget == null || this.firstSize < height) {
                    this.firstWidget = widget;
                    this.firstSize = height;
                    this.totalHeight = height;
                }
            } else {
                int width = container.getWidgetWidth(widget, this.measureSpec);
                int height = widget.getHeight();
                int gap = container.verticalGap;
                if (widget.visibility == 8) {
                    gap = 0;
                }
                this.totalHeight = height + gap + this.totalHeight;
                if (this.firstWidget == null || this.firstSize < width) {
                    this.firstWidget = widget;
                    this.firstSize = width;
                    this.totalWidth = width;
                }
            }
        }
    }

    /**
     * Resets every chain widget's anchors, then connects firstWidget to the chain's outer anchors,
     * each widget to its predecessor with the gap, the ends to the start and end anchors, and the
     * rest to firstWidget on the cross axis. For chainIndex > 0 it adds a gap before the chain and
     * links the neighbouring chain back to it.
     */
    public void applyChainConstraints(int chainIndex, boolean reversed, boolean isLastChain) {
        int count = this.widgetCount;
        ConstraintWidgetContainer2 container = this.container;
        for (int i = 0; i < count; i++) {
            int index = this.firstIndex + i;
            if (index >= container.displayedWidgetsCount) {
                break;
            }
            LayoutWidget widget = container.displayedWidgets[index];
            if (widget != null) {
                // Clearing first means calling this again replaces old connections instead of
                // adding to them.
                widget.resetAnchors();
            }
        }
        // With nothing to place the method ends here, but the anchors have still been reset.
        if (count == 0 || this.firstWidget == null) {
            return;
        }
        // True only when this chain is both the first and the last, i.e. the only one.
        boolean singleChain = isLastChain && chainIndex == 0;
        // Positions of the first and last visible widgets in the chain
        int firstVisible = -1;
        int lastVisible = -1;
        for (int i = 0; i < count; i++) {
            int position = reversed ? count - 1 - i : i;
            int index = this.firstIndex + position;
            if (index >= container.displayedWidgetsCount) {
                break;
            }
            LayoutWidget widget = container.displayedWidgets[index];
            if (widget != null && widget.visibility == 0) {
                if (firstVisible == -1) {
                    firstVisible = i;
                }
                lastVisible = i;
            }
        }
        if (this.orientation == 0) {
            LayoutWidget biggest = this.firstWidget;
            biggest.verticalChainStyle = container.verticalStyle;
            LayoutAnchor bottom = biggest.bottom;
            LayoutAnchor top = biggest.top;
            // Later chains sit one gap further from topAnchor; e.g. topMargin 4 and verticalGap 8
            // give 12.
            int margin = chainIndex > 0 ? this.topMargin + container.verticalGap : this.topMargin;
            top.connect(this.topAnchor, margin);
            // Only the last chain is pinned to bottomAnchor, so earlier chains hang from the
            // chains above them.
            if (isLastChain) {
                bottom.connect(this.bottomAnchor, this.bottomMargin);
            }
            if (chainIndex > 0) {
                // Connects the bottom of topAnchor's owner back to this chain's top, linking the
                // two chains in both directions.
                this.topAnchor.owner.bottom.connect(top, 0);
            }
            // Widget whose baseline the others align to
            LayoutWidget baselineTarget = biggest;
            // With baseline alignment (3) and a reference that has no baseline, the first widget
            // in walk order that has one becomes the target.
            if (container.verticalAlign == 3 && !biggest.hasBaseline) {
                for (int i = 0; i < count; i++) {
                    int position = reversed ? count - 1 - i : i;
                    int index = this.firstIndex + position;
                    if (index >= container.displayedWidgetsCount) {
                        break;
                    }
                    LayoutWidget candidate = container.displayedWidgets[index];
                    if (candidate.hasBaseline) {
                        baselineTarget = candidate;
                        break;
                    }
                }
            }
            LayoutWidget previous = null;
            // i counts walk steps and position is the storage offset; when reversed is set they
            // run in opposite directions.
            for (int i = 0; i < count; i++) {
                int position = reversed ? count - 1 - i : i;
                int index = this.firstIndex + position;
                if (index >= container.displayedWidgetsCount) {
                    return;
                }
                LayoutWidget widget = container.displayedWidgets[index];
                if (widget == null) {
                    continue;
                }
                LayoutAnchor widgetBottom = widget.bottom;
                LayoutAnchor widgetTop = widget.top;
                LayoutAnchor widgetLeft = widget.left;
                if (i == 0) {
                    widget.connect(widgetLeft, this.startAnchor, this.startMargin);
                }
                // The widget at storage offset 0 carries the chain's style and bias, mirrored when
                // reversed (e.g. 0.3 becomes 0.7); a first-chain override (firstIndex 0) wins over
                // a last-chain one, and -1 means no override.
                if (position == 0) {
                    int style = container.horizontalStyle;
                    float bias = reversed ? 1.0F - container.horizontalBias : container.horizontalBias;
                    if (this.firstIndex == 0 && container.firstHorizontalStyle != -1) {
                        style = container.firstHorizontalStyle;
                        bias = reversed ? 1.0F - container.firstHorizontalBias : container.firstHorizontalBias;
                    } else if (isLastChain && container.lastHorizontalStyle != -1) {
                        style = container.lastHorizontalStyle;
                        bias = reversed ? 1.0F - container.lastHorizontalBias : container.lastHorizontalBias;
                    }
                    widget.horizontalChainStyle = style;
                    widget.horizontalBiasPercent = bias;
                }
                if (i == count - 1) {
                    widget.connect(widget.right, this.endAnchor, this.endMargin);
                }
                // Links both ways: this widget's left to the predecessor's right with the gap, and
                // the predecessor's right back to this widget's left.
                if (previous != null) {
                    LayoutAnchor previousRight = previous.right;
                    widgetLeft.connect(previousRight, container.horizontalGap);
                    // The first widget with visibility 0 gets startMargin as the goneMargin of its
                    // left anchor; i == lastVisible + 1 below means the predecessor is the last
                    // one with visibility 0, whose right anchor gets endMargin.
                    if (i == firstVisible && widgetLeft.isConnected()) {
                        widgetLeft.goneMargin = this.startMargin;
                    }
                    previousRight.connect(widgetLeft, 0);
                    if (i == lastVisible + 1 && previousRight.isConnected()) {
                        previousRight.goneMargin = this.endMargin;
                    }
                }
                // Cross-axis placement: 3 aligns baselines, 0 aligns tops, 1 aligns bottoms, and
                // anything else centres between the reference's edges, or between the chain
                // anchors when this is the only chain.
                if (widget != biggest) {
                    int align = container.verticalAlign;
                    if (align == 3 && baselineTarget.hasBaseline && widget != baselineTarget && widget.hasBaseline) {
                        widget.baseline.connect(baselineTarget.baseline, 0);
                    } else if (align == 0) {
                        widgetTop.connect(top, 0);
                    } else if (align == 1) {
                        widgetBottom.connect(bottom, 0);
                    } else if (singleChain) {
                        widgetTop.connect(this.topAnchor, this.topMargin);
                        widgetBottom.connect(this.bottomAnchor, this.bottomMargin);
                    } else {
                        widgetTop.connect(top, 0);
                        widgetBottom.connect(bottom, 0);
                    }
                }
                previous = widget;
            }
            return;
        }
        // Vertical chain: the same steps as above with the axes swapped.
        LayoutWidget biggest = this.firstWidget;
        biggest.horizontalChainStyle = container.horizontalStyle;
        LayoutAnchor left = biggest.left;
        LayoutAnchor right = biggest.right;
        int margin = this.startMargin;
        if (chainIndex > 0) {
            margin += container.horizontalGap;
        }
        // Reversed swaps the reference's ends: its right takes the leading margin to endAnchor,
        // and its left takes endMargin to startAnchor.
        if (reversed) {
            right.connect(this.endAnchor, margin);
            if (isLastChain) {
                left.connect(this.startAnchor, this.endMargin);
            }
            if (chainIndex > 0) {
                this.endAnchor.owner.left.connect(right, 0);
            }
        } else {
            left.connect(this.startAnchor, margin);
            if (isLastChain) {
                right.connect(this.endAnchor, this.endMargin);
            }
            if (chainIndex > 0) {
                this.startAnchor.owner.right.connect(left, 0);
            }
        }
        LayoutWidget previous = null;
        // This loop walks in storage order whatever the value of reversed, so the reversed case is
        // handled by remapping the visible positions below.
        for (int i = 0; i < count; i++) {
            int index = this.firstIndex + i;
            if (index >= container.displayedWidgetsCount) {
                return;
            }
            LayoutWidget widget = container.displayedWidgets[index];
            if (widget == null) {
                continue;
            }
            LayoutAnchor widgetTop = widget.top;
            LayoutAnchor widgetRight = widget.right;
            LayoutAnchor widgetLeft = widget.left;
            // The widget at storage offset 0 gets topAnchor and the chain's vertical style and
            // bias, which are not mirrored here.
            if (i == 0) {
                widget.connect(widgetTop, this.topAnchor, this.topMargin);
                int style = container.verticalStyle;
                float bias = container.verticalBias;
                if (this.firstIndex == 0 && container.firstVerticalStyle != -1) {
                    bias = container.firstVerticalBias;
                    style = container.firstVerticalStyle;
                } else if (isLastChain && container.lastVerticalStyle != -1) {
                    bias = container.lastVerticalBias;
                    style = container.lastVerticalStyle;
                }
                widget.verticalChainStyle = style;
                widget.verticalBiasPercent = bias;
            }
            if (i == count - 1) {
                widget.connect(widget.bottom, this.bottomAnchor, this.bottomMargin);
            }
            if (previous != null) {
                LayoutAnchor previousBottom = previous.bottom;
                widgetTop.connect(previousBottom, container.verticalGap);
                // firstVisible and lastVisible count in reversed order; this loop walks in storage
                // order.
                if (i == (reversed ? count - 1 - lastVisible : firstVisible) && widgetTop.isConnected()) {
                    widgetTop.goneMargin = this.topMargin;
                }
                previousBottom.connect(widgetTop, 0);
                if (i == (reversed ? count - 1 - firstVisible : lastVisible) + 1 && previousBottom.isConnected()) {
                    previousBottom.goneMargin = this.bottomMargin;
                }
            }
            if (widget != biggest) {
                int align = container.horizontalAlign;
                // When reversed, align 0 and 1 swap sides, and align 2 always centres on the
                // reference, never on the chain anchors.
                if (reversed) {
                    if (align == 0) {
                        widgetRight.connect(right, 0);
                    } else if (align == 1) {
                        widgetLeft.connect(left, 0);
                    } else if (align == 2) {
                        widgetLeft.connect(left, 0);
                        widgetRight.connect(right, 0);
                    }
                } else {
                    if (align == 0) {
                        widgetLeft.connect(left, 0);
                    } else if (align == 1) {
                        widgetRight.connect(right, 0);
                    } else if (align == 2) {
                        if (singleChain) {
                            widgetLeft.connect(this.startAnchor, this.startMargin);
                            widgetRight.connect(this.endAnchor, this.endMargin);
                        } else {
                            widgetLeft.connect(left, 0);
                            widgetRight.connect(right, 0);
                        }
                    }
                }
            }
            previous = widget;
        }
    }
}
