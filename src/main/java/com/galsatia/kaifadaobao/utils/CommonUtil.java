/*
 * Static helpers for an Android app, plus a lazily created singleton whose instance methods open a
 * share panel and build dialogs with DzDialog.Builder. The static helpers convert between dp and
 * px, call methods reflectively by searching up the class hierarchy, read the installed version
 * name, load images with Picasso, mask phone numbers, sort JSON arrays by a field and reformat
 * time strings. The update dialog hands the download to DownloadFileThread when the user confirms,
 * passing on whether the update is forced.
 */
package com.galsatia.kaifadaobao.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.galsatia.kaifadaobao.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {

	private static CommonUtil util;
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards; only
	 * share and the dialog methods need an instance, the rest are static.
	 */
	public static CommonUtil getInstance() {
		if (util == null) {
			util = new CommonUtil();
		}
		return util;
	}
	private CommonUtil() {
		
	}
	
	
	
	
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive input: 11dp at
        // density 1.5 is 16.5, plus 0.5 gives 17.0, which becomes 17.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Divides by density with the same rounding: 25px at density 2 is 12.5, plus 0.5 gives 13.
        return (int) (pxValue / scale + 0.5f);
    }
	
	
	
	
	
	/**
	 * 调用类中的方法
	 * 
	 * @param object
	 * @param methodName
	 * @param params
	 * @param paramTypes
	 * @return
	 */
	public static Object invokeMethod(Object object, String methodName, Object[] params, Class[] paramTypes) {
        Object returnObj = null;
        if (null != object) {
            Class cls = object.getClass();
            Method method = null;
            // Walks from the runtime class up through its superclasses, so private methods
            // declared on a parent are found too; it stops before Object, so a method declared
            // only on Object is never matched and method stays null.
            while (cls != Object.class) {
				try {
					method = cls.getDeclaredMethod(methodName, paramTypes);
					break;
				} catch (NoSuchMethodException | SecurityException e) {
					cls = cls.getSuperclass();
				}
			}
            if (null != method) {
            	// Lets private and protected methods be invoked as well as public ones.
            	method.setAccessible(true);
				try {
					// Invocation errors are printed and swallowed, so the caller gets null both
					// for a void method and for a failure.
					returnObj = method.invoke(object, params);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
            }
        } else {
            return null;
        }
        return returnObj;
    }
	
	/**
	 * 获取版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getClientVersion(Context context){
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// Flag 0 requests no extra package details; only versionName is read.
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionName;
	}
	
	
	/**
	 * 使用Picasso加载图片
	 * 
	 * @param context
	 * @param imageView
	 * @param url
	 * @param defaultImageId
	 */
	public static void loadImage(Context context, ImageView imageView, String url, int defaultImageId) {
		
		// Empty URLs and one fixed placeholder address skip the network and show the default image
		// directly; for other URLs the default is shown only if Picasso fails.
		if(!TextUtils.isEmpty(url) && !url.equals("http://app.example")){
			Picasso.with(context).load(url).error(defaultImageId).fit().into(imageView);
		} else {
			imageView.setImageResource(defaultImageId);
		}
	}
	
	/**
	 * 使用Picasso加载图片
	 * 
	 * @param context
	 * @param imageView
	 * @param url
	 */
	public static void loadImage(Context context, ImageView imageView, String url) {
		if(!TextUtils.isEmpty(url)){
			Picasso.with(context).load(url).fit().into(imageView);
		} else {
			// Clears any previous image when no URL is given.
			imageView.setImageBitmap(null);
		}
	}
	
	/**
	 * 对手机号进行屏蔽操作
	 * @param tempString
	 * @return
	 */
	public static String getShieldingString(String tempString) {
		String result = "";
		if (TextUtils.isEmpty(tempString)) {
			result = "匿名";
		} else {
			if(isMobile(tempString)) {
				// Keeps the first three and last four of the 11 digits, so 13812345678 becomes
				// 138****5678.
				result = tempString.substring(0, 3) + "****" + tempString.substring(7);
			} else {
				result = tempString;
			}
			
		}
		return result;
	}
	
	/**
	 * 判断是否是手机号
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isMobile(String str) {
        // Matches exactly 11 characters starting with 1, so the substring(0, 3) and substring(7)
        // calls in getShieldingString always have enough characters.
        return Pattern.compile("^[1][3,4,5,8][0-9]{9}$").matcher(str).matches(); // 验证手机号
	}
	
	
	/**
	 * Copies the array's objects into a list and sorts them by the given field in ascending order.
	 * Numbers compare by their int value, anything else by toString, so 2 and 10 stored as numbers
	 * sort as 2 then 10, but stored as strings "10" comes before "2".
	 */
	public static ArrayList<JSONObject> sort(JSONArray ja, final String field, boolean isAsc) {
		ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < ja.length(); i++) {
			objects.add(ja.optJSONObject(i));
		}
		Collections.sort(objects, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				Object f1 = o1.opt(field);
				Object f2 = o2.opt(field);					
				if (f1 instanceof Number && f2 instanceof Number)
					return  ((Number) f1).intValue() - ((Number) f2).intValue();
				else 
					return f1.toString().compareTo(f2.toString());
			}
		});
		// Descending order is produced by reversing the ascending result.
		if (!isAsc) Collections.reverse(objects);
		return objects;
	}
	
	/**
	 * 分享
	 */
	public void share(Activity activity, String headimgUrl, String title, String content, String targetUrl) {
		
		// Platforms offered in the share panel, in display order.
		SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
				SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, 
				SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, 
				SHARE_MEDIA.QZONE, SHARE_MEDIA.SMS};
		
		UMImage image = null;
		// Falls back to the bundled logo when no image URL is given.
		if (!TextUtils.isEmpty(headimgUrl)) {
			image = new UMImage(activity, headimgUrl);
		} else {
			image = new UMImage(activity, R.mipmap.logo40);
		}
		
		// open() shows the panel, and the chosen platform receives the text, title, target URL and
		// image.
		new ShareAction(activity).setDisplayList(displaylist)
				.withText(content).withTitle(title).withTargetUrl(targetUrl).withMedia(image)
				.open();

	}
	
	/**
	 * 检查更新apk更新提示弹出窗口
	 * @param updateContentString
	 * @param url
	 */
	public void updateAPKDialog(String updateContentString,final String url, final Activity activity, final boolean isForceUpdate){
		//实例化自定义Dialog
		DzDialog.Builder customBuilder = new DzDialog.Builder(activity);
		// Force mode changes the texts, makes the dialog non-cancelable and makes the negative
		// button finish the activity, so the user can only upgrade or leave.
		customBuilder.setTitle(isForceUpdate ? "版本已过期,请尽快升级" : "有新的版本");		//设置提示框标题
		customBuilder.setMessage(updateContentString);			//设置提示框内容
		customBuilder.setNegativeButton(isForceUpdate ? "退出" : "暂不升级", 		//设置取消的按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (isForceUpdate) {
							activity.finish();
						}
					}
		});
		customBuilder.setPositiveButton("升级",				//设置确定的按钮
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// isForceUpdate decides whether the download shows a blocking progress
						// dialog or a notification.
						new DownloadFileThread(activity, url, isForceUpdate).start();
					}
		});
		Dialog dialog = customBuilder.create(R.layout.dialog);
		if (isForceUpdate) {
			dialog.setCancelable(false);
		}
		dialog.show();
	}
	
	/**
	 * 取消确定弹出窗口
	 * @param activity
	 * @param updateContentString
	 */
	public void showConfirmDialog(Activity activity, String updateContentString,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		//实例化自定义Dialog
		DzDialog.Builder customBuilder = new DzDialog.Builder(activity);
		customBuilder.setTitle("温馨提示");		//设置提示框标题
		customBuilder.setMessage(updateContentString);			//设置提示框内容
		// Both listeners come from the caller, who decides what each button does.
		customBuilder.setPositiveButton("确定", positiveListener)
				.setNegativeButton("取消", negativeListener);
		Dialog dialog = customBuilder.create(R.layout.dialog);
		dialog.show();
	}
	
	/**
	 * 时间转换操作
	 * 
	 * @param time
	 * @return
	 */
	public static String formatTime(String time) {
		// Parses a "yyyy-MM-dd HH:mm:ss" string and returns either a fixed one-hour-ago label or
		// the month, day and time without the year.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newSdf = new SimpleDateFormat("MM月dd日 HH:mm");
		try {
			long milliseconds = sdf.parse(time).getTime();
			long timeTemp = System.currentTimeMillis() - milliseconds;
			// Integer division truncates, so any difference under 3,600,000 ms, such as 59
			// minutes, gives 0 and the relative label.
			if (timeTemp / (60 * 60 * 1000) == 0) {
				time = "1小时前";
			} else {
				time = newSdf.format(milliseconds);
			}
		} catch (ParseException e) {
		}
		// If parsing fails, the input string comes back unchanged.
		return time;
	}
	
	/**
	 * 时间转换
	 * 
	 * @param time
	 * @return
	 */
	public static String formatTimeYear(String time) {
		// Same parsing as formatTime, but it always returns the full date with the year;
		// unparsable input comes back unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat newSdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		try {
			long milliseconds = sdf.parse(time).getTime();
			time = newSdf.format(milliseconds);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
}
