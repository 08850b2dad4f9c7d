package _u5c5;

/** A source of a navigation state. */
public interface StateSource {
}
