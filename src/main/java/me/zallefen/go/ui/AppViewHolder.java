/*
 * Shows one app as an icon plus a switch, and toggles whether that app's description string is
 * held in the shared AppRepository. bind loads the current membership into the cached flag, and
 * each row click flips both the repository entry and the switch based on that flag.
 */
package me.zallefen.go.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import me.zallefen.go.R;
import me.zallefen.go.core.AppInfo;
import me.zallefen.go.core.AppRepository;

class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView iconView;
    private Switch checkBox;
    private AppInfo app;
    /**
     * Mirrors whether the bound app is in AppRepository; onClick trusts this copy instead of
     * asking the repository again.
     */
    private Boolean checked = false;

    AppViewHolder(View view) {
        super(view);
        this.iconView = itemView.findViewById(R.id.itemicon);
        this.checkBox = itemView.findViewById(R.id.itemcheck);
        // Clicks on the whole row, not only the switch, reach onClick.
        view.setOnClickListener(this);
    }

    void bind(final AppInfo app) {
        this.app = app;
        // Membership is keyed by app.getDescription(), the same key onClick adds and removes.
        checked = AppRepository.instance.contains(app.getDescription());
        iconView.setImageDrawable(app.getIcon());
        checkBox.setTextColor(Color.BLACK);
        checkBox.setText(app.getName());
        checkBox.setChecked(checked);

    }

    @Override
    public void onClick(View v) {
        if (checked) {
            AppRepository.instance.remove(app.getDescription());
            checkBox.setChecked(false);
        } else {
            AppRepository.instance.add(app.getDescription());
            checkBox.setChecked(true);
        }
        // Flipped after the repository change, so a second click undoes the first.
        checked = !checked;
    }

}
