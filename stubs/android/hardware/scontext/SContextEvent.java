// Stand-in for the Samsung framework's context event (android.hardware.scontext.SContextEvent):
// the service it comes from and, for air motion, the motion.
package android.hardware.scontext;

public class SContextEvent {
	public SContext scontext;
	private final SContextAirMotion mAirMotion;

	public SContextEvent(SContext scontext, SContextAirMotion airMotion) {
		this.scontext = scontext;
		mAirMotion = airMotion;
	}

	public SContextAirMotion getAirMotionContext() {
		return mAirMotion;
	}
}
