// Stand-in for Google Play services' advertising id client (no Play services here): one random
// id for the device, the same on every call, ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import playservices.PlayServicesAvailability;
import playservices.PlayServicesUnavailableException;

public final class AdvertisingIdClient {
    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) throws IOException, PlayServicesUnavailableException {
        int availability = PlayServicesAvailability.instance.getAvailability(context, PlayServicesAvailability.minVersion);
        if (availability != 0) {
            throw new PlayServicesUnavailableException("Google Play services unavailable: " + availability);
        }
        return DEVICE_INFO;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
