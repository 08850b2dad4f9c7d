package common;

import android.content.Intent;
import android.net.Uri;

import com.lanvobex.audioplayer.common.BaseMainActivity;

/** The program's launcher screen (MAIN / LAUNCHER in the manifest). Its launch intent may carry a stream URI. */
public class LaunchActivity extends BaseMainActivity {
	{
		allowedExtras.put(Intent.EXTRA_STREAM, value -> value instanceof Uri);
	}
}
