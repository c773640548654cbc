package com.misalia.messe.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.connection.CacheHandler.DataSourceRule;
import com.misalia.connection.DataLoader;
import com.misalia.connection.Request;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.DownloadData;
import com.misalia.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an exhibitor's file into the app's cache and opens it with a viewer app. Not the
 * framework's download manager. The file is shared through the FileProvider with the authority
 * "<package>.fileprovider" (res/xml/download_paths.xml).
 */
public class DownloadManager extends AsyncTask<Void, Void, File> {

	private final String mUrl;

	private final String mFileType;

	private final Context mContext;

	/**
	 * @param serverUrl the fair's server; a relative link is resolved against it
	 * @param fileType the file extension, e.g. "pdf", which also gives the type "application/pdf"
	 * @param context an application context, as the task outlives the screen
	 */
	public DownloadManager(String serverUrl, DownloadData data, String fileType, Context context) {
		mUrl = MesseLeipzigApp.getFullUrl(serverUrl, data.getLink());
		mFileType = fileType;
		mContext = context;
	}

	@Override
	protected File doInBackground(Void... params) {
		final DataLoader loader = new DataLoader();
		final InputStream is = loader.open(new Request(mUrl, DataSourceRule.WebserviceOnly));
		if (is == null) {
			return null;
		}
		final File dir = new File(mContext.getCacheDir(), "downloads");
		dir.mkdirs();
		final File file = new File(dir, Utils.md5(mUrl) + "." + mFileType);
		try {
			final OutputStream os = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
			} finally {
				os.close();
				is.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			loader.cancel();
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			Toast.makeText(mContext, R.string.Error_TransferData, Toast.LENGTH_SHORT).show();
			return;
		}
		final Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/" + mFileType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
	}
}
