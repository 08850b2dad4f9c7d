/*
 * Owns one RouterScopeImpl, created with the component and always returned.
 */
package internal;

/** The SDK's activity-level component. */
public final class ActivityComponent {
	private final RouterScope routerScope = new RouterScopeImpl();

	public RouterScope getRouterScope() {
		return routerScope;
	}
}
