package common;

import android.content.Context;

public class AppPaths {
    /**
     * Where the temporary and ringtone copies are written: the external cache directory, since
     * before API 29 the media provider reads a ringtone by its file path.
     */
    public static String getCacheDirectory(Context context) {
        return context.getExternalCacheDir().getAbsolutePath();
    }
}
