/*
 * Binds each VPN server entry into a list row with its country flag, address name and ping text,
 * and marks with a tick icon and coloured ping the row whose server id matches the id saved under
 * the "dsrid" preference. Tapping a row saves its id there, hands the entry back through
 * VpnListActivity.returnResult and moves the tick from the last ticked image to this row.
 * selectedStatusImage carries that last ticked image between binds and clicks.
 */
package me.zallefen.go.ui.adapter;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.R;
import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.model.VpnBean;
import me.zallefen.go.ui.VpnListActivity;
import me.zallefen.go.util.FlagImageLoader;
import me.zallefen.go.widgets.RotateLoading;

public class ServerListAdapter extends BaseQuickAdapter<VpnBean.VpnDetail, BaseViewHolder> {
    private ImageView selectedStatusImage;
    /**
     * Shared by all rows, so it holds whatever the latest bind read from preferences or the latest
     * click set.
     */
    private int selectedServerId;

    public ServerListAdapter(int layoutResId, List<VpnBean.VpnDetail> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder holder, final VpnBean.VpnDetail item) {
        RotateLoading rotateLoading = holder.getView(R.id.rotateloading);
        // With no saved id the fallback is 0, which no row passes as selected below.
        selectedServerId = AppPrefs.getInstance().getInt("dsrid", 0);

        Log.d("vpngo", "on vpn list load server " + Integer.toString(selectedServerId));
        // Every bind starts from the unselected icon and ping colour so a reused row view cannot
        // keep a tick or the selected colour from a row bound earlier.
        holder.setImageResource(R.id.item_image_status, R.mipmap.connect_no);
        holder.setTextColor(R.id.item_text_ping, Color.GRAY);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 is not stored, so the earlier saved choice stays in place for later
                // binds.
                selectedServerId = item.getServer_id();
                //保存上次连接的服务器
                if (selectedServerId != 0) {
                    AppPrefs.getInstance().putInt("dsrid", selectedServerId).commit();
                    Log.d("vpngo", "on vpn list set server " + Integer.toString(selectedServerId));
                }

                VpnListActivity.returnResult(mContext, item);

                // Clearing the image remembered from the last tick or bind before ticking this row
                // keeps the old and new rows from both showing the tick.
                if (selectedStatusImage != null) {
                    selectedStatusImage.setImageResource(R.mipmap.connect_no);
                }
                holder.setImageResource(R.id.item_image_status, R.mipmap.connect_success);
                selectedStatusImage = holder.getView(R.id.item_image_status);
            }
        });


        // Example: with 12 saved, only the row for server 12 gets the tick, becomes
        // selectedStatusImage for the next click, and shows its ping in #02b89a instead of grey.
        if (item.getServer_id() != 0 && selectedServerId == item.getServer_id()) {
            holder.setImageResource(R.id.item_image_status, R.mipmap.connect_success);
            selectedStatusImage = holder.getView(R.id.item_image_status);

            holder.setTextColor(R.id.item_text_ping, Color.parseColor("#02b89a"));
        }

        // A null name skips setText, so a reused row keeps the address text from the row bound
        // before it.
        if (item.getAddress_name() != null) {
            holder.setText(R.id.item_text_address, item.getAddress_name());
        }

        FlagImageLoader.showFlag(ZalleFenApplication.getAppContext(), item.getCountry(), holder.getView(R.id.item_image_country));
        // The ping is formatted through the text_msecond string, whose placeholder has to fit the
        // type getPing returns.
        holder.setText(R.id.item_text_ping, String.format(mContext.getString(R.string.text_msecond), item.getPing()));
    }
}
