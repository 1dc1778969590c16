/*
 * Carries a name, several string selectors, free text, a unit id and a list of
 * JsonSubmitExpend.JsonExpend files, read from JSON by parse or filled by setters. Gson fills
 * public and private fields alike by name, so the JSON keys must match name, period, subject,
 * edition, term, text, unit_id and files.
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonSubmitExpendTeacher {
    private String name;
    /**
     * These fields are public, so code can also bypass the setters; both paths write the same
     * storage.
     */
    public String period;
    public String subject;
    public String edition;
    public String term;
    public String text;
    public int unit_id;
    private List<JsonSubmitExpend.JsonExpend> files;
    /**
     * Reads the publish filter JSON; returns null when Gson throws.
     */
    public static JsonSubmitExpendTeacher parse(String jsonString) {
        JsonSubmitExpendTeacher ret = null;
        try {
            ret = new Gson().fromJson(jsonString, JsonSubmitExpendTeacher.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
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

    public void setText(String text) {
        this.text = text;
    }
    public String getText() {
        return this.text;
    }

    public void setUnit_id(int unit_id) {
        this.unit_id = unit_id;
    }

    public int getUnit_id() {
        return this.unit_id;
    }



    /**
     * The setter and getter names differ, setFiles and getJsonExpend, yet both act on the files
     * field, whose JSON key is files.
     */
    public void setFiles(List<JsonSubmitExpend.JsonExpend> param) {
        this.files = param;
    }
    public List<JsonSubmitExpend.JsonExpend> getJsonExpend() {
        return this.files;
    }

}
