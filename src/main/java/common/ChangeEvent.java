package common;

/** The value of a "changed" state: a new one each time the data changes. */
public class ChangeEvent {
}
