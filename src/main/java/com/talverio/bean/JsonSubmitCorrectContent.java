/*
 * Holds a list of per-question correction entries, each with a question id, a score and a comment
 * as text, a correction type, image path strings and a right-or-wrong flag. It has no parse method
 * and no BaseRet parent; callers build it through setters.
 */
package com.talverio.bean;

import java.util.List;

public class JsonSubmitCorrectContent {
    private List<Correct_content> correct_content;


    public void setCorrect_content(List<Correct_content> correct_content) {
        this.correct_content = correct_content;
    }
    public List<Correct_content> getCorrect_content() {
        return this.correct_content;
    }

    public static class Correct_content{


        private int question_id;
        /**
         * score is text, so a value such as "4.5" is stored unparsed, and it is null until
         * setScore is called.
         */
        private String score;
        private String comment;
        private String correct_type;
        private List<String> image_paths;
        /**
         * Defaults to false, so an entry never given setIs_right reads as not right.
         */
        private boolean is_right;


        public void setIs_right(boolean is_right) {
            this.is_right = is_right;
        }
        public boolean getIs_right() {
            return this.is_right;
        }
        public void setQuestion_id(int question_id) {
            this.question_id = question_id;
        }
        public int getQuestion_id() {
            return this.question_id;
        }
        public void setScore(String score) {
            this.score = score;
        }

        public String getScore() {
            return this.score;
        }
        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getComment() {
            return this.comment;
        }
        public void setCorrect_type(String correct_type) {
            this.correct_type = correct_type;
        }

        public String getCorrect_type() {
            return this.correct_type;
        }
        public void setImage_paths(List<String> image_paths) {
            this.image_paths = image_paths;
        }

        public List<String> getImage_paths() {
            return this.image_paths;
        }

    }


}
