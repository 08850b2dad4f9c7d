/*
 * Lets a preference claim scroll requests for keys besides its own.
 */
package common;

/** A preference that stands for other keys when a page scrolls to a key. */
public interface ScrollTarget {
	boolean scrollToThisForKey(CharSequence key);
}
