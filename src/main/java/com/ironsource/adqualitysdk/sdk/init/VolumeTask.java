/*
 * Sends a report through the manager's volume controller and starts the controller when autoStart
 * is set. The report name, and a default message for playSound without a given one, come from
 * decodeString; ReportFactory builds the payload from the message, report data, the enabled flag
 * and the ad unit id.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.AudioTrack;
import android.view.View;

final class VolumeTask extends BaseTask {

    private static int guardMark = 1;
    private static int guardCount;
    private static char key3 = '\u1abc';
    private static char key1 = '\ufcd1';
    private static char key2 = '\u72d1';
    private static char key0 = '\u694a';

    private PlayCallback owner;
    private boolean enabled;

    VolumeTask(PlayCallback playCallback, boolean b) {
        this.owner = playCallback;
        this.enabled = b;
    }

    @Override
    public final void run() {

        // Every start option is read through owner.playTask.owner.owner, the StartTask that began
        // the chain.
        VolumeController volumeController = AdQualityManager.getVolumeController(owner.playTask.owner.owner.outer);

        float maxVolume = AudioTrack.getMaxVolume();
        // The length is 6 plus the sign of getMaxVolume(): 7 when positive, 6 at zero, 5 when
        // negative.
        String reportName = decodeString((""), 6 + (maxVolume > 0 ? 1 : (maxVolume == 0 ? 0 : -1))).intern();
        // When playSound is false, message stays null and ReportFactory.build receives that null.
        String message = null;

        if (owner.playTask.owner.owner.playSound) {
            guardMark = (guardCount + 61) % 128;
            // A message from the caller wins; otherwise a default string is used.
            if (owner.playTask.owner.owner.message != null) {
                guardMark = (guardCount + 65) % 128;
                message = owner.playTask.owner.owner.message;
            } else {
                // getMode(0) is 0, so the default message length is 4.
                message = decodeString((""), 4 - View.MeasureSpec.getMode(0)).intern();
                guardMark = (guardCount + 83) % 128;
            }
        }
        ReportData reportData = AdQualityManager.getReportData(owner.playTask.owner.owner.outer);
        new Reporter(AdQualityManager.getContext(owner.playTask.owner.owner.outer));
        AdQualityManager.getContext(owner.playTask.owner.owner.outer);
        volumeController.send(reportName, ReportFactory.build(message, reportData, enabled, AdQualityManager.getAdUnitId(owner.playTask.owner.owner.outer)));

        // autoStart is checked only after the report is sent, so the send comes before start.
        if (owner.playTask.owner.owner.autoStart) {
            guardMark = (guardCount + 23) % 128;
            AdQualityManager.getVolumeController(owner.playTask.owner.owner.outer).start();
        }
    }

    // Decodes an obfuscated string constant with a 16-bit TEA variant.
    private static String decodeString(String data, int length) {
        char[] input = data != null ? data.toCharArray() : null;
        String result;
        synchronized (TeaCipherState.lock) {
            // Input chars are read in pairs, so the input length is expected to be even.
            char[] output = new char[input.length];
            TeaCipherState.index = 0;
            char[] pair = new char[2];
            while (TeaCipherState.index < input.length) {
                pair[0] = input[TeaCipherState.index];
                pair[1] = input[TeaCipherState.index + 1];
                // sum starts at 58224 and falls by 40503 per round; only its low 16 bits reach the
                // char results.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    char second = pair[1];
                    char first = pair[0];
                    // Each round updates the second char from the first, then the first from that
                    // new second char.
                    char nextSecond = (char) (second - (first + sum ^ (first << 4) + key2 ^ (first >>> 5) + key3));
                    pair[1] = nextSecond;
                    int mixed = nextSecond + sum ^ (nextSecond << 4) + key0;
                    pair[0] = (char) (first - ((nextSecond >>> 5) + key1 ^ mixed));
                    sum -= 40503;
                }
                output[TeaCipherState.index] = pair[0];
                output[TeaCipherState.index + 1] = pair[1];
                TeaCipherState.index += 2;
            }
            // Only the first length chars are returned.
            result = new String(output, 0, length);
        }
        return result;
    }
}
