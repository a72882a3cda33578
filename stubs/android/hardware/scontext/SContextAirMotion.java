// Stand-in for the Samsung framework's air-motion context (android.hardware.scontext.SContextAirMotion):
// the angle of a hand moved over the screen.
package android.hardware.scontext;

public class SContextAirMotion {
	private final int mAngle;

	public SContextAirMotion(int angle) {
		mAngle = angle;
	}

	public int getAngle() {
		return mAngle;
	}
}
