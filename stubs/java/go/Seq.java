// Stand-in for the gomobile runtime (go.Seq) that the engine's Go library brings: only the members
// the app's code and the generated renreNo classes call. Go object references are counted here.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> references = new ConcurrentHashMap<>();
    private static volatile Object context;

    private Seq() {}

    public static void setContext(Object applicationContext) {
        context = applicationContext;
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        references.merge(refnum, 1, Integer::sum);
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
        references.putIfAbsent(refnum, 1);
    }
}
