/*
 * Parses a response whose ret_map is a JSON array of per-student records, each with an id, a name,
 * avatar text, a float score, a score level string and a submitted flag. parse returns null on
 * Gson failure or null input; an absent or null ret_map leaves getStudentInfo null rather than
 * empty.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonStudentScore extends BaseRet {
    private List<StudentInfo> ret_map;


    public static JsonStudentScore parse(String jsonString){
        JsonStudentScore ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonStudentScore.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Named seStudentInfo, not setStudentInfo; Gson does not use it.
     */
    public void seStudentInfo(List<StudentInfo> ret_map) {
        this.ret_map = ret_map;
    }
    public List<StudentInfo> getStudentInfo() {
        return this.ret_map;
    }

    /**
     * Inner class, so creating one by hand needs an enclosing JsonStudentScore instance.
     */
    public class StudentInfo{
        private int student_id;
        private String student_name;
        private String student_avatar;
        /**
         * float, so a JSON score such as 87.5 is kept exactly, while precision beyond float's
         * roughly seven significant digits is lost.
         */
        private float score;
        private String score_level;
        private boolean is_submitted;
        public void setScore(float score) {
            this.score = score;
        }
        public float getScore() {
            return this.score;
        }
        public void setScore_level(String score_level) {
            this.score_level = score_level;
        }
        public String getScore_level() {
            return this.score_level;
        }
        public void setStudent_id(int student_id) {
            this.student_id = student_id;
        }
        public int getStudent_id() {
            return this.student_id;
        }
        public void setStudent_name(String student_name) {
            this.student_name = student_name;
        }
        public String getStudent_name() {
            return this.student_name;
        }
        public void setStudent_avatar(String student_avatar) {
            this.student_avatar = student_avatar;
        }
        public String getStudent_avatar() {
            return this.student_avatar;
        }
        public void setIs_submitted(boolean is_submitted) {
            this.is_submitted = is_submitted;
        }
        public boolean getIs_submitted() {
            return this.is_submitted;
        }

    }
}
