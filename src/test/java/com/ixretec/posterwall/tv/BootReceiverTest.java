package com.ixretec.posterwall.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensThePlayerOnlyWhenEnabledAndAllowed() {
        assertNull(boot());
        app.getSharedPreferences("player", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_start", true).commit();
        assertNull(boot());

        ShadowSettings.setCanDrawOverlays(true);
        Intent started = boot();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, BootReceiver.class));
        assertTrue(boot() != null);
    }

    @Test
    public void bootPolicyRules() {
        assertFalse(BootPolicy.canLaunch(false, true, 28, true, true));
        assertFalse(BootPolicy.canLaunch(true, false, 28, true, true));
        assertTrue(BootPolicy.canLaunch(true, true, 28, false, false));
        assertFalse(BootPolicy.canLaunch(true, true, 29, false, false));
        assertTrue(BootPolicy.canLaunch(true, true, 29, true, false));
        assertTrue(BootPolicy.canLaunch(true, true, 35, false, true));
    }
}
