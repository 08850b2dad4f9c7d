package common;

import com.lanvobex.audioplayer.common.BaseMainActivity;

/** The program's launcher screen (MAIN / LAUNCHER in the manifest). */
public class LaunchActivity extends BaseMainActivity {
}
