// Stand-in for an ad network's banner view (shipped under an obfuscated name). Ad services are not
// rebuilt: it shows a plain box with the word "Ad" and loads nothing.
package b.d.b.c.a;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class g extends TextView {
    public String adUnitId;

    public g(Context context) {
        super(context);
        setText("Ad");
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(f size) {
        setHeight(size.height);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // Loads the request: the stand-in has nothing to load.
    public void a(e request) {
    }
}
