/*
 * Contract with two separate queries, isOpen and isClosed, about open state.
 */
package app.layout;

public interface Expandable {

    boolean isOpen();
	
    boolean isClosed();
}
