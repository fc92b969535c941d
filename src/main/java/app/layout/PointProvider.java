/*
 * Maps an integer position to a point given as a PointF.
 */
package app.layout;

public interface PointProvider {

	android.graphics.PointF pointAt(int position);

}
