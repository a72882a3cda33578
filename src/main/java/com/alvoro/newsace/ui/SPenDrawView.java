/*
 * Wraps the Spen SDK drawing canvas for a host activity. The constructor runs initSCanvas right
 * away. That method builds a container inside the given parent layout, holding a surface view, a
 * one-page note document and pen and eraser setting panels. The other public methods then work on
 * the shared mSpenSurfaceView and mSpenPageDoc for undo and redo, tool actions, panel visibility,
 * object insertion and capture, so they assume initSCanvas returned true. deinitSCanvas releases
 * everything and should be the last call. If the host activity implements
 * OnSPenDrawViewStateListener, it receives undo and redo availability as the page history changes.
 */
package com.alvoro.newsace.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;

import java.io.IOException;

public class SPenDrawView
{
    /**
     * Renders the page and takes pen or finger input; both setting panels are bound to it through
     * setCanvasView.
     */
    private SpenSurfaceView mSpenSurfaceView;
    private SpenNoteDoc mSpenNoteDoc;
    private SpenPageDoc mSpenPageDoc;

    private SpenSettingPenLayout mPenSettingView;
    private SpenSettingEraserLayout mEraserSettingView;

    private Activity mActivity;
    private RelativeLayout mParentLayout;
    /**
     * Applied once, as the page background in initSCanvas, before the history is cleared.
     */
    private int mBgColor;
    // Tool type whose action is read and changed by get/setToolTypeAction
    private int mToolType = 2;

    /**
     * The result of initSCanvas is discarded, so a caller sees a failure only through the toast or
     * the finishing activity. The parent's current width and height are used as sizes, so it must
     * already be laid out.
     */
    public SPenDrawView(Activity act, RelativeLayout parentLayout, int bgColor)
    {
        mActivity = act;
        mParentLayout = parentLayout;
        mBgColor = bgColor;
        initSCanvas();
    }

