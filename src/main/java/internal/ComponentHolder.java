package internal;

/** The SDK's component, as the ComponentLocator holds it. */
public interface ComponentHolder {
}
