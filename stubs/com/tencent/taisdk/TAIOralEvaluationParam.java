package com.tencent.taisdk;

import android.content.Context;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public class TAIOralEvaluationParam {

    public Context context;
    public String sessionId;
    public String appId;
    /**
     * This stub ignores these credentials. The real SDK signs its Tencent Cloud requests with
     * them.
     */
    public String secretId;
    public String secretKey;
    public int workMode;
    public int evalMode;
    public int storageMode;
    public int fileType;
    public int serverType;
    public float scoreCoeff;
    public String refText;
}
