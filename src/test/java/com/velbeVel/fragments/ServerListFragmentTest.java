/*
 * Drives the server list on a ConnectActivity hosted by Robolectric and checks what the user sees
 * and what gets started. Each test seeds a stored provisioning response and starts the app through
 * AppHost. It then taps row views by position, or calls fragment methods directly. Results are
 * read from the status line, toasts, the saved OpenVPN profile, the service's management object
 * and real sockets. Worker tasks run inline unless a test swaps the executor, and every test stops
 * any tunnel the fragment left listening.
 */
package com.velbeVel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.fix_vpn.R;
import com.sun.net.httpserver.HttpServer;
import com.velbeVel.AppHost;
import com.velbeVel.NewDashboard.ConnectActivity;
import com.velbeVel.Provisioning.Information;
import com.velbeVel.Provisioning.ServerDetails;
import com.velbeVel.Tunnel.Constants;
import com.velbeVel.utilities.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectActivity activity;
    private ServerListFragment fragment;

    @Before
    public void runWorkersInline() {
        // Runs each AsyncTask's background part on the thread that executes it, so a tap's worker
        // has finished by the time performClick returns. Its onPostExecute still waits for the
        // main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopTunnel() {
        // Removes the log interceptor set by the test that holds the worker, so later tests' log
        // lines pass freely.
        ShadowLog.stream = null;
        // Stops the tunnel only if one was started. stop waits for the accept thread, so the
        // listen port is free before the next test.
        if (fragment != null && fragment.tp != null) {
            fragment.tp.stop();
        }
    }

    /**
     * Builds one server object in the response's JSON shape. Every server gets the same two SNI
     * names and the same certificate text, and the name is inserted unescaped, so it must not
     * contain a quote.
     */
    private static String server(String name, String ip, int port, int protocol) {
        return "{\"name\":\"" + name + "\",\"ip\":\"" + ip + "\",\"port\":" + port + ",\"protocol\":" + protocol
                + ",\"sni\":[\"front.example\",\"other.example\"],\"certificate\":\"CA\"}";
    }

    private void start(String... servers) throws Exception {
        // With no servers given, nothing is stored, and a fresh Robolectric application has no
        // stored response.
        if (servers.length > 0) {
            Information.storeServerConfig(app, "{\"servers\":[" + String.join(",", servers) + "]}");
        }
        // The response is stored before AppHost.start because the tests expect the list drawn at
        // start to show it.
        activity = AppHost.start();
        fragment = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);
    }

    private View row(int position, int id) {
        // Reads a view from the row at a position among the RecyclerView's laid-out children. Rows
        // that do not fit on screen are not children.
        return ((RecyclerView) activity.findViewById(R.id.list_view_server_list)).getChildAt(position).findViewById(id);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    private void allowConnections() {
        // Sets validity_end in the vpn_prefs file to 3600000 ms (one hour) past now, so
        // PrefManager.isValidityExpired returns false and connect taps go ahead.
        app.getSharedPreferences("vpn_prefs", 0).edit().putLong("validity_end", System.currentTimeMillis() + 3600000).commit();
    }

    private static VpnProfile profile() {
        // The profile saved under Constants.VPN_PROFILE_NAME shows where OpenVPN is sent: its
        // server name and port are either the server's own or those of the local tunnel.
        return ProfileManager.getInstance(RuntimeEnvironment.getApplication()).getProfileByName(Constants.VPN_PROFILE_NAME);
    }

    @Test
    public void startsOnEmptyServerList() throws Exception {
        start();
        // With no stored response, the no-server text shows and the status line says no server is
        // connected.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_server_text).getVisibility());
        assertEquals("You are not connected to any server", status());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void rowsShowNamePositionAndLogoPickedByName() throws Exception {
        // The 800dp screen height leaves room for all five rows to be laid out, which row() needs.
        start(server("Etisalat Wifi", "127.0.0.2", 1, 5), server("Eti du", "127.0.0.2", 1, 5),
                server("Dubai Wifi", "127.0.0.2", 1, 5), server("du", "127.0.0.2", 1, 5), server("Frankfurt", "127.0.0.2", 1, 5));
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        // Expected logos in row order. The first four names each pick their own drawable, and a
        // name that matches none of them gets the default flag.
        int[] logos = {R.drawable.etisalat_wifi, R.drawable.etisalat, R.drawable.du_wifi, R.drawable.du, R.drawable.default_flag};
        for (int i = 0; i < logos.length; i++) {
            // Position text counts from zero.
            assertEquals(String.valueOf(i), ((TextView) row(i, R.id.position_text)).getText().toString());
            assertEquals(logos[i], shadowOf(((ImageView) row(i, R.id.server_logo)).getDrawable()).getCreatedFromResId());
        }
        assertEquals("Frankfurt", ((TextView) row(4, R.id.tv_server_name)).getText().toString());
    }

    @Test
    public void tappingRowSelectsItAndTappingAgainClearsIt() throws Exception {
        start(server("du", "127.0.0.2", 1, 5), server("Frankfurt", "127.0.0.2", 1, 5));
        row(1, R.id.clickable_row).performClick();
        // A tap toggles isSelected on the clicked server, and a second tap clears it again.
        assertTrue(fragment.serversDetailList.get(1).isSelected);
        row(1, R.id.clickable_row).performClick();
        assertFalse(fragment.serversDetailList.get(1).isSelected);

        row(0, R.id.clickable_row).performClick();
        // A completed connection clears the selection: the selected server's flag goes false and
        // selectedPosition returns to -1.
        fragment.connectionConnected();
        assertFalse(fragment.serversDetailList.get(0).isSelected);
        assertEquals(-1, fragment.selectedPosition);
    }

    @Test
    public void trafficShowsTotalsAndStartsSessionTimeOnConnectingRow() throws Exception {
        start(server("du", "127.0.0.2", 1, 5), server("Frankfurt", "127.0.0.2", 1, 5));
        allowConnections();
        row(0, R.id.connect_layout).performClick();
        // Runs the main-thread work posted by the tap, including anything delayed by up to 300 ms
        // of looper time, before any traffic arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        fragment.receiveTraffic("12 MB", "3 MB", "1 kB/s", "2 kB/s");
        AppHost.idle();
        assertEquals("12 MB", ((TextView) row(0, R.id.download_speed_text)).getText().toString());
        assertEquals("3 MB", ((TextView) row(0, R.id.upload_speed_text)).getText().toString());
        // Reads the view's private mStarted field by reflection to check that the session timer
        // was started on the connecting row.
        assertTrue((Boolean) ReflectionHelpers.getField(row(0, R.id.session_time_text), "mStarted"));
        // An update with empty or null totals is expected to leave the shown totals as they were.
        fragment.receiveTraffic("", null, "", "");
        AppHost.idle();
        assertEquals("12 MB", ((TextView) row(0, R.id.download_speed_text)).getText().toString());
        assertEquals("3 MB", ((TextView) row(0, R.id.upload_speed_text)).getText().toString());
    }

    @Test
    public void statBroadcastRedrawsRowsWithStoredServerAsConnected() throws Exception {
        start(server("du", "127.0.0.2", 1, 5), server("Frankfurt", "127.0.0.2", 1, 5));
        PrefManager prefs = new PrefManager(app);
        // The name is stored in a different case from the row's name, du. The assertions expect
        // that row, and only that row, to be redrawn as connected.
        prefs.setConnectionWithServer("DU");
        prefs.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTED);
        ((Switch) row(0, R.id.connect_disconnect_switch)).setChecked(true);
        ((Switch) row(1, R.id.connect_disconnect_switch)).setChecked(true);
        // Both switches were forced on beforehand, so the redraw triggered by the broadcast must
        // turn row 1's switch off.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("VPN_STAT"));
        AppHost.idle();
        assertTrue(((Switch) row(0, R.id.connect_disconnect_switch)).isChecked());
        assertFalse(((Switch) row(1, R.id.connect_disconnect_switch)).isChecked());
    }

    @Test
    public void pullToRefreshFillsListFromProvisioningServer() throws Exception {
        start();
        // The server listens on the loopback address at the port taken from the app's provisioning
        // URL, so that URL needs an explicit port for the activity's request to reach it.
        int port = URI.create(activity.getString(R.string.provisioning_url)).getPort();
        HttpServer provisioning = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = ("{\"servers\":[" + server("du", "127.0.0.2", 1, 5) + "," + server("Frankfurt", "127.0.0.2", 1, 6) + "]}").getBytes();
        // Answers every path with status 200, the exact body length and a two-server response.
        provisioning.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        provisioning.start();
        try {
            ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
            fragment.onRefresh();
            // The request has already finished inline; idling runs onPostExecute, which redraws
            // the list from storage.
            AppHost.idle();
        } finally {
            // Stopped in finally so a failing step does not leave the port bound for later tests.
            provisioning.stop(0);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
        assertEquals("Frankfurt", ((TextView) row(1, R.id.tv_server_name)).getText().toString());
        // The refresh spinner is expected to stop once the response has been handled.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void failedRefreshKeepsListAndSaysSo() throws Exception {
        start(server("du", "127.0.0.2", 1, 5));
        ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).setRefreshing(true);
        // This test starts no server on the provisioning port, so the request fails. The old list
        // must stay, and the status line must report the failure.
        fragment.onRefresh();
        AppHost.idle();
        assertEquals("Could not refresh the server list", status());
        assertEquals("du", ((TextView) row(0, R.id.tv_server_name)).getText().toString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void connectTapNeedsValidityThenStartsDirectProfile() throws Exception {
        start(server("du", "127.0.0.2", 1194, 6));
        row(0, R.id.connect_layout).performClick();
        // No validity is stored, so it reads as expired: the tap only shows a toast and creates no
        // worker.
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());
        assertNull(fragment.workerAsyncTask);

        allowConnections();
        row(0, R.id.connect_layout).performClick();
        assertEquals(View.VISIBLE, row(0, R.id.disconnect_layout).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.connection_status_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Connecting to du...", status());
        // With protocol 6, the profile is expected to point straight at the server's address and
        // port.
        assertEquals("127.0.0.2", profile().mServerName);
        assertEquals("1194", profile().mServerPort);
        // Runs LaunchVPN with consent given and hands its start intent to the service. That intent
        // must carry the saved profile's UUID.
        Intent start = AppHost.launchVpn();
        assertEquals(profile().getUUID().toString(), start.getStringExtra("de.blinkt.openvpn.profileUUID"));
        // A non-null management object on the service is taken as the sign that the VPN started.
        assertNotNull(AppHost.service.getManagement());
    }

    @Test
    public void tunnelRelaysOverTlsWithFirstSni() throws Exception {
        // Loads a key and certificate from a PKCS12 test resource so the test can act as the TLS
        // server end.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/tls.p12"), "secret123".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret123".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port for the server end.
        try (ServerSocket vpnServer = new ServerSocket(0)) {
            start();
            fragment.startConnection(new ServerDetails("Tunnel", "127.0.0.1", vpnServer.getLocalPort(), 1,
                    new ArrayList<>(Arrays.asList("front.example", "other.example")), "CA"));
            assertEquals("127.0.0.1", profile().mServerName);
            int localPort = Integer.parseInt(profile().mServerPort);
            assertTrue(localPort >= 1196 && localPort <= 1214);
            AppHost.launchVpn();
            assertNotNull(AppHost.service.getManagement());

            // The first connection's ClientHello names the first SNI; the second is served as TLS.
            try (Socket openVpn = new Socket("127.0.0.1", localPort); Socket accepted = vpnServer.accept()) {
                byte[] hello = new byte[4096];
                // Reads only the first bytes on the raw connection, the ClientHello, where the SNI
                // name travels in plain text. ISO-8859-1 maps each byte to one char, so the search
                // works on binary data.
                assertTrue(new String(hello, 0, accepted.getInputStream().read(hello), "ISO-8859-1").contains("front.example"));
            }
            try (Socket openVpn = new Socket("127.0.0.1", localPort);
                 SSLSocket relayed = (SSLSocket) tls.getSocketFactory().createSocket(vpnServer.accept(), null, 0, true)) {
                // Wraps the accepted socket as the server side of TLS, so the tunnel's handshake
                // completes and bytes can be checked in both directions.
                relayed.setUseClientMode(false);
                openVpn.getOutputStream().write("hello".getBytes());
                // readNBytes blocks until all five bytes have passed through the tunnel.
                assertEquals("hello", new String(relayed.getInputStream().readNBytes(5)));
                relayed.getOutputStream().write("world".getBytes());
                assertEquals("world", new String(openVpn.getInputStream().readNBytes(5)));
            }
        }
    }

    @Test
    public void quickConnectPicksListedServerOrSaysListIsEmpty() throws Exception {
        start();
        // With nothing stored, a quick connect only shows a toast.
        fragment.startQuickConnection();
        assertEquals("Server list is empty", ShadowToast.getTextOfLatestToast());

        Information.storeServerConfig(app, "{\"servers\":[" + server("du", "127.0.0.2", 1190, 5) + "]}");
        // Storing a response does not redraw the list by itself; gotProvisiongResponse reloads it
        // from storage before the next quick connect.
        fragment.gotProvisiongResponse();
        AppHost.idle();
        fragment.startQuickConnection();
        assertEquals("Connecting to du...", status());
        // The profile keeps the server's own port, 1190, so a protocol 5 server is connected to
        // directly.
        assertEquals("1190", profile().mServerPort);
    }

    @Test
    public void disconnectTapStopsVpnAndTunnel() throws Exception {
        start(server("Tunnel", "127.0.0.1", 1, 1));
        allowConnections();
        row(0, R.id.connect_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHost.launchVpn();
        // The tunnel's local port is read from the profile so the test can later check that
        // nothing listens on it.
        int localPort = Integer.parseInt(profile().mServerPort);

        row(0, R.id.disconnect_layout).performClick();
        // The status change and the VPN stop are both expected on the tap itself, before any
        // delayed work runs.
        assertEquals("Disconnecting...", status());
        assertNull(AppHost.service.getManagement());
        assertRefused(localPort);
        // Within two seconds of looper time, the status is expected to return to not connected and
        // the row to show its connect control again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("You are not connected to any server", status());
        assertEquals(View.VISIBLE, row(0, R.id.connect_layout).getVisibility());
    }

    @Test
    public void disconnectWhileWorkerSetsUpStartsNoTunnelOrVpn() throws Exception {
        // running tells the test the worker reached its start log line; resume holds the worker
        // there until the disconnect tap is done.
        Semaphore running = new Semaphore(0), resume = new Semaphore(0);
        Thread[] worker = new Thread[1];
        // Each task gets its own thread, kept in worker[0] so the test can join it.
        ShadowPausedAsyncTask.overrideExecutor(task -> (worker[0] = new Thread(task)).start());
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // The worker's start log line is printed on the worker thread, so blocking here
                // pauses the worker at that point.
                if (line.contains("Thread Start Running")) {
                    running.release();
                    resume.acquireUninterruptibly();
                }
            }
        };
        start(server("Tunnel", "127.0.0.1", 1, 1));
        allowConnections();
        row(0, R.id.connect_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        running.acquire();
        // The disconnect lands while the worker is held. After it resumes, the fragment must keep
        // no tunnel, and no activity such as LaunchVPN may be started.
        row(0, R.id.disconnect_layout).performClick();
        resume.release();
        // Joining ensures the worker has finished before the assertions read tp.
        worker[0].join();
        assertNull(fragment.tp);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void destroyingFragmentStopsVpnTunnelAndUnbinds() throws Exception {
        start();
        fragment.startConnection(new ServerDetails("Tunnel", "127.0.0.1", 1, 1, new ArrayList<>(Arrays.asList("front.example")), "CA"));
        AppHost.launchVpn();
        int localPort = Integer.parseInt(profile().mServerPort);

        // commitNow removes the fragment at once, so its teardown runs before the assertions.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertNull(AppHost.service.getManagement());
        assertRefused(localPort);
        // Exactly one service connection is expected to have been unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Passes only when the connection is refused; any accepted connection fails with an
     * AssertionError naming the port.
     */
    private static void assertRefused(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            throw new AssertionError("the tunnel still listens on " + port);
        } catch (ConnectException expected) {
        }
    }
}
