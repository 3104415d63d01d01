package com.veldazo.sdk.activity;

import com.veldazo.sdk.utils.commonData.CanDoStatement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the interaction models: their questions and how they were answered, from which the
 * activity flow takes each page's percentage and the per-can-do scores. A model fills
 * questionArray (each question's answer set once checked), or, when it only counts answers, sets
 * totalQuestions and totalQuestionCorrect; it registers itself with ActivityFlow.addInteractionData.
 */
public class InteractionData {

    public enum CalculationType {
        /** Counted: totalQuestionCorrect of totalQuestions, all for the interaction's can-dos. */
        CORRECT_ANSWER_NUMBER,
        /** Per question: each question's answer, for its own can-dos (or the interaction's). */
        CORRECT_ANSWER
    }

    private CalculationType calculateType;
    private ArrayList<CanDoStatement> canDoStatement;
    private final ArrayList<InteractionQuestion> questionArray = new ArrayList<>();
    private String[] focus;
    private String interactionId = "";
    private int totalQuestions;
    private int totalQuestionCorrect;
    private boolean scorable = true;

    /** Set explicitly, or taken from how the model reports: counts when totalQuestions is set. */
    public CalculationType getCalculateType() {
        if (calculateType != null) return calculateType;
        return totalQuestions > 0 ? CalculationType.CORRECT_ANSWER_NUMBER : CalculationType.CORRECT_ANSWER;
    }

    public void setCalculateType(CalculationType calculateType) {
        this.calculateType = calculateType;
    }

    public ArrayList<CanDoStatement> getCanDoStatement() {
        return canDoStatement;
    }

    public void setCanDoStatement(ArrayList<CanDoStatement> canDoStatement) {
        this.canDoStatement = canDoStatement;
    }

    public ArrayList<InteractionQuestion> getQuestionArray() {
        return questionArray;
    }

    public String[] getFocus() {
        return focus;
    }

    public void setFocus(String[] focus) {
        this.focus = focus;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getTotalQuestionCorrect() {
        return totalQuestionCorrect;
    }

    public void setTotalQuestionCorrect(int totalQuestionCorrect) {
        this.totalQuestionCorrect = totalQuestionCorrect;
    }

    public boolean isScorable() {
        return scorable;
    }

    public void setScorable(boolean scorable) {
        this.scorable = scorable;
    }

    public boolean isRemediationInteraction() {
        return ActivityFlow.INSTANCE.isRemediation();
    }

    public int getCorrectAnswerCount() {
        if (getCalculateType() == CalculationType.CORRECT_ANSWER_NUMBER) return totalQuestionCorrect;
        int count = 0;
        for (InteractionQuestion question : questionArray) {
            if (Boolean.TRUE.equals(question.isCorrect())) count++;
        }
        return count;
    }

    public int getTotalAnswerCount() {
        return getCalculateType() == CalculationType.CORRECT_ANSWER_NUMBER ? totalQuestions : questionArray.size();
    }

    /** The percentage of correct answers, or -1 for an interaction that is not scored. */
    public int getCalculatePercentage() {
        int total = getTotalAnswerCount();
        if (!scorable || total == 0) return -1;
        return Math.round(getCorrectAnswerCount() * 100f / total);
    }

    /** On a remediation page: the answers it got right, added to its main page's result. */
    public int getRemediationBonus() {
        return getCorrectAnswerCount();
    }

    /** One entry per question: answered correctly or not. */
    public ArrayList<Boolean> getResultQuestionArray() {
        ArrayList<Boolean> result = new ArrayList<>();
        if (getCalculateType() == CalculationType.CORRECT_ANSWER_NUMBER) {
            for (int i = 0; i < totalQuestions; i++) result.add(i < totalQuestionCorrect);
        } else {
            for (InteractionQuestion question : questionArray) result.add(Boolean.TRUE.equals(question.isCorrect()));
        }
        return result;
    }

    /** Per can-do code, one entry per question that tests it: answered correctly or not. */
    public HashMap<String, ArrayList<Boolean>> getCanDoScore() {
        HashMap<String, ArrayList<Boolean>> score = new HashMap<>();
        if (getCalculateType() == CalculationType.CORRECT_ANSWER_NUMBER) {
            if (canDoStatement != null) {
                for (CanDoStatement canDo : canDoStatement) {
                    if (!score.containsKey(canDo.getCode())) score.put(canDo.getCode(), getResultQuestionArray());
                }
            }
        } else {
            for (InteractionQuestion question : questionArray) {
                ArrayList<CanDoStatement> codes = question.getCanDoStatement() != null && !question.getCanDoStatement().isEmpty()
                        ? question.getCanDoStatement() : canDoStatement;
                if (codes == null) continue;
                for (CanDoStatement canDo : codes) {
                    ArrayList<Boolean> list = score.get(canDo.getCode());
                    if (list == null) {
                        list = new ArrayList<>();
                        score.put(canDo.getCode(), list);
                    }
                    list.add(Boolean.TRUE.equals(question.isCorrect()));
                }
            }
        }
        return score;
    }

    /** One question of an interaction; its answer is null until checked. */
    public static class InteractionQuestion {
        private ArrayList<CanDoStatement> canDoStatement;
        private Object atBelowLevel;
        private Boolean answer;
        private String questionId;

        public ArrayList<CanDoStatement> getCanDoStatement() {
            return canDoStatement;
        }

        public void setCanDoStatement(ArrayList<CanDoStatement> canDoStatement) {
            this.canDoStatement = canDoStatement;
        }

        public Object getAtBelowLevel() {
            return atBelowLevel;
        }

        public void setAtBelowLevel(Object atBelowLevel) {
            this.atBelowLevel = atBelowLevel;
        }

        public Boolean getAnswer() {
            return answer;
        }

        public Boolean isAnswer() {
            return answer;
        }

        public void setAnswer(Boolean answer) {
            this.answer = answer;
        }

        public Boolean isCorrect() {
            return answer;
        }

        public String getQuestionId() {
            return questionId;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }
    }
}
