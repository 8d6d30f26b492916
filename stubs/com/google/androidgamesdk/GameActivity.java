// Stand-in for androidx.games:games-activity's GameActivity, which only Google's own repository
// serves. It is a plain Activity that, like the real one, loads the app's native library on create.
package com.google.androidgamesdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GameActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manifest's android.app.lib_name meta-data names the library; "main" when absent.
        String lib = "main";
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),
                PackageManager.GET_META_DATA);
            if (info.metaData != null) lib = info.metaData.getString("android.app.lib_name", lib);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // This stub only loads the library; the real GameActivity also starts the library's native
        // code and its surface.
        System.loadLibrary(lib);
    }
}
