package com.ixretec.posterwall.tv;

import android.os.Build;

final class BootPolicy {
    private BootPolicy() {}

    /**
     * From Android 10 (API 29) an app may start an activity from the background only when it can
     * draw overlays or is the device owner.
     */
    static boolean canLaunch(boolean enabled, boolean bootCompleted, int sdk,
            boolean overlayAllowed, boolean deviceOwner) {
        return enabled && bootCompleted && (sdk < Build.VERSION_CODES.Q || overlayAllowed || deviceOwner);
    }
}
