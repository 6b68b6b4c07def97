/*
 * Feeds RecyclerView rows from the list AppRepository.instance.apps, inflating layout_apps_item
 * for each holder and passing the AppInfo at each position to AppViewHolder.bind. The same list
 * supplies the item count and the fast-scroll section title, so all three read the same positions.
 */
package me.zallefen.go.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;

import me.zallefen.go.R;
import me.zallefen.go.core.AppInfo;
import me.zallefen.go.core.AppRepository;

class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> implements SectionTitleProvider {

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_apps_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppInfo app = AppRepository.instance.apps.get(position);
        holder.bind(app);
    }

    @Override
    public int getItemCount() {
        return AppRepository.instance.apps.size();
    }

    @Override
    public String getSectionTitle(int position) {
        // The section title for the scroller is the app's full name at that position, not just its
        // first letter.
        AppInfo apkInfo = AppRepository.instance.apps.get(position);
        return apkInfo.getName();
    }
}
