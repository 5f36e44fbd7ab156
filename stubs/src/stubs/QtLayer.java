package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Qt C++ layer (the host program, not rebuilt here): the shadows of
 * ExtendsQtNative and JniUtil hand each native call here; it is printed and kept for reading.
 */
public class QtLayer {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? ", " : "").append(args[i]);
        }
        String call = sb.append(')').toString();
        System.out.println("[Qt] " + call);
        calls.add(call);
    }

    /** Waits up to timeoutMillis for a call that starts with prefix and returns it, or null. */
    public static String await(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
