/*
 * Adapts the platform's context-event callback to a SgestureHand.ChangeListener, turning each
 * event into a fresh Info and passing it straight to the listener.
 */
package com.samsung.android.sdk.gesture;

import android.hardware.scontext.SContext;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextListener;

final class ChangeListenerAdapter implements SContextListener {
    private final SgestureHand.ChangeListener changeListener;

    ChangeListenerAdapter(SgestureHand hand, SgestureHand.ChangeListener listener) {
        super();
        this.changeListener = listener;
    }

    public final void onSContextChanged(SContextEvent event) {
        // The timestamp is taken when the callback runs, not read from the event. Events of any
        // other type still reach the listener, as an Info whose angle and timestamp stay at 0.
        long nanoTime = System.nanoTime();
        SgestureHand.Info info = new SgestureHand.Info();
        if(event.scontext.getType() == SContext.TYPE_AIR_MOTION) {
            info.setAngle(event.getAirMotionContext().getAngle());
            info.timeStamp = nanoTime;
            SgestureHand.Info.setType(info, 0);
        }

        this.changeListener.onChanged(info);
    }
}
