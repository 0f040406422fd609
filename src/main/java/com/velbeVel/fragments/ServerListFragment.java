/*
 * Lists the servers from the stored provisioning config and connects the device to one of them.
 * Tapping connect on a row calls startConnection, which tears down any earlier session and runs
 * executeTask on an AsyncTask. For most protocols, executeTask starts a local TcpProxy tunnel and
 * builds an OpenVPN profile that points at it; protocols 5 and 6 connect OpenVPN straight to the
 * server. Connection state is shared between fields (selectedPosition, prevSelectedPosition,
 * clickedPos), PrefManager and the host activity's isConnected flag, and most changes end in a
 * full adapter refresh. The host must be a ConnectActivity that also implements StatusManager, and
 * the bound OpenVPNService is used to stop the VPN.
 */
package com.velbeVel.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.fix_vpn.R;
import com.velbeVel.Configuration.ClientConfig;
import com.velbeVel.NewDashboard.ConnectActivity;
import com.velbeVel.Provisioning.Information;
import com.velbeVel.Provisioning.ServerConfig;
import com.velbeVel.Provisioning.ServerDetails;
import com.velbeVel.Tunnel.Config;
import com.velbeVel.Tunnel.Constants;
import com.velbeVel.Tunnel.LaunchVPN;
import com.velbeVel.utilities.CredentialCheck;
import com.velbeVel.utilities.PrefManager;
import com.velbeVel.utilities.StatusManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import velbeVel.hu.blint.ssldroid.TcpProxy;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private String TAG = ServerListFragment.class.getSimpleName();
    /**
     * Rebuilt by each setRecyclerView call, so any reference held elsewhere can point at an older
     * adapter.
     */
    private ServerListAdapterOLD mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView serverListContainer;
    /**
     * Rows come from this list, and the row position is used as an index into it by the click
     * handlers, the selection logic and disconnectConnection.
     */
    ArrayList<ServerDetails> serversDetailList = new ArrayList<>();
    private TextView noServerText;
    /**
     * Row indices, with -1 meaning none. selectedPosition is the row whose selection flag was last
     * toggled, and prevSelectedPosition is the row selected before it.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    public int prevSelectedPosition = -1;
    /**
     * At most one worker is kept; createWorkerAsyncTask cancels the old one before it starts a new
     * one.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    Config config = new Config();
    /**
     * The local tunnel in use, replaced in executeTask and stopped by stopTunnel and
     * disconnectConnection.
     */
    TcpProxy tp;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only while the service is bound; stopVPN depends on it.
     */
    protected OpenVPNService mService;
    PrefManager prefManager;
    boolean mBound = false;
    ConnectActivity activity;
    /**
     * The row whose connect button was tapped, or -1. configureRow shows the disconnect and status
     * views only for this row.
     */
    int clickedPos = -1;
    TextView connection_status_text;

    /**
     * Rebinds every row when a local "VPN_STAT" broadcast arrives. onViewCreated builds mAdapter
     * before onStart registers this receiver, so the adapter is already set when it fires.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is active only while the fragment is started, so status broadcasts sent
        // while it is stopped are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver, new IntentFilter("VPN_STAT"));

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }


    /**
     * Status text sink. It is the host context itself, cast in onAttach.
     */
    StatusManager statusManager ;
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement StatusManager; any other host throws ClassCastException here.
        statusManager = (StatusManager)context;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored as the typed host so row handlers can read and flip its isConnected flag.
        activity = (ConnectActivity) getActivity();

        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // Binding with BIND_AUTO_CREATE creates the service if needed; mConnection fills in
        // mService once the bind completes.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        prefManager = new PrefManager(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_server_list_fragment, container, false);

        return rootView;
    }

    // for finding views, click listeners add here
    private void setEventListner(View rootView) {

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = rootView.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // Binds again with the same connection object, so mService is set even when the view is
        // recreated.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        noServerText = view.findViewById(R.id.no_server_text);

        // Shows the empty text at once from the current list; setRecyclerView repeats this after
        // it reloads the list.
        if (serversDetailList.size() > 0)
            noServerText.setVisibility(View.GONE);
        else
            noServerText.setVisibility(View.VISIBLE);

        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();


    }

    /**
     * Both callbacks run on the main thread. mService stays null until onServiceConnected, and
     * stopVPN catches the failure if it is used before then.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");
        // The VPN and tunnel are stopped before unbinding, because stopVPN still needs mService.
        stopVPN();
        stopTunnel();
        if (mConnection != null) {
            // Nulling the connection afterwards keeps a second onDestroy from unbinding twice.
            getActivity().unbindService(mConnection);
            mConnection = null;
        }


    }



    /**
     * Reloads the servers from the stored ServerConfig and installs a new adapter over them. It
     * also ends the pull-to-refresh spinner.
     */
    public void setRecyclerView() {

        // When this runs on the UI thread, runOnUiThread executes the block at once, so the
        // adapter built below wraps the list the block just chose.
        getActivity().runOnUiThread(new Runnable() {


            public void run() {
                ServerConfig serverConfig = Information.fetchServerConfig(getContext());

                if (serverConfig != null) {

                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // When networkStatus is 1 the list object is copied, so later edits to
                    // serverConfig.servers do not add or remove rows. The ServerDetails objects
                    // are still the same instances. Otherwise the fragment holds the config's own
                    // list.
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> list = new ArrayList<ServerDetails>();
                        for (int i = 0; i < serverConfig.servers.size(); i++) {
                            list.add(serverConfig.servers.get(i));
                        }

                        serversDetailList = list;
                    } else {
                        serversDetailList = serverConfig.servers;
                    }
                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());
                }

                // A null config leaves the previous list in place, and this check uses that list.
                if (serversDetailList.size() > 0)
                    noServerText.setVisibility(View.GONE);
                else
                    noServerText.setVisibility(View.VISIBLE);
            }
        });


        // The adapter keeps a reference to serversDetailList, not a copy, so selection flags set
        // through the fragment's list show up in it.
        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Row adapter. Each bind rebuilds the row's views and click listeners from the fragment's
     * shared state.
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {
        private Context mContext;
        private ArrayList<ServerDetails> list = new ArrayList<ServerDetails>();


        public ServerListAdapterOLD(Context mContext, ArrayList<ServerDetails> list) {
            this.mContext = mContext;
            this.list = list;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ServerDetails details = list.get(position);
            configureRow(holder, details, position);
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return list == null ? 0 : list.size();
        }


        private void configureRow(final MyViewHolder holder, final ServerDetails details, final int position) {
            holder.getTvServerName().setText(details.getName());
            Log.d(TAG, "configureRow: " + details.getName());

            // Shows the adapter position, 0-based, as the row's number.
            holder.getPositionText().setText(Integer.toString(position));

            // The logo is chosen from lower-case substrings tested in order. A name with both
            // "eti" and "du" takes the first branch, and "wifi" picks the second logo of each
            // pair.
            if (details.getName().toLowerCase().contains("eti")){
                holder.serverLogo.setImageDrawable(details.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi)
                        : ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            }
            else if (details.getName().toLowerCase().contains("du")){
                holder.serverLogo.setImageDrawable(details.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi)
                        : ContextCompat.getDrawable(getActivity(), R.drawable.du));
            }
            else {
                holder.serverLogo.setImageDrawable( ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            }



            // Rows other than the clicked one show the connect button. Its alpha shows whether the
            // click guard below lets it start a connection: 1 when activity.isConnected is true,
            // 0.4 otherwise.
            if(clickedPos == position) {
                holder.connectLayout.setVisibility(View.GONE);
                holder.disconnectLayout.setVisibility(View.VISIBLE);
                holder.connectionStatusLayout.setVisibility(View.VISIBLE);
                // receiveTraffic writes to the views of the row that is connecting or connected.
                sessionTime = holder.sessionTime;
                uploadSpeed = holder.uploadSpeed;
                downloadSpeed = holder.downloadSpeed;
            }else{
                if(activity.isConnected){
                    holder.connectLayout.setAlpha(1);
                }else{
                    holder.connectLayout.setAlpha(.4f);
                }
                holder.connectLayout.setVisibility(View.VISIBLE);
                holder.disconnectLayout.setVisibility(View.GONE);
                holder.connectionStatusLayout.setVisibility(View.GONE);
            }


            // Worked example: with clickedPos at -1, a tap on row 2 passes the guard, sets
            // clickedPos to 2 and isConnected to false. A later tap on row 4 fails every test and
            // is only logged, until a disconnect resets the state.
            holder.connectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("clickedPos=1=", "" + activity.isConnected);
                    if(clickedPos == -1 || clickedPos == position || activity.isConnected) {
                        Log.d("clickedPos=2=", clickedPos + "," + true);
                        // Connecting needs valid credentials. An expired validity or an invalid
                        // password shows a toast and changes no state.
                        if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid() ) {
                            holder.connectLayout.setVisibility(View.GONE);
                            holder.disconnectLayout.setVisibility(View.VISIBLE);
                            holder.connectionStatusLayout.setVisibility(View.VISIBLE);

                            Log.d(TAG, "onClick: Connect");
                            // The current session is torn down before the new one starts.
                            // startConnection runs 300 ms later on the UI thread's handler, and it
                            // disconnects again itself.
                            disconnectConnection(false);
                            ((ConnectActivity) getActivity()).disConencted(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "onClick: ConnectRun");
                                    // Reads the row's server from the fragment's list through the
                                    // position captured at bind time, so the list must still hold
                                    // that index when the delay ends.
                                    startConnection(serversDetailList.get(position));
                                }
                            }, 300);


                            // Set after the delayed start is scheduled. The notifyDataSetChanged
                            // that follows rebinds this row as the connecting one and dims the
                            // others.
                            clickedPos = position;
                            notifyDataSetChanged();
                            activity.isConnected = false;
                        } else if(prefManager.isValidityExpired()){
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        } else if(prefManager.isPasswordInvalid()){
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.d("clickedPos=3=", clickedPos + "," + false);
                    }
                }
            });


            // Disconnect sets isConnected false, then tears down the session and disables the
            // button. After 2000 ms it re-enables the button, sets isConnected true, clears
            // clickedPos and shows the idle status, which lets any row connect again.
            holder.disconnectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: Disconnect");

                    activity.isConnected = false;
                    notifyDataSetChanged();

                    disconnectConnection(false);
                    ((ConnectActivity) getActivity()).disConencted(false);

                    holder.disconnectLayout.setAlpha(.4f);
                    holder.disconnectLayout.setEnabled(false);

                    statusManager.onStatusChanged("Disconnecting...");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.disconnectLayout.setAlpha(1f);
                            holder.disconnectLayout.setEnabled(true);
                            activity.isConnected = true;
                            statusManager.onStatusChanged("You are not connected to any server");
                            notifyDataSetChanged();
                            clickedPos = -1;
                        }
                    }, 2000);
                }
            });


            // Toggles the row's selection flag and clears the flag of the row selected before it.
            // Trace: a tap on row 3 with nothing selected sets prev and selected to 3 and marks
            // row 3. A tap on row 5 unmarks row 3, sets prev to 3 and selected to 5, and marks row
            // 5. A second tap on row 5 only unmarks it.
            holder.clickableRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prevSelectedPosition == -1) {
                        prevSelectedPosition = position;
                    } else {
                        if (selectedPosition != position) {
                            serversDetailList.get(selectedPosition).setSelected(false);
                            prevSelectedPosition = selectedPosition;
                        }
                    }

                    selectedPosition = position;

                    ServerDetails temp = serversDetailList.get(position);

                    if (temp != null) {
                        if (temp.isSelected) {
                            temp.setSelected(false);
                        } else {
                            temp.setSelected(true);
                        }
                    }

                    // The refresh is posted rather than run inside the click, so all rows are
                    // rebound after the flags are updated.
                    serverListContainer.post(new Runnable() {
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            });

            // Compares the stored server name with this row's name, ignoring case, together with
            // the saved CONNECTED state. Both branches hide the connected label and clear the row
            // colours; only the else branch also unchecks the switch.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) && prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {

                // Binding already runs on the UI thread, so runOnUiThread executes these at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                });

            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.connectDisconnectSwitch.setChecked(false);
                    }
                });

            }

            // This check runs after the clickedPos block, so it can hide the status views for a
            // selected row that is not the stored connected server, even when that row is the
            // clicked one.
            if (position == selectedPosition && details.isSelected && !prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                holder.connectionStatusLayout.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onRefresh() {

        // refreshing recycler view
        ConnectActivity connectActivity = (ConnectActivity) getActivity();
        // Only asks the host to send a provisioning request. The list is rebuilt, and the spinner
        // stopped, when setRecyclerView runs.
        if (connectActivity != null) {
            connectActivity.sendProvisiningRequest();
        }

    }


    /**
     * Only changes visibility; no animation is run.
     */
    public void slideIn(View layout) {
        layout.setVisibility(View.VISIBLE);
    }

    public void slideOut(View layout) {
        layout.setVisibility(View.INVISIBLE);
    }


    /**
     * disconnectConnection blanks the stored server name, so the new name is saved only after it.
     * Its true argument leaves the state at CONNECTING, and the state is set to CONNECTING again
     * after the worker is queued. The tunnel and VPN setup then run off the UI thread.
     */
    public void startConnection(final ServerDetails serverDetails) {

        disconnectConnection(true);

        prefManager.setConnectionWithServer(serverDetails.getName());
        SelectedServer selectedServer = new SelectedServer(serverDetails.getIp(), serverDetails.getPort(), serverDetails.getProtocol(), serverDetails.getSniList(), serverDetails.getCertificate());
        Log.d(TAG, "startConnection: ServerDetails:- " + serverDetails.getIp() + " port:- " + serverDetails.getPort() + " sniList:- " + serverDetails.getSniList() + " Protocol:- " + serverDetails.getProtocol());
        createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER);

        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);

        ((ConnectActivity) getActivity()).connecting(serverDetails.getName(), 0);


    }

    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            // Any exception is printed and swallowed, including the one thrown when mService is
            // still null before the bind completes, so callers always go on to stopTunnel.
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null)
                mService.getManagement().stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the selection, stored state and server name, then stops the VPN and the tunnel. The
     * worker is cancelled but its reference is kept, so the next createWorkerAsyncTask takes its
     * cancel-and-recreate branch.
     */
    public void disconnectConnection(boolean isTunnelReconnection) {

        if (workerAsyncTask != null) {
            workerAsyncTask.cancel(true);
        }

        // Both indices must still fit the current list; get throws if the list was replaced by a
        // shorter one.
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;

        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");

        selectedPosition = -1;

        imageType = 0;

        serverListContainer.post(new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

        stopVPN();
        stopTunnel();

        // With true, the NOT_CONNECTED state set above is replaced by CONNECTING, so the saved
        // state shows a reconnect in progress rather than idle.
        if (isTunnelReconnection)
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);

    }

    /**
     * Synchronized on the fragment, like executeTask, so a tunnel cannot be stopped while
     * executeTask is creating or serving it.
     */
    private synchronized void stopTunnel() {

        if (tp != null) {

            tp.stop();
        }
    }

    /**
     * Clears the selection flags and indices only. The stored connection state, clickedPos and the
     * running VPN are left as they are.
     */
    public void connectionConnected() {
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;

        serverListContainer.post(new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * Runs on the worker thread. Only SELECTED_SERVER requests do anything.
     */
    public synchronized void executeTask(SelectedServer server, Context ctx, CredentialCheck.RequestType requestType) {

        // A cancel interrupts this thread: from then on nothing more is started, and stopTunnel
        // waits for this method to return.
        if (Thread.currentThread().isInterrupted())
            return;

        if (requestType == CredentialCheck.RequestType.SELECTED_SERVER) {

            Config config = new Config();
            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            // nextInt(19) returns 0 to 18, so the local port is 1196 to 1214. For example, a draw
            // of 7 gives 7 + 1 + 1195 = 1203.
            config.setLocalPort(randomGenerator.nextInt(19) + 1 + 1195);
            config.setClientChildCount(1);
            config.setClientMppc(20000);

            config.setRemoteIp(server.ip);
            config.setRemotePort(server.port);
            // The server's SNI list must have at least one entry; get(0) throws on an empty list,
            // and the worker then ends without starting anything.
            config.setSni(server.sniList.get(0));
            // Protocols 5 and 6 skip the local proxy and reach the server directly. Every other
            // value goes through a TcpProxy listening on the random local port.
            if (server.protocol != 5 && server.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");

                // An earlier tunnel is stopped first so only one proxy is in use.
                if (tp != null) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }

                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(),
                        config.getRemotePort(), "", "", config.getSni(), ctx);
                try {
                    // If serve throws, the method returns and no VPN profile is created or
                    // started.
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                    return;
                }
            }

            // A cancel that lands while the tunnel is being set up stops the VPN from starting.
            if (Thread.currentThread().isInterrupted())
                return;
            configureAndStartVpn(server, config, ctx, server.cert);

        }
    }


    /**
     * Builds a task that calls executeTask in doInBackground. If a task already exists, it is
     * cancelled with interrupt, cleared, and this method calls itself once, so the second call
     * always takes the create branch.
     */
    private void createWorkerAsyncTask(final SelectedServer selectedServer, final Context ctx, final CredentialCheck.RequestType requestType) {

        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                protected void onCancelled(Integer i) {
                    super.onCancelled(i);
                    Log.d("AsynkTask", "Oncancelled ==" + i);
                }

                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object... params) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    // This runs on the AsyncTask background thread, so the tunnel and profile
                    // setup stay off the UI thread. A cancel with interrupt stops it before the
                    // tunnel or VPN start; a tunnel already started is stopped by stopTunnel.
                    executeTask(selectedServer, ctx, requestType);
                    return null;
                }
            };
            // execute uses AsyncTask's serial executor, so a new task does not begin until the
            // previous doInBackground has returned.
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType);
        }

    }


    private Random randomGenerator;


    /**
     * Builds an OpenVPN client config for the protocol, saves it as the app's named profile and
     * launches it. An empty config string falls back to the profile already saved under that name.
     * Any exception is printed and nothing is started.
     */
    private void configureAndStartVpn(SelectedServer server, Config config, Context ctx, String cert) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            ClientConfig ccfg;
            // Protocol 6 is TCP and protocol 5 is UDP, both aimed at the server's own address and
            // port. Cipher, compression and replay are each set twice; the later calls come last,
            // so setters that store their value leave AES-128-CBC with compression and replay off.
            if (server.protocol == 6) {
                ccfg = new ClientConfig();
                ccfg.setClientName("client");
                ccfg.setProtocol("tcp");
                ccfg.setLocalPort(server.port);
                ccfg.setCipherMethod("AES-256-CBC");
                ccfg.setCompression(true);
                ccfg.setReplay(true);
                ccfg.setVerbLevel(3);
                ccfg.setIp(server.ip);
                ccfg.setSubnet("255.255.255.0");
                // The server address from the worker's Config is passed as the excluded route.
                ccfg.setExcludedRoutes(config.getRemoteIp());
                ccfg.setCipherMethod("AES-128-CBC");
                ccfg.setCompression(false);
                ccfg.setReplay(false);

                String ovpnConfigStr = ccfg.createConfig(ctx, cert).toString();
                Log.d(TAG, "configureAndStartVpn: InTcp");
                OmLogger.logger.debug("HomeActivity", "ng == " + ovpnConfigStr);
                if (ovpnConfigStr != null && ovpnConfigStr.trim().length() > 0) {
                    VpnProfile newVpn = saveProfile(ovpnConfigStr.getBytes(), ctx);
                    // A null profile means saveProfile failed to parse or save, and then nothing
                    // is started.
                    if (newVpn != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(newVpn, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            } else if (server.protocol == 5) {
                ccfg = new ClientConfig();
                ccfg.setClientName("client");
                ccfg.setProtocol("udp");
                ccfg.setLocalPort(server.port);
                ccfg.setCipherMethod("AES-256-CBC");
                ccfg.setCompression(true);
                ccfg.setReplay(true);
                ccfg.setVerbLevel(3);
                ccfg.setSubnet("255.255.255.0");
                ccfg.setIp(server.ip);
                ccfg.setExcludedRoutes(config.getRemoteIp());
                ccfg.setCipherMethod("AES-128-CBC");
                ccfg.setCompression(false);
                ccfg.setReplay(false);

                String ovpnConfigStr = ccfg.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + ovpnConfigStr);
                if (ovpnConfigStr != null && ovpnConfigStr.trim().length() > 0) {
                    VpnProfile newVpn = saveProfile(ovpnConfigStr.getBytes(), ctx);
                    if (newVpn != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(newVpn, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            } else {
                // Every other protocol points OpenVPN at the local proxy on 127.0.0.1. The local
                // port is first set to 1195 and then replaced by the random proxy port from the
                // worker's Config, so the two ends match.
                ccfg = new ClientConfig();
                ccfg.setClientName("client");
                ccfg.setProtocol("tcp");
                ccfg.setLocalPort(1195);
                ccfg.setCipherMethod("AES-256-CBC");
                ccfg.setSubnet("255.255.255.255");
                ccfg.setCompression(true);
                ccfg.setReplay(true);
                ccfg.setVerbLevel(3);
                ccfg.setIp("127.0.0.1");
                ccfg.setLocalPort(config.getLocalPort());
                ccfg.setExcludedRoutes(config.getRemoteIp());
                ccfg.setCipherMethod("AES-128-CBC");
                ccfg.setCompression(false);
                ccfg.setReplay(false);

                String ovpnConfigStr = ccfg.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + ovpnConfigStr);

                if (ovpnConfigStr != null && ovpnConfigStr.trim().length() > 0) {
                    VpnProfile newVpn = saveProfile(ovpnConfigStr.getBytes(), ctx);
                    if (newVpn != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(newVpn, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Launches LaunchVPN with the profile's UUID under the shortcut extra key. The context must be
     * able to start an activity.
     */
    public void startVPN(VpnProfile profile, Context ctx) {
        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra("com.sample.client.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }

    /**
     * Fallback used when no config text was built. It looks up the profile saved under the app's
     * name, and returns without starting anything when there is none.
     */
    private void startVPN(Context ctx) {
        ProfileManager vpnMgr = ProfileManager.getInstance(ctx);
        VpnProfile vpn = vpnMgr.getProfileByName(Constants.VPN_PROFILE_NAME);
        if (vpn == null) {
            return;
        }
        Intent intent = new Intent(ctx, LaunchVPN.class);
        intent.putExtra("com.sample.client.shortcutProfileUUID", vpn.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private VpnProfile saveProfile(byte[] ovpnConfiguration, Context ctx) {
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new InputStreamReader(new ByteArrayInputStream(ovpnConfiguration)));
            VpnProfile vp = cp.convertProfile();
            ProfileManager vpm = ProfileManager.getInstance(ctx);

            vp.mName = Constants.VPN_PROFILE_NAME;
            vpm.addProfile(vp);
            vpm.saveProfile(ctx, vp);
            vpm.saveProfileList(ctx);
            return vp;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Connects to a random server. nextInt(size) covers every index, so with 4 servers any of rows
     * 0 to 3 can be picked. An empty list only shows a toast.
     */
    public void startQuickConnection() {

        if (serversDetailList.size() > 0) {
            randomGenerator = new Random();
            int index = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(index));
        } else {
            Toast.makeText(getActivity(), "Server list is empty",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Called with new provisioning data. It updates the empty text from the old list, then
     * setRecyclerView reloads the config and builds a new adapter, and a posted refresh rebinds
     * it.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (serversDetailList.size() > 0)
                    noServerText.setVisibility(View.GONE);
                else
                    noServerText.setVisibility(View.VISIBLE);


                setRecyclerView();

                serverListContainer.post(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        });


    }

    /**
     * Caches every view of a row once so configureRow can set it on each bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvServerName;
        private TextView positionText;
        private ImageView connectImage;
        private ImageView disconnectImage;
        private RelativeLayout clickableRow;
        private TextView connectedText;
        private LinearLayout clickedRowSideLine;
        private RelativeLayout rowContent;
        private Switch connectDisconnectSwitch;
        private RelativeLayout connectLayout, connectionStatusLayout, disconnectLayout;
        private ImageView serverLogo;
        private Chronometer sessionTime;
        private TextView uploadSpeed, downloadSpeed;

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        /**
         * Set only here and read nowhere in the adapter; row selection is kept on ServerDetails
         * instead.
         */
        private boolean isServerSelected = false;


        public MyViewHolder(View view) {
            super(view);

            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connectDisconnectSwitch = view.findViewById(R.id.connect_disconnect_switch);

            connectLayout = view.findViewById(R.id.connect_layout);
            connectionStatusLayout = view.findViewById(R.id.connection_status_layout);
            disconnectLayout = view.findViewById(R.id.disconnect_layout);
            serverLogo = view.findViewById(R.id.server_logo);

            // Each holder keeps its own status views; configureRow hands those of the clicked row
            // to the fragment.
            sessionTime = view.findViewById(R.id.session_time_text);

            uploadSpeed = view.findViewById(R.id.upload_speed_text);
            downloadSpeed = view.findViewById(R.id.download_speed_text);


        }

        public void onClick(View v) {

        }

    }
    /**
     * May be called from any thread; the update always ends on the UI thread through runOnUiThread
     * and then a post to the list. Only the totals are shown, and a null or empty total leaves its
     * text unchanged. The refresh that follows rebinds the rows, which reassigns the shared views
     * from the clicked row.
     */
    public void receiveTraffic(final String inTotal, final String outTotal, final String in ,final String out) {
        Log.d("ServerListFragment","Getting Data ");
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serverListContainer.post(new Runnable() {
                        public void run() {
                            if (sessionTime != null)
                                sessionTime.start();
                            if (downloadSpeed != null && inTotal != null && !inTotal.isEmpty())
                                downloadSpeed.setText(inTotal);
                            if (uploadSpeed != null && outTotal != null && !outTotal.isEmpty())
                                uploadSpeed.setText(outTotal);
                            mAdapter.notifyDataSetChanged();

                        }
                    });

                }
            });
        }

    }

    /**
     * Shared views of the row that is connecting or connected, taken from its holder by
     * configureRow. They stay null until that row has been bound, and receiveTraffic skips any
     * that are null.
     */
    Chronometer sessionTime;
    TextView uploadSpeed;
    TextView downloadSpeed;


}
