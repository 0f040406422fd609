package com.velbeVel.NewDashboard;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.app.fix_vpn.R;
import com.velbeVel.Provisioning.Information;
import com.velbeVel.fragments.ServerListFragment;
import com.velbeVel.utilities.StatusManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import opt.log.OmLogger;

/**
 * The launcher screen: the server list and a status line under the action bar.
 */
public class ConnectActivity extends FragmentActivity implements StatusManager {

    /**
     * PrefManager stores these by name(). Renaming a constant makes a value stored under the old
     * name fail to read.
     */
    public enum VPN_CONNECTION_STATE {
        CONNECTED, CONNECTING, NOT_CONNECTED
    }

    public static int networkStatus;

    /** True while the screen is free to start a connection on any row. */
    public boolean isConnected = true;

    private TextView statusText;
    private ServerListFragment serverListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        statusText = findViewById(R.id.status_text);
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.server_list_fragment);
    }

    @Override
    public void onStatusChanged(String status) {
        // This touches a view, so it must run on the UI thread. onPostExecute runs there.
        statusText.setText(status);
    }

    /** Tells the user a connection to the server is starting; the count is not shown. */
    public void connecting(String serverName, int attempt) {
        onStatusChanged("Connecting to " + serverName + "...");
    }

    /** Tells the user the connection is down; the flag is not read here. */
    public void disConencted(boolean reconnecting) {
        onStatusChanged("Disconnected");
    }

    /**
     * Asks the provisioning server for the server list off the UI thread and stores the answer.
     * The list is then redrawn from what is stored, so a failed request keeps the old one.
     */
    public void sendProvisiningRequest() {
        final String address = getString(R.string.provisioning_url);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // Each stage gives up after 10 s, so a silent server ends the request instead
                    // of hanging the task.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        // The "\\A" delimiter makes next() return the whole body as one token. An
                        // empty body throws NoSuchElementException, and an unparsable one throws
                        // from storeServerConfig. Both fall into the catch below.
                        Information.storeServerConfig(ConnectActivity.this, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                    return null;
                } catch (Exception e) {
                    // The exception is returned rather than thrown, so it reaches onPostExecute
                    // and is reported on the UI thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (error != null) {
                    OmLogger.logger.info("Provisioning", "Request failed: " + error);
                    onStatusChanged("Could not refresh the server list");
                }
                // This is reached after a failure too, so the fragment hears the end of every
                // request and redraws from the stored list.
                serverListFragment.gotProvisiongResponse();
            }
        }.execute();
    }
}
