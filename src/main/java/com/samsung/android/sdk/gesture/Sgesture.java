/*
 * Checks whether the device supports hand air-motion gestures and reports the result through the
 * SDK interface. initialize stores the context, then probes the package manager and the context
 * manager once for the sensor hub feature and a feature level of at least 2. It throws unless the
 * vendor check passes and that feature was found. isFeatureEnabled depends on the stored context,
 * so both it and the SgestureHand constructor require initialize to have run first.
 */
package com.samsung.android.sdk.gesture;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextManager;
import android.os.Build;
import android.os.RemoteException;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Sgesture implements SsdkInterface {
    public static final int TYPE_HAND_PRIMITIVE = 0;
    private static int versionCode;
    private static String versionName;
    Context context;
    private boolean featureEnabled;
    private boolean initialized;

    static {
        Sgesture.versionCode = 1;
        Sgesture.versionName = "Gesture-Ver 1.0.0";
    }

    public Sgesture() {
        super();
        this.initialized = false;
        this.featureEnabled = false;
    }

    @Override
    public int getVersionCode() {
        return Sgesture.versionCode;
    }

    @Override
    public String getVersionName() {
        return Sgesture.versionName;
    }

    @Override
    public void initialize(Context context) throws SsdkUnsupportedException, IllegalArgumentException {
        if(context == null) {
            throw new IllegalArgumentException("context may not be null!");
        }

        // Stored before any probing, so isFeatureEnabled works even when initialize later throws.
        this.context = context;
        try {
            // initialized becomes true only when the package manager exists and reports the sensor
            // hub feature, so on other devices the probe runs again on each call.
            if(!this.initialized) {
                IPackageManager packageManager = ActivityThread.getPackageManager();
                // The reflective getMethod lookup throws NoSuchMethodException on frameworks
                // without getFeatureLevel; that is caught below and leaves featureEnabled false.
                if(packageManager != null
                        && SContextManager.class.getMethod("getFeatureLevel", Integer.TYPE) != null
                        && packageManager.hasSystemFeature("com.sec.feature.sensorhub", 0)) {
                    SContextManager manager = (SContextManager)context.getSystemService("scontext");
                    // Only Samsung's framework has the "scontext" service; elsewhere the stand-in manager is built here
                    if(manager == null) manager = new SContextManager(context.getMainLooper());
                    // Feature level 2 or above of service 7 is needed for hand gestures
                    if(manager != null && manager.getFeatureLevel(SContext.TYPE_AIR_MOTION) >= 2) {
                        this.featureEnabled = true;
                    }

                    this.initialized = true;
                }
            }
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }

        // A failed vendor check is reported with VENDOR_NOT_SUPPORTED, while a matching vendor
        // without the feature gets error code 0 below.
        if(!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }

        if(this.isFeatureEnabled(TYPE_HAND_PRIMITIVE)) {
            return;
        }

        throw new SsdkUnsupportedException("This device is not supported. ", 0);
    }

    @Override
    public boolean isFeatureEnabled(int type) throws IllegalStateException {
        if(this.context == null) {
            throw new IllegalStateException("initialize() is not called");
        }

        // Only TYPE_HAND_PRIMITIVE (0) is recognized; any other type reports false rather than
        // throwing.
        switch(type) {
            case TYPE_HAND_PRIMITIVE: {
                return this.featureEnabled;
            }
            default: {
                return false;
            }
        }
    }
}
