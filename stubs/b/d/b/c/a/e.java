// Stand-in for an ad network's ad request and its builder a_2 (shipped under obfuscated names).
// The request carries nothing.
package b.d.b.c.a;

public class e {

    public static class a_2 {
        public e a() {
            return new e();
        }
    }
}
