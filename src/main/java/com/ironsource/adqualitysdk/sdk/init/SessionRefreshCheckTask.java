/*
 * Compares the session name with a string decoded at run time. On a match, it posts a nested task
 * to TaskRunner that calls refresh on the session's controller.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class SessionRefreshCheckTask extends BaseTask
{
    private static int writeCounter = 1;
    private static int readCounter;
    private static long cipherKey = 1578106410869328056L;
    final Session session;
    private String name;

    SessionRefreshCheckTask(Session session, String name)
    {
        super();
        this.session = session;
        this.name = name;
    }

    @Override
    public final void run()
    {
        int step = readCounter + 43;
        writeCounter = step % 128;
        if (name.equals(decode("", android.os.Process.myTid() >> 22).intern()))
        {
            TaskRunner.post(new ControllerRefreshTask(this));
        }
        int nextStep = readCounter + 97;
        writeCounter = nextStep % 128;
    }

    // Decodes an obfuscated string literal
    private static String decode(String encoded, int seed)
    {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        String result;
        // The loop uses the shared CipherState fields as scratch space, so both the transform and
        // the loop run under CipherState.lock. The first four decoded chars only feed the XOR and
        // are left out of the result.
        synchronized (CipherState.lock)
        {
            char[] decoded = CipherState.transform(cipherKey, chars, seed);
            CipherState.index = 4;
            while (CipherState.index < decoded.length)
            {
                CipherState.temp = CipherState.index - 4;
                // Each char from index 4 on is XORed with one of the first four chars, picked by
                // index modulo 4, and with its offset past 4 times cipherKey, then narrowed to
                // char.
                decoded[CipherState.index] = (char) (decoded[CipherState.index] ^ decoded[CipherState.index % 4] ^ CipherState.temp * cipherKey);
                CipherState.index++;
            }
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    static final class ControllerRefreshTask extends BaseTask
    {
        private SessionRefreshCheckTask owner;

        ControllerRefreshTask(SessionRefreshCheckTask owner)
        {
            super();
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            Session.getController(owner.session).refresh();
        }
    }
}
