/*
 * A predicate on an extra's value that decides whether the extra passes.
 */
package support;

/** Lets a launch intent's extra through when it accepts the extra's value. */
public interface ExtraFilter {
	boolean accepts(Object value);
}
