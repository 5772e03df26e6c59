/*
 * Network helpers built on Apache HttpClient and Android's connectivity and traffic services. The
 * blocking GET and form POST return the body with carriage returns removed, or an empty string on
 * an answer other than 200. The asynchronous GET and the file download each start a new thread per
 * call and report through a callback listener or a Handler. Connectivity checks and this app's
 * sent and received byte counts, formatted as text, complete the set. No method keeps state
 * between calls.
 */
package hc.x.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import hc.x.AppManager;
import hc.x.api.NetCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetTools {

	public static final String TAG = "NetTools";

	/**
	 * Connecting may take up to 6000 ms, and each wait for data up to 5000 ms. A non-200 body is
	 * only logged, so the caller gets the same empty string as for an empty 200 body. Exceptions
	 * from execute reach the caller.
	 */
	public static String defaultHttpGet(String url) throws Exception {
		String message = "";
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		int retCode = response.getStatusLine().getStatusCode();
		if (retCode == HttpStatus.SC_OK) {
			message = EntityUtils.toString(response.getEntity()).replaceAll("\r",
					"");
		} else{
			Log.e(TAG, EntityUtils.toString(response.getEntity()).replaceAll("\r",
			"") );
		}
		return message;

	}

	/**
	 * Each map entry becomes one UTF-8 url-encoded form field, in the map's iteration order, and
	 * is also logged at verbose level with its value. A null map throws NullPointerException. This
	 * client sets no timeouts.
	 */
	public static String defaultHttpPost(String url,Map<String, String> paramMap)
			throws Exception {
		String message = "";
		HttpPost httpPost = new HttpPost( url);
		// 创建参数队列
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String, String>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			Log.v(TAG,entry.getKey()+":"+entry.getValue());
			formparams.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
		}

		UrlEncodedFormEntity uefEntity;

		uefEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
		httpPost.setEntity(uefEntity);
		HttpResponse response;
		response = new DefaultHttpClient().execute(httpPost);
			
		int retCode = response.getStatusLine().getStatusCode();
		if (retCode == HttpStatus.SC_OK) {
			message = EntityUtils.toString(response.getEntity()).replaceAll("\r",
					"");
		} else{
			Log.e(TAG, EntityUtils.toString(response.getEntity()).replaceAll("\r",
			"") );
		}
		return message;

	}

	/**
	 * Returns true only when an active network exists and reports itself connected. A missing
	 * ConnectivityManager is logged, and false is returned.
	 */
	public static boolean isNetAvailable(Context cotext) {
		boolean conn = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) cotext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if ((networkInfo == null) || (!networkInfo.isConnected())) {
				conn = false;
			} else {
				conn = true;
			}
		} else {
			Log.e(TAG,"connectivityManager == null");
		}
		return conn;
	}

	/**
	 * <B>方法名称：</B>判断网络类型<BR>
	 * 
	 */
	public static int getNetConnectionType(Context context) throws Exception{
		// Codes returned: 0 when there is no active network or it is not available, 1 for mobile
		// (also returned when there is no ConnectivityManager), 2 for wifi, and 3 for an active
		// network that is neither.
		int mNetWorkType = 0;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager == null)
			return 1;
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if (network != null) {
			boolean bisConnFlag = network.isAvailable();
			if (bisConnFlag) {
				try {
					// 增加非空判断
					// 以及 网络类型 GSM 还是wifi
					NetworkInfo mobileNetInfo = conManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobileNetInfo != null) {
						NetworkInfo.State mobile = mobileNetInfo.getState(); // 获取网络连接状态
						if (mobile == NetworkInfo.State.CONNECTED
								|| mobile == NetworkInfo.State.CONNECTING) {
							mNetWorkType = 1;
						}
					}
					// Wifi is checked after mobile, so it wins when both are up: mobile sets 1,
					// then wifi overwrites it with 2.
					NetworkInfo wifiNetInfo = conManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiNetInfo != null) {
						NetworkInfo.State wifi = wifiNetInfo.getState(); // 获取网络连接状态
						if (wifi == NetworkInfo.State.CONNECTED
								|| wifi == NetworkInfo.State.CONNECTING) {
							mNetWorkType = 2;
						}
					}
					// An available active network with neither mobile nor wifi connected or
					// connecting falls back to 3.
					if (mNetWorkType != 1 && mNetWorkType != 2) {
						mNetWorkType = 3;
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			} else {
				mNetWorkType = 0;
			}
		}
		return mNetWorkType;
	}

	/**
	 * Handler messages: what 0 is sent before the thread starts. What 1 carries "max", the content
	 * length cast to int, which is negative when unknown. What 2 follows every read of up to 1024
	 * bytes, with "cur" holding the running total. What 3 follows the file being closed. What -1
	 * reports a failure: an answer other than 200, or an error on the network or the file.
	 */
	public static void downloadFile(final String url,final String savePath,final Handler callbackHandler){
		// Message 0 is sent on the caller's thread before any network work starts.
		Message message = new Message();
		message.what = 0;
		callbackHandler.sendMessage(message);
		// get方法
		Log.v(TAG, "url = " + url);
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						// A non-200 answer is turned into an IOException so it takes the same
						// failure path, message -1.
						throw new IOException("" + response.getStatusLine());
					}
					// 获得服务端返回值
					HttpEntity httpEntity = response.getEntity();
					long length = httpEntity.getContentLength();
					Message message = new Message();
					message.what = 1;
					Bundle bundle = new Bundle();
					// The long length is cast to int, so a length above Integer.MAX_VALUE wraps
					// around.
					bundle.putInt("max", (int) length);
					message.setData(bundle);
					callbackHandler.sendMessage(message);
					InputStream is = httpEntity.getContent();
					FileOutputStream fileOutputStream = null;
					try {
						if (is != null) {
							File file = new File(savePath);
							fileOutputStream = new FileOutputStream(file);

							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							while ((ch = is.read(buf)) != -1) {
								fileOutputStream.write(buf, 0, ch);
								// The running total is an int and is reported after every chunk,
								// so a large file sends many progress messages.
								count += ch;
								message = new Message();
								message.what = 2;
								bundle = new Bundle();
								bundle.putInt("cur", count);
								message.setData(bundle);
								callbackHandler.sendMessage(message);
							}

						}
						fileOutputStream.flush();
					} finally {
						// both streams are closed on a failed read or write too
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (is != null) {
							is.close();
						}
					}

					// Message 3 is sent only when writing, flushing and closing all finish without
					// an exception.
					message = new Message();
					message.what = 3;
					callbackHandler.sendMessage(message);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callbackHandler.sendEmptyMessage(-1);
				} catch (IOException e) {
					e.printStackTrace();
					callbackHandler.sendEmptyMessage(-1);
				}


			}
		}.start();
	}
	
	/**
	 * 默认异步http get
	 */
	public static void defaultHttpGetAsy(final String url,final NetCallbackListener<String> callback) {
		
		// Every callback runs on the new thread, not the caller's. onCreate("") comes first, then
		// onFinish with the body or onError with one of the labels "!=200",
		// "ClientProtocolException" or "IOException". The timeouts match defaultHttpGet.
		new Thread() {
			@Override
			public void run() {
				try {
					callback.onCreate("");
					HttpClient client = new DefaultHttpClient();
					HttpParams httpParams = client.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
					HttpConnectionParams.setSoTimeout(httpParams, 5000);
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					response = client.execute(get);
						
					int retCode = response.getStatusLine().getStatusCode();
					if (retCode == HttpStatus.SC_OK) {
						String message = EntityUtils.toString(response.getEntity()).replaceAll("\r",
								"");
						callback.onFinish(message);
					} else{
						Log.e(TAG, EntityUtils.toString(response.getEntity()).replaceAll("\r",
						"") );
						callback.onError("!=200");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError("ClientProtocolException");
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError("IOException");
				}


			}
		}.start();

	}
	
	/**
	 * Reads the bytes TrafficStats counts as sent by this app's uid, which it finds through the
	 * package of AppManager's current activity. If that package is not found, it returns "". Below
	 * 1024 the value is printed as a double with " B" (512 gives "512.0 B"). Below 1048576 it is
	 * shown as KB (1536 gives "1.50 KB"), and otherwise as M (3145728 gives "3.00 M").
	 */
	public static String getAppTxBytes() {
		String bytesStr = "";
		AppManager appManager = AppManager.getAppManager();
		PackageManager packageManager = appManager.getCurActivity()
				.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = packageManager.getApplicationInfo(appManager
					.getCurActivity().getPackageName(),
					PackageManager.GET_ACTIVITIES);
			long send = TrafficStats.getUidTxBytes(appInfo.uid);
			// The pattern always prints two decimals and at least one integer digit.
			DecimalFormat df = new DecimalFormat("##0.00");
			double l = send;
			if(l<1024.0){
				bytesStr =l+" B";
			}else
			if(1024.0<=l&&l<(1024.0*1024.0)){
				bytesStr =df.format(l/1024.0)+" KB";
			}else
			if(1024*1024<=l){
				bytesStr =df.format(l/(1024.0*1024.0))+" M";
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return bytesStr;
	}

	/**
	 * Same lookup and formatting as getAppTxBytes, but for the bytes this app's uid has received.
	 * For example, 2048 gives "2.00 KB", and a missing package gives "".
	 */
	public static String getAppRxBytes() {
		String bytesStr = "";
		AppManager appManager = AppManager.getAppManager();
		PackageManager packageManager = appManager.getCurActivity()
				.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = packageManager.getApplicationInfo(appManager
					.getCurActivity().getPackageName(),
					PackageManager.GET_ACTIVITIES);
			long recv = TrafficStats.getUidRxBytes(appInfo.uid);
			DecimalFormat df = new DecimalFormat("##0.00");
			double l = recv;
			if(l<1024.0){
				bytesStr =l+" B";
			}else
			if(1024.0<=l&&l<(1024*1024)){
				bytesStr =df.format(l/1024.0)+" KB";
			}else
			if(1024.0*1024<=l){
				bytesStr =df.format(l/(1024.0*1024.0))+" M";
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		return bytesStr;
	}
	
}
