/*
 * Parses a response whose ret_map describes one task and its paper: QuestionInfo holds ids, a name
 * and a Questions object that splits QuestionItem entries into objective and subjective lists.
 * Gson matches JSON keys to field names, so has_correctted must appear in the JSON with that exact
 * spelling. parse returns null on Gson failure or null input.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonStudentTaskInfoBrief extends BaseRet {
    private QuestionInfo ret_map;


    public static JsonStudentTaskInfoBrief parse(String jsonString){
        JsonStudentTaskInfoBrief ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonStudentTaskInfoBrief.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    public void setQuestionInfo(QuestionInfo ret_map) {
        this.ret_map = ret_map;
    }
    public QuestionInfo getQuestionInfo() {
        return this.ret_map;
    }

    /**
     * Inner class, like Questions and QuestionInfo, so code that builds one directly needs an
     * enclosing JsonStudentTaskInfoBrief instance.
     */
    public class QuestionItem{
        private int question_id;
        /**
         * question_index is text, kept exactly as the JSON gives it; if sorted it compares as a
         * string, so "10" comes before "2".
         */
        private String question_index;
        private boolean has_answered;
        private boolean has_correctted;
        /**
         * score and score_got are independent doubles: a full mark might read 5.0 and 5.0 and a
         * partial one 5.0 and 2.5, with nothing here checking score_got against score.
         */
        private double score;
        private double score_got;
        public void setQuestion_id(int question_id) {
            this.question_id = question_id;
        }
        public int getQuestion_id() {
            return this.question_id;
        }
        public void setQuestion_index(String question_index) {
            this.question_index = question_index;
        }
        public String getQuestion_index() {
            return this.question_index;
        }
        public void setHas_answered(boolean has_answered) {
            this.has_answered = has_answered;
        }
        public boolean getHas_answered() {
            return this.has_answered;
        }
        public void setHas_correctted(boolean has_correctted) {
            this.has_correctted = has_correctted;
        }
        public boolean getHas_correctted() {
            return this.has_correctted;
        }
        public void setScore(double score) {
            this.score = score;
        }
        public double getScore() {
            return this.score;
        }
        public void setScore_got(double score_got) {
            this.score_got = score_got;
        }
        public double getScore_got() {
            return this.score_got;
        }

    }
    public class Questions {
        /**
         * Either list stays null when its key is absent, so a paper with only subjective questions
         * leaves getObjective null, not empty.
         */
        private List<QuestionItem> objective;
        private List<QuestionItem> subjective;
        public void setObjective(List<QuestionItem> objective) {
            this.objective = objective;
        }
        public List<QuestionItem> getObjective() {
            return this.objective;
        }
        public void setSubjective(List<QuestionItem> subjective) {
            this.subjective = subjective;
        }
        public List<QuestionItem> getSubjective() {
            return this.subjective;
        }

    }
    public class QuestionInfo{
        /**
         * task_id and paper_id default to 0 when missing, which callers cannot tell apart from a
         * real id of 0.
         */
        private int task_id;
        private int paper_id;
        private String paper_name;
        private Questions questions;
        public void setPaper_id(int paper_id) {
            this.paper_id = paper_id;
        }
        public int getPaper_id() {
            return this.paper_id;
        }
        public void setPaper_name(String paper_name) {
            this.paper_name = paper_name;
        }
        public String getPaper_name() {
            return this.paper_name;
        }
        public void setTask_id(int task_id) {
            this.task_id = task_id;
        }
        public int getTask_id() {
            return this.task_id;
        }
        public void setQuestions(Questions questions) {
            this.questions = questions;
        }
        public Questions getQuestions() {
            return this.questions;
        }

    }
}
