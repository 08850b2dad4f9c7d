/*
 * Component holder that keeps the ActivityComponent it is given, through which the router scope is
 * reached.
 */
package internal;

/** The SDK component that holds the activity component with its router scope. */
public final class FragmentRouterScopeHolder implements ComponentHolder {
	public final ActivityComponent activityComponent;

	public FragmentRouterScopeHolder(ActivityComponent activityComponent) {
		this.activityComponent = activityComponent;
	}
}
