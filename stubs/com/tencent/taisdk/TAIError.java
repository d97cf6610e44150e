package com.tencent.taisdk;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public class TAIError {

    /** 0 = 成功 */
    public int code;
}
