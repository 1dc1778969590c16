/*
 * Records the grading of one question for one student: ids, type, a right flag, the score as text
 * and image paths.
 */
package com.talverio.bean;

import java.util.ArrayList;

/**
 *
 * 类名:ScoreObj
 * 描述:记录一个题目的批改信息
 */
public class ScoreObj {
    public int question_id;
    public int type;
    public int student_id;

    public int is_right;
    public String score;

    /**
     * Starts as an empty list so entries can be added without a null check; each ImgPath pairs url
     * with urlStudent.
     */
    public ArrayList<ImgPath> image_paths = new ArrayList<>();


    public static class ImgPath{
        public String url;
        public String urlStudent;



        public ImgPath(String url,String urlStudent){
            this.url = url;
            this.urlStudent = urlStudent;
        }
    }

}
