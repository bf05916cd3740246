package com.ixretec.posterwall.tv;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DevicePolicyManager devices = context.getSystemService(DevicePolicyManager.class);
        boolean deviceOwner = devices != null && devices.isDeviceOwnerApp(context.getPackageName());
        boolean enabled = context.getSharedPreferences("player", Context.MODE_PRIVATE)
                .getBoolean("auto_start", false);
        if (BootPolicy.canLaunch(enabled, Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()),
                Build.VERSION.SDK_INT, Settings.canDrawOverlays(context), deviceOwner)) {
            context.startActivity(new Intent(context, PlayerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
