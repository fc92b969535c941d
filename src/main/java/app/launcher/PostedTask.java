/*
 * Posted to the settings dialog's scroll view once the content is attached (kind 12): puts back
 * the scroll position restored from the saved state.
 */
package app.launcher;

public final class PostedTask implements Runnable {
    public final int kind;
    public final SettingsDialog dialog;

    public PostedTask(int kind, SettingsDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.contentScroll.scrollTo(0, dialog.scrollOffset);
    }
}
