package com.tencent.taisdk;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public interface TAIOralEvaluationListener {

    void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet result, TAIError error);
}
