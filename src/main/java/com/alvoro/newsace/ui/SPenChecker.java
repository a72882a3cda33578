package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;

/**
 * Static helper. The activity passed in is kept statically only while isSPenAvailable runs; the
 * dialog buttons keep their own reference.
 */
public class SPenChecker {
  private static Activity mActivity;
  
  /**
   * Returns isFeatureEnabled(0) after a successful initialize. On SsdkUnsupportedException it
   * returns whether an install or update dialog was shown, so true does not always mean the pen
   * works.
   */
  public static boolean isSPenAvailable(Activity activity) {
    mActivity = activity;
    boolean isSuccessInitialize = false;
    Spen spenPackage = new Spen();
    try {
      spenPackage.initialize(mActivity);
      isSuccessInitialize = spenPackage.isFeatureEnabled(Spen.DEVICE_PEN);
    } 
    catch (SsdkUnsupportedException e) {
      // Unsupported device system
      isSuccessInitialize = processUnsupportedException(e);
    } catch (Exception e1) {
      Toast.makeText(mActivity,
          "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
      e1.printStackTrace();
      /*
       * Spen is not supported on the device. 
       * Application can handle errors while
       * calling initialize() through exception. So,
       * terminate the application
       */
      mActivity.finish();      
    }
    mActivity = null;
    return isSuccessInitialize;
  }
  
 
  /**
   * Process the exception when SPen is not available
   * @param e SsdkUnsupportedException
   * @return true when an install or update dialog was shown, false otherwise.
   */
  private static boolean processUnsupportedException(SsdkUnsupportedException e) {
    e.printStackTrace();
    int errorType = e.getType();
    boolean isDialogShown = true;
    /*
     * SSdkUnsupportedException has an error type 
     * that indicates why SPen initialization failed.
     * Application can handle the errors according to the type 
     * */
    if (errorType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED) {
      // Unsupported vendor or device gives false with no dialog.
      isDialogShown = false;
    } else if (errorType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
      isDialogShown = false;
    } else if (errorType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {      
      showAlertDialog("If your device has a pen, you can use note functionality of NewsAce. " +
              "But, you need to install additional Spen software.You will be taken to " +
              "the installation screen." +
              "Restart this application after the software has been installed.", true);
    } else if (errorType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
      showAlertDialog(
        "You need to update your Spen software to use note functionality of NewsAce. " +
              "You will be taken to the installation screen. " +
              "Restart this application after the " +
              "software has been updated.", true);
    } else if (errorType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
      // Only a recommended update passes false, so declining keeps the activity running.
      showAlertDialog(
        "We recommend that you update your Spen software before using NewsAce. " +
              "You will be taken to the installation screen. " +
              "Restart this application after the " +
              "software has been updated.", false);
    } else {
      isDialogShown = false;
    }
    return isDialogShown;
  }
  
  /**
   * Display the alert dialog when SPen is not available
   * @param msg the message text to be displayed
   * @param isTerminate true if the activity should also be finished
   *                    when the user declines.
   */
  private static void showAlertDialog(String msg, final boolean isTerminate) {
    final Activity activity = mActivity;
    AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
    dlg.setIcon(mActivity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
    dlg.setTitle("Upgrade Notification")    
    .setMessage(msg)
    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // open the Spen software page in the market
        Uri uri = Uri.parse("market://details?id=com.samsung.android.sdk.spen30");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The market page opens in a new, cleared task. The activity is then finished whichever
        // way the market launch goes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        dialog.dismiss();
        activity.finish();
      }
    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Declining finishes the activity only for a missing library or a required update.
        if (isTerminate) {
          activity.finish();
        }
        dialog.dismiss();
      }
    }).show();
  }
}
