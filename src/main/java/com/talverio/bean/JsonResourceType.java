/*
 * Parses a response whose ret_map is a plain list of strings, exposed through getTypeList and
 * setTypeList; parse returns null when Gson throws or the input is null.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonResourceType extends BaseRet {
    private List<String> ret_map;

    public static JsonResourceType parse(String jsonString){
        JsonResourceType ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonResourceType.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    public void setTypeList(List<String> ret_map) {
        this.ret_map = ret_map;
    }
    public List<String> getTypeList() {
        return this.ret_map;
    }

}
