/*
 * Lets an activity get a picture from the gallery or the camera, optionally cropped to a
 * width:height ratio. It decodes the picture downscaled to fit the screen or a given width and
 * saves a compressed JPEG copy under an app cache folder. A launch method stores the activity,
 * crop flag, ratio and temporary file on the shared singleton, then starts an external activity.
 * The caller must forward its onActivityResult arguments to this class's onActivityResult, which
 * reads that same state. A camera shot with cropping takes two round trips: the capture, then a
 * crop request whose result returns under its own request code.
 */
package com.galsatia.kaifadaobao.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galsatia.kaifadaobao.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PictureUtil {

	/**
	 * Created lazily on first use; every launch and result call goes through this one instance, so
	 * state set at launch is still there when the result arrives.
	 */
	private static PictureUtil util;
	/**
	 * Root folder for the temporary picture and the resultFile subfolder; clearCache deletes
	 * everything under it.
	 */
	private String cachePath;
	/**
	 * Crop flag and ratio from the latest launch; onActivityResult reads them when a camera shot
	 * returns.
	 */
	private boolean needCrop;
	private int scaleX;
	private int scaleY;
	/**
	 * Always named tempFile.jpg inside cachePath, so each capture or crop overwrites the previous
	 * one.
	 */
	private File tempFile;
	/**
	 * Holds the newest saved picture, or null if its write failed.
	 */
	private File resultFile;
	/**
	 * Only set when a plain gallery pick returns; it points at the picked image itself, not a
	 * copy.
	 */
	private File originFile;
	private Activity activity;

	/**
	 * onActivityResult switches on these codes, so the caller must pass the request code through
	 * unchanged.
	 */
	public static final int PHOTO_PICKED_WITH_DATA_CROP = 12450;// 从相册选择并裁剪
	public static final int CAMERA_WITH_DATA_CROP = 12452;// 裁剪相机返回
	public static final int PHOTO_PICKED_WITH_DATA = 12451;// 从相册选择
	public static final int CAMERA_WITH_DATA = 12453;// 相机返回

	private PictureUtil() {
		cachePath = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.galsatia.kaifadaobao/caches";
	}

	/**
	 * 单例
	 * @return
	 */
	public static PictureUtil getInstance() {
		if (util == null)
			util = new PictureUtil();

		return util;
	}

	public File getResultFile() {

		return resultFile;
	}
	
	public File getOriginFile() {
		
		return originFile;
	}

	/**
	 * 设置处理返回结果时使用的Activity
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		// getPath and the one-argument getBitmapFromFile use this field, so reset it if the
		// handling activity is recreated before the result arrives.
		this.activity = activity;
	}

	/**
	 * 选取相册图片
	 * @param activity
	 * @return
	 */
	public File startAlbum(Activity activity) {
		this.activity = activity;
		this.needCrop = false;
		this.scaleX = 1;
		this.scaleY = 1;

		// The folder must exist before a camera or cropper is asked to write tempFile into it.
		File path = new File(cachePath);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}

		tempFile = new File(path + File.separator + "tempFile.jpg");
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");

		// Plain pick with no crop extras; the result is read from the returned URI, not from
		// tempFile.
		activity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);

		return tempFile;
	}

	/**
	 *在onActivityResult方法中获取图片，并压缩，默认不裁剪
	 * @param activity
	 * @return  临时文件的File对象
	 */
	public File showChoosePictureDialog(Activity activity) {

		return this.showChoosePictureDialog(activity, false, 1, 1);
	}

	/**
	 * 在onActivityResult方法中获取图片，并压缩
	 * @param activity
	 * @param needCrop      是否进行裁剪
	 * @param scaleX 	         宽比例
	 * @param scaleY           高比例 
	 * @return       临时文件的File对象
	 */
	public File showChoosePictureDialog(Activity activity, boolean needCrop,
			int scaleX, int scaleY) {
		this.activity = activity;
		this.needCrop = needCrop;
		this.scaleX = scaleX;
		this.scaleY = scaleY;

		File path = new File(cachePath);
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}

		tempFile = new File(path + File.separator + "tempFile.jpg");
		
		// 选择图片框
		View avatarView = activity.getLayoutInflater().inflate(
				R.layout.choose_picture, null);
		Button albumButton = (Button) avatarView.findViewById(R.id.choose_album);
		Button camButton = (Button) avatarView.findViewById(R.id.choose_cam);
		Button cancel = (Button) avatarView.findViewById(R.id.choose_cancel);

		// A bottom-anchored, untitled dialog on a transparent background; each button dismisses it
		// before acting.
		final Dialog bottomDialog = new Dialog(activity);
		bottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = bottomDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setBackgroundDrawable(activity.getResources().getDrawable(
				R.color.transparent));
		window.setWindowAnimations(R.style.bottom_dialog_style);
		bottomDialog.setContentView(avatarView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomDialog.dismiss();
			}
		});
		
		albumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomDialog.dismiss();

				try {
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");

					int requestCode = PHOTO_PICKED_WITH_DATA;
					// With cropping, the picker is asked to crop and write the result straight
					// into tempFile under a separate request code.
					if (needCrop) {
						requestCode = PHOTO_PICKED_WITH_DATA_CROP;
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", scaleX);
						intent.putExtra("aspectY", scaleY);
						// Output width keeps the ratio at a height of 200: 16:9 gives
						// (int)(1.777…×200) = 355, and 1:1 gives 200.
						intent.putExtra("outputX", (int) ((float) scaleX / scaleY * 200));
						intent.putExtra("outputY", 200);
						// The cropped image comes back through the output file rather than inside
						// the result intent.
						intent.putExtra("return-data", false);
						intent.putExtra("output", Uri.fromFile(tempFile));

					}

					activity.startActivityForResult(intent, requestCode);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, "没有找到照片", Toast.LENGTH_LONG).show();
				}
			}
		});

		camButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomDialog.dismiss();

				// The camera writes its full-size picture to tempFile on external storage, so it
				// is only launched when that storage is mounted.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempFile));
					activity.startActivityForResult(intent,
							CAMERA_WITH_DATA);
				} else {
					Toast.makeText(activity, "没有可用的存储卡", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		bottomDialog.show();

		return tempFile;
	}

	/**
	 * 清除本地缓存
	 */
	public void clearCache() {
		// An empty path would resolve to the working directory, so nothing is deleted then.
		if (!TextUtils.isEmpty(cachePath))
			deleteSDCardFolder(new File(cachePath));
	}

	public void deleteSDCardFolder(File dir) {
		if (dir.exists()) {
			// The folder is first renamed with the current millisecond time appended, then its
			// contents are deleted under that new name, so the original path is free at once.
			File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
			dir.renameTo(to);
			// If the rename fails the new name does not exist, isDirectory is false, and nothing
			// is deleted.
			if (to.isDirectory()) {
				String[] children = to.list();
				for (int i = 0; i < children.length; i++) {
					File temp = new File(to, children[i]);
					if (temp.isDirectory()) {
						// Subfolders go through the same rename-then-delete step.
						deleteSDCardFolder(temp);
					} else {
						if (!temp.delete()) {
							Log.d("deleteSDCardFolder", "DELETE FAIL");
						}
					}
				}
				// Runs after the loop because a directory can only be deleted once it is empty.
				to.delete();
			}
		}
	}

	public Bitmap onActivityResult(int requestCode, int resultCode, Intent data, int maxWidth) {
		Bitmap bitmap = null;
		switch (requestCode) {
		// 裁剪后返回（相机返回）
		case CAMERA_WITH_DATA_CROP:
			// Both crop results were written to tempFile and are decoded at full size; no
			// compressed copy is made.
			if (resultCode == Activity.RESULT_OK) {
				bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				resultFile = tempFile;
			}
			break;
		case PHOTO_PICKED_WITH_DATA:
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = data.getData();
				// URIs with an authority are resolved through the provider; others are file paths.
				String picturePath = getPath(imageUri, activity);
				// getPath returns the provider's DATA column for content URIs, or the URI path
				// otherwise.
				originFile = new File(picturePath);
				// A positive maxWidth bounds the width by that value; zero or less bounds it by
				// the screen width instead.
				if (maxWidth > 0)
					bitmap = getBitmapFromFile(originFile.getPath(), activity, maxWidth);
				else
					bitmap = getBitmapFromFile(originFile.getPath());
				
				if (bitmap != null) {
					String localPath = cachePath + File.separator + "resultFile";
					File file = new File(localPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					// A millisecond timestamp name keeps earlier results from being overwritten.
					resultFile = new File(localPath + File.separator + System.currentTimeMillis() + ".jpg");
					// compressBmpToFile returns null on a failed write, so resultFile becomes null
					// then.
					resultFile = compressBmpToFile(bitmap, resultFile);
				}
			}
			break;
		case PHOTO_PICKED_WITH_DATA_CROP:
			if (resultCode == Activity.RESULT_OK) {
				bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				resultFile = tempFile;
			}
			break;
		case CAMERA_WITH_DATA:
			if (resultCode == Activity.RESULT_OK) {
				// The crop result comes back later as CAMERA_WITH_DATA_CROP; bitmap stays null
				// here, so the save step below is skipped for this round.
				if (needCrop) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
					intent.putExtra("output", Uri.fromFile(tempFile));
					// crop为true是设置在开启的intent中设置显示的view可以剪裁
					intent.putExtra("crop", "true");
					// aspectX , aspectY :宽高的比例
					intent.putExtra("aspectX", scaleX);
					intent.putExtra("aspectY", scaleY);
					// outputX,outputY : 剪裁图片的宽高
					intent.putExtra("outputX", (int) ((float) scaleX / scaleY * 200));
					intent.putExtra("outputY", 200);

					activity.startActivityForResult(intent,
							CAMERA_WITH_DATA_CROP);
				} else {
					// This is the same path as tempFile, where the camera wrote the shot.
					String path = cachePath + File.separator + "tempFile.jpg";
					if (maxWidth > 0)
						bitmap = getBitmapFromFile(path, activity, maxWidth);
					else
						bitmap = getBitmapFromFile(path);
				}

				if (bitmap != null) {
					String localPath = cachePath + File.separator + "resultFile";
					File file = new File(localPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					resultFile = new File(localPath + File.separator + System.currentTimeMillis() + ".jpg");
					resultFile = compressBmpToFile(bitmap, resultFile);
				}
			}
			break;
		}

		return bitmap;
	}

	public Bitmap getBitmapFromFile(String localPath, Activity activity, int maxWidth) {
		
		Bitmap bitmap = null;
		File file = new File(localPath);
		// 缩放压缩图片
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight without allocating pixels, which is
		// enough to choose a sample size.
		opt.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(file.getPath(), opt);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 设置缩放比例
		if (opt.outWidth > maxWidth)
			opt.inSampleSize = opt.outWidth / maxWidth;
		else
			opt.inSampleSize = 1;

		// The height check can replace the width-based size. Example: a 1000×4000 image with
		// maxWidth 800 gets 1 from the width, but 4000 > 1920 screen pixels, so it becomes
		// 4000/1920 = 2.
		if (opt.outHeight / opt.inSampleSize > dm.heightPixels)
			opt.inSampleSize = opt.outHeight / dm.heightPixels;

		opt.inJustDecodeBounds = false;
		// The second decode loads pixels at the chosen sample size.
		bitmap = BitmapFactory.decodeFile(file.getPath(), opt);

		return bitmap;
	}
	
	public Bitmap getBitmapFromFile(String localPath) {

		Bitmap bitmap;
		File file = new File(localPath);
		// 缩放压缩图片
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(file.getPath(), opt);

		// 得到屏幕的宽度、高度  
		DisplayMetrics dm = new DisplayMetrics();
        // Reads the activity field, so a launch method or setActivity must have run first.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int maxWidth = dm.widthPixels;

		// 设置缩放比例
		if (opt.outWidth > maxWidth)
			opt.inSampleSize = (int)Math.ceil((double)opt.outWidth / maxWidth);
		else
			opt.inSampleSize = 1;

		if (opt.outHeight / opt.inSampleSize > dm.heightPixels)
			opt.inSampleSize = opt.outHeight / dm.heightPixels;

		opt.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file.getPath(), opt);

		return bitmap;
	}

	public String getPath(Uri uri, Activity activity) {
		String path = uri.getPath();
		// A URI with an authority is resolved through its content provider, reading the file path
		// from the first row.
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(columnIndex);
		}

		return path;
	}

	public File compressBmpToFile(Bitmap bmp, File file) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality drops by 10 from 80 while the JPEG is over 300 KB, stopping at 10 at the lowest.
		int quality = 80;// 从80开始
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Integer division lets up to 300×1024+1023 bytes count as 300 KB and end the loop.
		while (baos.toByteArray().length / 1024 > 300) {
			if (quality <= 10)
				break;
			
			baos.reset();// 重置baos即清空baos
			quality -= 10;// 每次都减少10
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}

		// Only the last, smallest encoding still in the buffer is written.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(baos.toByteArray());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write leaves no usable file
			return null;
		}

		return file;
	}
}
