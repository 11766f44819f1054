package com.ironsource.adqualitysdk.sdk.init;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.ironsource.adqualitysdk.sdk.ISAdQualitySegment;

final class SegmentTask extends BaseTask {

    private static int guardMark = 1;
    private static char gridSize = '\u0005';
    private static int guardCount;
    private static char[] grid = {};

    private AdQualityManager owner;
    private ISAdQualitySegment segment;

    SegmentTask(AdQualityManager owner, ISAdQualitySegment segment) {
        this.owner = owner;
        this.segment = segment;
    }

    @Override
    public final void run() {
        if (!AdQualityManager.isInitialized(owner)) {
            long uptime = SystemClock.elapsedRealtime();
            Logger.log(decodeString(12 - (ViewConfiguration.getScrollBarFadeDuration() >> 16), (""), (byte) (106 - TextUtils.lastIndexOf((""), '0'))).intern(), decodeString(56 + TextUtils.indexOf((""), '0', 0, 0), (""), (byte) (107 + (uptime > 0 ? 1 : (uptime == 0 ? 0 : -1)))).intern());
            guardMark = (guardCount + 9) % 128;
        } else if (AdQualityManager.getInitHandler(owner) != null) {
            int turn = guardCount + 97;
            guardMark = turn % 128;
            if (turn % 2 == 0) {
                AdQualityManager.getInitHandler(owner).onSegment(segment);
                // always throws ArithmeticException
                int crash = 43 / 0;
            } else {
                AdQualityManager.getInitHandler(owner).onSegment(segment);
            }
        }
    }

    // Decodes an obfuscated string constant using a character grid.
    private static String decodeString(int length, String data, byte shift) {
        char[] input = data != null ? data.toCharArray() : null;
        String result;
        synchronized (GridCipherState.lock) {
            char[] table = grid;
            char size = gridSize;
            char[] output = new char[length];
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (input[length] - shift);
            }
            if (length > 1) {
                GridCipherState.index = 0;
                while (GridCipherState.index < length) {
                    GridCipherState.first = input[GridCipherState.index];
                    GridCipherState.second = input[GridCipherState.index + 1];
                    if (GridCipherState.first == GridCipherState.second) {
                        output[GridCipherState.index] = (char) (GridCipherState.first - shift);
                        output[GridCipherState.index + 1] = (char) (GridCipherState.second - shift);
                    } else {
                        GridCipherState.firstRow = GridCipherState.first / size;
                        GridCipherState.firstColumn = GridCipherState.first % size;
                        GridCipherState.secondRow = GridCipherState.second / size;
                        GridCipherState.secondColumn = GridCipherState.second % size;
                        if (GridCipherState.firstColumn == GridCipherState.secondColumn) {
                            GridCipherState.firstRow = (GridCipherState.firstRow + size - 1) % size;
                            GridCipherState.secondRow = (GridCipherState.secondRow + size - 1) % size;
                            int firstCell = GridCipherState.firstRow * size + GridCipherState.firstColumn;
                            int secondCell = GridCipherState.secondRow * size + GridCipherState.secondColumn;
                            output[GridCipherState.index] = table[firstCell];
                            output[GridCipherState.index + 1] = table[secondCell];
                        } else if (GridCipherState.firstRow == GridCipherState.secondRow) {
                            GridCipherState.firstColumn = (GridCipherState.firstColumn + size - 1) % size;
                            GridCipherState.secondColumn = (GridCipherState.secondColumn + size - 1) % size;
                            int firstCell = GridCipherState.firstRow * size + GridCipherState.firstColumn;
                            int secondCell = GridCipherState.secondRow * size + GridCipherState.secondColumn;
                            output[GridCipherState.index] = table[firstCell];
                            output[GridCipherState.index + 1] = table[secondCell];
                        } else {
                            int firstCell = GridCipherState.firstRow * size + GridCipherState.secondColumn;
                            int secondCell = GridCipherState.secondRow * size + GridCipherState.firstColumn;
                            output[GridCipherState.index] = table[firstCell];
                            output[GridCipherState.index + 1] = table[secondCell];
                        }
                    }
                    GridCipherState.index += 2;
                }
            }
            result = new String(output);
        }
        return result;
    }
}
