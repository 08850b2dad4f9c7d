package internal;

/** Where the SDK's routers live. */
public interface RouterScope {
}
