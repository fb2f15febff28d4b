/*
 * A process-wide singleton that builds the runtime config from the host's ConfigBuilder and
 * overlays the settings saved through CacheEngine. It hands pages to PageDo through activity
 * lifecycle callbacks. init must run before any other method, because context, config, builder and
 * pageDo all start null. Each setter for the switch, voice, speed, scale and theme updates the
 * in-memory config and persists the value through CacheEngine. Of these, only openOldFix and
 * closeOldFix also tell PageDo, so after the others a caller runs refreshConfig to apply the pages
 * again. A server fetch started in init may replace the theme list and default theme on the main
 * thread, and then calls the host's InitCallback.
 */
package com.zalsalio.oldfix.engine;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.zalsalio.oldfix.entity.ConfigBuilder;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.entity.ContentEntity;
import com.zalsalio.oldfix.helper.OldFixDBManager;
import com.zalsalio.oldfix.pool.easythread.EasyThread;

import java.util.List;

/**
 * The SDK's entry point. The host's Application calls init once; the settings the user changes
 * here are stored with CacheEngine and win over the builder's values at the next init.
 */
public class OldFixEngine implements IEngine {
    /**
     * 网页插件的显示模式：亮度、对比度、灰度、滤镜（复古）
     */
    public static int itemLiangDu = 100;
    public static int itemDuiBi = 100;
    public static int itemHuiDu = 0;
    public static int itemLvJing = 0;

    /**
     * Cache keys for the master switch and voice reading; their values are stored as the strings
     * "true" or "false" and read back with Boolean.parseBoolean.
     */
    private static final String KEY_OPEN = "old_open";
    private static final String KEY_VOICE_OPEN = "old_voice_open";

    private Context context;
    private SharedPreferences sp;
    private ConfigBuilder builder;
    private ConfigEntity config;
    private PageDo pageDo;
    private boolean oldFixEnable;
    private boolean polling;

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static final class Instance {
        private static final OldFixEngine instance = new OldFixEngine();
    }

    public static OldFixEngine getInstance() {
        return Instance.instance;
    }

