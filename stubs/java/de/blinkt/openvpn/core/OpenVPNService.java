/*
 * Stand-in for the OpenVPN engine's service, written for this app because no registry serves the
 * engine, whose native code drives a VPN device: started with a profile, it holds it as the
 * running VPN until stopVPN; no device is opened and no packet is sent.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private final IBinder mBinder = new LocalBinder();
    private VpnProfile mRunningProfile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            mRunningProfile = profile;
        }
        return START_NOT_STICKY;
    }

    /** This service while a VPN runs, null while none does. */
    public OpenVPNService getManagement() {
        // The engine returns a management interface here; this stub returns itself, with no tunnel
        // behind it.
        return mRunningProfile == null ? null : this;
    }

    public void stopVPN(boolean replaceConnection) {
        mRunningProfile = null;
        stopSelf();
    }
}
