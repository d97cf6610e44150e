package com.tencent.taisdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk): a plain scorer with no
 * speech recognition and no server. It records through android.media.AudioRecord (16 kHz mono);
 * at stop it reads the elapsed time's worth of audio (at most a minute) and gives each word of
 * the reference text an equal slice of it. A word's pronAccuracy is its slice's loudness (RMS,
 * a tenth of full scale = 100); a slice below 10 counts as missed (matchTag 2). Callbacks run on
 * the main thread; the listener gets the final data (bEnd, the audio as WAV) after the stop.
 */
public class TAIOralEvaluation {

    private static final int RATE = 16000;

    private TAIOralEvaluationListener listener;
    private AudioRecord recorder;
    private String refText;
    private long startTime;

    public void setListener(TAIOralEvaluationListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public void startRecordAndEvaluation(TAIOralEvaluationParam param, TAIOralEvaluationCallback callback) {
        TAIError error = new TAIError();
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE * 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() == AudioRecord.STATE_INITIALIZED) {
            record.startRecording();
            recorder = record;
            refText = param.refText;
            startTime = SystemClock.uptimeMillis();
        } else {
            record.release();
            error.code = 1;
        }
        post(() -> callback.onResult(error));
    }

    public void stopRecordAndEvaluation(TAIOralEvaluationCallback callback) {
        TAIError error = new TAIError();
        if (recorder == null) {
            error.code = 2;
            post(() -> callback.onResult(error));
            return;
        }
        int want = (int) Math.min(60L * RATE, (SystemClock.uptimeMillis() - startTime) * RATE / 1000);
        short[] pcm = new short[want];
        int count = 0;
        for (int n; count < want && (n = recorder.read(pcm, count, want - count)) > 0; ) count += n;
        recorder.stop();
        recorder.release();
        recorder = null;

        // The listener gets only this one final packet. The real SDK streams the audio in pieces
        // while recording and keeps bEnd false until the last one.
        TAIOralEvaluationData data = new TAIOralEvaluationData();
        data.bEnd = true;
        data.audio = wav(pcm, count);
        TAIOralEvaluationRet ret = score(refText, pcm, count);
        post(() -> callback.onResult(error));
        post(() -> {
            if (listener != null) listener.onEvaluationData(data, ret, error);
        });
    }

    private static TAIOralEvaluationRet score(String refText, short[] pcm, int count) {
        TAIOralEvaluationRet ret = new TAIOralEvaluationRet();
        for (String w : refText.toLowerCase(Locale.US).split("[^a-z0-9']+")) {
            if (w.isEmpty()) continue;
            TAIOralEvaluationWord word = new TAIOralEvaluationWord();
            word.word = w;
            ret.words.add(word);
        }
        int slice = ret.words.isEmpty() ? 0 : count / ret.words.size();
        for (int i = 0; i < ret.words.size(); i++) {
            double sum = 0;
            for (int j = i * slice; j < (i + 1) * slice; j++) sum += (double) pcm[j] * pcm[j];
            double rms = slice == 0 ? 0 : Math.sqrt(sum / slice);
            double accuracy = Math.min(100.0, rms / 32.767);
            TAIOralEvaluationWord word = ret.words.get(i);
            word.matchTag = accuracy < 10 ? 2 : 0;
            word.pronAccuracy = accuracy < 10 ? 0 : accuracy;
        }
        return ret;
    }

    private static byte[] wav(short[] pcm, int count) {
        ByteBuffer b = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + count * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(count * 2);
        for (int i = 0; i < count; i++) b.putShort(pcm[i]);
        return b.array();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
