package com.tencent.taisdk;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public class TAIOralEvaluationData {

    public boolean bEnd;
    /** 录到的音频（WAV，16 kHz 单声道 16 位） */
    public byte[] audio;
}
