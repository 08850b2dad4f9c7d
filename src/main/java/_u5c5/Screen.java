package _u5c5;

/** A screen of the SDK's navigation. */
public interface Screen {
}
