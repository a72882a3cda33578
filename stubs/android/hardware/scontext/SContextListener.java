// Stand-in for the Samsung framework's context listener (android.hardware.scontext.SContextListener),
// which only Samsung devices ship. Used by the tree's own com.samsung.android.sdk.gesture package.
package android.hardware.scontext;

public interface SContextListener {
	void onSContextChanged(SContextEvent event);
}
