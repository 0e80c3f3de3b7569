package com.lorrilio.freegate;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import accountserver.AccountServer;

/**
 * The start command (not a test): starts the account-server stand-in on 127.0.0.1 with
 * stubs/accountserver/servers.json, opens MainActivity as a phone would and prints the screen once
 * it has settled; then carries out -Dactions, a comma-separated list in which a number picks that
 * row and "press" presses the button, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer(0, "stubs/accountserver/servers.json");
        MainActivity activity = Host.launch(server.address());
        Host.settle(3000, () -> false);
        print(activity, "start");
        for (String action : System.getProperty("actions", "").split(",")) {
            if (action.equals("press")) {
                activity.findViewById(R.id.connect_button_id).performClick();
            } else if (!action.isEmpty()) {
                int row = Integer.parseInt(action);
                ListView list = Host.serverList(activity);
                list.performItemClick(list.getChildAt(row), row, row);
            }
            Host.settle(2000, () -> false);
            print(activity, action);
        }
        server.stop();
    }

    private static void print(MainActivity activity, String action) {
        System.out.println("---- screen after " + action);
        ListView list = Host.serverList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println((Host.checked(row) ? " [x] " : " [ ] ") + i + " "
                    + activity.getResources().getResourceEntryName(Host.flag(row)) + " " + Host.name(row));
        }
        boolean spinning = activity.findViewById(R.id.loadActivityViewId).getVisibility() == View.VISIBLE;
        System.out.println("button: " + Host.title(activity)
                + (spinning ? " (spinner)" : "") + ", tunnel " + Host.vpn.getState()
                + (Host.startedProfiles.isEmpty() ? "" : ", last profile to "
                + Host.startedProfiles.get(Host.startedProfiles.size() - 1).getStringExtra("gateway")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
