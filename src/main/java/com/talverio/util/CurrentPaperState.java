/*
 * Keeps the paper being worked on, its question info list and one flag in static fields, so any
 * caller in the process sees the last values set. The paper and list stay null until set, the flag
 * starts false, and the setters store the given references rather than copies.
 */
package com.talverio.util;

import com.talverio.bean.BeanPaper;
import com.talverio.bean.BeanQuestionInfo;

import java.util.ArrayList;

/**
 * 记录当前题目 / 作答状态
 */
public class CurrentPaperState {

    private static BeanPaper currentPaper;

    private static ArrayList<BeanQuestionInfo> questionInfos;

    private static boolean flagged = false;

    public static void setCurrentPaper(BeanPaper currentPaper) {
        CurrentPaperState.currentPaper = currentPaper;
    }

    public static BeanPaper getCurrentPaper() {
        return currentPaper;
    }

    public static void setQuestionInfos(ArrayList<BeanQuestionInfo> questionInfos) {
        CurrentPaperState.questionInfos = questionInfos;
    }

    public static ArrayList<BeanQuestionInfo> getQuestionInfos() {
        return questionInfos;
    }

    public static void setFlagged(boolean flagged) {
        CurrentPaperState.flagged = flagged;
    }

    public static boolean getFlagged() {
        return CurrentPaperState.flagged;
    }
}
