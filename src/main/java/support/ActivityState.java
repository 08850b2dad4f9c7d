package support;

/** What an activity keeps about itself; BaseActivity holds one. */
public class ActivityState {
}
