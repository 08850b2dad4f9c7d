package _u5c5;

/** Events that navigation notifies of. */
public interface Event {
}
