// Stand-in for the Samsung framework's context type (android.hardware.scontext.SContext): the kind
// of context service an SContextEvent comes from.
package android.hardware.scontext;

public class SContext {
	public static final int TYPE_AIR_MOTION = 7;

	private final int mType;

	public SContext(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
