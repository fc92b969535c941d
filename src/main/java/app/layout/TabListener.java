/*
 * Receives a tab's index when that tab is selected or unselected.
 */
package app.layout;

public interface TabListener {

	void onTabSelected(int tabIndex);

	void onTabUnselected(int tabIndex);
}
