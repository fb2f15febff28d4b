/*
 * A plain host page for the engine to adapt: a submit button that shows a toast, and a WebView
 * loaded with an inline HTML snippet.
 */
package com.zalsalio.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_submit).setOnClickListener(v -> Toast.makeText(this, "已提交", Toast.LENGTH_SHORT).show());
        ((WebView) findViewById(R.id.web_view)).loadData("<p>网页内容</p>", "text/html; charset=utf-8", "UTF-8");
    }
}
