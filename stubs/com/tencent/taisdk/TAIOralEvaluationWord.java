package com.tencent.taisdk;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public class TAIOralEvaluationWord {

    public String word;
    /** 0 = 读到，2 = 漏读 */
    public int matchTag;
    public double pronAccuracy;
}
