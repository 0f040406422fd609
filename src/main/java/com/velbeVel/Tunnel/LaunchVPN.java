package com.velbeVel.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Starts the OpenVPN service with the profile named by the extra, once the user has consented to
 * a VPN where Android asks for it, then finishes. An unknown profile starts nothing.
 */
public class LaunchVPN extends Activity {

    /**
     * Senders must put the profile's UUID under exactly this key, or nothing starts.
     */
    public static final String EXTRA_KEY = "com.sample.client.shortcutProfileUUID";
    /**
     * The same request code is sent with the consent request and matched when the result comes
     * back.
     */
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (mSelectedProfile == null) {
            finish();
            return;
        }
        // prepare() returns null when consent was already given. The result path then runs at
        // once, as if approved.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal starts nothing, but the activity still finishes.
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVPNService.class);
            // The service receives the profile's UUID as a string and looks the profile up itself.
            intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, mSelectedProfile.getUUID().toString());
            startService(intent);
        }
        finish();
    }
}
