/*
 * Background thread that downloads a file over HTTP into external storage and reports to the main
 * thread through Handler messages. The codes are -1 for failure, 0 with the total length, 1 with
 * the bytes received so far and 2 on completion. The inner MyHandler runs on the main looper and
 * shows progress in a non-cancelable ProgressDialog, created in the constructor when isForce is
 * true, or in a notification otherwise. When the download completes it opens the saved file with
 * an install intent.
 */
package com.galsatia.kaifadaobao.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.galsatia.kaifadaobao.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载文件线程
 * 
 */
public class DownloadFileThread extends Thread {
	
	
	/**
	 * The target file is always basePath + path + fileName.
	 */
	private String fileName = "massage.apk";
	private String path = "";
	/**
	 * Root of external storage with a trailing separator; path must be empty or end with a
	 * separator, otherwise a path of "foo" yields the file "foomassage.apk" next to the folder.
	 */
	private String basePath = Environment.getExternalStorageDirectory().getPath() + File.separator;
	
	private String urlString;// 下载路径 
	private Handler handler;
	private Activity activity;
	private ProgressDialog progressDialog;	// 进度条
	/**
	 * Progress messages are throttled to at most one per 600 ms; lastTime starts at 0, so the
	 * first chunk always reports.
	 */
	private int minTime = 600; //更新数据的最小间隔时间毫秒
	private long lastTime;

	public DownloadFileThread(Activity activity, String url, String filePath, boolean isForce){
		this.activity = activity;
		this.urlString = url;
		this.path = filePath;
		// The handler is built before the progress dialog exists, so its constructor prepares the
		// notification builder and manager in both modes.
		this.handler = new MyHandler(activity);
		if(isForce){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在下载…");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			// Progress and max are set in kilobytes by the handler.
			progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
			progressDialog.show();
		}
	}
	
	public DownloadFileThread(Activity activity, String url, boolean isForce){
		this(activity, url, "", isForce);
	}

	/**
	 * Messages sent after this call go to the given handler instead of MyHandler.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		InputStream is = null;
		OutputStream os = null;
		try {
			URL url = new URL(this.urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A read stalling longer than 15 s throws an IOException, which is reported as a
			// failure.
			conn.setReadTimeout(15 * 1000);
			is = conn.getInputStream();
			// A missing length, reported as -1, or a zero length counts as failure before any file
			// is created.
			if (conn.getContentLength() <= 0) {
				this.sendMsg(-1, 0);
				return;
			} else {
				this.sendMsg(0, conn.getContentLength());
			}

			File file = new File(basePath + path);
			file.mkdirs();// 创建文件夹
			String filePath = basePath + path + fileName;
			File resultFile = new File(filePath);

			// An earlier download with the same name is replaced.
			if (resultFile.exists()) {
				resultFile.delete();
			}
			resultFile.createNewFile();

			os = new FileOutputStream(resultFile);
			byte[] buffer = new byte[4 * 1024];
			int length = -1;
			int count = 0;
			while ((length = is.read(buffer)) != -1) {
				count += length;
				os.write(buffer, 0, length);
				if (System.currentTimeMillis() - lastTime > minTime) {
					lastTime = System.currentTimeMillis();
					this.sendMsg(1, count);
				}
			}
			os.flush();
			// Signals completion only after all bytes are written and flushed.
			this.sendMsg(2, 0);
		} catch (MalformedURLException e) {
			this.sendMsg(-1, 0);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			this.sendMsg(-1, 0);
			e.printStackTrace();
		} catch (IOException e) {
			this.sendMsg(-1, 0);
			e.printStackTrace();
		} catch (Exception e) {
			// Every exception path sends -1, so the handler can close its dialog or notification.
			this.sendMsg(-1, 0);
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendMsg(int flag, int obj) {
		// what carries the state code and arg1 the total length or bytes so far, which limits
		// sizes to the int range.
		Message message = new Message();
		message.what = flag;
		message.arg1 = obj;
		this.handler.sendMessage(message);
	}
	
	class MyHandler extends Handler{
		
		private Activity activity;
		private Notification notification;
		private int maxBytes;
		private Float maxMegabytes;
		private NotificationManager manager;
		private Notification.Builder builder;
		
		MyHandler(Activity activity){
			// Bound to the main looper so the UI updates run on the UI thread even though messages
			// come from the download thread.
			super(Looper.getMainLooper());
			this.activity = activity;
			if(progressDialog == null){
				builder = new Notification.Builder(activity);
				manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			}
		}
		
		private void showNotification(PendingIntent pIntent, String content, int percent) {
			notification = builder.setSmallIcon(R.mipmap.logo120)
					.setTicker("开始下载")
					.setContentTitle(activity.getResources().getString(R.string.app_name))
					.setContentIntent(pIntent)
					.setContentText(content)
					.setProgress(100, percent, false)
					.getNotification();
			// FLAG_NO_CLEAR stops the notification from being cleared by the user, and the fixed
			// ID 0 makes each call replace the same notification.
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
			manager.notify(0, notification);
		}
		
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what){
					case -1:
						// In force mode a failure also finishes the activity.
						if(progressDialog != null){
							progressDialog.dismiss();
							activity.finish();
						}else{
							manager.cancel(0);
						}
						Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
						break;
					case 0:
						if(progressDialog != null){
							progressDialog.setMax(msg.arg1 / 1024);
						}else{
							maxBytes = msg.arg1;
							// Rounds the total to one decimal megabyte: 5,452,595 bytes is about
							// 5.2 MB, times 10 is about 52, rounded to 52 and divided by 10 gives
							// 5.2.
							maxMegabytes = (float) Math.round((maxBytes / 1024f / 1024f) * 10) / 10;
							showNotification(null, "正在下载", 0);
						}
						break;
					case 1:
						if(progressDialog != null){
							progressDialog.setProgress(msg.arg1 / 1024);
						}else{
							float size = msg.arg1 / 1024f / 1024f;
							// Percent uses long multiplication so large byte counts don't
							// overflow: 3,000,000 of 6,000,000 bytes gives 50.
							showNotification(null, "正在下载" + ((float) Math.round(size * 10)) / 10 + "m/" + maxMegabytes + "m", (int) (msg.arg1 * 100L / maxBytes));
						}
						break;
					case 2:
						// Rebuilds the same path the thread wrote to and opens it with the
						// package-archive MIME type.
						Uri uri = Uri.fromFile(new File(basePath + path + fileName));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						if(progressDialog != null){
							progressDialog.dismiss();
							activity.startActivity(intent);
							activity.finish();
						}else{
							manager.cancel(0);
							activity.startActivity(intent);
						}
						
						break;
				}
			}
		}
	}
}
