/*
 * Lists the VPN servers held by the core ServerManager and returns the chosen one to the caller as
 * an activity result. loadData copies each ServerData, in sorted key order, into a
 * VpnBean.VpnDetail, gives the list to ServerListAdapter, adds the item decoration once, and swaps
 * the progress view for the list. loadData uses the adapter that initViews creates. returnResult
 * puts the chosen server into an Intent and finishes the activity passed as context.
 */
package me.zallefen.go.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import me.zallefen.go.R;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.model.ServerData;
import me.zallefen.go.model.VpnBean;
import me.zallefen.go.ui.adapter.ServerListAdapter;
import me.zallefen.go.ui.base.BaseActivity;
import me.zallefen.go.ui.base.ServerItemDecoration;
import me.zallefen.go.widgets.ProgressLinearLayout;

public class VpnListActivity extends BaseActivity {
    private ProgressLinearLayout progressContainer;
    private RecyclerView listView;

    private ServerListAdapter adapter;
    private ServerItemDecoration itemDecorator;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.progressContainer = this.findViewById(R.id.container);
        // The progress view stays up until loadData calls showContent.
        this.progressContainer.showProgress();
        this.listView = this.findViewById(R.id.list_vpn);
        this.listView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no data; loadData supplies the list.
        this.adapter = new ServerListAdapter(R.layout.item_vpnlist, null);
        this.listView.setAdapter(adapter);

        // A zero change duration makes updated rows redraw without a change animation.
        listView.getItemAnimator().setChangeDuration(0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.switch_region_title);
        }
    }

    @Override
    protected void loadData() {

        List<VpnBean.VpnDetail> servers = new ArrayList<VpnBean.VpnDetail>();
        ServerManager manager = ServerManager.getInstance();
        Random random = new Random();
        // Keys are sorted by natural order so the list keeps the same order on each load;
        // Arrays.sort on an Object[] requires the keys to be mutually Comparable.
        Object[] keys = manager.servers.keySet().toArray();
        Arrays.sort(keys);
        Log.d("vpngo", "key length: " + keys.length);
        for(Object key: keys) {
            VpnBean.VpnDetail detail = new VpnBean.VpnDetail();
            ServerData serverData = manager.servers.get(key);

            detail.setServer_id(serverData.server_id);
            detail.setCountry(serverData.country_name);
            detail.setAddress_name(serverData.server_name);
            detail.setSsurl(serverData.server_url);
            detail.setIs_vip(serverData.is_vip);
            // The ping is random, from 100 to 199 inclusive, and is drawn again each time loadData
            // runs; it is not measured.
            detail.setPing(random.nextInt(100)+100);
            servers.add(detail);
        }
        this.adapter.setData(servers);
        // The decoration is built once, with the item count from the first load; later loads keep
        // that instance and that count.
        if(this.itemDecorator == null) {
            this.itemDecorator = new ServerItemDecoration(this, this.adapter.getData().size());
            listView.addItemDecoration(this.itemDecorator);
        }

        this.progressContainer.showContent();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_vpnlist;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
    }

    /**
     * The extras keys country, address_name, ssurl, is_vip and server_id are what the receiving
     * activity reads. The context must be an Activity; a failed cast is caught and ignored, so
     * then no result is set and nothing finishes.
     */
    public static void returnResult(Context context, VpnBean.VpnDetail server) {
        Intent intent = new Intent(context, VpnListActivity.class);

        intent.putExtra("country", server.getCountry());
        intent.putExtra("address_name", server.getAddress_name());
        intent.putExtra("ssurl", server.getSsurl());
        intent.putExtra("is_vip", server.getIs_vip());
        intent.putExtra("server_id", server.getServer_id());
        Log.d("vpngo", "return ssurl=" + server.getSsurl());
        try {
            Activity activity = (Activity) context;
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
