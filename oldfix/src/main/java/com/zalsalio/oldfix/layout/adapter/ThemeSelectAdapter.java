/*
 * Shows a list of themes as check boxes and keeps the `select` flags of the shared `themeEntities`
 * list in step with the check state. Checking a row clears every other flag, makes that theme the
 * default in `OldFixEngine` and refreshes its config. A check posted after each change stops the
 * last selected theme from being unchecked, then rebinds every row so all boxes match the flags.
 */
package com.zalsalio.oldfix.layout.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.R;

import java.util.List;

public class ThemeSelectAdapter extends RecyclerView.Adapter<ThemeSelectAdapter.ViewHolder> {
    private List<ConfigEntity.ThemeEntity> themeEntities;
    private Context mContext;
    private LayoutInflater inflater;

    public ThemeSelectAdapter(Context context, List<ConfigEntity.ThemeEntity> themeEntities) {
        this.mContext = context;
        this.themeEntities = themeEntities;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_theme_select, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ConfigEntity.ThemeEntity themeEntity = themeEntities.get(position);
        // Falls back to the raw name when the display name is null or empty.
        holder.tvTitle.setText(TextUtils.isEmpty(themeEntity.getDisplayName()) ? themeEntity.getName() : themeEntity.getDisplayName());
        // The previous binding's listener is dropped first, so setChecked cannot fire it for the
        // theme this holder showed before.
        holder.themeSelect.setOnCheckedChangeListener(null);
        holder.themeSelect.setChecked(themeEntity.isSelect());
        holder.themeSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //  只保留当前项为选中，并设为默认主题
                if (isChecked) {
                    // This clears the flag on every entry, this one included; the flag is set
                    // again further down, and the other rows' boxes only catch up at the later
                    // `notifyDataSetChanged`.
                    for (ConfigEntity.ThemeEntity themeEntity : themeEntities) {
                        themeEntity.setSelect(false);
                    }

                    // The engine is given the raw name, never the display name, and
                    // `refreshConfig` is handed back the engine's own current config.
                    OldFixEngine.getInstance().setDefaultTheme(themeEntity.getName());
                    OldFixEngine.getInstance().refreshConfig(OldFixEngine.getInstance().getConfig());
                }

                themeEntity.setSelect(isChecked);

                //  一定要选中一个
                holder.themeSelect.post(() -> {
                    // Runs after the current change callback and scans for any selected entry. For
                    // example, with A selected and B not, unchecking A sets A false, the scan
                    // finds none, so A is marked again and the rebind re-checks its box.
                    boolean notSelected = true;
                    for (ConfigEntity.ThemeEntity themeEntity : themeEntities) {
                        if (themeEntity.isSelect()) {
                            notSelected = false;
                            break;
                        }
                    }
                    if (notSelected) {
                        Toast.makeText(mContext, "至少选择一个主题", Toast.LENGTH_LONG).show();
                        themeEntity.setSelect(true);
                    }
                    notifyDataSetChanged();
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return themeEntities.size();
    }

    /**
     * Looks up the check box and title once per inflated row, for reuse by every later binding.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox themeSelect;
        private TextView tvTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            themeSelect = itemView.findViewById(R.id.themeSelect);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
