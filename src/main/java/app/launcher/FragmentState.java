/*
 * Plain mutable holder with no logic. It keeps a fragment's view, animation resource ids, host,
 * factory, manager and saved Bundle, plus its added, hidden, detached, in-layout and removing
 * flags.
 */
package app.launcher;

import android.os.Bundle;
import android.view.View;

public final class FragmentState {
	public View view;
	public boolean hidden;
	public int enterAnim;
	public int exitAnim;
	public int popEnterAnim;
	public int popExitAnim;
	public HostCallbacks host;
	public InstanceFactory fragmentFactory;
	public StateManager fragmentManager;
	public Bundle savedState;
	public View container;
	public AnimationInfo animator;
	public boolean added;
	public boolean detached;
	public boolean inLayout;
	public boolean removing;
}
