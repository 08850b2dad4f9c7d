package _u5c5;

/** A type token: the class that a feature flag is asked for under. */
public final class Eq {
	public final Class jClass;

	public Eq(Class jClass) {
		this.jClass = jClass;
	}
}
