/*
 * Three answers, each pairing a display string resource with a code string; Default has resource 0
 * and so an empty description. getIndex gives the declaration position (Yes 0, Default 1, No 2)
 * and returns 3 for null. getVariationByCode returns the answer whose code equals the argument and
 * falls back to Default for unknown or null codes.
 */
package ru.rentenix.model;

import ru.rentenix.R;
import ru.rentenix.app.RentenixApplication;

public enum AnswerVariation {
    Yes(R.string.yes, "3"),
    Default(0, "1"),
    No(R.string.no, "2");

    private int resId;
    private String answerCode;

    AnswerVariation(int resTextId, String answer) {
        resId = resTextId;
        answerCode = answer;
    }

    public String getDescription() {
        return resId == 0 ? "" : RentenixApplication.getInstance().getString(resId);
    }

    public String getAnswerCode() {
        return answerCode;
    }

    public static int getIndex(AnswerVariation variation) {
        int index = 0;
        for (AnswerVariation variation1 : values()) {
            if (variation == variation1) {
                break;
            }
            index++;
        }
        return index;
    }

    public static AnswerVariation getVariationByCode(String answerCode) {
        for (AnswerVariation variation : values()) {
            if (variation.getAnswerCode().equals(answerCode)) {
                return variation;
            }
        }
        return Default;
    }
}
