/*
 * Walks Android view trees to collect views and prepare them for OldFixEngine. addChildView does a
 * depth-first walk that stores each TextView's original text size in a tag under R.id.skin_tag_id,
 * skips subtrees marked ignore_all=1, and posts scroll listeners on ListView and RecyclerView so
 * that rows shown later are passed to OldFixEngine.bindItemView. WebViews get a client that
 * creates a JS plugin engine when each page finishes. Tags use the "old:key:value|" text read by
 * parseTag and written by tagToStr. checkAllViewInPage, scanChildView and findAllByRoot only
 * collect views and change nothing.
 */
package com.zalsalio.oldfix.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalio.oldfix.BuildConfig;
import com.zalsalio.oldfix.R;
import com.zalsalio.oldfix.engine.JsPluginEngine;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.utils.PLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 遍历所有视图控件
 */
public class PageViewFind {
    /*
     * 获取当前Activity的所有View
     */
    public static List<View> getAllViewByPage(Activity activity) {
        // The content root itself is the first entry, followed by every view addChildView does not
        // skip, in depth-first order.
        List<View> allview = new ArrayList<View>();
        ViewGroup root = activity.findViewById(android.R.id.content);
        addChildView(root, allview);
        return allview;
    }

    /*
     * 获取外部传入view节点的所有子view
     */
    public static List<View> getAllViewByPage(final View v) {
        final List<View> allview = new ArrayList<View>();
        addChildView(v, allview);
        return allview;
    }

    public static void addChildView(View v, List<View> allview) {
        // The skin tag wins over the plain tag. When both are null the value becomes "", so later
        // checks treat an untagged view like one with an empty tag string.
        Object tagBean = v.getTag(R.id.skin_tag_id);
        if (tagBean == null) {
            tagBean = v.getTag() == null ? "" : v.getTag();
        }
        // For a TextView whose tag is a String (including ""), the current size is cached once.
        // For example, an untagged view with text size 42.0 px ends up with skin tag
        // "old:font_size:42.0|". A plain tag that is not a String skips the caching. A plain
        // String tag without "old" items is not carried into the skin tag.
        if (v instanceof TextView) {

            TextView tv = (TextView) v;
            if (tagBean == null || tagBean instanceof String) {
                if (tagBean == null) {
                    //缓存默认的字体大小
                    String fontSize = tv.getTextSize() + "";
                    v.setTag(R.id.skin_tag_id, "old:font_size:" + fontSize);
                } else {
                    //表示已经被初始化过了
                    HashMap<String, String> beanMap = parseTag((String) tagBean);
                    if (!beanMap.containsKey("font_size")) {
                        //缓存默认的字体大小
                        String fontSize = tv.getTextSize() + "";
                        beanMap.put("font_size", fontSize);
                        v.setTag(R.id.skin_tag_id, tagToStr(beanMap));
                    }

                    // The ignore check comes after the size is cached, so an ignored TextView
                    // keeps its cached size but is left out of the list.
                    if (beanMap.containsKey("ignore_all")) {
                        String ignoreState = beanMap.get("ignore_all");
                        if ("1".equals(ignoreState)) {
                            //该控件不需要被修改
                            return;
                        }
                    }
                }
            }

        } else if (v instanceof ViewGroup) {  //遍历所有节点
            // ignore_all=1 on a ViewGroup returns before the add and before the recursion below,
            // so the whole subtree is left out.
            if (tagBean instanceof String) {
                HashMap<String, String> beanMap = parseTag((String) tagBean);
                if (beanMap.containsKey("ignore_all")) {
                    String ignoreState = beanMap.get("ignore_all");
                    if ("1".equals(ignoreState)) {
                        //该控件不需要被修改
                        return;
                    }
                }
            }


        }

        allview.add(v);
        if (v instanceof ListView) {
            ListView listView = ((ListView) v);
            // The listener is set inside post, so it runs later on the view's message queue.
            // Setting it replaces whatever scroll listener the ListView had.
            listView.post(() -> listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    ListAdapter adapter = absListView.getAdapter();
                    if (adapter != null) {
                        // Loops over adapter positions but indexes children relative to the first
                        // visible one. For example, firstVisibleItem 10 and visibleItemCount 4
                        // bind children 0 to 3. The stroke is reset before each bind.
                        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                            if (i < totalItemCount) {
                                try {
                                    // getChildAt取的是可见子项的下标
                                    View child = listView.getChildAt(i - firstVisibleItem);
                                    HookSetOnClickListenerHelper.resetStroke();
                                    OldFixEngine.getInstance().bindItemView(child);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }));
        }
        if (v instanceof RecyclerView) {
            RecyclerView recyclerView = ((RecyclerView) v);
            recyclerView.post(() -> recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Items are bound only once scrolling settles to idle, using the rows the
                    // layout manager currently has attached rather than adapter positions.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            int ownCount = recyclerView.getLayoutManager().getChildCount();
                            for (int i = 0; i < ownCount; i++) {
                                try {
                                    HookSetOnClickListenerHelper.resetStroke();
                                    View child = recyclerView.getLayoutManager().getChildAt(i);
                                    OldFixEngine.getInstance().bindItemView(child);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }));
        }

        if (v instanceof WebView) {
            hookWebView((WebView) v);
        }
        if (v instanceof ViewGroup) {
            // Recursion happens only after the parent has been added, so parents always precede
            // their children in allview.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                addChildView(child, allview);
            }
        }
    }

