package com.meldarex.mobile.game.ui;

/** Runs a photo request on the worker (kind 0) or delivers its answer on the main thread. */
public final class ShotTask implements Runnable {
    public final XShot shot;
    public final String text; // the request URL or done message
    public final int kind; // 0 = take | other = reply

    public ShotTask(XShot shot, String text, int kind) {
        this.shot = shot;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // XShot.take runs kind 0 on the new worker thread. XShot.reply posts kind 1 to the main
        // looper.
        switch (kind) {
            case 0:
                XShot.runTake(shot, text);
                return;
            default:
                XShot.runReply(shot, text);
        }
    }
}
