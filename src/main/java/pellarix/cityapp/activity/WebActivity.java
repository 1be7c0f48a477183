/*
 * Shows the page at the "url" extra in a WebView, under the common title bar with a back button.
 */
package pellarix.cityapp.activity;

import android.os.Bundle;
import android.webkit.WebView;

import pellarix.cityapp.MyShakeActivity;
import pellarix.cityapp.hk.R;

//网页页面
public class WebActivity extends MyShakeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		title_left_res_id = R.drawable.back_btn_bg;
		setContentView(R.layout.activity_web);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
