/*
 * Downloads one app package into a local file, resuming from a byte offset, and reports progress
 * to watchers, a shared in-memory registry and the database. A caller sets url, appid and type,
 * sets the context, sets the file path, then calls startDownload. DownloadTask's background step
 * either probes the total size and creates the file, or takes an existing FileInfo from
 * Gvariable.downings. Back on the main thread, it submits a DownLoaderThread to the shared
 * executor. That thread writes the ranged response at its offset, and the state field, also
 * reachable through setState, lets another thread stop the loop. On completion, insertDownload
 * reports to the server and, on "succ", clears the registries and starts installation.
 */
package com.zalvoro.hjygame.personcenter.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvoro.hjygame.config.serverApiURL;
import com.zalvoro.hjygame.config.serverSession;
import com.zalvoro.hjygame.db.Dao;
import com.zalvoro.hjygame.watcher.DownloadWatchedImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DownLoader {

	private String url;
	private String name;
	private String headurl;
	private String appid;
	private String filePath;
	private String version;
	private String type;
	private int totalSize;
	private int completedSize;
	private Context context;
	private int downloadRate;
	private SharedPreferences packageNamePreferences;
	private Dao dao;

	/**
	 * These state codes are also stored in FileInfo for watchers and the database; setState with
	 * DOWNLOAD_STATE_DOWNLOADPAUSE ends the read loop after its current chunk.
	 */
	private final int DOWNLOAD_STATE_DOWNLOADPAUSE = 1;
	private final int DOWNLOAD_STATE_DOWNLOADING = 2;
	private final int DOWNLOAD_STATE_COMPLETE = 3;
	private int state = DOWNLOAD_STATE_DOWNLOADING;

	/**
	 * filePath stays unset when external storage is not mounted; type "update" passes 1 to
	 * Gvariable.getFilePath and anything else passes 0, so url, appid and type must be set first.
	 */
	public void setFilePath() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if ("update".equals(type)) {
				filePath = Gvariable.getFilePath(url, appid,1);
			} else {
				filePath = Gvariable.getFilePath(url, appid,0);
			}
		}
	}

	public void startDownload() {
		new DownloadTask().execute();
	}

	/**
	 * Runs inside doInBackground, off the main thread; totalSize is the Content-Length of a GET
	 * request, which is -1 when the server omits it, and the body is never read.
	 */
	private void init() {
		try {
			HttpURLConnection con = ApiClient._GetHttpURLConnection(url);
			totalSize = con.getContentLength();
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			con.disconnect();
		} catch (Exception e) {
			Log.e("Mytag", "Downloader-----" + e.getMessage());
		}

	}

	public class DownloadTask extends AsyncTask<String, Void, FileInfo> {

		@Override
		protected FileInfo doInBackground(String... params) {
			FileInfo fileInfo = null;
			// The key "url-appid" identifies a download across all DownLoader instances and is
			// shared by downings, downloads and packnames.
			if (!Gvariable.downings.containsKey(url + "-" + appid))// 判断此下载任务是否已经存在下载线程
			{
				init();
			} else {
				fileInfo = Gvariable.downings.get(url + "-" + appid);
			}
			return fileInfo;
		}

		@Override
		protected void onPostExecute(FileInfo fileInfo) {
			// Null means a fresh download covering bytes 0 to totalSize.
			if (fileInfo == null) {
				Gvariable.executorService.submit(new DownLoaderThread(0,
						totalSize, url));
			} else {
				// A saved entry whose completed size equals its total is finished, so no thread
				// starts; for example, total 1000 and completed 400 resumes from byte 400.
				if (fileInfo != null
						&& fileInfo.getTotalSize() != fileInfo
								.getCompletedSize()) {
					Gvariable.executorService.submit(new DownLoaderThread(
							fileInfo.getCompletedSize(), fileInfo
									.getTotalSize(), fileInfo.getUrl()));
				}
			}
		}

	}

	/**
	 * The class extends Thread, but it is submitted to an executor as a Runnable, so run executes
	 * on a pool thread.
	 */
	public class DownLoaderThread extends Thread {
		private int startPos;
		private int endPos;
		private String url;

		public DownLoaderThread(int startPos, int endPos, String url) {
			this.startPos = startPos;
			this.endPos = endPos;
			this.url = url;
		}

		@Override
		public void run() {
			HttpURLConnection con = null;
			RandomAccessFile accessFile = null;
			InputStream inputStream = null;
			try {
				con = ApiClient._GetHttpURLConnection(url);
				// For example, "bytes=400-" asks for everything from offset 400 onward; endPos is
				// not sent, and the loop enforces it instead.
				con.setRequestProperty("Range", "bytes=" + startPos + "-");
				int resultCode = con.getResponseCode();
				if (resultCode == 206 || resultCode == 200) {
					FileInfo fileinfo = new FileInfo();
					state = DOWNLOAD_STATE_DOWNLOADING;
					// A server that ignores the Range header sends the whole file from its first byte.
					if (resultCode == 200) {
						startPos = 0;
					}
					completedSize = startPos;
					inputStream = con.getInputStream();
					// Mode "rwd" makes each write reach storage synchronously before it returns.
					accessFile = new RandomAccessFile(filePath, "rwd");
					accessFile.seek(startPos);
					byte[] b = new byte[4096];
					int n = 0;
					// Because state is tested before read, a pause stops the loop without
					// consuming another chunk from the stream.
					while (state == DOWNLOAD_STATE_DOWNLOADING && (n = inputStream.read(b)) != -1
							&& completedSize < endPos) {
						accessFile.write(b, 0, n);
						startPos += n;
						completedSize += n;
						// Example: 2048 of 8192 bytes gives 25; dividing as doubles avoids the int
						// overflow that completedSize * 100 would hit for large files.
						downloadRate = (int) (((double) completedSize / (double) endPos) * 100);
						if (downloadRate % 1 == 0 && downloadRate <= 100) {
							// Each chunk persists progress to downings and the database, then
							// notifies watchers; the same FileInfo object is mutated and re-sent
							// every time.
							saveFileInfo(endPos);
							fileinfo.setState(DOWNLOAD_STATE_DOWNLOADING);
							fileinfo.setCompletedSize(completedSize);
							fileinfo.setTotalSize(endPos);
							fileinfo.setUrl(url);
							fileinfo.setId(appid);
							fileinfo.setRate(downloadRate);
							DownloadWatchedImpl.getInstance().notifyWatcher(
									fileinfo);
						}
					}
					// Only exact equality counts as complete; a stop below endPos, from a pause or
					// an early end of stream, marks the download paused.
					if (completedSize == endPos) {
						state = DOWNLOAD_STATE_COMPLETE;
						fileinfo.setState(DOWNLOAD_STATE_COMPLETE);
						insertDownload();
					} else {
						state = DOWNLOAD_STATE_DOWNLOADPAUSE;
					}
				}

			} catch (Exception e) {
				Log.e("Mytag", "Downloader-----" + e.getMessage());
				// A failed connection, read or write leaves the download paused, and the lists show it.
				state = DOWNLOAD_STATE_DOWNLOADPAUSE;
				FileInfo fileinfo = new FileInfo();
				fileinfo.setState(DOWNLOAD_STATE_DOWNLOADPAUSE);
				fileinfo.setCompletedSize(completedSize);
				fileinfo.setTotalSize(endPos);
				fileinfo.setUrl(url);
				fileinfo.setId(appid);
				fileinfo.setRate(downloadRate);
				DownloadWatchedImpl.getInstance().notifyWatcher(fileinfo);
			}
		}
	}

	/**
	 * Writes keyed by appid: the first call inserts the full record, and later calls update only
	 * completed size, rate and url, while the downings entry is replaced each time.
	 */
	public void saveFileInfo(int endPos) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setState(state);
		fileInfo.setUrl(url);
		fileInfo.setId(appid);
		fileInfo.setHeadUrl(headurl);
		fileInfo.setName(name);
		fileInfo.setTotalSize(endPos);
		fileInfo.setVersion(version);
		fileInfo.setCompletedSize(completedSize);
		fileInfo.setRate(downloadRate);
		Gvariable.downings.put(url + "-" + appid, fileInfo);
		if (dao.isHasInfors(appid)) {
			dao.updataInfos(appid, completedSize, downloadRate, url);
		} else {
			dao.saveFileInfo(fileInfo);// 保存到数据库
		}
	}

	/**
	 * Runs on the download thread, since it performs a blocking network call; query values are
	 * concatenated without URL encoding.
	 */
	private void insertDownload() {

		String packagename = Gvariable.getPackageName(url, context, appid);

		String person_info_url = serverApiURL.serverIP
				+ serverApiURL.insertDownloadedOrList + "?uid="
				+ serverSession.personinfo.getUid() + "&deviceId="
				+ serverSession.personinfo.getDeviceTokenid() + "&aid=" + appid
				+ "&version=" + version + "&packageName=" + packagename;

		HttpURLConnection httpcon = ApiClient._GetHttpURLConnection(person_info_url);

		try {
			if (httpcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream input = httpcon.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(input));
				String line = "";
				String content = "";
				while ((line = reader.readLine()) != null) {
					content += line;
				}

				if (content != null) {
					JSONObject jobj = new JSONObject(content);
					String flag = jobj.getString("flag");

					// Any other flag, or a non-200 response, leaves the registries and the
					// database row in place, so the entry stays listed.
					if (flag.equals("succ")) {
						// The registries back the lists on screen, so they change on the UI thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {

						Gvariable.packnames.put(url + "-" + appid, packagename);
						packageNamePreferences.edit()
								.putString(url + "-" + appid, packagename)
								.commit();

						if (Gvariable.downloads.containsKey(url + "-" + appid)) {
							Gvariable.downloads.remove(url + "-" + appid);
						}

						if (Gvariable.downings.containsKey(url + "-" + appid)) {
							Gvariable.downings.remove(url + "-" + appid);
						}

						if (Gvariable.findDownloadingvoById(appid) != null)
							Gvariable.downingvos
									.remove(Gvariable.findDownloadingvoById(appid));
						dao.delete(appid);

						DownloadingAdapter.refresh();

						FileInfo fileInfoContent = new FileInfo();
						fileInfoContent.setState(DOWNLOAD_STATE_COMPLETE);
						fileInfoContent.setUrl(url);
						fileInfoContent.setId(appid);
						DownloadWatchedImpl.getInstance().notifyWatcher(
								fileInfoContent);

						// Installation starts only if a file exists at the path
						// Gvariable.checkFilePath returns.
						File file = new File(
								Gvariable.checkFilePath(url,appid));
						if (file.exists()) {
							Gvariable.installApk(url,context, appid,
									packagename);
						}
						}
						});

					}
				}

			}

		} catch (IOException e) {
			Log.e("Mytag", "Downloader-----" + e.getMessage());
		} catch (JSONException e) {
			Log.e("Mytag", "Downloader-----" + e.getMessage());
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Must be called before startDownload, because saveFileInfo and insertDownload use the dao and
	 * preferences created here.
	 */
	public void setContext(Context context) {
		this.context = context;
		packageNamePreferences = context.getSharedPreferences(
				"hjygame_packageNames", Context.MODE_PRIVATE);
		dao = Dao.getDaoInstance(context);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadurl() {
		return headurl;
	}

	public void setHeadurl(String headurl) {
		this.headurl = headurl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
