/*
 * STAND-IN for Google's advertising-id client (an ad service that no reachable registry serves).
 * There are no Play services here, so it answers as a device with ad tracking limited does: the
 * all-zero id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {}

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info("00000000-0000-0000-0000-000000000000");
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
