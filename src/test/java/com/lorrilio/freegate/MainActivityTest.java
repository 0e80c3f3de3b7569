/*
 * Robolectric tests of MainActivity against a fresh AccountServer stub on a free local port, which
 * is started before each test and stopped after it. Each test opens the screen through
 * Host.launch, clicks rows or presses the button, and lets Host.settle run the looper and the
 * CharonVpnService starts until a condition holds, while the VpnStateService stub moves the tunnel
 * state. follow records the button title at every state change, so tests check the whole sequence
 * of titles as well as the end state. Other tests cover the server-list cache, the activation
 * headers, the ad stubs' log lines, UTC parsing and decryption failures.
 */
package com.lorrilio.freegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.lorrilio.freegate.hat.HatVPNService;
import com.lorrilio.freegate.util.AESUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.State;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Port 0 gives each test a new free port and an empty activations list.
     */
    private AccountServer server;
    private MainActivity activity;
    /** The button's title after each state change the service reports. */
    private final List<String> titles = new ArrayList<>();

    @Before
    public void startAccountServer() throws Exception {
        server = new AccountServer(0, "stubs/accountserver/servers.json");
    }

    @After
    public void stopAccountServer() {
        server.stop();
    }

    private void open(String accountServer) throws Exception {
        activity = Host.launch(accountServer);
        // Waits until the activity has a VPN state and the fetched rows are drawn. A second call
        // builds a new activity in place of the first.
        assertTrue(Host.settle(10000, () -> activity.last_state != null && rows().getChildCount() > 0));
    }

    private ListView rows() {
        return Host.serverList(activity);
    }

    private View row(int position) {
        return rows().getChildAt(position);
    }

    private String title() {
        return Host.title(activity);
    }

    private int buttonColor() {
        // Reads the background color of bgView as its default color, which is compared with
        // R.color values.
        return ((GradientDrawable) activity.findViewById(R.id.bgView).getBackground()).getColor().getDefaultColor();
    }

    private boolean checked(int position) {
        return Host.checked(row(position));
    }

    private void press() {
        activity.findViewById(R.id.connect_button_id).performClick();
    }

    /** Records the button's title on each change; presses again while the tunnel is on its way. */
    private void follow(final boolean pressWhileTransitioning) {
        Host.vpn.registerListener(new VpnStateService.VpnStateListener() {
            @Override
            public void stateChanged() {
                // Listeners run in the order they were registered, and this one is added after
                // open. So any listener the activity registered earlier has already run when the
                // title is read.
                titles.add(title());
                State state = Host.vpn.getState();
                if (pressWhileTransitioning && (state == State.CONNECTING || state == State.DISCONNECTING)) {
                    // This second press, made mid-transition, is one that
                    // pressesWhileConnectingOrDisconnectingDoNothing expects to be ignored.
                    press();
                }
            }
        });
    }

    private void connect(boolean pressWhileTransitioning) throws Exception {
        open(server.address());
        follow(pressWhileTransitioning);
        press();
        // The press starts the activation and then the profile, and settle runs the
        // CharonVpnService start that moves the stub to CONNECTED.
        assertTrue(Host.settle(10000, () -> Host.vpn.getState() == State.CONNECTED));
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void opensMainScreenWithTheConnectButton() throws Exception {
        open(server.address());
        assertSame(activity, MainActivity.getInstance());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadActivityViewId).getVisibility());
        assertEquals(string(R.string.connect_vpn), title());
        assertEquals(color(R.color.disconnected), buttonColor());
    }

    @Test
    public void showsTheFetchedServersWithFlagsAndKeepsThem() throws Exception {
        open(server.address());
        // The nested entry counts by its first element; the short and the "null" addresses are dropped.
        String[] names = {"英国 伦敦", "美国 洛杉矶", "日本 东京", "香港", "荷兰 阿姆斯特丹"};
        int[] flags = {R.drawable.flag_gb, R.drawable.flag_us, R.drawable.flag_jp, R.drawable.flag_cn, R.drawable.flag_nl};
        assertEquals(names.length, rows().getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], Host.name(row(i)));
            assertEquals(flags[i], Host.flag(row(i)));
            assertEquals(i == 0, checked(i));
        }
        // and the list is cached for the next start
        assertEquals(names.length, new HatVPNService(activity, null).serverCount());
        // and a start whose fetch the account server answers with an error keeps them
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Status 500 with a length of -1 sends no body, so this fetch fails.
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // A fixed wait is used because nothing on screen changes to wait for. The count is then
        // read from the new activity's service.
        activity = Host.launch("127.0.0.1:" + failing.getAddress().getPort());
        Host.settle(1000, () -> false);
        failing.stop(0);
        assertEquals(names.length, activity.hatVPNAccountService.serverCount());
    }

    @Test
    public void pickedServerStaysCheckedOnTheNextLaunch() throws Exception {
        open(server.address());
        // Arguments are view, position and id, so this picks the third row.
        rows().performItemClick(row(2), 2, 2);
        assertTrue(checked(2));
        assertTrue(!checked(0));
        // The new activity can only show row 2 checked if the pick was stored.
        open(server.address());
        assertTrue(checked(2));
        assertTrue(!checked(0));
    }

    @Test
    public void connectActivatesTheAccountAndHandsTheProfileToTheVpnService() throws Exception {
        connect(false);
        String uuid = HatVPNService.md5(Host.ANDROID_ID);
        assertEquals(1, server.activations.size());
        assertEquals(uuid, server.activations.get(0)[0]);
        // The time header holds Unix seconds and must be within a minute of now.
        assertTrue(Math.abs(Long.parseLong(server.activations.get(0)[1]) - System.currentTimeMillis() / 1000) < 60);
        Bundle profile = Host.startedProfiles.get(0).getExtras();
        // Row 0 is checked by default, so the profile holds the first server's values.
        assertEquals("127.0.0.11", profile.getString("gateway"));
        assertEquals("london.vpn.test", profile.getString("remote_id"));
        assertEquals("client", profile.getString("local_id"));
        assertEquals("secret-11", profile.getString("SharedSecret"));
        assertEquals(uuid, profile.getString("username"));
        assertEquals(uuid.substring(0, 20), profile.getString("password"));
        // The stub posts exactly two changes for a complete profile, CONNECTING then CONNECTED, so
        // exactly two titles are recorded.
        assertEquals(Arrays.asList(string(R.string.connecting), string(R.string.disconnect_vpn)), titles);
        assertEquals(color(R.color.connected), buttonColor());
    }

    @Test
    public void disconnectReturnsToTheConnectButton() throws Exception {
        connect(false);
        titles.clear();
        press();
        assertTrue(Host.settle(10000, () -> Host.vpn.getState() == State.DISABLED));
        assertEquals(Arrays.asList(string(R.string.disconnecting), string(R.string.connect_vpn)), titles);
        assertEquals(color(R.color.disconnected), buttonColor());
        // The stub's disconnect stops CharonVpnService, and that stop is what is found here.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void aClosedScreenLeavesTheVpnService() throws Exception {
        connect(false);
        Host.screen.destroy();
        // Destroying the screen released its one binding to VpnStateService.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Host.vpn.disconnect();
        assertTrue(Host.settle(10000, () -> Host.vpn.getState() == State.DISABLED));
        // The title still reads as connected because the destroyed activity no longer reacts to
        // state changes.
        assertEquals(string(R.string.disconnect_vpn), title());
    }

    @Test
    public void pressesWhileConnectingOrDisconnectingDoNothing() throws Exception {
        connect(true);
        // The follow presses happened during CONNECTING, and the tunnel still reached CONNECTED.
        // This press disconnects, and the follow press during DISCONNECTING comes next.
        press();
        assertTrue(Host.settle(10000, () -> Host.vpn.getState() == State.DISABLED));
        // An extra half second lets any late effect of the ignored presses show up before
        // counting.
        Host.settle(500, () -> false);
        assertEquals(1, server.activations.size());
        assertEquals(1, Host.startedProfiles.size());
        assertEquals(State.DISABLED, Host.vpn.getState());
    }

    @Test
    public void vpnErrorDisconnects() throws Exception {
        open(server.address());
        rows().performItemClick(row(4), 4, 4);
        follow(false);
        press();
        // Four titles are the two changes the stub posts for the connect and the two for the
        // disconnect that follows. Ending DISABLED with NO_ERROR shows the activity disconnected
        // after the connect.
        assertTrue(Host.settle(10000, () -> titles.size() == 4));
        assertEquals(State.DISABLED, Host.vpn.getState());
        assertEquals(VpnStateService.ErrorState.NO_ERROR, Host.vpn.getErrorState());
        assertEquals(string(R.string.connect_vpn), title());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void activationWithoutTheAccountServerShowsTheDialog() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The socket was closed, so connections to its port are refused.
        activity = Host.launch("127.0.0.1:" + closed.getLocalPort());
        press();
        assertTrue(Host.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("连接/断开", dialog.getTitle().toString());
        assertEquals("功能暂未实现", dialog.getMessage().toString());
        // When activation fails, no profile reaches the VPN service.
        assertTrue(Host.startedProfiles.isEmpty());
    }

    @Test
    public void interstitialShowsBeforeTheAccountIsActivated() throws Exception {
        open(server.address());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // The RewardedVideoAd stub reports its load at once, and the activity logs that under the
        // tag that logged() searches.
        assertTrue(logged("onRewardedVideoAdLoaded"));
        assertTrue(!logged("插页广告：onAdClosed"));
        press();
        // The InterstitialAd stub's show() uses the ad up and closes it at once, and only then
        // does activation reach the server.
        assertTrue(logged("插页广告已被使用过"));
        assertTrue(Host.settle(10000, () -> server.activations.size() == 1));
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("-------")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void utcTimesReadTheSameInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Shanghai is UTC+8, so parsing the time as local time would give 1000 - 28800000 =
        // -28799000 instead of 1000.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals(1000, HatVPNService.utctounixtime("1970-01-01T00:00:01.000Z"));
        } finally {
            // Restores the default zone so later tests in the same JVM are not affected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void decryptAnswersNullForTextThatIsNotItsCipherText() {
        // '!' and the space are not Base64, so decoding throws and the catch returns null.
        assertNull(AESUtil.decrypt("not base64 !"));
        // This string is well-formed Base64, so the null must come from the cipher step.
        assertNull(AESUtil.decrypt("bm90IGNpcGhlciB0ZXh0IGF0IGFsbA=="));
    }
}
