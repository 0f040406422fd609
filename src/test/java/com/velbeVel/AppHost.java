package com.velbeVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velbeVel.NewDashboard.ConnectActivity;
import com.velbeVel.Tunnel.LaunchVPN;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Android's part under Robolectric, the app's host here: what the system would create and start.
 */
public final class AppHost {

    /**
     * Static, so tests reach the same service the activity binds to. Each start() replaces it.
     */
    public static OpenVPNService service;

    /**
     * Robolectric creates no bound service: bindService gets the binder of a real OpenVPNService.
     * Robolectric records each bind as a start too; those records are cleared.
     */
    public static ConnectActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(OpenVPNService.class);
        // The binder is registered before the activity is built, so a bind made during setup gets
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(null));
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Runs the work posted to the main looper during setup.
        idle();
        // After this, getNextStartedService() returns only starts made later, such as the one in
        // launchVpn().
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * Runs the LaunchVPN the app started, the user consents to the VPN it asks for, and the service
     * gets the start that follows.
     */
    public static Intent launchVpn() {
        Application app = RuntimeEnvironment.getApplication();
        // The next started activity must be the LaunchVPN intent. It is built and run here.
        ShadowActivity launch = shadowOf(Robolectric.buildActivity(LaunchVPN.class, shadowOf(app).getNextStartedActivity()).setup().get());
        // The consent request LaunchVPN made is answered with RESULT_OK.
        launch.receiveResult(launch.getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not deliver the start to the service, so it is handed over here with
        // start id 1.
        service.onStartCommand(start, 0, 1);
        return start;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
