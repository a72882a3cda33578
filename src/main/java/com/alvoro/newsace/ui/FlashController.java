/*
 * Installs the Flash player APK from the external storage Download folder. If the file is already
 * there, installFlash launches the package installer on it. Otherwise it shows a progress dialog,
 * refreshes the download URL and starts an AsyncTask that writes the file. On success the task
 * dismisses the dialog and launches the installer; on failure it dismisses the dialog and shows a
 * toast. The dialog field is shared between the show and dismiss steps, and the install-status
 * value passed in decides how much of the dialog is visible.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alvoro.newsace.R;
import com.alvoro.newsace.trans.DbMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FlashController {
    private static final String FLASH_APK = "flashplayer.apk";
    private Context mContext;
    private int mInstallAPKStatus;

    /**
     * These values are compared against the install status passed in. getInstallAPKStatus returns
     * the raw setting value, or -1 when the setting is missing.
     */
    public static final int ONLY_GOOGLE_APK = 0;
    public static final int UNKNOWN_APK = 1;

    private Dialog mDialog;

    public FlashController(Context context, int installAPKStatus) {
        mContext = context;
        mInstallAPKStatus = installAPKStatus;
    }

    public void installFlash() {
        // Any existing file with this name counts, whatever its size or contents.
        if(hasFlashOnSdCard()) {
            installFlashApp();
        } else {
            showProgressDialog();
            startDownload();

        }
    }

    private boolean hasFlashOnSdCard() {
        String path = Environment.getExternalStorageDirectory() + "/Download/" + FLASH_APK;
        File file = new File(path);
        return file.exists();
    }

    private void showProgressDialog() {
        mDialog = new Dialog(mContext, R.style.transDialogStyle);
        View v = LayoutInflater.from(mContext).inflate(R.layout.flash_downloading_dialog, null);
        mDialog.setContentView(v);
        // Only status 1 hides these two views; 0, -1 or any other value shows them.
        if (mInstallAPKStatus==UNKNOWN_APK) {
            v.findViewById(R.id.textView1).setVisibility(View.GONE);
            v.findViewById(R.id.imageView1).setVisibility(View.GONE);
        }
        // If show throws, the exception is dropped and mDialog stays set, so a later dismiss still
        // runs on it.
        try {
            mDialog.show();
        } catch (Exception e) {

        }
    }

    private void dismissProgressDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
            // Clearing the field makes a repeated dismiss a no-op.
            mDialog = null;
        }
    }

    private void startDownload() {
        // Reload url again
        DbMgr.getInstance().initFlashPlayerUrl();
        // The URL is read when execute is called and reaches doInBackground as path[0].
        new DownloadFilesTask().execute(Preferences.getFlashPlayerUrl());
    }

    private void notifyDownloadDone() {
        dismissProgressDialog();
        installFlashApp();
    }
    
    private void installFlashApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This is the same path that hasFlashOnSdCard checks and that the download task writes to.
        intent.setDataAndType(Uri.fromFile(new File(Environment
                .getExternalStorageDirectory()
                + "/Download/" + FLASH_APK)),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }
    
    private void notifyDownloadFailed() {
        dismissProgressDialog();
        Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Async Task to download file from URL
     */
    private class DownloadFilesTask extends AsyncTask<String, Integer, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * main thread.
         */
        private boolean mIsFinishedDownloading;
        
        @Override
        protected Void doInBackground(String... path) {
            Log.i("alvoro", "Downloading has been started");
            try {
                URL url = new URL(path[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                String PATH = Environment.getExternalStorageDirectory()
                        + "/Download/";
                File file = new File(PATH);
                // mkdirs returns false when the folder already exists; that result is ignored, and
                // the FileOutputStream below fails if the folder is still missing.
                file.mkdirs();
                File outputFile = new File(file, FLASH_APK);
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // read may return fewer than 1024 bytes, so only len1 bytes are written from each
                // chunk; -1 marks the end of the stream.
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                // This is set only after both streams close without an IOException.
                mIsFinishedDownloading = true;
            } catch (IOException e) {
                e.printStackTrace();
                // The flag is cleared here and the partial file is deleted, so onPostExecute takes
                // the failure path.
                mIsFinishedDownloading = false;
                // A partial file would be taken for a finished download by the next installFlash
                new File(Environment.getExternalStorageDirectory() + "/Download/", FLASH_APK).delete();
                Log.e("alvoro", "Downloading ERROR");
            }
            // This log line is written after both success and failure.
            Log.i("alvoro", "Downloading has been finished");
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mIsFinishedDownloading) {               
                notifyDownloadDone();
            } else {
                notifyDownloadFailed();
            }
        }
    }

    public static int getInstallAPKStatus(Activity act) {
        // The value stays -1 if the setting cannot be found, which matches neither status
        // constant.
        int installUnknonws = -1;
        try {
            installUnknonws = Settings.Secure.getInt(act.getContentResolver(),
                    "install_non_market_apps");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return installUnknonws;
    }

}
