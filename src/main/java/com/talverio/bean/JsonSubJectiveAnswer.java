/*
 * Parses a response about one student's answer to one question: ret_map is a QuestionInfo with
 * ids, an answer type, a list of Image_paths pairs, BeanPaper.Options_adv options, a score, a
 * teacher comment and a correction status with its display name. The parse method here is named
 * parseJsonSubJectiveAnswer. QuestionInfo is static and reused as the element type of
 * JsonSubJectiveAnswerAll4AZ, so changing its fields changes both responses.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonSubJectiveAnswer extends BaseRet {
    private QuestionInfo ret_map;


    /**
     * Null result when Gson throws or jsonString is null; the stack trace is printed and not
     * rethrown.
     */
    public static JsonSubJectiveAnswer parseJsonSubJectiveAnswer(String jsonString) {
        JsonSubJectiveAnswer ret = null;
        try {
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString, JsonSubJectiveAnswer.class);
        } catch (Exception e) {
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
     * Static nested and public, which lets JsonSubJectiveAnswerAll4AZ list it and lets Gson build
     * it with its default constructor.
     */
    public static class QuestionInfo {
        private int student_id;
        private int class_id;
        private int task_id;
        private int question_id;
        private String answer_type;
        /**
         * One Image_paths entry per image, left null when the key is absent.
         */
        private List<Image_paths> image_paths;
        private List<BeanPaper.Options_adv> options_adv;
        /**
         * score_got is a String, so a JSON value 3.5 arrives as the text "3.5" and must be parsed
         * before arithmetic; an absent key leaves null.
         */
        private String score_got;
        private String teacher_comment;
        /**
         * correct_status is the numeric code and correct_status_name its text; both are stored as
         * sent, and nothing here keeps them consistent.
         */
        private int correct_status;
        private String correct_status_name;

        public void setStudent_id(int student_id) {
            this.student_id = student_id;
        }

        public int getStudent_id() {
            return this.student_id;
        }

        public void setClass_id(int class_id) {
            this.class_id = class_id;
        }

        public int getClass_id() {
            return this.class_id;
        }

        public void setTask_id(int task_id) {
            this.task_id = task_id;
        }

        public int getTask_id() {
            return this.task_id;
        }

        public void setQuestion_id(int question_id) {
            this.question_id = question_id;
        }

        public int getQuestion_id() {
            return this.question_id;
        }

        public void setAnswer_type(String answer_type) {
            this.answer_type = answer_type;
        }

        public String getAnswer_type() {
            return this.answer_type;
        }

        public void setImage_paths(List<Image_paths> image_paths) {
            this.image_paths = image_paths;
        }

        public List<Image_paths> getImage_paths() {
            return this.image_paths;
        }

        public void setOptions_adv(List<BeanPaper.Options_adv> options_adv) {
            this.options_adv = options_adv;
        }

        public List<BeanPaper.Options_adv> getOptions_adv() {
            return this.options_adv;
        }

        public void setScore_got(String score_got) {
            this.score_got = score_got;
        }

        public String getScore_got() {
            return this.score_got;
        }

        public void setTeacher_comment(String teacher_comment) {
            this.teacher_comment = teacher_comment;
        }

        public String getTeacher_comment() {
            return this.teacher_comment;
        }

        public void setCorrect_status(int correct_status) {
            this.correct_status = correct_status;
        }

        public int getCorrect_status() {
            return this.correct_status;
        }

        public void setCorrect_status_name(String correct_status_name) {
            this.correct_status_name = correct_status_name;
        }

        public String getCorrect_status_name() {
            return this.correct_status_name;
        }
    }

    /**
     * Pairs two image references, answer_bg and correct_fg, kept as separate strings so either can
     * be null when the JSON lacks it.
     */
    public static class Image_paths {
        private String correct_fg;
        private String answer_bg;

        public void setCorrect_fg(String correct_fg) {
            this.correct_fg = correct_fg;
        }

        public String getCorrect_fg() {
            return this.correct_fg;
        }

        public void setAnswer_bg(String answer_bg) {
            this.answer_bg = answer_bg;
        }

        public String getAnswer_bg() {
            return this.answer_bg;
        }

    }
}
