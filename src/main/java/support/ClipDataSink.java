package support;

import android.net.Uri;

import java.util.ArrayList;

/** Collects the URIs of clip items that a launch intent carried and that were not let through. */
public class ClipDataSink extends ArrayList<Uri> {
}
