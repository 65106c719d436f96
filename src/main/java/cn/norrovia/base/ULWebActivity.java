/*
 * Full-screen activity that loads the "url" extra in a WebView under the "name" extra as its
 * title. The quit button closes it, and back steps through the page history before closing. A
 * static flag reports whether the activity is showing, from onCreate to onDestroy. System bars are
 * hidden again on create, on resume and whenever the window regains focus.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULUtils;

public class ULWebActivity extends Activity {

	private static final String TAG = "ULWebActivity";

	/**
	 * Static and shared by all instances: the first instance destroyed sets it to false even if
	 * another is still open.
	 */
	private static boolean visible;

	private TextView titleView;
	private ImageView quitButton;

	private WebView webView;
	private WebViewClient webViewClient;
	private WebChromeClient webChromeClient;

	private String url;
	private String title;

	/**
	 * 此界面是否正在显示。
	 * 
	 * @return true，显示；false，不显示。
	 */
	public static boolean isVisible() {
		return visible;
	}

	/**
	 * Must run after setContentView and after title and url are read from the intent.
	 */
	private void initViews() {

		quitButton = findViewById(ULResource.getId(this, "ul_web_activity_btn_quit"));
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = findViewById(ULResource.getId(this, "ul_web_activity_web_view"));

		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true); // 支持 viewport
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕大小
		webSettings.setJavaScriptEnabled(true); // 设置支持javascript脚本
		webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
		webSettings.setBuiltInZoomControls(true); // 开启内置缩放
		webView.setVerticalScrollBarEnabled(false); // 不显示webview滚动条
		webView.setHorizontalScrollBarEnabled(false);// 不显示webview滚动条

		titleView = findViewById(ULResource.getId(this, "ul_web_activity_title"));
		titleView.setText(title);
		webChromeClient = new WebChromeClient();
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webViewClient = new WebViewClient();
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {

		// Back moves through the page history first and closes the activity only when there is no
		// page to return to.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		visible = true;
		Intent intent = getIntent();
		title = intent.getStringExtra("name");
		url = intent.getStringExtra("url");
		ULLog.log(TAG, "url=" + url);
		setContentView(ULResource.getLayoutId(this, "ul_activity_web"));

		ULUtils.hideSystemBars(this);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		visible = false;
		// Destroying the WebView here releases it along with the activity.
		webView.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ULUtils.hideSystemBars(this);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Bars are hidden only when focus is gained, because dialogs or the system can show them
		// again.
		if(hasFocus){
			ULUtils.hideSystemBars(this);
		}
	}

}
