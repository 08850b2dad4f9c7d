package _u5c5;

/** A pair of two values. */
public final class xA {
	public final Object A;
	public final Object B;

	public xA(Object first, Object second) {
		A = first;
		B = second;
	}
}
