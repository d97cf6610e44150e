package com.tencent.taisdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent oral evaluation SDK (com.tencent.taisdk); see TAIOralEvaluation.
 */
public class TAIOralEvaluationRet {

    public List<TAIOralEvaluationWord> words = new ArrayList<>();
}
