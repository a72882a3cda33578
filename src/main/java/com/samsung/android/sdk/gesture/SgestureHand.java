/*
 * Lets a single listener at a time receive hand air-motion events on a given looper. The
 * constructor requires an initialized Sgesture whose hand feature is enabled. start wraps the
 * ChangeListener in a ChangeListenerAdapter and registers it with a private context manager for
 * the air motion type. stop unregisters that adapter and clears both references so that start can
 * be called again. Each event reaches the listener as an Info holding the angle, a nanoTime
 * timestamp and type 0.
 */
package com.samsung.android.sdk.gesture;

import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextManager;
import android.os.Looper;

public class SgestureHand {

    public interface ChangeListener {
        void onChanged(Info info);
    }


    /**
     * Filled in by ChangeListenerAdapter; type and timeStamp are package-private so the adapter
     * can set them directly.
     */
    public static class Info {
        int type;
        private int angle;
        long timeStamp;


        public Info() {
            super();
        }

        static void setType(Info info, int type) {
            info.type = 0;
        }

        final void setAngle(int angle) {
            this.angle = angle;
        }

        public int getAngle() {
            return this.angle;
        }

        public long getTimeStamp() {
            return this.timeStamp;
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * Created once per instance on the looper passed to the constructor and used by both start and
     * stop.
     */
    private HandContextManager mCxtManager;
    /**
     * Non-null exactly while a listener is registered; start and stop use it to tell whether a
     * registration is active.
     */
    private ChangeListener mListener;
    /**
     * The adapter that was actually registered, kept so that stop unregisters the same object.
     */
    private SContextListener mSCxtListener;

    private boolean mSupported;

    public SgestureHand(Looper looper, Sgesture sgesture) throws NullPointerException, IllegalArgumentException {
        super();
        this.mListener = null;
        this.mSCxtListener = null;
        if(looper == null) {
            throw new NullPointerException("Looper is null !!");
        }

        if(sgesture == null) {
            throw new NullPointerException("Sgesture is null !!");
        }

        // A null context means Sgesture.initialize never reached its context assignment.
        if(sgesture.context == null) {
            throw new IllegalArgumentException("Initailize() is not called !!");
        }

        this.mCxtManager = new HandContextManager(looper);
        // The support result is cached here, so start checks this flag instead of asking Sgesture
        // again.
        this.mSupported = sgesture.isFeatureEnabled(Sgesture.TYPE_HAND_PRIMITIVE);
        if(!this.mSupported) {
            throw new IllegalStateException("This device is not supported in SgestureHand");
        }
    }

    public void start(int type, ChangeListener listener) throws IllegalStateException {
        if(type == Sgesture.TYPE_HAND_PRIMITIVE) {
            if(!this.mSupported) {
                throw new IllegalStateException("This device is not supported in SgestureHand");
            }

            // Only one listener is allowed, so stop must run before another start.
            if(this.mListener != null) {
                throw new IllegalStateException("multiple Listener is not supported in SgestureHand");
            }
            else {
                this.mListener = listener;
                // A null listener registers a null adapter and leaves mListener null, so a later
                // stop throws and a further start is accepted.
                this.mSCxtListener = listener == null ? null : new ChangeListenerAdapter(this, listener);
                // 7 is the air motion context type
                this.mCxtManager.registerListener(this.mSCxtListener, SContext.TYPE_AIR_MOTION);
                return;
            }
        }

        // Any type other than TYPE_HAND_PRIMITIVE ends here.
        throw new IllegalStateException("type value is wrong");
    }

    public void stop() throws IllegalStateException {
        if(this.mListener == null) {
            throw new IllegalStateException("start() is not called");
        }

        // Unregisters from the air motion type only, then clears both fields so start can be
        // called again.
        this.mCxtManager.unregisterListener(this.mSCxtListener, SContext.TYPE_AIR_MOTION);
        this.mListener = null;
        this.mSCxtListener = null;
    }

    /**
     * Each override only forwards to SContextManager unchanged.
     */
    private static final class HandContextManager extends SContextManager {
        public HandContextManager(Looper looper) {
            super(looper);
        }

        @Override
        public final boolean registerListener(SContextListener listener, int service) {
            return super.registerListener(listener, service);
        }

        @Override
        public final void unregisterListener(SContextListener listener) {
            super.unregisterListener(listener);
        }

        @Override
        public final void unregisterListener(SContextListener listener, int service) {
            super.unregisterListener(listener, service);
        }
    }
}
