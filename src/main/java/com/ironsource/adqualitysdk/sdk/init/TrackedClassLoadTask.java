package com.ironsource.adqualitysdk.sdk.init;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

final class TrackedClassLoadTask extends BaseTask {
    private static int checkSeed = 1;
    private static int checkValue;
    private static char gridSize = '\u0005';
    private static char[] alphabet = {};
    final ActivityLifecycleTracker tracker;

    TrackedClassLoadTask(ActivityLifecycleTracker activityLifecycleTracker) {
        this.tracker = activityLifecycleTracker;
    }

    @Override
    public final void execute() {
        try {
            ActivityLifecycleTracker.setTrackedClass(this.tracker, Class.forName(ActivityLifecycleTracker.ClassNameDecoder.decode(ActivityLifecycleTracker.getClassName(this.tracker))));
            EventBus.dispatch(new ReportTrackingTask(this));
        } catch (ClassNotFoundException e) {
            Logger.error(decrypt((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 17, "", (byte) (ExpandableListView.getPackedPositionType(0L) + 56)).intern(),
                    decrypt(29 - KeyEvent.keyCodeFromString(""), "", (byte) (Color.alpha(0) + 118)).intern()
                            + ActivityLifecycleTracker.ClassNameDecoder.decode(ActivityLifecycleTracker.getClassName(this.tracker))
                            + decrypt(View.resolveSize(0, 0) + 2, "", (byte) (View.MeasureSpec.getMode(0) + 6)).intern()
                            + e.getLocalizedMessage());
            return;
        }
        // Guard check: the seed is never changed, so this never throws.
        int next = checkSeed + 13;
        checkValue = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
    }

    // Decodes an obfuscated string pairwise through a square substitution table.
    private static String decrypt(int length, String encoded, byte key) {
        char[] input = encoded != null ? encoded.toCharArray() : null;
        String result;
        synchronized (KeyStore.lock) {
            char[] table = alphabet;
            char size = gridSize;
            char[] output = new char[length];
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (input[length] - key);
            }
            if (length > 1) {
                KeyStore.index = 0;
                while (KeyStore.index < length) {
                    KeyStore.first = input[KeyStore.index];
                    KeyStore.second = input[KeyStore.index + 1];
                    if (KeyStore.first == KeyStore.second) {
                        output[KeyStore.index] = (char) (KeyStore.first - key);
                        output[KeyStore.index + 1] = (char) (KeyStore.second - key);
                    } else {
                        KeyStore.firstRow = KeyStore.first / size;
                        KeyStore.firstColumn = KeyStore.first % size;
                        KeyStore.secondRow = KeyStore.second / size;
                        KeyStore.secondColumn = KeyStore.second % size;
                        if (KeyStore.firstColumn == KeyStore.secondColumn) {
                            KeyStore.firstRow = (KeyStore.firstRow + size - 1) % size;
                            KeyStore.secondRow = (KeyStore.secondRow + size - 1) % size;
                            output[KeyStore.index] = table[KeyStore.firstRow * size + KeyStore.firstColumn];
                            output[KeyStore.index + 1] = table[KeyStore.secondRow * size + KeyStore.secondColumn];
                        } else if (KeyStore.firstRow == KeyStore.secondRow) {
                            KeyStore.firstColumn = (KeyStore.firstColumn + size - 1) % size;
                            KeyStore.secondColumn = (KeyStore.secondColumn + size - 1) % size;
                            output[KeyStore.index] = table[KeyStore.firstRow * size + KeyStore.firstColumn];
                            output[KeyStore.index + 1] = table[KeyStore.secondRow * size + KeyStore.secondColumn];
                        } else {
                            output[KeyStore.index] = table[KeyStore.firstRow * size + KeyStore.secondColumn];
                            output[KeyStore.index + 1] = table[KeyStore.secondRow * size + KeyStore.firstColumn];
                        }
                    }
                    KeyStore.index += 2;
                }
            }
            result = new String(output);
        }
        return result;
    }

    static final class ReportTrackingTask extends BaseTask {
        private TrackedClassLoadTask parent;

        ReportTrackingTask(TrackedClassLoadTask parentTask) {
            this.parent = parentTask;
        }

        @Override
        public final void execute() {
            this.parent.tracker.reportTracking();
        }
    }
}
