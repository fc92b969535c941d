package com.meldarex.mobile.game.ui;

/** Forwards {@code xshot} answers and page switches to {@link GameHudOverlay}. */
public final class HudAnswer implements XShot.Answer, SquareScreen.Fallback {
    public final GameHudOverlay hud;

    public HudAnswer(GameHudOverlay hud) {
        this.hud = hud;
    }

    @Override
    public void send(String message) {
        // Receives XShot's xshotdone message, posted on the main thread.
        hud.reply(message);
    }

    @Override
    public void toPage(String message) {
        hud.toPage(message);
    }
}