    /**
     * Closes the panels bound to the surface view first, then the view, and the document it
     * displays last. An exception from the document's close is printed and swallowed, so the field
     * is still cleared.
     */
    public void deinitSCanvas()
    {
        if (mPenSettingView != null)
            mPenSettingView.close();
        if (mEraserSettingView != null) {
            mEraserSettingView.close();
        }

        if (mSpenSurfaceView != null)
        {
            mSpenSurfaceView.close();
            mSpenSurfaceView = null;
        }

        if (mSpenNoteDoc != null)
        {
            try {
                mSpenNoteDoc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSpenNoteDoc = null;
        }
    }

    /**
     * Returns false if setup fails. Setup needs Spen.initialize to succeed, or to ask only for a
     * recommended update, before any other SDK object is created.
     */
    public boolean initSCanvas()
    {
        // Stays false when initialize throws a recommended-update exception, so in that case the
        // canvas falls back to finger drawing below.
        boolean isSpenFeatureEnabled = false;
        Spen spenPackage = new Spen();
        try
        {
            spenPackage.initialize(mActivity);
            isSpenFeatureEnabled = spenPackage
                    .isFeatureEnabled(Spen.DEVICE_PEN);
        }
        catch (SsdkUnsupportedException e)
        {
            // Spen package is not supported, process exception.
            processUnsupportedException(e);
            // The activity is not finished here. processUnsupportedException decides, by error
            // type, whether to finish or to show a dialog. A recommended update leaves the
            // installed package usable, so the canvas is still built for a user who declines it.
            if (e.getType() != SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED)
                return false;
        } catch (Exception e1) {
            // Any failure other than an unsupported-SDK exception ends the activity.
            Toast.makeText(mActivity, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
            mActivity.finish();
            return false;
        }

        RelativeLayout spenViewLayout = new RelativeLayout(mActivity);

        // Copies the parent's pixel size at this moment; before layout, getWidth and getHeight
        // return 0.
        LayoutParams rlp = new LayoutParams(mParentLayout.getWidth(), mParentLayout.getHeight());
        mParentLayout.addView(spenViewLayout, rlp);

        // Create SpenSurfaceView
        mSpenSurfaceView = new SpenSurfaceView(mActivity);
        if (mSpenSurfaceView == null)
        {
            Toast.makeText(mActivity, "Cannot create new SpenSurfaceView.",
                    Toast.LENGTH_SHORT).show();
            mActivity.finish();
            return false;
        }

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mSpenSurfaceView.setLayoutParams(lp);
        // Index 0 keeps the surface at the bottom of the container, so the setting layers added
        // later draw above it.
        spenViewLayout.addView(mSpenSurfaceView, 0);
        mSpenSurfaceView.setDrawingCacheEnabled(true);

        try {
            // The page is sized in the parent's pixels so its coordinates line up with the
            // full-size surface view.
            mSpenNoteDoc = new SpenNoteDoc(mActivity,
                    mParentLayout.getWidth(),
                    mParentLayout.getHeight());
        } catch (IOException e) {
            Toast.makeText(mActivity, "Cannot create new NoteDoc.",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            mActivity.finish();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.finish();
            return false;
        }
        // History is cleared after the background is set, so the first undoable step is the user's
        // first edit and undo starts disabled.
        mSpenPageDoc = mSpenNoteDoc.appendPage();
        mSpenPageDoc.setBackgroundColor(mBgColor);
        mSpenPageDoc.clearHistory();

        // If the activity does not implement the listener interface, the events are dropped.
        mSpenPageDoc.setHistoryListener(new SpenPageDoc.HistoryListener() {
            @Override
            public void onCommit(SpenPageDoc page)
            {
                // Each edit is forwarded too, so the host hears of every change of the page.
                if (mActivity instanceof OnSPenDrawViewStateListener)
                    ((OnSPenDrawViewStateListener)mActivity).OnSPenUndoable(page.isUndoable());
            }
            @Override
            public void onUndoable(SpenPageDoc page, boolean bUndoable)
            {
                if (mActivity instanceof OnSPenDrawViewStateListener)
                    ((OnSPenDrawViewStateListener)mActivity).OnSPenUndoable(bUndoable);
            }

            @Override
            public void onRedoable(SpenPageDoc page, boolean bRedoable)
            {
                if (mActivity instanceof OnSPenDrawViewStateListener)
                    ((OnSPenDrawViewStateListener)mActivity).OnSPenRedoable(bRedoable);
            }
        });

        mSpenSurfaceView.setPageDoc(mSpenPageDoc, true);
        if (!isSpenFeatureEnabled) {
            // Without an S Pen, let the finger draw strokes
            mSpenSurfaceView.setToolTypeAction(SpenSurfaceView.TOOL_FINGER, SpenSurfaceView.ACTION_STROKE);
            Toast.makeText(
                    mActivity,
                    "Device does not support S-Pen. \n" +
                            "You can draw strokes with your finger", Toast.LENGTH_SHORT)
                    .show();
        }
        // Set color picker listener
        mSpenSurfaceView
                .setColorPickerListener(new SpenColorPickerListener() {
                    // This listener is called when user ends using color
                    // picker.
                    @Override
                    public void onChanged(int color, int x, int y) {
                        // Writes the picked color into the pen panel's info, so the panel and the
                        // next stroke use it.
                        if (mPenSettingView != null) {
                            SpenSettingPenInfo penInfo = mPenSettingView.getInfo();
                            penInfo.color = color;
                            mPenSettingView.setInfo(penInfo);
                        }
                    }
                });

        // Full-size layer passed to both panels as their container, above the surface view.
        RelativeLayout settingLayout = new RelativeLayout(mActivity);
        LayoutParams rlp1 = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        spenViewLayout.addView(settingLayout, rlp1);

        // Create Pen setting view.
        mPenSettingView = new SpenSettingPenLayout(mActivity,
                new String(), settingLayout);
        if (mPenSettingView == null)
        {
            Toast.makeText(mActivity, "Cannot create new PenSettingView.",
                        Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }
        spenViewLayout.addView(mPenSettingView);
        mPenSettingView.setCanvasView(mSpenSurfaceView);

        // Create Eraser setting view.
        mEraserSettingView = new SpenSettingEraserLayout(mActivity,
                new String(), settingLayout);
        if (mEraserSettingView == null)
        {
            Toast.makeText(mActivity, "Cannot create new EraserSettingView.",
                        Toast.LENGTH_SHORT).show();
            mActivity.finish();
        }
        spenViewLayout.addView(mEraserSettingView);
        mEraserSettingView.setCanvasView(mSpenSurfaceView);
        // Clear all empties the page and then calls update, because removing objects alone does
        // not redraw the view.
        mEraserSettingView.setEraserListener(new SpenSettingEraserLayout.EventListener() {
            @Override
            public void onClearAll() {
                mSpenPageDoc.removeAllObject();
                mSpenSurfaceView.update();
            }
        });

        // Set Default Eraser Setting Info.
        SpenSettingEraserInfo eraserInfo = mEraserSettingView.getInfo();
        eraserInfo.size = 30;
        mEraserSettingView.setInfo(eraserInfo);
        mSpenSurfaceView.setEraserSettingInfo(eraserInfo);

        // Set Default Pen Setting Info.
        SpenSettingPenInfo penInfo = mPenSettingView.getInfo();
        // Each channel is 0x30, which is 48, giving a dark gray.
        penInfo.color = Color.rgb(0x30, 0x30, 0x30);
        penInfo.size = 8;
        penInfo.name = "com.samsung.android.sdk.pen.pen.preload.InkPen";
        mPenSettingView.setInfo(penInfo);
        mSpenSurfaceView.setPenSettingInfo(penInfo);
        return true;
    }

    /**
     * Tells the user why Spen cannot be used, by toast or dialog box
     * @param e
     */
    private void processUnsupportedException(SsdkUnsupportedException e)
    {
        // Device or vendor not supported gives a toast and finish. Library not installed or update
        // required gives a dialog that closes the activity on either answer. A recommended update
        // gives a dialog that closes it only on yes. Any other type only prints the trace.
        e.printStackTrace();
        int errorType = e.getType();
        if (errorType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errorType ==
                SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            Toast.makeText(mActivity, "This device does not support Spen.",
                    Toast.LENGTH_SHORT).show();
            mActivity.finish();
        } else if (errorType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            showAlertDialog("You need to install additional Spen software to use this application." +
                    "You will be taken to the installation screen." +
                    "Restart this application after the software has been installed.", true);
        } else if (errorType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            showAlertDialog("You need to update your Spen software to use this application. " +
                    "You will be taken to the installation screen. " +
                    "Restart this application after the software has been updated.", true);
        } else if (errorType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            showAlertDialog("We recommend that you update your Spen software before using this application. " +
                    "You will be taken to the installation screen. " +
                    "Restart this application after the software has been updated.", false);
        }
    }

    /**
     * Offers the Spen install page; quits the activity after "yes",
     * and after "no" only if closeActivity is set
     */
    private void showAlertDialog(String msg, final boolean closeActivity) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
        dlg.setIcon(mActivity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        dlg.setTitle("Upgrade Notification")
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The store page opens in a new, cleared task. The activity then
                                // finishes whatever closeActivity says, so the user restarts after
                                // installing.
                                Uri uri = Uri.parse("market://details?id=com.samsung.android.sdk.spen30");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mActivity.startActivity(intent);
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        }
                )
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // With closeActivity false (recommended update), declining keeps
                                // the activity and the canvas built by initSCanvas.
                                if (closeActivity)
                                    mActivity.finish();
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }

    /**
     * The object is added through the page document, and update redraws the surface so it shows at
     * once.
     */
    public void AddObject(SpenObjectBase object)
    {
        mSpenPageDoc.appendObject(object);
        mSpenSurfaceView.update();
    }

    /**
     * Hides both panels; they stay attached and can be shown again with the open methods.
     */
    public void closeSettingView()
    {
        closePenSettingView();
        closeEraserSettingView();
    }

    public void closePenSettingView() {
        mPenSettingView.setVisibility(View.GONE);
    }

    public void closeEraserSettingView() {
        mEraserSettingView.setVisibility(View.GONE);
    }

    /**
     * isShown is true only if the panel and all its ancestors are visible, so this is false when
     * the host hides the parent, even if the panel itself is VISIBLE.
     */
    public boolean isPenSettingViewOpened()
    {
        return mPenSettingView.isShown();
    }

    public boolean isEraserSettingViewOpened()
    {
        return mEraserSettingView.isShown();
    }

    /**
     * The view mode is applied before the panel becomes visible, so it appears in the requested
     * mode.
     */
    public void openPenSettingView(int Type) {
        mPenSettingView.setViewMode(Type);
        mPenSettingView.setVisibility(View.VISIBLE);
    }

    public void openEraserSettingView(int Type) {
        mEraserSettingView.setViewMode(Type);
        mEraserSettingView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false, changing nothing, when the page has no undo step. Otherwise the history
     * update info returned by the page goes to the surface view so the display matches the page.
     */
    public boolean undo() {
        boolean bRet;
        if (mSpenPageDoc.isUndoable()) {
            SpenPageDoc.HistoryUpdateInfo[] historyInfos = mSpenPageDoc
                    .undo();
            mSpenSurfaceView.updateUndo(historyInfos);
            bRet = true;
        }
        else
            bRet = false;
        return bRet;
    }

    /**
     * Same as undo, checking isRedoable and passing the redo info to updateRedo.
     */
    public boolean redo()
    {
        boolean bRet;
        if (mSpenPageDoc.isRedoable()) {
            // SpenPageDoc::redo() returns array of history update information.
            SpenPageDoc.HistoryUpdateInfo[] historyInfos = mSpenPageDoc
                    .redo();
            mSpenSurfaceView.updateRedo(historyInfos);
            bRet = true;
        }
        else
            bRet = false;
        return bRet;
    }

    /**
     * Reads the action for mToolType only; other tool types, such as the finger set in
     * initSCanvas, are untouched.
     */
    public int getToolTypeAction() {
        return mSpenSurfaceView.getToolTypeAction(mToolType);
    }

    public void setToolTypeAction(int action) {
        mSpenSurfaceView.setToolTypeAction(mToolType, action);
    }

    /**
     * The capture comes from the surface view, with the page background and strokes as currently
     * shown.
     */
    public Bitmap getBitmap() {
        return mSpenSurfaceView.captureCurrentView(true);
    }

    /**
     * Lets the host poll the state instead of waiting for the history listener.
     */
    public boolean isUndoable() {
        return mSpenPageDoc.isUndoable();
    }

    public boolean isRedoable() {
        return mSpenPageDoc.isRedoable();
    }
}
