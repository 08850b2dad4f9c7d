package _u5c5;

/** Marks the SDK's public API types and their factory methods. */
public @interface Mq {
}
