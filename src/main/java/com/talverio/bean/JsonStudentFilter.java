/*
 * Parses a response whose ret_map object carries two question counts and a list of filter groups
 * of type JsonTeacherFilter.Group, the same type JsonStudentWrFilter uses. parse returns null on
 * Gson failure or null input, and counts absent from the JSON read as 0.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonStudentFilter extends BaseRet {
    private StudentInfo ret_map;


    public static JsonStudentFilter parse(String jsonString){
        JsonStudentFilter ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonStudentFilter.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Named seStudentInfo, unlike the getter; Gson never calls it, because it fills ret_map
     * directly.
     */
    public void seStudentInfo(StudentInfo ret_map) {
        this.ret_map = ret_map;
    }
    public StudentInfo getStudentInfo() {
        return this.ret_map;
    }
    /**
     * Static nested, so Gson and callers can create it without an enclosing JsonStudentFilter
     * instance.
     */
    public static class StudentInfo{
        private int question_count_today;
        private int question_count_all;
        private List<JsonTeacherFilter.Group> filters;
        public void setQuestion_count_today(int question_count_today) {
            this.question_count_today = question_count_today;
        }
        public int getQuestion_count_today() {
            return this.question_count_today;
        }
        public void setQuestion_count_all(int question_count_all) {
            this.question_count_all = question_count_all;
        }
        public int getQuestion_count_all() {
            return this.question_count_all;
        }
        public void setFilters(List<JsonTeacherFilter.Group> filters) {
            this.filters = filters;
        }
        public List<JsonTeacherFilter.Group> getFilters() {
            return this.filters;
        }

    }
}
