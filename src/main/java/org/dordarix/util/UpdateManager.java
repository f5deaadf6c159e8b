/*
 * Checks the server for a newer build and, when asked, downloads and installs it. checkUpdate
 * sends a VersionUpdate request and, on a successful reply, fills the public fields and saves
 * them, with the version, to preferences. update() reads updateType, and showDownloadDialog
 * downloads serviceurl plus servicename on a DownloadTask, so those fields must be set first,
 * either by checkUpdate on this instance or by direct assignment.
 */
package org.dordarix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.VersionUpdateReq;
import org.dordarix.ttkdclient.R;

/**
 * 版本检测与升级：checkUpdate() 向服务器 VersionUpdate 查询最新版本并存入偏好
 * (flag "1" 有新版本 / "0" 已是最新，version、updateType、serviceurl、servicename)；
 * update() 提示升级，确认后下载 serviceurl + servicename 并启动安装。
 */
public class UpdateManager {

	// 强制升级的升级类别
	public static final String FORCED = "1";

	/**
	 * Used for dialogs, preferences and starting the installer, so it must stay valid through the
	 * download.
	 */
	private Context mContext;

	// 升级类别、下载地址、文件名、是否有新版本（由 checkUpdate 存入偏好，FragmentMore 读回）
	public String updateType = "";
	public String serviceurl = "";
	public String servicename = "";
	public String flag = "";

	private Dialog downloadDialog;
	private ProgressBar mProgress;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 当前安装的版本号
	 */
	public int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// Returns 0 on failure, so any server versionCode above 0 then counts as newer.
			return 0;
		}
	}

	/**
	 * 向服务器查询最新版本，结果存入偏好；查询失败时保留上次的结果
	 */
	public void checkUpdate() {
		String pkey = PreferenceUtils.getPrefString(mContext, PreferenceConstants.pkey, "");
		Gson gson = new Gson();
		VersionUpdateReq Req = new VersionUpdateReq(mContext);
		Req.setAppName(mContext.getString(R.string.app_name));
		Req.setPhoneKey(pkey);
		AbJAX abjax = new AbJAX(mContext, false);
		abjax.getJSON("VersionUpdate", gson.toJson(Req), new AbCallBack() {
			@Override
			public void run(int isError, Object data) {
				if (data == null) {
					return;
				}
				JSONObject datas = (JSONObject) data;
				JSONObject info = datas.optJSONObject("data");
				// A failed, non-1000 or data-less reply returns before any field or preference is
				// touched.
				if (datas.optInt("code") != 1000 || info == null) {
					return;
				}
				// The test is strictly greater: server 12 against installed 11 sets flag "1", and
				// equal codes give "0".
				boolean newer = info.optInt("versionCode") > getVersionCode(mContext);
				flag = newer ? "1" : "0";
				updateType = info.optString("updateType");
				serviceurl = info.optString("serviceurl");
				servicename = info.optString("servicename");
				PreferenceUtils.setPrefString(mContext, PreferenceConstants.FLAG, flag);
				PreferenceUtils.setPrefString(mContext, PreferenceConstants.VERSION,
						info.optString("version"));
				PreferenceUtils.setPrefString(mContext, PreferenceConstants.UPDATETYPE, updateType);
				PreferenceUtils.setPrefString(mContext, PreferenceConstants.SERVICEURL, serviceurl);
				PreferenceUtils.setPrefString(mContext, PreferenceConstants.SERVICENAME, servicename);
			}
		});
	}

	/**
	 * 提示有新版本；强制升级时不能取消
	 */
	public void update() {
		boolean forced = FORCED.equals(updateType);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		builder.setMessage(forced ? "发现新版本，需要更新后才能使用" : "发现新版本，是否立即更新？");
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (!forced) {
			builder.setNegativeButton("以后再说", null);
		}
		// When forced, back press and outside taps cannot close the box and there is no negative
		// button, so the box closes only through the update button.
		builder.setCancelable(!forced);
		builder.create().show();
	}

	/**
	 * 显示下载进度并开始下载
	 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		builder.setView(v);
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();
		// Nothing is inserted between the two strings, so any needed separator must end
		// serviceurl.
		new DownloadTask().execute(serviceurl + servicename);
	}

	/**
	 * 后台下载安装包，成功返回保存的文件，失败返回 null
	 */
	private class DownloadTask extends AsyncTask<String, Integer, File> {
		@Override
		protected File doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				// Waits up to 10 s to connect and 30 s between reads.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				// Any status other than 200 returns null, which onPostExecute reports as a failed
				// download.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				int length = conn.getContentLength();
				File dir;
				// Uses the download folder on external storage when it is mounted, and app-private
				// storage otherwise; the file takes servicename as its name.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					dir = new File(Environment.getExternalStorageDirectory(), "download");
				} else {
					dir = mContext.getFilesDir();
				}
				dir.mkdirs();
				File apkFile = new File(dir, servicename);
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				try {
					byte[] buf = new byte[4096];
					int count = 0;
					int n;
					while ((n = is.read(buf)) > 0) {
						fos.write(buf, 0, n);
						count += n;
						// When the length is unknown (-1), no progress is published; with a known
						// length, 512 KB read of 2048 KB gives 25.
						if (length > 0) {
							publishProgress(count * 100 / length);
						}
					}
				} finally {
					// Closes the file before the stream, and does both even when the copy fails.
					fos.close();
					is.close();
				}
				// 安装程序须能读取该文件
				apkFile.setReadable(true, false);
				return apkFile;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgress.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File apkFile) {
			// Runs on the main thread after the download and always dismisses the progress box
			// first.
			downloadDialog.dismiss();
			if (apkFile == null) {
				DialogUtil.getInstance().ToastShow(mContext, "下载失败，请稍后再试");
			} else {
				installApk(apkFile);
			}
		}
	}

	/**
	 * 安装下载的文件
	 */
	private void installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because mContext may not be an Activity, and starting an activity from a
		// non-activity context requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
