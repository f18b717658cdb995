// Stand-in for the old support library's Fragment (not served by Maven Central). Glide 3.7.0 names it
// in the signature of Glide.with(Fragment); the app's fragments are AndroidX ones and never reach it.
package android.support.v4.app;

public class Fragment {
}