    /**
     * Each call builds a new config and PageDo and registers one more ActivityLifecycleDelegate on
     * the application.
     */
    public void init(Application application, ConfigBuilder configBuilder) {
        context = application.getApplicationContext();
        // CacheEngine keeps the preferences it first sees, so they are opened once per process.
        if (sp == null) {
            sp = context.getSharedPreferences("oldfix", Context.MODE_PRIVATE);
        }
        builder = configBuilder;
        // ApiEngine receives the builder before the server fetch below starts.
        ApiEngine.getInstance().setEngine(configBuilder);
        config = configBuilder.buildConfig();
        CacheEngine cache = CacheEngine.getInstance();
        if (!TextUtils.isEmpty(cache.getTheme())) {
            config.setDefaultTheme(cache.getTheme());
        }
        // CacheEngine reads 1.0 for a speed or scale never stored, so only stored ones replace the
        // builder's values.
        if (sp.contains("old_voice")) {
            config.getVoice().setRate(cache.getVoice());
        }
        if (sp.contains("old_font")) {
            config.setScale(cache.getFont());
        }
        // With no stored "old_open", setOpenFixView(true) supplies "true" and adaptation starts
        // on, while a stored "false" wins over the builder. parseBoolean reads anything other than
        // "true", in any case, as false.
        oldFixEnable = Boolean.parseBoolean(cache.getNormal(KEY_OPEN, String.valueOf(configBuilder.isOpenFixView())));
        config.getVoice().setOpen(Boolean.parseBoolean(cache.getNormal(KEY_VOICE_OPEN, String.valueOf(config.getVoice().isOpen()))));
        // PageDo is created after the cached overlays are applied, so pages handled by the
        // lifecycle callbacks see the stored settings.
        pageDo = new PageDo(this);
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleDelegate(pageDo));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The config fetch runs through EasyThread, off the main thread, and its result comes back
        // to the main thread through mainHandler.
        EasyThread.Builder.createSingle().build().execute(() -> {
            Pair<String, List<ConfigEntity.ThemeEntity>> appConfig = new ConfigEngine().getAppConfig();
            mainHandler.post(() -> {
                // A null result keeps the builder's themes, yet the callback below still runs.
                if (appConfig != null) {
                    config.setTheme(appConfig.second);
                    // The server's default theme applies only when the user has never picked one;
                    // a cached "black" stays even if the server names another theme.
                    if (TextUtils.isEmpty(cache.getTheme()) && appConfig.first != null) {
                        config.setDefaultTheme(appConfig.first);
                    }
                }
                // Runs on the main thread once per init, whether or not the fetch succeeded.
                if (configBuilder.getInitCallback() != null) {
                    configBuilder.getInitCallback().onInitComplete();
                }
            });
        });
    }

    public SharedPreferences getSp() {
        return sp;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ConfigEntity getConfig() {
        return config;
    }

    @Override
    public ConfigEntity.ThemeEntity getThemeEntity() {
        return config.getThemeCur();
    }

    @Override
    public boolean isOldFixEnable() {
        return oldFixEnable;
    }

    public void openOldFix() {
        oldFixEnable = true;
        CacheEngine.getInstance().setNormal(KEY_OPEN, "true");
        pageDo.openOldFix();
    }

    public void closeOldFix() {
        oldFixEnable = false;
        CacheEngine.getInstance().setNormal(KEY_OPEN, "false");
        pageDo.closeOldFix();
    }

    /**
     * Read from whichever config object refreshConfig last installed.
     */
    public boolean isVoiceEnable() {
        return config.getVoice().isOpen();
    }

    public void openVoice() {
        config.getVoice().setOpen(true);
        CacheEngine.getInstance().setNormal(KEY_VOICE_OPEN, "true");
    }

    public void closeVoice() {
        config.getVoice().setOpen(false);
        CacheEngine.getInstance().setNormal(KEY_VOICE_OPEN, "false");
    }

    public float getVoiceSpeed() {
        return config.getVoice().getRate();
    }

    /**
     * Pages are not updated here; the settings screen calls refreshConfig afterwards.
     */
    public void setVoiceSpeed(float speed) {
        config.getVoice().setRate(speed);
        CacheEngine.getInstance().setVoice(speed);
    }

    @Override
    public float getTextScale() {
        return config.getScale();
    }

    /**
     * Same as speed: the scale is stored and cached, and refreshConfig is what applies it to
     * pages.
     */
    public void setTextScale(float scale) {
        config.setScale(scale);
        CacheEngine.getInstance().setFont(scale);
    }

    /**
     * The cached name is the one init restores next time; pages are not refreshed here.
     */
    public void setDefaultTheme(String name) {
        config.setDefaultTheme(name);
        CacheEngine.getInstance().setTheme(name);
    }

    /**
     * Takes the config and applies it again to every registered page and its web views.
     */
    public void refreshConfig(ConfigEntity configEntity) {
        // Passing getConfig() keeps the same object and only applies it again.
        config = configEntity;
        pageDo.notifyAllPageChange();
        pageDo.notifyAllPageChangeByStyleChange();
    }

    /**
     * Applies the config to one list item that scrolled into view.
     */
    public void bindItemView(View view) {
        // For views created after their page was applied, such as list rows bound later.
        pageDo.initView(view);
    }

    public void restartSystem() {
        pageDo.restartSystem();
    }

    public void setPolling(boolean polling) {
        this.polling = polling;
    }

    public boolean getPolling() {
        return polling;
    }

    /**
     * builder is null until init, so this method and the two getters below need init to have run
     * first.
     */
    public boolean isUniApp() {
        return builder.isUniApp();
    }

    public String getPluginUrl() {
        return builder.getPluginUrl();
    }

    public List<String> getUniTabList() {
        return builder.getTabBarList();
    }

    public JsPluginEngine createJsPluginEngine(WebView view, String url, int type) {
        return new JsPluginEngine(pageDo, view);
    }

    /**
     * Each view whose id name equals a stored content row's accId gets that row's text as its
     * content description.
     */
    public void queryPageWidget(List<View> views) {
        // Reads every stored row once per call, then compares each view against all of them.
        List<ContentEntity> contents = new OldFixDBManager(context).getContents();
        for (View view : views) {
            if (view.getId() == View.NO_ID) {
                continue;
            }
            String name;
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                continue;
            }
            for (ContentEntity content : contents) {
                // Every matching row is applied in turn, so when rows share an accId the last one
                // wins; for example, a view with id btn_submit takes the description of a row
                // whose accId is btn_submit.
                if (name.equals(content.getAccId())) {
                    view.setContentDescription(content.getDesContent());
                }
            }
        }
    }
}
