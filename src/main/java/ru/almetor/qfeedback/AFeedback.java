/*
 * Shows the feedback screen: a full-screen, always-on window whose header web view renders the
 * root item's HTML and whose list shows the root's children through a RespAdapter built by the
 * shared ResponseList. onResume reapplies the saved background color and resets the list to the
 * root level with the back button hidden. The refresh handler stops the adapter's return timer and
 * starts a fresh instance of this activity.
 */
package ru.almetor.qfeedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

@SuppressWarnings("ConstantConditions")
public class AFeedback extends Activity {
    RelativeLayout layout;
    ListView lvMain;
    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_feedback);
        layout = findViewById(R.id.baseLayout);

        wv = findViewById(R.id.webView);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadDataWithBaseURL(null, ResponseList.getInstance().getRoot().getHTMLText(), "text/html", "UTF-8", null);

        lvMain = findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ResponseList.getInstance().getColor() != null) {
            // The stored color has no leading '#', e.g. "98FB98" becomes "#98FB98" for parseColor.
            layout.setBackgroundColor(Color.parseColor("#" + ResponseList.getInstance().getColor()));
        }
        lvMain.setAdapter(ResponseList.getInstance().getAdapter(this, ResponseList.getInstance().getRoot()));
        findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);

    }

    public void OnClickRefr(View view) {
        // убиваем таймер
        ((RespAdapter) lvMain.getAdapter()).cancelBack();
        final Intent intent = new Intent(this, AFeedback.class);
        startActivity(intent);
    }
}
