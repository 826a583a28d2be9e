// Stand-in for an ad network's banner size (shipped under an obfuscated name); g is the standard
// banner, 50 px high.
package b.d.b.c.a;

public class f {
    public static final f g = new f(50);

    public final int height;

    public f(int height) {
        this.height = height;
    }
}
