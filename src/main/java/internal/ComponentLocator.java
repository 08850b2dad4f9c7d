/*
 * Volatile static slot, so a component set on one thread is seen by getComponent on others.
 */
package internal;

/** Where the SDK's component is installed once the SDK is set up; null before. */
public final class ComponentLocator {
	public static volatile ComponentHolder component;

	private ComponentLocator() {
	}

	public static ComponentHolder getComponent() {
		return component;
	}
}
