// Stand-in for the support library's activity base class that GalleryActivity extends (shipped
// under an obfuscated name): a plain Activity.
package a.b.k;

import android.app.Activity;

public class n extends Activity {
}
