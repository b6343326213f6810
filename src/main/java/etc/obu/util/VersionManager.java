/*
 * Checks whether the server offers a higher app version code than the installed package and, if
 * so, walks the user through an update: a notice dialog, a background APK download with a progress
 * dialog, then the system installer. Dialog buttons and the download thread only post message
 * codes to mHandler, and the handler switches dialogs and navigates. mHashMap, filled by isUpdate,
 * holds the version, file name, URL and save folder that the notice dialog, download thread and
 * installer all read, so checkUpdate has to run first. Choosing later, cancelling or confirming a
 * failure all end in gotoHomePage.
 */
package etc.obu.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import etc.obu.activity.GoetcApp;
import etc.obu.activity.HomePageActivity;
import etc.obu.activity.ModeSelector;
import etc.obu.goetc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VersionManager {
	
	private static final String TAG="VersionManager";

	// version code -> version name
	private static Map<Integer, String> mVersionInfo = new TreeMap<Integer, String>(); 
	static {
		// showNoticeDialog shows the raw code for any server code with no entry here, e.g. code 39
		// would appear as V39.
		mVersionInfo.put(38, "0.3.5");
		mVersionInfo.put(37, "0.3.4");
		mVersionInfo.put(36, "0.3.3");
		mVersionInfo.put(35, "0.3.2");
		mVersionInfo.put(34, "0.3.1");
		mVersionInfo.put(33, "0.3.0");
		mVersionInfo.put(32, "1.2.18");
		mVersionInfo.put(31, "1.2.17");
		mVersionInfo.put(30, "1.2.16");
		mVersionInfo.put(29, "1.2.15");
		mVersionInfo.put(28, "1.2.14");
		mVersionInfo.put(27, "1.2.13");
		mVersionInfo.put(26, "1.2.12");
		mVersionInfo.put(25, "1.2.11");
		mVersionInfo.put(24, "1.2.10");
		mVersionInfo.put(23, "1.2.9");
		mVersionInfo.put(22, "1.2.8");
		mVersionInfo.put(21, "1.2.7");
		mVersionInfo.put(20, "1.2.6");
		mVersionInfo.put(19, "1.2.5");
		mVersionInfo.put(18, "1.2.4");
		mVersionInfo.put(17, "1.2.3");
		mVersionInfo.put(16, "1.2.2");
		mVersionInfo.put(15, "1.2.1");
		mVersionInfo.put(14, "1.2.0");
		mVersionInfo.put(13, "1.1.5");
		mVersionInfo.put(12, "1.1.4");
		mVersionInfo.put(11, "1.1.3");
		mVersionInfo.put(10, "1.1.2");
		mVersionInfo.put(9, "1.1.1");
		mVersionInfo.put(8, "1.1.0");
		mVersionInfo.put(7, "1.0.7");
		mVersionInfo.put(6, "1.0.6");
		mVersionInfo.put(5, "1.0.5");
		mVersionInfo.put(4, "1.0.4");
		mVersionInfo.put(3, "1.0.3");
		mVersionInfo.put(2, "1.0.2");
		mVersionInfo.put(1, "1.0.1");
		mVersionInfo.put(1, "1.0.0");
	}
	
	/**
	 * Looks up code 25, which gives 1.2.11 with this table, and falls back to printing the text 25
	 * if no valid name is found.
	 */
	public static void testVersion() {
		String code = "25";
		String name = mVersionInfo.get(25);
		if (XData.strValid(name) == false) {
			name = code;
		}
		System.out.println("name=" + name);
	}
	
	/**
	 * Builds a suffix such as -0.3.5-38; without package info the fallbacks give -version?-0.
	 */
	public String getVersionString() {
		String vsn = "-" + getVersionName();
		vsn += "-" + getVersionCode();
		return vsn;
	}
	
	private Context mContext;
	
	// update info: version, savename, url, savepath
	HashMap<String, String> mHashMap;

	/**
	 * isUpdate copies this into mHashMap, and the download thread reads it from there.
	 */
	private static final String DOWNLOAD_APK_URL="http://updates.example/downloads/app-latest.apk";
	
	/**
	 * installApkIntent rebuilds the same folder-plus-name path to find the file the thread wrote.
	 */
	private static final String SAVE_APK_NAME = "GoEtc.apk";
	
	// handler messages
	private static final int NEW_VERSION_TO_UPDATE = 1;
	private static final int DOWNLOAD_LATER = 2;
	private static final int DOWNLOAD_NOW = 3;
	private static final int DOWNLOADING = 4;
	private static final int DOWNLOAD_FINISH = 5;
	private static final int DOWNLOAD_FAILED = 6;
	private static final int DOWNLOAD_CANCEL = 7;
	private static final int INSTALL_FAILED = 8;
	private static final int FAILED_CONFIRM = 9;
    
	/**
	 * Set by the download dialog's cancel button; the thread checks it before each read, and the
	 * handler then skips progress updates and the failure dialog.
	 */
	private boolean mCancelUpdate = false;
	
	private PackageManager mPackageManager;
	private PackageInfo mPackageInfo;
	private String mPackageName;
	
	/**
	 * Activity that gotoHomePage starts; HomePageActivity unless setExitToPage replaces it.
	 */
	private Class<?> mExitToPage;
	/**
	 * Milliseconds, used for both the connect and the read timeout, so 10 s each.
	 */
	private int mConnectionTimeout = 10 * 1000;
	
	/**
	 * Created without a Looper argument, so it runs on the thread that constructs this object; the
	 * download thread posts here so dialogs and the progress bar are only touched on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_VERSION_TO_UPDATE:
				logOut("version update: NEW_VERSION_TO_UPDATE");
				showNoticeDialog();
				break;
			case DOWNLOAD_LATER:
				logOut("version update: DOWNLOAD_LATER");
				// showNoticeDialog assigned mNoticeDialog before its buttons could post this, so
				// it is set here.
				mNoticeDialog.dismiss();
				gotoHomePage();
				break;
			case DOWNLOAD_NOW:
				logOut("version update: DOWNLOAD_NOW");
				mNoticeDialog.dismiss();
				// The dialog is built before the thread starts, so mProgressBar exists when the
				// first DOWNLOADING message arrives.
				showDownloadDialog();
				downloadApk();
				break;
			case DOWNLOADING:
				// Shows whatever mProgressCount holds when the message is handled, not when it was
				// posted.
				if (!mCancelUpdate) {
					mProgressBar.setProgress(mProgressCount);
				}
				break;
			case DOWNLOAD_FINISH:
				logOut("version update: DOWNLOAD_FINISH");
				mDownloadDialog.dismiss();
				installApkIntent();
				break;
			case DOWNLOAD_FAILED:
				logOut("version update: DOWNLOAD_FAILED");
				mDownloadDialog.dismiss();
				// After a cancel, DOWNLOAD_CANCEL already sends the user on, so no failure dialog
				// is shown.
				if (!mCancelUpdate) {
					showFailedDialog(mDownloadFailTip);
				}
				break;
			case DOWNLOAD_CANCEL:
				logOut("version update: DOWNLOAD_CANCEL");
				mDownloadDialog.dismiss();
				gotoHomePage();
				break;
			case INSTALL_FAILED:
				logOut("version update: INSTALL_FAILED");
				mDownloadDialog.dismiss();
				// installApkIntent sets mInstallFailTip just before posting this.
				showFailedDialog(mInstallFailTip);
				break;
			case FAILED_CONFIRM:
				gotoHomePage();
				break;
			}
		};
	};

	String soft_update_title="";
	String soft_update_info = "";
	String soft_update_updatebtn = "";
	String soft_update_later = "";
	String soft_updating = "";
	String soft_updating_msg= "";
	
	private ProgressBar mProgressBar;
	private Dialog mDownloadDialog;
	private Dialog mNoticeDialog;
	private Dialog mFailDialog;
	private String mDownloadFailTip;
	private String mInstallFailTip;

	/**
	 * Percent written by the download thread, e.g. 512000 of 1024000 bytes gives 50.
	 */
	private int mProgressCount;
	private void logOut(String txt) {
		XDebug.log_i(TAG, txt);
	}
	
	private void logErr(String txt) {
		XDebug.log_e(TAG, txt);
	}

	
	/**   
	 * Creates a new instance of VersionManager.   
	 */   

	public VersionManager(Context context) {
		// The fail tips are defaults; the download thread and installApkIntent overwrite them with
		// more specific text before posting a failure.
		mContext = context;
		mExitToPage = HomePageActivity.class;
		mDownloadFailTip = "下载失败";
		mInstallFailTip = "安装失败";
		mDownloadDialog=null;
		mNoticeDialog=null;
		mFailDialog=null;
		try {
			mPackageManager = mContext.getPackageManager();
			mPackageName = mContext.getPackageName();
			mPackageInfo = mPackageManager.getPackageInfo(
					mPackageName, 
					0);
			
		} catch (PackageManager.NameNotFoundException e) {
			// With package info null the installed code reads 0, so any positive server code
			// counts as newer; an empty package name makes isSignedLikeInstalled reject every
			// archive.
			e.printStackTrace();
			mPackageInfo = null;
			mPackageName = "";
		}
		
		soft_update_title = "发现新版本";
		soft_update_info = "软件更新";
		soft_update_updatebtn = "现在升级";
		soft_update_later = "稍后升级";
		soft_updating= "软件更新";
		soft_updating_msg = "正在下载安装包，请稍候......";
	}
	
	/**
	 * The null checks let this run at any stage, even before any dialog was created.
	 */
	private void DestroyDialog() {
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
		}
		if (mNoticeDialog != null) {
			mNoticeDialog.dismiss();
		}
		if (mFailDialog != null) {
			mFailDialog.dismiss();
		}
	}
	
	/**
	 * A null class is ignored and the previous exit page stays.
	 */
	public void setExitToPage(Class<?> cls) {
		if (cls != null) {
			mExitToPage = cls;
		}
	}
	
	private void gotoHomePage() {
		DestroyDialog();
		Intent intent = new Intent(mContext, mExitToPage);
		mContext.startActivity(intent);
	}
	
	
	/**
	 * check version 
	 */
	public boolean checkUpdate(){
		// ModeSelector is checked first, so the server is not asked when update checks are off.
		// The notice dialog appears later, when mHandler handles the message, not inside this
		// call.
		boolean got = false;
		if (ModeSelector.isCheckUpdate() && isUpdate()){
			mHandler.sendEmptyMessage(NEW_VERSION_TO_UPDATE);
			got = true;
		}
		return got;
	}
	
	/**   
	 * Compares the server version with the installed one and fills mHashMap.
	 * @return true if a newer version is available
	 */   
	private boolean isUpdate(){

		boolean may_update = false;
		// A fresh map replaces mHashMap on every call, so when no update is found the map stays
		// empty.
		HashMap<String,String> hashmap = new HashMap<String, String>();
		// Compared as plain integers: server 39 against installed 38 means an update, while an
		// equal or lower code means none.
		int serviceCode = GoetcApp.getInstance().gSpiService().getAppVersionCodeOnServer();
		mHashMap = hashmap;
		int versionCode=getVersionCode();
		if (serviceCode > versionCode) {
			may_update = true;
			logOut("checkUpdate: serviceCode=" + serviceCode + ", versionCode=" + versionCode);
			hashmap.put("version", XData.int_to_str(serviceCode));
			hashmap.put("savename", SAVE_APK_NAME);
			hashmap.put("url", DOWNLOAD_APK_URL);
			// Both branches build on getExternalStorageDirectory; only the subfolder name differs,
			// Download when storage is mounted and download otherwise.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				String apkSavePath=Environment.getExternalStorageDirectory()+"/Download";
				hashmap.put("savepath", apkSavePath);
				logOut("apkSavePath=" + apkSavePath);
			}else{
				String apkSavePath=Environment.getExternalStorageDirectory()+"";
				hashmap.put("savepath", apkSavePath+"/download");
				logOut("apkSavePath=" + apkSavePath+"/download");
			}
		}		
		return may_update;
	}
	
		/**
		 * Returns 0 when package info is missing.
		 */
		private int getVersionCode(){
			int verCode = 0;
			if (mPackageInfo != null){
				verCode = mPackageInfo.versionCode;
			}
			return verCode;
		}
		
		
	
	/**
	 * Falls back to the text version? when package info is missing.
	 */
	private String getVersionName(){
		String verName = "version?";
		if (mPackageInfo  != null){
			verName =  mPackageInfo.versionName;
		}
		return verName;
	}
	
	private void showNoticeDialog(){
		// The version stored as text by isUpdate is turned back into an int key, so "38" finds
		// 0.3.5 and the message shows V0.3.5.
		String key_str = mHashMap.get("version");
		Integer key = XData.str_to_int(key_str);
		String name = mVersionInfo.get(key);
		if (XData.strValid(name) == false) {
			name = key_str;
		}
		logOut("showNoticeDialog: key=" + key + ", name=" + name);
		// Newest version on the first line, installed version on the second; both buttons only
		// post a message and the handler does the work.
		soft_update_info= "最新版本：V" + name;soft_update_info +="\r\n当前版本：V"+getVersionName();
		soft_update_info += "\r\n";
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(soft_update_title);
		builder.setMessage(soft_update_info);
		builder.setPositiveButton(soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mHandler.sendEmptyMessage(DOWNLOAD_NOW);
			}
		});	
		builder.setNegativeButton(soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mHandler.sendEmptyMessage(DOWNLOAD_LATER);
			}
		});
		mNoticeDialog = builder.create();
		if (mNoticeDialog != null) {
			mNoticeDialog.show();
		}
	}

	/**
	 * The single confirm button posts FAILED_CONFIRM, which leads to the exit page.
	 */
	private void showFailedDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(soft_updating);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mHandler.sendEmptyMessage(FAILED_CONFIRM);
			}
		});
		mFailDialog = builder.create();
		if (mFailDialog != null) {
			mFailDialog.show();
		}
	}

	/**
	 * The maximum of 100 matches the percent scale of mProgressCount. Cancel sets mCancelUpdate
	 * before posting, so the thread stops at its next loop check.
	 */
	private void showDownloadDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(soft_updating);
		builder.setMessage(soft_updating_msg);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.update_progress, null);
		mProgressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
		mProgressBar.setVisibility(View.VISIBLE);
		
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCancelUpdate = true;
				mHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
			}
		});
		
		mDownloadDialog = builder.create();
		if (mDownloadDialog != null) {
			mDownloadDialog.show();
		}
	}
	
	/**
	 * The thread reports back only by setting fields and posting message codes to mHandler.
	 */
	private void downloadApk(){
		new downloadApkThread().start();
	}
	
	/**
	 * Downloads the APK in the background and reports progress to mHandler.
	 */
	private class downloadApkThread extends Thread{

		@Override
		public void run() {
			try {
				// A missing or empty save path reports a storage failure without connecting.
				String apkSavePath = getLocalSavePath();
				if (apkSavePath != null && apkSavePath.length() != 0) {
					URL url = new URL(mHashMap.get("url"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setConnectTimeout(mConnectionTimeout);
					conn.setReadTimeout(mConnectionTimeout);
					
					int code = conn.getResponseCode();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						int length = conn.getContentLength();
						InputStream is = conn.getInputStream();
						
						File file = new File(apkSavePath);
						// mkdir creates only the last folder level, not missing parents.
						if (!file.exists())
							file.mkdir();
						File apkFile = new File(apkSavePath, getLocalApkName());
						FileOutputStream fos = new FileOutputStream(apkFile);
						
						int count = 0;
						byte[] buf = new byte[1024];
						
						// Each pass checks cancel, reads, posts progress, then ends on a read of
						// zero or less with DOWNLOAD_FINISH; after a cancel, no finish is posted
						// and the bytes already written stay in the file.
						while (true) {
							if (mCancelUpdate) {
								break;
							}
							int numread = is.read(buf);
							count += numread;
							// For example, a count of 256000 against a length of 1024000 gives 25.
							mProgressCount = (int) (((float) count / length) * 100);
							mHandler.sendEmptyMessage(DOWNLOADING);
							if (numread <= 0) {
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								break;
							}
							fos.write(buf,0,numread);
						}

						fos.close();
						is.close();
					} else {
						logOut("downloadApk: code=" + code);
						mDownloadFailTip = "下载失败，服务器返回错误码：" + code;
						mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
					}
					// Runs after both the success and the error-status branch, but not when an
					// IOException is thrown.
					conn.disconnect();
					
				} else {
					mDownloadFailTip = "下载失败，存储路径无法访问。";
					mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
				}

			} catch (IOException e) {
				// Any IOException, from URL parsing, connecting, reading or writing the file, is
				// reported as a network failure.
				e.printStackTrace();
				logOut("downloadApk: IOException");
				mDownloadFailTip = "下载失败，网络连接失败。";
				mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
			}
		}
	}
	
	private String getLocalSavePath() {
		return mHashMap.get("savepath");
	}
	
	private String getLocalApkName() {
		return mHashMap.get("savename");
	}
	
	/**   
	 * Starts the system installer for the downloaded APK.
	 */   
	private void installApkIntent() {
		File apkfile = new File(getLocalSavePath(), getLocalApkName());
		
		logOut("installApk=" + apkfile.toString());
		
		// The installer starts only when the file exists and passes the signature check; otherwise
		// INSTALL_FAILED is posted with a matching tip.
		if (apkfile.exists() == false) {
			mInstallFailTip = "未找到安装文件。";
			mHandler.sendEmptyMessage(INSTALL_FAILED);
		} else if (!isSignedLikeInstalled(apkfile)) {
			mInstallFailTip = "安装文件校验失败。";
			mHandler.sendEmptyMessage(INSTALL_FAILED);
		} else {
			DestroyDialog();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(apkfile) , type);
			// Needed because mContext may not be an Activity, and starting an activity from a
			// non-Activity context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Accepts the archive only when its package name matches this app's and its signature array
	 * equals the installed one element by element in the same order; a missing or empty signature
	 * list rejects it.
	 */
	private boolean isSignedLikeInstalled(File apkfile) {
		if (mPackageManager == null) {
			return false;
		}
		PackageInfo archive = mPackageManager.getPackageArchiveInfo(
				apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !mPackageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = mPackageManager.getPackageInfo(
					mPackageName, PackageManager.GET_SIGNATURES);
			return installed.signatures != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			logErr(e.toString());
			return false;
		}
	}
	
	@SuppressWarnings("unused")
	private void installApkPm() {
		File apkfile = new File("/storage/sdcard0", "goetc-android-latest.apk");
		try {
			String strCommand = "pm install -r ";
			strCommand += apkfile.toString();
			Runtime.getRuntime().exec(new String[]{"su","-c",strCommand});
		} catch (IOException e) {
			logErr(e.toString());
			logErr("installApkPm: no root");
		}
	}
	
	@SuppressWarnings("unused")
	private void uninstallApk() {
		Uri packageURI = Uri.parse("package:" + mPackageName);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(packageURI);
        mContext.startActivity(intent);
	}

}
