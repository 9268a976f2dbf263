/*
 * Sends a register or unregister request carrying a token to an application server on a background
 * task. The request also reports the app version, device model, OS release, language and locale.
 * Each call creates and runs a new AsyncTask. Back on the UI thread, an error that has a message
 * is shown as a toast.
 */
package ch.aldeto.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpException;

/**
 * Communicates with the application server
 */
public class AppServerRegistrar {
	/**
	 * Used for package info, preferences and the error toast.
	 */
	private Context context = null;

	public AppServerRegistrar(Context context) {
		this.context = context;
	}

	public void register(String rid) {
		AppServer app_server = new AppServer();
		app_server.execute("register", rid);
	}

	public void unregister(String rid) {
		AppServer app_server = new AppServer();
		app_server.execute("unregister", rid);
	}

	private class AppServer extends AsyncTask<String, Void, AsyncTaskResult<String>> {

		@Override
		protected AsyncTaskResult<String> doInBackground(String... params) {
			String url, data;
      String app_version = "";

			try {
        try {
          // If the package cannot be found, app_version stays empty and is sent as an empty value.
          PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          app_version = pi.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }

        // The base URL comes from the "app_server_url" preference, with a built-in default.
        // Language, locale, action and token are appended without encoding.
        url = PreferenceManager.getDefaultSharedPreferences(context)
          .getString("app_server_url", "https://www.app-server.example/iTests.php") + "?os=android" +
          "&applicationVersion=" + URLEncoder.encode(app_version, "UTF-8") +
          "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
          "&deviceSystemVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
          "&preferredLanguage=" + Locale.getDefault().getLanguage() +
          "&locale=" + Locale.getDefault().toString() +
          "&action=" + params[0] +
					"&token=" + params[1];

				Log.d("TestsApp", "GCM " + params[0] + " url " + url);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // A blocking call, which runs here because doInBackground is off the UI thread.
        Response resp = client.newCall(request).execute();
        int status = resp.code();
        ResponseBody entity = resp.body();
        data = entity.string();
        entity.close();
        resp.close();
				// Any status other than 200 becomes an HttpException with no message; the body has
				// already been read and closed at this point.
				if (status != 200)
					return new AsyncTaskResult<String>(new HttpException());
			} catch (Exception e) {
				// Encoding, network and body errors all come back as an error result instead of
				// being thrown.
				return new AsyncTaskResult<String>(e);
			}

			return new AsyncTaskResult<String>(data);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<String> result) {
			super.onPostExecute(result);
			// Only errors with a message produce a toast, so a non-200 status, whose HttpException
			// has a null message, shows nothing.
			if(result.isError() && result.getError().getMessage() != null) {
				Toast.makeText(context, "App server error - " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
