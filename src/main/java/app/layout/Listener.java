/*
 * Single callback taking a Window2 and an Event; extends Base.
 */
package app.layout;

public interface Listener extends Base {
    void play(Window2 window, Event event);

}
