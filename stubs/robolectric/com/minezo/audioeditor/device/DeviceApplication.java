// Stand-in for the device under Robolectric: the Application of every Robolectric run
// (robolectric.properties, application=) feeds Robolectric's media, MediaStore and codec fakes
// before the app starts; the microphone is ShadowMicrophone (robolectric.properties, shadows=).
// The local cloud servers (localcloud.LocalCloud) store into a fresh folder of the run's temp directory.
package com.minezo.audioeditor.device;

import android.app.Application;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeviceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MediaFiles.install();
        AacEncoder.install();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        System.setProperty("localcloud.dir", RuntimeEnvironment.getTempDirectory().create("localcloud").toString());
    }
}
