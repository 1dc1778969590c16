/*
 * Interprets server response codes for an activity and builds Gson JSON request bodies for
 * assignment data. The student-list builder walks each class's teams, turns every team with at
 * least one selected student into one upload entry carrying the class id, and serializes the
 * collected entries as one JSON array; a private helper does the per-team work. Response checking
 * reports failures to the user itself, so callers only branch on the boolean.
 */
package com.talverio.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonAssignmentStudent;
import com.talverio.bean.JsonPublishClassStudent;
import com.talverio.bean.JsonSubmitCorrectContent;
import com.talverio.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Assignment关联的json工具类<br>
 *     其中包括json body的生成工具
 */
public class AssignmentJsonUtil {

    /**
     * 检查返回信息并进行对应的处理
     * @return 如果状态码为1，则返回true，否则返回false
     */
    public static boolean checkResponse(BaseActivity baseActivity, BaseRet baseRet) {

        // A missing response counts as failure without showing anything.
        if (baseRet == null) {
            return false;
        }

        int ret_code = baseRet.getRet_code();
        // Code -930 is shown in a dialog rather than a toast; every other code except 1 falls
        // through to the toast branch.
        if (-930 == ret_code) {

            PenDialogUtil.showMessage(baseActivity, baseRet.getRet_msg());

            return false;

        } else if (1 != ret_code) {

            // With no activity or an empty message the failure is silent, but the method still
            // returns false.
            if (baseActivity != null && !TextUtils.isEmpty(baseRet.getRet_msg())) {
                baseActivity.showToast(baseRet.getRet_msg());
            }

            return false;
        }

        return true;

    }

    /**
     * 获取学生填空题的填空内容
     * @return 如果用户还没有填写，则返回空字符串
     */
    public static String getUserAnsweredText(BeanPaper.Options_adv options_adv) {

        // Returns "" only when there is no answer object; an answer object whose text is null
        // yields null. A null options_adv throws.
        return options_adv.getUser_answered() == null ? "" :
                options_adv.getUser_answered().getAnswered_text();
    }

    /**
     * 将correct_content包装为列表并转为json返回
     */
    public static String toCorrectContentJson(JsonSubmitCorrectContent.Correct_content correct_content) {


        Gson gson = new Gson();

        // Wraps the single item so the JSON is an array with one element, e.g. "[{...}]".
        List<JsonSubmitCorrectContent.Correct_content> correct_contents = new ArrayList<JsonSubmitCorrectContent.Correct_content>();
        correct_contents.add(correct_content);


        String correct_content_json = gson.toJson(correct_contents);

        return correct_content_json;
    }


    /**
     * 构建Student Assignment User 用于上传
     * @return 没有选中的学生时返回null
     */
    private static JsonAssignmentStudent buildAssignmentStudent(JsonPublishClassStudent.Teams teams, int class_id) {

        JsonAssignmentStudent assignmentStudent = new JsonAssignmentStudent();
        // Null is returned before any field is set, so a team without students never produces an
        // entry.
        if (teams == null || teams.getStudents() == null || teams.getStudents().isEmpty()) {
            return null;
        }

        // 如果至少有一个学生，就设置信息
        assignmentStudent.setClass_id(class_id);
        assignmentStudent.setTerm_id(teams.getId());
        assignmentStudent.setStudent_ids(new ArrayList<Integer>());


        // Only selected students are kept, in list order; a team of three with one selected gives
        // a one-element id list.
        for (JsonPublishClassStudent.Students students : teams.getStudents()) {
            if (students.getIs_selected()) {
                assignmentStudent.getStudent_ids().add(Integer.valueOf(students.getId()));
            }
        }

        // A team whose students are all unselected is also dropped by returning null.
        if (assignmentStudent.getStudent_ids() == null || assignmentStudent.getStudent_ids().isEmpty()) {
            assignmentStudent = null;
        }

        return assignmentStudent;
    }

    /**
     * 构建作业布置的学生内容的Json
     * @return 没有内容时返回空字符串
     */
    public static String buildAssignmentStudentsJson(List<JsonPublishClassStudent.Classes> results) {


        if (results == null || results.isEmpty()) {
            return "";
        }

        List<JsonAssignmentStudent> assignmentStudents = new ArrayList<JsonAssignmentStudent>();
        for (JsonPublishClassStudent.Classes classes : results) {
            // Classes without teams contribute nothing, and their id is never used.
            if (classes.getTeams() == null || classes.getTeams().isEmpty()) {
                continue;
            }

            for (JsonPublishClassStudent.Teams teams : classes.getTeams()) {
                // Each entry takes the class id from the enclosing class and the team id from the
                // team.
                JsonAssignmentStudent assignmentStudent = buildAssignmentStudent(teams, classes.getId());
                if (assignmentStudent != null) {
                    assignmentStudents.add(assignmentStudent);
                }
            }
        }

        // Returns "" instead of "[]" when no team had a selected student, e.g. two classes whose
        // teams are all unselected.
        if (assignmentStudents == null || assignmentStudents.isEmpty()) {
            return "";
        }

        Gson gson = new Gson();

        String assignmentStudentsJson = gson.toJson(assignmentStudents);
        return assignmentStudentsJson;

    }
}
