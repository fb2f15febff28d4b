/*
 * Settings screen that reads the state held by the OldFixEngine singleton, shows it in switches, a
 * font slider and a theme list, and writes each user change straight back to the engine. onCreate
 * takes the engine's config once into argsConfig, fills the views in initView and only then
 * attaches listeners in initListener. The three voice speed switches share one listener that
 * unchecks the other two whenever one is checked. The two colour picker methods change a
 * ThemeEntity and then hand argsConfig to refreshConfig.
 */
package com.zalsalio.oldui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalio.oldfix.constant.FontSize;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.entity.ContentEntity;
import com.zalsalio.oldfix.helper.OldFixDBManager;
import com.zalsalio.oldfix.utils.ColorUtil;
import com.zalsalio.oldfix.utils.PLog;
import com.zalsalio.oldfix.layout.adapter.ThemeSelectAdapter;
import com.zalsalio.oldui.widget.ColorPicker;
import com.zalsalio.oldui.widget.FontResizeView;

import java.util.List;

public class OldFixSettingActivity extends Activity {
    Switch switchMaterial;
    Switch switchVoiceMaterial;
    Switch switchVoiceLowMaterial;
    Switch switchVoiceMidMaterial;
    Switch switchVoiceFastMaterial;
    RecyclerView mRecyclerTheme;
    RelativeLayout container;
    LinearLayout mLlChangeColorList;

    FontResizeView fontResizeView;
    /**
     * The last scale picked on the slider. Only the font listener writes it.
     */
    float currentFont = FontSize.NORMAL;
    /**
     * The config taken from the engine in onCreate. The slider listener and both colour pickers
     * write into it.
     */
    ConfigEntity argsConfig;

    ThemeSelectAdapter adapter;

    // Voice speed switches behave like a radio group: checking one unchecks the other two
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The toast shows on every change. Each sibling unchecked below re-enters this
            // listener with isChecked false, which only shows the toast again.
            Toast.makeText(OldFixSettingActivity.this, "已生效", Toast.LENGTH_SHORT).show();
            if (buttonView.getId() == R.id.switch_voice_low) {
                if (isChecked) {
                    switchVoiceMidMaterial.setChecked(false);
                    switchVoiceFastMaterial.setChecked(false);
                    // 0.75f, 1.0f and 1.25f match the values initView compares against, so the
                    // same switch shows as checked on the next open.
                    OldFixEngine.getInstance().setVoiceSpeed(0.75f);
                }
            } else if (buttonView.getId() == R.id.switch_voice_mid) {
                if (isChecked) {
                    switchVoiceLowMaterial.setChecked(false);
                    switchVoiceFastMaterial.setChecked(false);
                    OldFixEngine.getInstance().setVoiceSpeed(1.0f);
                }
            } else {
                if (isChecked) {
                    switchVoiceMidMaterial.setChecked(false);
                    switchVoiceLowMaterial.setChecked(false);
                    OldFixEngine.getInstance().setVoiceSpeed(1.25f);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initView, which reads its scale.
        argsConfig = OldFixEngine.getInstance().getConfig();
        setContentView(R.layout.activity_old_fix);
        // initView runs before initListener so restoring the saved state with setChecked and
        // setSliderGrade fires no listener: no toasts, no engine calls and no restartSystem on
        // open.
        initView();
        initListener();

        // Stored contents are only logged. Nothing on this screen uses them.
        OldFixDBManager oldFixDBManager = new OldFixDBManager(this);
        List<ContentEntity> contents = oldFixDBManager.getContents();
        for (ContentEntity content : contents) {
            PLog.e(content.toString());
        }

    }

    private void initView() {
        switchMaterial = findViewById(R.id.switch_oldfix);
        switchVoiceMaterial = findViewById(R.id.switch_voice);
        switchVoiceLowMaterial = findViewById(R.id.switch_voice_low);
        switchVoiceMidMaterial = findViewById(R.id.switch_voice_mid);
        switchVoiceFastMaterial = findViewById(R.id.switch_voice_fast);
        mRecyclerTheme = findViewById(R.id.recycler_theme);
        container = findViewById(R.id.rl_container);
        fontResizeView = findViewById(R.id.font_resize_view);

        mLlChangeColorList = findViewById(R.id.ll_color_change);


        // Exact float comparison. Any scale other than FontSize.NORMAL or FontSize.MID, including
        // one not in FontSize, shows as grade 3.
        float currentScale = argsConfig.getScale();
        // For example, FontSize.MAX falls through to the else branch and shows as grade 3.
        if (currentScale == FontSize.NORMAL) {
            fontResizeView.setSliderGrade(1);
        } else if (currentScale == FontSize.MID) {
            fontResizeView.setSliderGrade(2);
        } else {
            fontResizeView.setSliderGrade(3);
        }

        // init selected theme
        for (ConfigEntity.ThemeEntity themeEntity : OldFixEngine.getInstance().getConfig().getTheme()) {
            if (themeEntity.getName().equals(OldFixEngine.getInstance().getConfig().getDefaultTheme())) {
                themeEntity.setSelect(true);
            }
        }


        // recycler theme list
        adapter = new ThemeSelectAdapter(this, OldFixEngine.getInstance().getConfig().getTheme());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerTheme.setLayoutManager(layoutManager);
        mRecyclerTheme.setAdapter(adapter);


        // The switches are only ever turned on here. When the feature is off, they keep their
        // layout default.
        if (OldFixEngine.getInstance().isOldFixEnable()) {
            switchMaterial.setChecked(true);
        }

        if (OldFixEngine.getInstance().isVoiceEnable()) {
            switchVoiceMaterial.setChecked(true);
        }

        // Exact match against 1.0f and 0.75f. Any other stored speed shows the fast switch.
        float speed = OldFixEngine.getInstance().getVoiceSpeed();
        // The three branches always leave exactly one speed switch checked.
        if (speed == 1.0f) {
            switchVoiceMidMaterial.setChecked(true);
            switchVoiceLowMaterial.setChecked(false);
            switchVoiceFastMaterial.setChecked(false);
        } else if (speed == 0.75f) {
            switchVoiceMidMaterial.setChecked(false);
            switchVoiceLowMaterial.setChecked(true);
            switchVoiceFastMaterial.setChecked(false);
        } else {
            switchVoiceMidMaterial.setChecked(false);
            switchVoiceLowMaterial.setChecked(false);
            switchVoiceFastMaterial.setChecked(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initListener() {
        // Back only finishes this screen. The engine has already received every change.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.rl_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help and about only show a toast.
                Toast.makeText(OldFixSettingActivity.this, "帮助正在开发中", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(OldFixSettingActivity.this, "关于我们正在开发中", Toast.LENGTH_SHORT).show();
            }
        });

        // Fires only on user changes, because initView set the restored state before this listener
        // was attached.
        switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Toast.makeText(OldFixSettingActivity.this, "已生效", Toast.LENGTH_SHORT).show();
                if (isChecked) {
                    // Only turning the feature off also calls restartSystem. Turning it on does
                    // not.
                    OldFixEngine.getInstance().openOldFix();
                } else {
                    OldFixEngine.getInstance().closeOldFix();
                    OldFixEngine.getInstance().restartSystem();
                }
            }
        });

        switchVoiceMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Toast.makeText(OldFixSettingActivity.this, "已生效", Toast.LENGTH_SHORT).show();
                if (isChecked) {
                    OldFixEngine.getInstance().openVoice();
                } else {
                    // Turning voice off shows a second toast that asks for a restart, but unlike
                    // the main switch it does not call restartSystem.
                    Toast.makeText(buttonView.getContext(), "配置已重置，请重启应用", Toast.LENGTH_SHORT).show();
                    OldFixEngine.getInstance().closeVoice();
                }
            }
        });

        // One shared listener tells the three switches apart by view id.
        switchVoiceLowMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        switchVoiceMidMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        switchVoiceFastMaterial.setOnCheckedChangeListener(onCheckedChangeListener);


        fontResizeView.setOnFontChangeListener(new FontResizeView.OnFontChangeListener() {
            @Override
            public void onFontChange(float fontSize) {
                Toast.makeText(OldFixSettingActivity.this, "已生效", Toast.LENGTH_SHORT).show();
                Log.d("oldui", "fontSize:" + fontSize);
                // 设置字体大小
                int value = (int) fontSize;
                if (value == 15) {
                    currentFont = FontSize.NORMAL;
                    OldFixEngine.getInstance().setTextScale(currentFont);
                    // The scale is also written into argsConfig, which initView reads to place the
                    // slider.
                    argsConfig.setScale(currentFont);
                } else if (value == 16) {
                    currentFont = FontSize.MID;
                    OldFixEngine.getInstance().setTextScale(currentFont);
                    argsConfig.setScale(currentFont);
                } else {
                    // Reached for every truncated value other than 15 or 16.
                    currentFont = FontSize.MAX;
                    OldFixEngine.getInstance().setTextScale(currentFont);
                    argsConfig.setScale(currentFont);
                }
            }
        });
    }

    /**
     * The picker always opens at the same fixed colour, not the theme's current one. The picked
     * colour is stored as a hex string from ColorUtil and parsed back for the swatch. The engine
     * receives argsConfig, so the edit reaches it only if entity belongs to that config.
     */
    public void showColorSelectedBackground(final ConfigEntity.ThemeEntity entity, final TextView colorBackground) {

        ColorPicker colorPicker = new ColorPicker(this);
        colorPicker.setInitColor(0xFFDD00DD);
        colorPicker.setOnColorPickListener(new ColorPicker.OnColorPickListener() {
            @Override
            public void onColorPicked(int pickedColor) {
                String color = ColorUtil.getHexColor(pickedColor);
                entity.setBackgroundColor(color);
                colorBackground.setBackgroundColor(Color.parseColor(color));

                // Called after the entity is changed, so the config that argsConfig passes already
                // holds the new colour.
                OldFixEngine.getInstance().refreshConfig(argsConfig);
            }
        });
        colorPicker.show();
    }

    /**
     * Same flow as the background picker, but it writes the theme's text colour. It also opens at
     * the same fixed colour.
     */
    public void showColorSelectedFont(final ConfigEntity.ThemeEntity entity, final TextView colorFont) {

        ColorPicker colorPicker = new ColorPicker(this);
        colorPicker.setInitColor(0xFFDD00DD);
        colorPicker.setOnColorPickListener(new ColorPicker.OnColorPickListener() {
            @Override
            public void onColorPicked(int pickedColor) {
                // Logs the raw int and its hex form.
                Log.d("oldui", "color:" + pickedColor);
                String color = ColorUtil.getHexColor(pickedColor);
                Log.d("oldui", "hexColor:" + color);
                // The font colour is shown as the swatch's background, the same as the background
                // colour.
                entity.setColor(color);
                colorFont.setBackgroundColor(Color.parseColor(color));
                // Passes argsConfig, so the edit reaches the engine only if entity belongs to that
                // config.
                OldFixEngine.getInstance().refreshConfig(argsConfig);
            }
        });
        colorPicker.show();
    }

}
