/*
 * Parses a nested response: ret_map is a StudentUnit holding counts, a ranking and a Unit_info,
 * whose items each hold a list of Children. Gson walks the tree by field name, so each JSON key
 * must match its field, including show_text, key_str and unit_info. Only Children is a static
 * nested class; Items, Unit_info and StudentUnit are inner classes, so instances built by hand
 * need an enclosing JsonStudentFilterUnit, as in outer.new StudentUnit().
 */
package com.talverio.bean;

import com.google.gson.Gson;

import java.util.List;

public class JsonStudentFilterUnit extends BaseRet {
    private StudentUnit ret_map;
    /**
     * Returns null when Gson throws or the input is null, after printing any stack trace, so
     * callers must check before calling getStudentUnit.
     */
    public static JsonStudentFilterUnit parse(String jsonString){
        JsonStudentFilterUnit ret = null;
        try{
            Gson gson = new Gson();
            ret = gson.fromJson(jsonString,JsonStudentFilterUnit.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
    public void setStudentUnit(StudentUnit ret_map) {
        this.ret_map = ret_map;
    }
    public StudentUnit getStudentUnit() {
        return this.ret_map;
    }

    /**
     * Leaf of the tree, reached as
     * getStudentUnit().getUnit_info().getItems().get(i).getChildren().get(j).
     */
    public static class Children{
        private int id;
        private String name;
        /**
         * anum and difficulty default to 0 when their keys are missing.
         */
        private int anum;
        private int difficulty;
        public void setId(int id) {
            this.id = id;
        }
        public int getId() {
            return this.id;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getName() {
            return this.name;
        }
        public void setAnum(int anum) {
            this.anum = anum;
        }
        public int getAnum() {
            return this.anum;
        }
        public void setDifficulty(int difficulty) {
            this.difficulty = difficulty;
        }
        public int getDifficulty() {
            return this.difficulty;
        }

    }
    public class Items {
        /**
         * id is a String here while Children.id is an int, so comparing an item id with a child id
         * needs a conversion.
         */
        private String id;
        private String name;
        private List<Children> children;
        public void setId(String id) {
            this.id = id;
        }
        public String getId() {
            return this.id;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getName() {
            return this.name;
        }
        public void setChildren(List<Children> children) {
            this.children = children;
        }
        public List<Children> getChildren() {
            return this.children;
        }

    }
    public class Unit_info {
        private String show_text;
        private String key_str;
        private List<Items> items;
        public void setShow_text(String show_text) {
            this.show_text = show_text;
        }
        public String getShow_text() {
            return this.show_text;
        }
        public void setKey_str(String key_str) {
            this.key_str = key_str;
        }
        public String getKey_str() {
            return this.key_str;
        }
        public void setItems(List<Items> items) {
            this.items = items;
        }
        public List<Items> getItems() {
            return this.items;
        }

    }
    /**
     * Root of ret_map; each int stays 0 when its key is absent and unit_info stays null, so
     * getUnit_info must be checked before walking the items.
     */
    public class StudentUnit {
        private int question_count_all;
        private int star_count_got;
        /**
         * star_count_got and star_count_all are separate keys with nothing here tying one to the
         * other; got 3 of all 5 is simply two stored numbers.
         */
        private int star_count_all;
        private int class_ranking;
        private Unit_info unit_info;
        public void setQuestion_count_all(int question_count_all) {
            this.question_count_all = question_count_all;
        }
        public int getQuestion_count_all() {
            return this.question_count_all;
        }
        public void setStar_count_got(int star_count_got) {
            this.star_count_got = star_count_got;
        }
        public int getStar_count_got() {
            return this.star_count_got;
        }
        public void setStar_count_all(int star_count_all) {
            this.star_count_all = star_count_all;
        }
        public int getStar_count_all() {
            return this.star_count_all;
        }
        public void setClass_ranking(int class_ranking) {
            this.class_ranking = class_ranking;
        }
        public int getClass_ranking() {
            return this.class_ranking;
        }
        public void setUnit_info(Unit_info unit_info) {
            this.unit_info = unit_info;
        }
        public Unit_info getUnit_info() {
            return this.unit_info;
        }

    }
}
