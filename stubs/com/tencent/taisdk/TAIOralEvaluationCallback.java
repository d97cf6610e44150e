package com.tencent.taisdk;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public interface TAIOralEvaluationCallback {

    void onResult(TAIError error);
}
