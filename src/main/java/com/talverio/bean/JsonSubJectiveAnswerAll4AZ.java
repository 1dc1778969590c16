/*
 * Parses a response whose ret_map is an array of JsonSubJectiveAnswer.QuestionInfo records,
 * holding many answers where JsonSubJectiveAnswer holds one; parse returns null on Gson failure or
 * null input.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class JsonSubJectiveAnswerAll4AZ extends BaseRet {
    /**
     * Declared as ArrayList, so Gson builds an ArrayList for this field.
     */
    private ArrayList<JsonSubJectiveAnswer.QuestionInfo> ret_map;

    public static JsonSubJectiveAnswerAll4AZ parseJsonSubJectiveAnswerAll4AZ(String jsonString) {
        JsonSubJectiveAnswerAll4AZ ret = null;
        try {
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString, JsonSubJectiveAnswerAll4AZ.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setQuestionInfos(ArrayList<JsonSubJectiveAnswer.QuestionInfo> ret_map) {
        this.ret_map = ret_map;
    }

    public ArrayList<JsonSubJectiveAnswer.QuestionInfo> getQuestionInfos() {
        return this.ret_map;
    }

}
