/*
 * Parses a response whose ret_map is a TrainingResult holding a paper id, a paidx number, a pass
 * flag, a type name and a difficulty. parse returns null on Gson failure or null input, and
 * has_pass reads false when its key is missing.
 */
package com.talverio.bean;

import com.google.gson.Gson;

public class JsonSubmitTrainingPaper extends BaseRet {
    private TrainingResult ret_map;


    public static JsonSubmitTrainingPaper parse(String jsonString){
        JsonSubmitTrainingPaper ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonSubmitTrainingPaper.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Named seTrainingResult; Gson ignores it and writes ret_map directly.
     */
    public void seTrainingResult(TrainingResult ret_map) {
        this.ret_map = ret_map;
    }
    public TrainingResult getTrainingResult() {
        return this.ret_map;
    }
    /**
     * Inner class, so constructing one outside parsing needs an enclosing JsonSubmitTrainingPaper
     * instance.
     */
    public class TrainingResult{


        private int paper_id;

        /**
         * paidx is stored as given and defaults to 0 when absent.
         */
        private int paidx;

        private boolean has_pass;

        private String type_name;

        private int difficulty;

        public void setPaper_id(int paper_id) {
            this.paper_id = paper_id;
        }

        public int getPaper_id() {
            return this.paper_id;
        }

        public void setPaidx(int paidx) {
            this.paidx = paidx;
        }

        public int getPaidx() {
            return this.paidx;
        }

        public void setHas_pass(boolean has_pass) {
            this.has_pass = has_pass;
        }

        public boolean getHas_pass() {
            return this.has_pass;
        }

        public void setType_name(String type_name) {
            this.type_name = type_name;
        }

        public String getType_name() {
            return this.type_name;
        }

        public void setDifficulty(int difficulty) {
            this.difficulty = difficulty;
        }

        public int getDifficulty() {
            return this.difficulty;
        }

    }
}
