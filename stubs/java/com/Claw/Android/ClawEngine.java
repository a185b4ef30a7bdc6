// Stand-in for the Claw engine's native side, its Java half: every JNI function of
// stubs/jni/ClawApp.c hands its call here by name ("Class.method") with its arguments. Each call is
// printed and kept for tests; a call that wants an answer gets the one set with answer() (unset:
// null, 0, false).
package com.Claw.Android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ClawEngine {
    private static final List<Object[]> sCalls = new CopyOnWriteArrayList<>();
    private static final Map<String, Object> sAnswers = new ConcurrentHashMap<>();

    private ClawEngine() {
    }

    /** Called by the JNI functions. */
    public static Object call(String name, Object[] args) {
        StringBuilder line = new StringBuilder("[engine] ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            line.append(i > 0 ? ", " : "").append(a instanceof byte[] ? "byte[" + ((byte[]) a).length + "]" : a);
        }
        System.out.println(line.append(')'));
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        sCalls.add(call);
        return sAnswers.get(name);
    }

    /** The answer the engine gives to calls of name from now on; null unsets it. */
    public static void answer(String name, Object value) {
        if (value == null)
            sAnswers.remove(name);
        else
            sAnswers.put(name, value);
    }

    /** The arguments of each call of name so far, oldest first. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : sCalls)
            if (call[0].equals(name))
                found.add(Arrays.copyOfRange(call, 1, call.length));
        return found;
    }

    /** Forgets the calls and the answers. */
    public static void reset() {
        sCalls.clear();
        sAnswers.clear();
    }
}
