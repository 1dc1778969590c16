/*
 * Holds a flat set of string selectors plus a list of integer units, read from JSON by parse or
 * filled by setters. Unlike the response beans around it, it has no ret_map wrapper and no BaseRet
 * parent, so the JSON object's own top-level keys map straight onto these fields.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonResurcePaperParam {
    private String period;
    private String subject;
    private String edition;
    private String term;
    private String book;
    private String scope;
    /**
     * The JSON key is lesson_type; the getter and setter keep the underscore so their names match
     * the field.
     */
    private String lesson_type;
    /**
     * Boxed Integer list that Gson fills from a JSON number array; it stays null when the key is
     * absent.
     */
    private List<Integer> units;

    /**
     * Null on any Gson failure or null input, with the stack trace printed and not rethrown.
     */
    public  static JsonResurcePaperParam parse(String jsonString){
        JsonResurcePaperParam ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonResurcePaperParam.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    public void setPeriod(String period) {
        this.period = period;
    }
    public String getPeriod() {
        return this.period;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getSubject() {
        return this.subject;
    }
    public void setEdition(String edition) {
        this.edition = edition;
    }
    public String getEdition() {
        return this.edition;
    }
    public void setTerm(String term) {
        this.term = term;
    }
    public String getTerm() {
        return this.term;
    }
    public void setBook(String book) {
        this.book = book;
    }
    public String getBook() {
        return this.book;
    }
    public void setScope(String scope) {
        this.scope = scope;
    }
    public String getScope() {
        return this.scope;
    }
    public void setUnits(List<Integer> units) {
        this.units = units;
    }
    public List<Integer> getUnits() {
        return this.units;
    }
    public void setLesson_type(String lesson_type) {
        this.lesson_type = lesson_type;
    }
    public String getLesson_type() {
        return this.lesson_type;
    }

}
