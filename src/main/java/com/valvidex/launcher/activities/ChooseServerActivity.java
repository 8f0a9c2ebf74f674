/*
 * Lists the servers fetched from the API and hands a tapped row to the play flow. onCreate binds
 * an ArrayAdapter straight to the shared Lists.slist and then calls loadServers, whose Retrofit
 * call answers on the main thread. A successful response replaces the list contents and triggers
 * serverListener, which refreshes the rows and hides the status text. An HTTP error or a failed
 * call puts a message into that same text through showError instead.
 */
package com.valvidex.launcher.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valvidex.Config;
import com.valvidex.Utils;
import com.valvidex.game.R;
import com.valvidex.launcher.network.Api;
import com.valvidex.launcher.network.Lists;
import com.valvidex.launcher.network.Server;
import com.valvidex.launcher.network.ServerListener;
import com.valvidex.launcher.util.GameLaunchHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Server list: loads servers.json into {@link Lists#slist} and starts the play flow for the
 * tapped server.
 */
public class ChooseServerActivity extends AppCompatActivity {

    private TextView tvStatus;
    private ArrayAdapter<Server> adapter;

    /** Refreshes the shown list after Lists.slist changed. */
    private final ServerListener serverListener = () -> {
        // Runs only from onResponse, which is queued after onCreate has already set adapter and
        // tvStatus.
        adapter.notifyDataSetChanged();
        tvStatus.setVisibility(View.GONE);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_choose_server_activity);

        tvStatus = findViewById(R.id.tv_servers_status);
        ListView lvServers = findViewById(R.id.lv_servers);

        // The adapter shows Lists.slist itself, so notifyDataSetChanged picks up every change.
        adapter = new ArrayAdapter<Server>(this, R.layout.item_server, Lists.slist) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Recycles the row view the list passes back; item_server must contain both text
                // views that are read below.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_server, parent, false);
                Server server = getItem(position);
                ((TextView) view.findViewById(R.id.tv_server_name)).setText(server.getName());
                ((TextView) view.findViewById(R.id.tv_server_online)).setText(
                        getString(R.string.server_online, server.getOnline(), server.getMaxOnline()));
                return view;
            }
        };
        lvServers.setAdapter(adapter);
        // The position indexes Lists.slist directly, because the adapter is backed by that list;
        // the callback only logs the nickname it receives.
        lvServers.setOnItemClickListener((parent, view, position, id) ->
                GameLaunchHelper.executePlayFlow(this, position, nickname ->
                        Utils.writeLog(this, 'i', "Nickname updated: " + nickname)));

        loadServers();
    }

    private void loadServers() {
        // Callbacks go to the main thread, as Retrofit does by itself only on a Dalvik VM.
        Api api = new Retrofit.Builder()
                .baseUrl(Config.API_LINK)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build()
                .create(Api.class);

        api.getServers().enqueue(new Callback<ArrayList<Server>>() {
            @Override
            public void onResponse(Call<ArrayList<Server>> call, Response<ArrayList<Server>> response) {
                // On an HTTP error the list keeps its previous contents and only the status text
                // changes.
                if (!response.isSuccessful()) {
                    showError(getString(R.string.servers_load_failed_http, response.code()));
                    return;
                }
                // The list is emptied and refilled in place, because the adapter holds this same
                // instance and would not see a new one.
                Lists.slist.clear();
                Lists.slist.addAll(response.body());
                serverListener.onChange();
            }

            @Override
            public void onFailure(Call<ArrayList<Server>> call, Throwable t) {
                Utils.writeLog(ChooseServerActivity.this, 'e', "Server list failed: " + t);
                showError(getString(R.string.servers_load_failed));
            }
        });
    }

    /**
     * One status view serves both the error text and the loading state; serverListener hides it
     * again after a later successful load.
     */
    private void showError(String message) {
        tvStatus.setText(message);
        tvStatus.setVisibility(View.VISIBLE);
    }
}
