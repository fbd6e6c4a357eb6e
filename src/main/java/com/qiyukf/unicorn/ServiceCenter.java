package com.qiyukf.unicorn;

/**
 * The module's services for the screens.
 */
public class ServiceCenter {

    /**
     * Created with the service center, so every caller of getEvaluationManager shares this
     * instance.
     */
    private final EvaluationManager evaluationManager = new EvaluationManager();

    public EvaluationManager getEvaluationManager() {
        return evaluationManager;
    }
}
