// Stand-in for Google Play services' availability check (no Play services here): reads the
// installed com.google.android.gms package from the PackageManager.
package playservices;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayServicesAvailability {
    public static final PlayServicesAvailability instance = new PlayServicesAvailability();
    public static final int minVersion = 12451000;

    // 0: installed at minVersion or newer; 1: missing; 2: older
    public int getAvailability(Context context, int minVersion) {
        try {
            int version = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
            return version >= minVersion ? 0 : 2;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
