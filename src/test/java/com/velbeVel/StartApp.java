package com.velbeVel;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.fix_vpn.R;
import com.velbeVel.NewDashboard.ConnectActivity;
import com.velbeVel.fragments.ServerListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric and prints what the screen shows; then pulls the list to refresh
 * it from the provisioning server, as a user would, and prints it again. Run by the README's
 * start command; a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        ConnectActivity activity = AppHost.start();
        print(activity, "Started");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Set as a pull gesture would set it. The flag being cleared marks the end of the refresh.
        swipe.setRefreshing(true);
        ((ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.server_list_fragment)).onRefresh();
        // Polls for at most 300 × 50 ms = 15 s. Each pass idles the main looper so onPostExecute
        // can run.
        for (int i = 0; i < 300 && swipe.isRefreshing(); i++) {
            Thread.sleep(50);
            AppHost.idle();
        }
        // One more idle runs work posted after the flag was cleared.
        AppHost.idle();
        print(activity, "Pulled to refresh");
    }

    private static void print(ConnectActivity activity, String title) {
        StringBuilder screen = new StringBuilder("== " + title + "\n");
        screen.append("status: ").append(((TextView) activity.findViewById(R.id.status_text)).getText()).append('\n');
        TextView noServer = activity.findViewById(R.id.no_server_text);
        if (noServer.getVisibility() == View.VISIBLE) {
            screen.append(noServer.getText()).append('\n');
        }
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        // Only rows laid out as children are printed, not every item in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            screen.append("row ").append(((TextView) row.findViewById(R.id.position_text)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.tv_server_name)).getText()).append('\n');
        }
        System.out.print(screen);
    }
}
