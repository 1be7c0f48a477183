/*
 * Start screen that asks City to sync through getnetwork and waits on a main-thread Handler. Only
 * a message whose "ok" value is "ok" opens TopicsActivity with the city name and finishes the
 * splash; any other message leaves it showing.
 */
package pellarix.cityapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import pellarix.cityapp.MyApplication;
import pellarix.cityapp.model.City;

//启动页面: syncs the city, then opens the cover page
public class SplashActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final City city = ((MyApplication) getApplication()).city;
		// The main looper lets the callback start activities whatever thread sends the message.
		city.getnetwork(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if ("ok".equals(msg.getData().getString("ok")))
				{
					Intent intent = new Intent(getApplicationContext(), TopicsActivity.class);
					intent.putExtra("title_text", city.zh_city_name);
					startActivity(intent);
					finish();
				}
			}
		});
	}
}
