/*
 * Looks up or creates routers by name; the method is synchronized, so racing calls for one name
 * share one router.
 */
package internal;

import java.util.HashMap;
import java.util.Map;

/** Keeps one router per name, so an activity created again gets the router it had. */
public final class RouterScopeImpl implements RouterScope {
	private final Map<String, FragmentRouter> routers = new HashMap<>();

	public synchronized FragmentRouter createRouter(String name) {
		FragmentRouter router = routers.get(name);
		// A null name is a valid HashMap key and gets its own router.
		if (router == null) {
			router = new FragmentRouter();
			routers.put(name, router);
		}
		return router;
	}
}
