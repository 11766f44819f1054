package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The record that every SDK stand-in in stubs/ keeps: one line a call that the program made to
 * a vendor SDK, oldest first, so that a run or a test can see what the program asked for.
 */
public final class Calls
{
    private static final List<String> calls = new ArrayList<>();

    private Calls() {}

    public static synchronized void record(String call) {
        calls.add(call);
    }

    public static synchronized List<String> all() {
        return new ArrayList<>(calls);
    }

    /** Every call recorded since the last take, oldest first; the record is emptied. */
    public static synchronized List<String> take() {
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }
}
