// Stand-in for the old support library's FragmentActivity (not served by Maven Central). Glide 3.7.0
// names it in the signatures of Glide.with(...); the app's activities are AndroidX ones, so nothing
// extends this class and Glide takes its plain Activity path.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
