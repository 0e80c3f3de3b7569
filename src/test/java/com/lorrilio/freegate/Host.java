/*
 * Static helpers that the tests and the launcher share. launch stores a device id and the
 * account-server address, creates a single VpnStateService and registers its binder for that
 * service's intent, then builds and sets up MainActivity. settle then turns the main looper and
 * runs any CharonVpnService starts until a condition holds. launch sets the static fields vpn,
 * screen and startedProfiles, so it must run before settle or before anything reads them, and each
 * later launch replaces them. The small readers at the end pick the button title and row contents
 * out of the views by id.
 */
package com.lorrilio.freegate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a phone does and Robolectric does not: a device ANDROID_ID, VpnStateService
 * bound for the activity, VPN consent granted, started CharonVpnService intents run, and the main looper turned.
 */
final class Host {
    /**
     * Written into Settings.Secure by launch; tests get the expected account uuid by hashing this
     * value with HatVPNService.md5.
     */
    static final String ANDROID_ID = "9774d56d682e549c";
    static VpnStateService vpn;
    static ActivityController<MainActivity> screen;
    /**
     * Holds one intent for each CharonVpnService start that settle has run, in order, so the last
     * entry is the latest profile.
     */
    static final List<Intent> startedProfiles = new ArrayList<>();

    /** Opens MainActivity as the launcher does, with the app pointed at the account server. */
    static MainActivity launch(String accountServer) {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared on each launch so that counts and get(0) refer only to this launch's starts.
        startedProfiles.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // apply() updates the in-memory preferences at once, so the activity built below can read
        // the address before the disk write ends.
        app.getSharedPreferences("MyPreferences", 0).edit().putString("radius_server", accountServer).apply();
        ShadowVpnService.setPrepareResult(null); // the user has granted VPN consent before
        // Created before the activity exists so that the activity binds to this same instance,
        // which the tests read through vpn.
        vpn = Robolectric.buildService(VpnStateService.class).create().get();
        Intent intent = new Intent(app, VpnStateService.class);
        // Any bindService with an intent equal to this one is now answered with this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, VpnStateService.class), vpn.onBind(intent));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /** Runs the main looper and started services until done answers true or millis have passed. */
    static boolean settle(long millis, BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // At most one started service is taken per pass. done is only checked on a pass that
            // found no CharonVpnService start, so every pending start runs before settle can
            // return true.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                startedProfiles.add(started);
                // onStartCommand takes the profile from the intent extras and binds
                // VpnStateService to connect with it.
                Robolectric.buildService(CharonVpnService.class, started).create().startCommand(0, 1);
            } else if (done.getAsBoolean()) {
                return true;
            } else {
                // Leaves time for other threads to post work back to the main looper before the
                // next pass.
                Thread.sleep(20);
            }
        }
        // Returns false on timeout. A caller that passes () -> false always waits the full time
        // and gets false.
        return false;
    }

    static ListView serverList(MainActivity activity) {
        return activity.findViewById(R.id.servers_list_viewId);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.button_title_textview)).getText().toString();
    }

    static String name(View row) {
        return ((TextView) row.findViewById(R.id.title_server_in_cell)).getText().toString();
    }

    static int flag(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image_icon_in_cell)).getDrawable()).getCreatedFromResId();
    }

    static boolean checked(View row) {
        // Only VISIBLE counts as checked; INVISIBLE and GONE both read as unchecked.
        return row.findViewById(R.id.checkmark_server_in_cell).getVisibility() == View.VISIBLE;
    }
}
