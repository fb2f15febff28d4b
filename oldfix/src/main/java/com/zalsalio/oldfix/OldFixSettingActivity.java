/*
 * Lets the user change the engine's settings at runtime: the master switch, voice reading on or
 * off, reading speed, text size and theme. initView loads the current values from the engine into
 * the controls before initListener attaches any listener. After that, each change goes to
 * OldFixEngine, which persists it. The voice switch and the shared button listener then call
 * refreshConfig to apply the config again to open pages. The voice, size and speed controls take
 * taps only while the master switch is on, and the speed buttons also need voice reading on.
 */
package com.zalsalio.oldfix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalio.oldfix.constant.FontSize;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.layout.adapter.ThemeSelectAdapter;

public class OldFixSettingActivity extends Activity {


    /**
     * The master switch; its state decides whether the voice and size controls take taps.
     */
    Switch switchMaterial;
    Switch switchVoiceMaterial;
    /**
     * Speed buttons for 0.75, 1.0 and 1.25; when one is checked, the shared listener unchecks the
     * other two itself.
     */
    RadioButton switchVoiceLowMaterial;
    RadioButton switchVoiceMidMaterial;
    RadioButton switchVoiceFastMaterial;
    /**
     * Size buttons for FontSize.NORMAL, MID and MAX, that is 1.0, 1.25 and 1.5.
     */
    RadioButton switchSizeNormalMaterial;
    RadioButton switchSizeLargerMaterial;
    RadioButton switchSizeBigMaterial;
    Button btnBack;
    RecyclerView mRecyclerTheme;
    RelativeLayout container;
    /**
     * This starts at NORMAL and changes only when a size button becomes checked.
     */
    float currentFont=FontSize.NORMAL;
    ConfigEntity argsConfig;
    /**
     * Built in initView from the engine's theme list; the master switch listener calls
     * notifyDataSetChanged on it.
     */
    ThemeSelectAdapter adapter;
    //语速和字体按钮共用的监听
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Toast.makeText(OldFixSettingActivity.this,"已生效",Toast.LENGTH_SHORT).show();
            // One listener serves six buttons, so the branch is chosen by view id; an id outside
            // these six changes nothing but still gets the toast and the refresh.
            if(buttonView.getId()==R.id.switch_voice_low){
                if(isChecked){
                    // Unchecking the sibling that was checked before calls back into this listener
                    // with isChecked false, which skips every inner branch. Siblings that are
                    // already unchecked fire nothing, since setChecked only notifies on a change.
                    switchVoiceMidMaterial.setChecked(false);
                    switchVoiceFastMaterial.setChecked(false);
                    // The speeds 0.75, 1.0 and 1.25 must match the exact float checks in
                    // initView(). Any other stored speed is shown as the fast option.
                    OldFixEngine.getInstance().setVoiceSpeed(0.75f);
                }
            }else if(buttonView.getId()==R.id.switch_voice_mid){
                if(isChecked){
                    switchVoiceLowMaterial.setChecked(false);
                    switchVoiceFastMaterial.setChecked(false);
                    OldFixEngine.getInstance().setVoiceSpeed(1.0f);
                }
            }else if(buttonView.getId()==R.id.switch_voice_fast){
                if(isChecked){
                    switchVoiceMidMaterial.setChecked(false);
                    switchVoiceLowMaterial.setChecked(false);
                    OldFixEngine.getInstance().setVoiceSpeed(1.25f);
                }
            }else if(buttonView.getId()==R.id.switch_size_normal){
                if(isChecked){
                    switchSizeLargerMaterial.setChecked(false);
                    switchSizeBigMaterial.setChecked(false);
                    currentFont=FontSize.NORMAL;
                    // setTextScale updates the engine's config and the cache, then
                    // argsConfig.setScale writes the same value to the object captured in
                    // onCreate.
                    OldFixEngine.getInstance().setTextScale(currentFont);
                    argsConfig.setScale(currentFont);
                }
            }else if(buttonView.getId()==R.id.switch_size_larger){
                if(isChecked){
                    switchSizeNormalMaterial.setChecked(false);
                    switchSizeBigMaterial.setChecked(false);
                    // For example, checking the larger button stores 1.25, and initView later maps
                    // that value back to this button because 1.25 ≤ scale < 1.5.
                    currentFont=FontSize.MID;
                    OldFixEngine.getInstance().setTextScale(currentFont);
                    argsConfig.setScale(currentFont);
                }
            }else if(buttonView.getId()==R.id.switch_size_big){
                if(isChecked){
                    switchSizeNormalMaterial.setChecked(false);
                    switchSizeLargerMaterial.setChecked(false);
                    currentFont=FontSize.MAX;
                    OldFixEngine.getInstance().setTextScale(currentFont);
                    // Big stores 1.5, which initView maps back to the big button because the scale
                    // is at least FontSize.MAX.
                    argsConfig.setScale(currentFont);
                }
            }
            // This runs on every check change, including unchecks, after the branch above has
            // updated the engine.
            OldFixEngine.getInstance().refreshConfig(OldFixEngine.getInstance().getConfig());
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before initView(), which reads the stored scale from it. The size
        // listener also writes the chosen scale back into this same object.
        argsConfig= OldFixEngine.getInstance().getConfig();
        // The layout must be in place before initView looks up its views.
        setContentView(R.layout.activity_old_fix);
        // initView() runs before initListener() on purpose. The setChecked calls that restore
        // saved state then fire no listener, so opening the screen shows no toast and writes
        // nothing to the engine.
        initView();
        initListener();
    }

    /**
     * Looks up every control and restores it from the engine. Size comes from argsConfig's scale,
     * then the theme selection flags are set, clickability follows the master and voice state, and
     * speed is matched by exact float value.
     */
    private void initView() {
        switchMaterial=findViewById(R.id.switch_oldfix);
        switchVoiceMaterial=findViewById(R.id.switch_voice);
        switchVoiceLowMaterial=findViewById(R.id.switch_voice_low);
        switchVoiceMidMaterial=findViewById(R.id.switch_voice_mid);
        switchVoiceFastMaterial=findViewById(R.id.switch_voice_fast);
        btnBack=findViewById(R.id.btn_back);
        // btn_back and iv_back both only finish the screen.
        btnBack.setOnClickListener((v)->{
            finish();
        });
        switchSizeNormalMaterial=findViewById(R.id.switch_size_normal);
        switchSizeLargerMaterial=findViewById(R.id.switch_size_larger);
        switchSizeBigMaterial=findViewById(R.id.switch_size_big);
        mRecyclerTheme=findViewById(R.id.recycler_theme);
        container=findViewById(R.id.rl_container);
        //初始化字体大小
        float scale=argsConfig.getScale();
        // For example, a stored 1.5 or more checks big, 1.3 checks larger, and anything below
        // 1.25, such as 1.1 or 0.9, checks normal.
        if(scale>=FontSize.MAX){
            switchSizeNormalMaterial.setChecked(false);
            switchSizeLargerMaterial.setChecked(false);
            switchSizeBigMaterial.setChecked(true);
        }else if(scale>=FontSize.MID&&scale<FontSize.MAX){
            switchSizeNormalMaterial.setChecked(false);
            switchSizeLargerMaterial.setChecked(true);
            switchSizeBigMaterial.setChecked(false);
        }else{
            switchSizeNormalMaterial.setChecked(true);
            switchSizeLargerMaterial.setChecked(false);
            switchSizeBigMaterial.setChecked(false);
        }

        // This only ever sets a theme as selected and never clears one. The theme whose name
        // equals the default is marked before the adapter is built, so it shows as chosen.
        for (ConfigEntity.ThemeEntity theme : OldFixEngine.getInstance().getConfig().getTheme()) {
            if(theme.getName().equals(OldFixEngine.getInstance().getConfig().getDefaultTheme())){
                theme.setSelect(true);
            }
        }
        adapter=new ThemeSelectAdapter(this, OldFixEngine.getInstance().getConfig().getTheme());
        // The themes are laid out in two columns.
        GridLayoutManager manager=new GridLayoutManager(this,2);
        mRecyclerTheme.setLayoutManager(manager);
        mRecyclerTheme.setAdapter(adapter);
        // setClickable(false) only blocks taps. The buttons can still change through setChecked.
        if(OldFixEngine.getInstance().isOldFixEnable()){
            // The checked state is set only when the engine is enabled; when it is off, the switch
            // keeps the state it was inflated with.
            switchMaterial.setChecked(true);
            switchVoiceMaterial.setClickable(true);
            switchSizeBigMaterial.setClickable(true);
            switchSizeNormalMaterial.setClickable(true);
            switchSizeLargerMaterial.setClickable(true);
        }else{
            // Taps are blocked, but the checked states restored below still show the stored
            // settings.
            switchVoiceMaterial.setClickable(false);
            switchSizeBigMaterial.setClickable(false);
            switchSizeNormalMaterial.setClickable(false);
            switchSizeLargerMaterial.setClickable(false);
        }
        // The speed buttons take taps only when both the master switch and voice reading are on.
        switchVoiceLowMaterial.setClickable(OldFixEngine.getInstance().isOldFixEnable()&&OldFixEngine.getInstance().isVoiceEnable());
        switchVoiceMidMaterial.setClickable(OldFixEngine.getInstance().isOldFixEnable()&&OldFixEngine.getInstance().isVoiceEnable());
        switchVoiceFastMaterial.setClickable(OldFixEngine.getInstance().isOldFixEnable()&&OldFixEngine.getInstance().isVoiceEnable());
        // The voice switch is only ever checked here; no branch unchecks it when voice reading is
        // off.
        if(OldFixEngine.getInstance().isVoiceEnable()){
            switchVoiceMaterial.setChecked(true);
        }
        // An exact equality test: 1.0 checks mid, 0.75 checks low, and a stored 1.1 would show as
        // fast.
        float voiceSpeed=OldFixEngine.getInstance().getVoiceSpeed();
        if(voiceSpeed==1.0f){
            switchVoiceMidMaterial.setChecked(true);
            switchVoiceLowMaterial.setChecked(false);
            switchVoiceFastMaterial.setChecked(false);
        }else if(voiceSpeed==0.75f){
            switchVoiceMidMaterial.setChecked(false);
            switchVoiceLowMaterial.setChecked(true);
            switchVoiceFastMaterial.setChecked(false);
        }else{
            switchVoiceMidMaterial.setChecked(false);
            switchVoiceLowMaterial.setChecked(false);
            switchVoiceFastMaterial.setChecked(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Attaches the back and row click handlers, the master and voice switch listeners, and the
     * shared listener for all six group buttons.
     */
    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OldFixSettingActivity.this.finish();
            }
        });
        findViewById(R.id.rl_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(OldFixSettingActivity.this,"帮助正在开发中",Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(OldFixSettingActivity.this,"关于我们正在开发中",Toast.LENGTH_SHORT).show();
            }
        });
        //总开关
        switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Toast.makeText(OldFixSettingActivity.this,"已生效",Toast.LENGTH_SHORT).show();
                // openOldFix sets the flag, persists it and has PageDo apply the pages again; then
                // the voice and size controls become tappable, and the speed buttons only if voice
                // reading is on.
                if(isChecked){
                    OldFixEngine.getInstance().openOldFix();
                    switchVoiceMaterial.setClickable(true);
                    switchSizeBigMaterial.setClickable(true);
                    switchSizeNormalMaterial.setClickable(true);
                    switchSizeLargerMaterial.setClickable(true);
                    switchVoiceLowMaterial.setClickable(OldFixEngine.getInstance().isVoiceEnable());
                    switchVoiceMidMaterial.setClickable(OldFixEngine.getInstance().isVoiceEnable());
                    switchVoiceFastMaterial.setClickable(OldFixEngine.getInstance().isVoiceEnable());
                }else{
                    OldFixEngine.getInstance().closeOldFix();
                    // recreate() rebuilds the activity, and the new instance's initView() reads
                    // its state again from the engine. The setClickable calls below act on the
                    // views of this instance.
                    recreate();
                    switchVoiceMaterial.setClickable(false);
                    switchSizeBigMaterial.setClickable(false);
                    switchSizeNormalMaterial.setClickable(false);
                    switchSizeLargerMaterial.setClickable(false);
                    switchVoiceLowMaterial.setClickable(false);
                    switchVoiceMidMaterial.setClickable(false);
                    switchVoiceFastMaterial.setClickable(false);
                }
                // This rebinds the theme items after the master switch changes.
                adapter.notifyDataSetChanged();
            }
        });
        //语音朗读按钮
        switchVoiceMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Toast.makeText(OldFixSettingActivity.this,"已生效",Toast.LENGTH_SHORT).show();
                // openVoice and closeVoice change the config's voice flag and persist it, but they
                // do not apply the pages again themselves.
                if(isChecked){
                    OldFixEngine.getInstance().openVoice();
                }else{
                    OldFixEngine.getInstance().closeVoice();
                }
                // The config is refreshed only after the voice state changes, so the engine is up
                // to date before the speed buttons read isVoiceEnable().
                OldFixEngine.getInstance().refreshConfig(OldFixEngine.getInstance().getConfig());
                switchVoiceLowMaterial.setClickable(OldFixEngine.getInstance().isOldFixEnable()&&OldFixEngine.getInstance().isVoiceEnable());
                switchVoiceMidMaterial.setClickable(OldFixEngine.getInstance().isOldFixEnable()&&OldFixEngine.getInstance().isVoiceEnable());
                switchVoiceFastMaterial.setClickable(OldFixEngine.getInstance().isOldFixEnable()&&OldFixEngine.getInstance().isVoiceEnable());
            }
        });
        //语速按钮
        switchVoiceLowMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        switchVoiceMidMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        switchVoiceFastMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        //字体按钮
        switchSizeNormalMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        switchSizeLargerMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
        switchSizeBigMaterial.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