    private static void hookWebView(WebView webView) {
        // Remote WebView debugging is turned on only in debug builds and only on API 19 (KITKAT)
        // or newer.
        if (BuildConfig.DEBUG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.post(() -> WebView.setWebContentsDebuggingEnabled(true));
            }
        }
        try {
            //webview的官方hook，在某些情况下，hook会失败
            Class<? extends WebView> aClass = webView.getClass();
            // The method is looked up on the runtime class, so a WebView subclass's public
            // setWebViewClient override is the one invoked. Any reflection failure is printed and
            // the WebView keeps its previous client.
            Method setWebViewClient = aClass.getMethod("setWebViewClient", WebViewClient.class);
            setWebViewClient.invoke(webView, new HookWebViewClient());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class HookWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A hit-test result of null or UNKNOWN_TYPE leaves the navigation to the WebView by
            // returning false. Any other type loads the requested URL in this same view and
            // consumes the event.
            WebView.HitTestResult result = view.getHitTestResult();
            if (result == null) {
                return false;
            }
            if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            //表示点击了超链接，加载所点的页面
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The same state is passed both when creating the engine and to inflate: TYPE_START
            // while the oldfix mode is on, TYPE_END otherwise.
            int state = JsPluginEngine.TYPE_END;
            if (OldFixEngine.getInstance().isOldFixEnable()) {
                state = JsPluginEngine.TYPE_START;
            }
            OldFixEngine.getInstance().createJsPluginEngine(view, url,state).inflate(state);
            PLog.e(url);
        }
    }

    /**
     * 解析标记集合
     */
    public static HashMap<String, String> parseTag(String tagBean) {
        HashMap<String, String> beanMap = new HashMap<>();
        if (TextUtils.isEmpty(tagBean)) {
            return beanMap;
        }
        // "|" has to be put in a character class because a bare "|" is regex alternation. For
        // example, "old:font_size:42.0|old:ignore_all:1" yields font_size=42.0 and ignore_all=1.
        String[] args = tagBean.split("[|]");
        for (String item : args) {
            if (item.startsWith("old")) { //表示是自定义的tag字符串
                String[] items = item.split(":");
                // Only items with exactly three colon-separated parts are kept, so a value
                // containing ":" is dropped. With a repeated key, the later item wins.
                if (items.length == 3) {
                    beanMap.put(items[1], items[2]);
                }
            }
        }
        return beanMap;
    }

    /**
     * Each entry ends with "|", so the trailing empty piece is dropped by split when parseTag
     * reads it back. Entry order follows HashMap iteration and is not fixed, and a null map gives
     * "".
     */
    public static String tagToStr(HashMap<String, String> map) {
        StringBuffer sbTag = new StringBuffer();
        if (map != null) {
            for (String key : map.keySet()) {
                sbTag.append("old:");
                sbTag.append(key);
                sbTag.append(":");
                sbTag.append(map.get(key));
                sbTag.append("|");
            }
        }
        return sbTag.toString();
    }

    /**
     * 查找activity的所有视图控件
     */
    public static List<View> checkAllViewInPage(Activity activity) {
        List<View> allview = new ArrayList<View>();
        // Unlike getAllViewByPage, the root is not put in the list, only its descendants.
        ViewGroup root = activity.findViewById(android.R.id.content);

        scanChildView(root, allview);

        return allview;
    }

    /**
     * 查找指定根视图下的所有视图控件
     */
    public static List<View> checkAllViewInPage(ViewGroup rootView) {
        List<View> allview = new ArrayList<View>();
        scanChildView(rootView, allview);
        return allview;
    }

    private static void scanChildView(ViewGroup rootView, List<View> allview) {
        for (int i = 0; i < rootView.getChildCount(); i++) {
            allview.add(rootView.getChildAt(i));
            if (rootView.getChildAt(i) instanceof ViewGroup) {
                // List, recycler and grid containers are themselves collected, but their item
                // views are not.
                if (!(rootView.getChildAt(i) instanceof ListView) && !(rootView.getChildAt(i) instanceof RecyclerView) && !(rootView.getChildAt(i) instanceof GridView)) {
                    scanChildView((ViewGroup) rootView.getChildAt(i), allview);
                }
            }
        }
    }

    /*
     * 获取root下的所有View
     */
    public static void findAllByRoot(ViewGroup root, List<View> allview) {

        // Appends to the caller's list without clearing it and skips nothing. The root itself is
        // not added.
        for (int i = 0; i < root.getChildCount(); i++) {
            allview.add(root.getChildAt(i));
            if (root.getChildAt(i) instanceof ViewGroup)
                findAllByRoot((ViewGroup) root.getChildAt(i), allview);
        }
    }
}
