package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonStudentWrFilter extends BaseRet{
    /**
     * Here ret_map is a bare array of groups, whereas JsonStudentFilter holds its groups inside an
     * object.
     */
    private List<JsonTeacherFilter.Group> ret_map;


    /**
     * Returns null if Gson throws.
     */
    public static JsonStudentWrFilter parse(String jsonString){
        JsonStudentWrFilter ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonStudentWrFilter.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    public void setRet_map(List<JsonTeacherFilter.Group> ret_map) {
        this.ret_map = ret_map;
    }
    public List<JsonTeacherFilter.Group> getRet_map() {
        return this.ret_map;
    }

}
