/*
 * Part of the API stand-in (see ApiServer): tasks and the students' answer sheets. A task's status is
 * worked out from its dates and sheets each time it is read: for a student 1 to do, 2 being corrected,
 * 3 corrected, 4 cancelled, 5 past its end and not handed in, 6 to self-mark; for the teacher 1 open with
 * no hand-ins, 5 past its end with none, 2 (6 when self-marked) to correct, 3 corrected, 4 cancelled.
 */
package com.talverio.stubs.api;

import static com.talverio.stubs.api.ApiServer.arr;
import static com.talverio.stubs.api.ApiServer.bool;
import static com.talverio.stubs.api.ApiServer.idList;
import static com.talverio.stubs.api.ApiServer.ints;
import static com.talverio.stubs.api.ApiServer.num;
import static com.talverio.stubs.api.ApiServer.obj;
import static com.talverio.stubs.api.ApiServer.page;
import static com.talverio.stubs.api.ApiServer.str;
import static com.talverio.stubs.api.ApiServer.time;
import static com.talverio.stubs.api.Papers.fmt;
import static com.talverio.stubs.api.Papers.full;
import static com.talverio.stubs.api.Papers.got;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.talverio.stubs.api.ApiServer.Fail;
import com.talverio.stubs.api.ApiServer.Req;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Tasks {
    private static final String[] STUDENT_STATUS = {"", "待完成", "批改中", "已批改", "已过期", "课后补做", "自行订正"};
    private static final String[] TEACHER_STATUS = {"", "进行中", "待批改", "已批改", "已取消", "已截止", "学生自批"};
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM-dd HH:mm");

    private Tasks() {
    }

    static void register(ApiServer s) {
        s.on("GetZZNSubjectList", r -> r.s.db.get("subjects"));
        s.on("GetZZNTaskList_App", Tasks::studentTasks);
        s.on("GetZZNTaskListNewCount", Tasks::newCount);
        s.on("GetZZNTeacherClasses", Tasks::teacherClasses);
        s.on("GetZZNTeacherClassesAssignmentList", Tasks::classTasks);
        s.on("SetZZNTeacherAssignmentCancelled", Tasks::cancel);
        s.on("GetZZNTeacherTaskCorrectInfoBrief", Tasks::brief);
        s.on("GetZZNTeacherViewObjectiveQuestion", Tasks::viewQuestion);
        s.on("GetZZNStudentViewObjectiveQuestion", Tasks::viewQuestion);
        s.on("GetZZNTeacherCorrectSubjectiveQuestion", Tasks::subjective);
        s.on("GetZZNTeacherCorrectSubjectiveQuestionStudentAnswersAll_4AZ", Tasks::subjectiveAnswers);
        s.on("SetZZNTeacherCorrectSubjectiveQuestionStudentAnswers", Tasks::setSubjective);
        s.on("GetTaskQuestionStatus", Tasks::questionStatus);
        s.on("GetTaskStudentSubmitAndTeacherCorrect", Tasks::questionStatus);
        s.on("SetTaskQuestionAnswerCorrectWithDegree", Tasks::setCorrect);
        s.on("SetTaskTeacherCorrectAudio", Tasks::setAudio);
        s.on("GetTaskStudentsStatus", r -> studentsStatus(r, false));
        s.on("GetTaskStudentQuestions", r -> studentsStatus(r, false));
        s.on("GetTaskStudentSelfMarkingStatus", r -> studentsStatus(r, true));
        s.on("GetZZNTeacherCorrectExpandTask", Tasks::expandCorrect);
        s.on("GetZZNTeacherCorrectExpandTaskStudentAnswers", r -> expandAnswer(sheet(r.s, num(taught(r), "id"), r.num("student_id"))));
        s.on("SetZZNTeacherCorrectExpandTaskStudentAnswers", Tasks::setExpandScore);
        s.on("GetZZNExpandTaskContent", Tasks::expandContent);
        s.on("SetZZNExpandTaskContent", Tasks::setExpandContent);
        s.on("SubmitZZnTaskPaperAnswer8DTK_WithPreviewParseInfo", Tasks::submitPhotos);
        s.on("GetZZNTaskPaper", Tasks::taskPaper);
        s.on("GetZZNTeacherStudentTaskPaper", Tasks::studentPaper);
        s.on("SubmitZZNTaskPaperAnswers8Online2", Tasks::submitOnline);
        s.on("GetZZNTeacherTaskCorrectInfoBrief_StudentScoreList", Tasks::scoreList);
    }

    // ---- tasks, sheets and status ----

    /** The classes the user teaches. */
    static List<JsonObject> classes(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : r.s.rows("classes")) {
            if (num(c, "teacher") == r.uid()) {
                list.add(c);
            }
        }
        return list;
    }

    static JsonObject ownClass(Req r, int classId) {
        JsonObject c = r.s.row("classes", "class_id", classId);
        if (num(c, "teacher") != r.uid()) {
            throw new Fail("不是您的班级");
        }
        return c;
    }

    /** The class's tasks, latest first. */
    static List<JsonObject> tasksOf(ApiServer s, int classId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : s.rows("tasks")) {
            if (num(t, "class_id") == classId) {
                list.add(t);
            }
        }
        list.sort(LATEST);
        return list;
    }

    private static final Comparator<JsonObject> LATEST =
            Comparator.comparing((JsonObject t) -> str(t, "begin")).thenComparingInt(t -> num(t, "id")).reversed();

    static boolean teaches(Req r, JsonObject t) {
        return num(r.s.row("classes", "class_id", num(t, "class_id")), "teacher") == r.uid();
    }

    /** The asked task (task_id): given to the student, or of a class the teacher teaches. */
    static JsonObject task(Req r) {
        JsonObject t = r.s.row("tasks", "id", r.num("task_id"));
        if (!teaches(r, t) && !ints(t.get("students")).contains(r.uid())) {
            throw new Fail("无权查看该作业");
        }
        return t;
    }

    /** The asked task, for its teacher only. */
    static JsonObject taught(Req r) {
        JsonObject t = r.s.row("tasks", "id", r.num("task_id"));
        if (!teaches(r, t)) {
            throw new Fail("不是您布置的作业");
        }
        return t;
    }

    /** The bank questions of a task's paper (none for an extension task). */
    static List<JsonObject> questionsOf(ApiServer s, JsonObject t) {
        return num(t, "ptidx") == 5 ? new ArrayList<>() : Papers.questions(s, s.row("papers", "id", num(t, "paper_id")));
    }

    static List<JsonObject> subjectiveOf(ApiServer s, JsonObject t) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : questionsOf(s, t)) {
            if (!Papers.objective(q)) {
                list.add(q);
            }
        }
        return list;
    }

    static JsonObject sheet(ApiServer s, int taskId, int studentId) {
        for (JsonObject sh : s.rows("sheets")) {
            if (num(sh, "task_id") == taskId && num(sh, "student_id") == studentId) {
                return sh;
            }
        }
        return null;
    }

    /** The student's sheet of the task, made when missing. */
    static JsonObject sheetFor(ApiServer s, JsonObject t, int studentId) {
        JsonObject sh = sheet(s, num(t, "id"), studentId);
        if (sh == null) {
            sh = obj("task_id", num(t, "id"), "student_id", studentId, "submitted", false, "answers", new JsonObject());
            s.db.getAsJsonArray("sheets").add(sh);
        }
        return sh;
    }

    /** A sheet counts as handed in unless marked "submitted": false (kept but not handed in). */
    static boolean submitted(JsonObject sheet) {
        return sheet != null && (!sheet.has("submitted") || bool(sheet, "submitted"));
    }

    static JsonObject answer(JsonObject sheet, int qid) {
        JsonObject all = sheet == null ? null : sheet.getAsJsonObject("answers");
        return all == null || !all.has(String.valueOf(qid)) ? null : all.getAsJsonObject(String.valueOf(qid));
    }

    /** The sheet's answer to a question, made when missing (the sheet must be handed in). */
    static JsonObject answerFor(ApiServer s, JsonObject t, int studentId, int qid) {
        JsonObject sh = sheet(s, num(t, "id"), studentId);
        if (!submitted(sh)) {
            throw new Fail("该学生未提交作业");
        }
        if (!sh.has("answers")) {
            sh.add("answers", new JsonObject());
        }
        JsonObject all = sh.getAsJsonObject("answers");
        if (!all.has(String.valueOf(qid))) {
            all.add(String.valueOf(qid), new JsonObject());
        }
        return all.getAsJsonObject(String.valueOf(qid));
    }

    /** Every answer that needs a teacher is corrected (an extension task: it has a score). */
    static boolean corrected(ApiServer s, JsonObject t, JsonObject sheet) {
        if (num(t, "ptidx") == 5) {
            return !str(sheet, "score_got").isEmpty();
        }
        for (JsonObject q : subjectiveOf(s, t)) {
            JsonObject ans = answer(sheet, num(q, "id"));
            if (ans != null && !bool(ans, "has_corrected")) {
                return false;
            }
        }
        return true;
    }

    static boolean ended(JsonObject t) {
        return LocalDateTime.now().isAfter(time(str(t, "end")));
    }

    static int studentStatus(ApiServer s, JsonObject t, int studentId) {
        JsonObject sh = sheet(s, num(t, "id"), studentId);
        if (bool(t, "cancelled")) {
            return 4;
        }
        if (submitted(sh)) {
            return corrected(s, t, sh) ? 3 : num(t, "check_type") == 2 ? 6 : 2;
        }
        return ended(t) ? 5 : 1;
    }

    /** Handed-in sheets of the task, in the task's student order. */
    static List<JsonObject> handedIn(ApiServer s, JsonObject t) {
        List<JsonObject> list = new ArrayList<>();
        for (int sid : ints(t.get("students"))) {
            JsonObject sh = sheet(s, num(t, "id"), sid);
            if (submitted(sh)) {
                list.add(sh);
            }
        }
        return list;
    }

    static int teacherStatus(ApiServer s, JsonObject t) {
        if (bool(t, "cancelled")) {
            return 4;
        }
        List<JsonObject> in = handedIn(s, t);
        if (in.isEmpty()) {
            return ended(t) ? 5 : 1;
        }
        for (JsonObject sh : in) {
            if (!corrected(s, t, sh)) {
                return num(t, "check_type") == 2 ? 6 : 2;
            }
        }
        return 3;
    }

    /** The sheet's points, or null while something is not corrected. */
    static Double score(ApiServer s, JsonObject t, JsonObject sheet) {
        double sum = 0;
        for (JsonObject q : questionsOf(s, t)) {
            Double g = got(q, answer(sheet, num(q, "id")));
            if (g == null) {
                return null;
            }
            sum += g;
        }
        return sum;
    }

    static double total(ApiServer s, JsonObject t) {
        double sum = 0;
        for (JsonObject q : questionsOf(s, t)) {
            sum += full(q);
        }
        return sum;
    }

    /** Average percent of the corrected sheets of the tasks (0 when none). */
    static int average(ApiServer s, List<JsonObject> tasks) {
        double sum = 0;
        int n = 0;
        for (JsonObject t : tasks) {
            for (JsonObject sh : handedIn(s, t)) {
                Double g = num(t, "ptidx") == 5 ? null : score(s, t, sh);
                if (g != null && total(s, t) > 0) {
                    sum += g * 100 / total(s, t);
                    n++;
                }
            }
        }
        return n == 0 ? 0 : (int) Math.round(sum / n);
    }

    private static String shortTime(JsonObject t, String key) {
        return time(str(t, key)).format(SHORT);
    }

    private static String name(ApiServer s, int userId) {
        return str(s.user(userId), "realname");
    }

    // ---- student task list ----

    private static List<JsonObject> myTasks(Req r) {
        List<Integer> subjects = idList(r.str("subject_ids"));
        List<Integer> states = idList(r.str("status_ids"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : r.s.rows("tasks")) {
            if (ints(t.get("students")).contains(r.uid()) && !LocalDateTime.now().isBefore(time(str(t, "begin")))
                    && (subjects.isEmpty() || subjects.contains(num(t, "subject_id")))
                    && (states.isEmpty() || states.contains(studentStatus(r.s, t, r.uid())))) {
                list.add(t);
            }
        }
        list.sort(LATEST);
        return list;
    }

    private static JsonObject studentTask(ApiServer s, JsonObject t, int sid) {
        int status = studentStatus(s, t, sid);
        LocalDate day = time(str(t, "begin")).toLocalDate();
        int typeId = day.equals(LocalDate.now()) ? 1 : day.equals(LocalDate.now().minusDays(1)) ? 2 : 3;
        JsonObject sh = sheet(s, num(t, "id"), sid);
        Double got = status == 3 && num(t, "ptidx") != 5 ? score(s, t, sh) : null;
        double percent = got == null || total(s, t) == 0 ? 0 : got * 100 / total(s, t);
        return obj("id", num(t, "id"), "name", str(t, "name"), "type_id", typeId, "type_name", "",
                "subject_id", num(t, "subject_id"), "status", status, "status_name", STUDENT_STATUS[status],
                "date_distribute", str(t, "begin"), "date_completed_hope", shortTime(t, "end"),
                "date_index", day.toString(), "date_show", day.getYear() + "年" + day.getMonthValue() + "月",
                "answer_paper_total", num(t, "ptidx") == 5 ? 0 : 2,
                "answer_paper_uploaded", sh != null && sh.has("pages") ? sh.get("pages") : arr(),
                "paper_id", num(t, "paper_id"), "ptidx", num(t, "ptidx"), "score_percent", percent,
                "score_percent_text", got == null ? "" : Math.round(percent) + "%", "task_type", num(t, "task_type"),
                "answer_type", num(t, "answer_type"), "correct_type", num(t, "check_type"),
                "attach_files", t.get("files"), "paper_resource", arr(), "is_handing", false);
    }

    /** The student's tasks by subject_ids and status_ids, latest first, paged. */
    private static JsonElement studentTasks(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : myTasks(r)) {
            list.add(studentTask(r.s, t, r.uid()));
        }
        JsonObject map = page(r, list, "tasks");
        LocalDate now = LocalDate.now();
        map.add("today", obj("text", "今天", "subtitle", now.getMonthValue() + "月" + now.getDayOfMonth() + "日"));
        map.add("yesterday", obj("text", "昨天", "subtitle", ""));
        map.add("others", obj("text", "更早", "subtitle", ""));
        return map;
    }

    /** How many of the student's tasks (same filters) are newer than task_id. */
    private static JsonElement newCount(Req r) {
        long count = myTasks(r).stream().filter(t -> num(t, "id") > r.num("task_id")).count();
        return obj("msg", count > 0 ? "有" + count + "个新作业" : "", "count", count);
    }

    // ---- teacher classes and task lists ----

    static JsonObject teacherTask(ApiServer s, JsonObject t) {
        int status = teacherStatus(s, t);
        int handed = handedIn(s, t).size();
        int marked = 0;
        for (JsonObject sh : handedIn(s, t)) {
            marked += corrected(s, t, sh) ? 1 : 0;
        }
        List<JsonObject> qs = questionsOf(s, t);
        int subjective = subjectiveOf(s, t).size();
        return obj("aidx", num(t, "id"), "id", num(t, "id"), "name", str(t, "name"), "status", status,
                "status_name", TEACHER_STATUS[status], "subject_id", num(t, "subject_id"), "ptidx", num(t, "ptidx"),
                "paper_id", num(t, "paper_id"), "date_distribute", str(t, "begin"), "date_completed_hope", str(t, "end"),
                "date_completed_hope_text", "截止 " + shortTime(t, "end"), "class_idx", num(t, "class_id"),
                "date_show", time(str(t, "begin")).format(DateTimeFormatter.ofPattern("yyyy年M月")),
                "class_name", str(s.row("classes", "class_id", num(t, "class_id")), "class_name"),
                "submitted_num", handed, "accounts_num", ints(t.get("students")).size(), "marked_num", marked,
                "q_num", qs.size(), "object_q_num", qs.size() - subjective, "avg_score", average(s, List.of(t)),
                "cancel_able", status == 1 || status == 5, "subject_number", subjective);
    }

    /** The teacher's classes, each with its number of tasks, average and two latest tasks. */
    private static JsonElement teacherClasses(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : classes(r)) {
            List<JsonObject> tasks = tasksOf(r.s, num(c, "class_id"));
            JsonArray latest = new JsonArray();
            for (JsonObject t : tasks.subList(0, Math.min(2, tasks.size()))) {
                latest.add(teacherTask(r.s, t));
            }
            out.add(obj("class_id", num(c, "class_id"), "class_name", str(c, "class_name"), "paper_total", tasks.size(),
                    "avg_score", average(r.s, tasks), "teacherTask", latest));
        }
        return out;
    }

    /** A class's tasks (class_ids) with a teacher status in state_ids ("" = all), paged. */
    private static JsonElement classTasks(Req r) {
        List<Integer> states = idList(r.str("state_ids"));
        List<JsonObject> list = new ArrayList<>();
        for (int classId : idList(r.str("class_ids"))) {
            ownClass(r, classId);
            for (JsonObject t : tasksOf(r.s, classId)) {
                if (states.isEmpty() || states.contains(teacherStatus(r.s, t))) {
                    list.add(teacherTask(r.s, t));
                }
            }
        }
        return page(r, list, "tasks");
    }

    private static JsonElement cancel(Req r) {
        JsonObject t = taught(r);
        if (!handedIn(r.s, t).isEmpty()) {
            throw new Fail("已有学生提交，不能取消");
        }
        t.addProperty("cancelled", Boolean.parseBoolean(r.str("cancelled")));
        return JsonNull.INSTANCE;
    }

    // ---- task overview and question views ----

    private static JsonObject studentEntry(ApiServer s, int sid, boolean handed, boolean done) {
        int status = !handed ? 1 : done ? 3 : 2;
        return obj("student_id", sid, "student_name", name(s, sid), "student_avatar", str(s.user(sid), "avatar"),
                "is_submitted", handed, "correct_status", status,
                "correct_status_name", status == 1 ? "未提交" : status == 3 ? "已批改" : "待批改", "is_selected", false);
    }

    /** Hand-ins, students, question rings (score rate, or the number until corrected) and the score chart. */
    private static JsonElement brief(Req r) {
        JsonObject t = taught(r);
        JsonArray students = new JsonArray();
        int[] buckets = new int[5];
        double sum = 0;
        int scored = 0;
        for (int sid : ints(t.get("students"))) {
            JsonObject sh = sheet(r.s, num(t, "id"), sid);
            boolean done = submitted(sh) && corrected(r.s, t, sh);
            students.add(studentEntry(r.s, sid, submitted(sh), done));
            Double g = done && num(t, "ptidx") != 5 ? score(r.s, t, sh) : null;
            if (g == null) {
                buckets[4]++;
            } else {
                double pct = g * 100 / total(r.s, t);
                buckets[pct >= 90 ? 0 : pct >= 75 ? 1 : pct >= 60 ? 2 : 3]++;
                sum += g;
                scored++;
            }
        }
        String[] labels = {"优秀", "良好", "及格", "不及格", "未完成"};
        String[] colors = {"#FF50B86C", "#FF4A90E2", "#FFF5A623", "#FFE5534B", "#FFCCCCCC"};
        JsonArray pie = new JsonArray();
        for (int i = 0; i < 5; i++) {
            pie.add(obj("text", labels[i], "number_percnet", buckets[i] * 100f / Math.max(1, students.size()), "color", colors[i]));
        }
        JsonArray objective = new JsonArray();
        JsonArray subjective = new JsonArray();
        List<JsonObject> qs = questionsOf(r.s, t);
        List<JsonObject> in = handedIn(r.s, t);
        for (int i = 0; i < qs.size(); i++) {
            JsonObject q = qs.get(i);
            double got = 0;
            boolean open = in.isEmpty();
            for (JsonObject sh : in) {
                Double g = got(q, answer(sh, num(q, "id")));
                open |= g == null;
                got += g == null ? 0 : g;
            }
            String status = open ? String.valueOf(i + 1) : Math.round(got * 100 / (full(q) * in.size())) + "%";
            (Papers.objective(q) ? objective : subjective).add(obj("question_id", num(q, "id"),
                    "question_index", String.valueOf(i + 1), "question_status", status, "view_type", Papers.objective(q) ? "1" : "2"));
        }
        return obj("task_id", num(t, "id"), "task_name", str(t, "name"), "submitted_num", in.size(),
                "accounts_num", students.size(), "status", teacherStatus(r.s, t), "students", students,
                "questions", num(t, "ptidx") == 5 ? JsonNull.INSTANCE : obj("objective", objective, "subjective", subjective),
                "statistics", obj("score_avg", scored == 0 ? 0 : sum / scored, "pie_chart", pie));
    }

    /** The asked question (question_id) of the task and its number in the paper. */
    private static int indexOf(List<JsonObject> qs, int qid) {
        for (int i = 0; i < qs.size(); i++) {
            if (num(qs.get(i), "id") == qid) {
                return i;
            }
        }
        throw new Fail("题目不存在：" + qid);
    }

    /** The class's answers to one question: average score rate and, per option, how many chose it. */
    private static JsonObject statistics(ApiServer s, JsonObject t, JsonObject q) {
        List<JsonObject> in = handedIn(s, t);
        double rate = 0;
        int n = 0;
        JsonArray items = new JsonArray();
        for (JsonObject sh : in) {
            Double g = got(q, answer(sh, num(q, "id")));
            if (g != null) {
                rate += g * 100 / full(q);
                n++;
            }
        }
        if (q.has("options")) {
            for (JsonElement e : q.getAsJsonArray("options")) {
                JsonObject o = e.getAsJsonObject();
                int chose = 0;
                for (JsonObject sh : in) {
                    JsonObject ans = answer(sh, num(q, "id"));
                    chose += ans != null && ints(ans.get("options")).contains(num(o, "id")) ? 1 : 0;
                }
                items.add(obj("item_prefix", str(o, "name") + ". ", "item_suffix", " ",
                        "account_choose_percent", String.valueOf(in.isEmpty() ? 0 : Math.round(chose * 100.0 / in.size())),
                        "account_choose_num", String.valueOf(chose)));
            }
        }
        return obj("score_avg_percent", String.valueOf(n == 0 ? 0 : Math.round(rate / n)), "items", items);
    }

    /** One question with the class's statistics; for a student, with the student's own answer. */
    private static JsonElement viewQuestion(Req r) {
        JsonObject t = task(r);
        List<JsonObject> qs = questionsOf(r.s, t);
        int i = indexOf(qs, r.num("question_id"));
        boolean student = ints(t.get("students")).contains(r.uid());
        JsonObject ans = student ? answer(sheet(r.s, num(t, "id"), r.uid()), r.num("question_id")) : null;
        JsonObject paper = r.s.row("papers", "id", num(t, "paper_id"));
        return obj("class_id", num(t, "class_id"), "class_name", str(r.s.row("classes", "class_id", num(t, "class_id")), "class_name"),
                "task_id", num(t, "id"), "question_id", r.num("question_id"), "question", Papers.question(qs.get(i), ans, i + 1),
                "question_text", Papers.paper(r.s, paper, null),
                "prev_question_id", i > 0 ? String.valueOf(num(qs.get(i - 1), "id")) : "",
                "next_question_id", i + 1 < qs.size() ? String.valueOf(num(qs.get(i + 1), "id")) : "",
                "statistics", statistics(r.s, t, qs.get(i)));
    }

    private static JsonObject scoreSteps(List<String> values) {
        JsonArray steps = new JsonArray();
        for (String v : values) {
            steps.add(obj("score_got", v, "show_text", v, "bg_color", "#FFBBDEFB", "fg_color", "#FF1A5A9E"));
        }
        return obj("score_steps", steps);
    }

    /** A subjective question to mark: the question, statistics, the students who handed in, score steps. */
    private static JsonElement subjective(Req r) {
        JsonObject t = taught(r);
        List<JsonObject> qs = questionsOf(r.s, t);
        int i = indexOf(qs, r.num("question_id"));
        JsonObject q = qs.get(i);
        JsonArray students = new JsonArray();
        for (JsonObject sh : handedIn(r.s, t)) {
            students.add(studentEntry(r.s, num(sh, "student_id"), true, got(q, answer(sh, num(q, "id"))) != null));
        }
        List<String> steps = new ArrayList<>();
        for (int v = (int) full(q); v >= 0; v--) {
            steps.add(String.valueOf(v));
        }
        return obj("question_id", num(q, "id"), "question", Papers.question(q, null, i + 1),
                "question_text", Papers.paper(r.s, r.s.row("papers", "id", num(t, "paper_id")), null),
                "statistics", statistics(r.s, t, q), "students", students, "score_setting", scoreSteps(steps));
    }

    /** Every handed-in student's answer to one question (images, text, score, correct status). */
    private static JsonElement subjectiveAnswers(Req r) {
        JsonObject t = taught(r);
        int qid = r.num("question_id");
        indexOf(questionsOf(r.s, t), qid);
        JsonArray out = new JsonArray();
        for (JsonObject sh : handedIn(r.s, t)) {
            JsonObject ans = answer(sh, qid);
            JsonArray images = ans != null && ans.has("image_paths") ? ans.getAsJsonArray("image_paths") : arr();
            JsonArray texts = ans != null && ans.has("texts") ? ans.getAsJsonArray("texts") : arr();
            JsonArray blanks = new JsonArray();
            for (int k = 0; k < texts.size(); k++) {
                blanks.add(obj("id", k + 1, "user_answered", obj("id", k + 1, "answered_text", texts.get(k).getAsString())));
            }
            boolean done = bool(ans, "has_corrected");
            out.add(obj("student_id", num(sh, "student_id"), "class_id", num(t, "class_id"), "task_id", num(t, "id"),
                    "question_id", qid, "answer_type", images.isEmpty() ? "text" : texts.isEmpty() ? "images" : "text_and_images",
                    "image_paths", images, "options_adv", blanks, "score_got", str(ans, "score_got"),
                    "teacher_comment", str(ans, "teacher_comment"), "correct_status", done ? 3 : 2,
                    "correct_status_name", done ? "已批改" : "待批改"));
        }
        return out;
    }

    /** Sets correct_fg of the answer's pages from a list of ink image urls (and answer_bg from another). */
    private static void setPages(JsonObject ans, JsonElement inks, JsonElement backgrounds) {
        if (!ans.has("image_paths")) {
            ans.add("image_paths", new JsonArray());
        }
        JsonArray pages = ans.getAsJsonArray("image_paths");
        JsonArray fg = inks.isJsonArray() ? inks.getAsJsonArray() : new JsonArray();
        JsonArray bg = backgrounds != null && backgrounds.isJsonArray() ? backgrounds.getAsJsonArray() : new JsonArray();
        for (int i = 0; i < Math.max(fg.size(), bg.size()); i++) {
            if (i >= pages.size()) {
                pages.add(obj("answer_bg", "", "correct_fg", ""));
            }
            JsonObject p = pages.get(i).getAsJsonObject();
            if (i < bg.size() && !bg.get(i).getAsString().isEmpty()) {
                p.addProperty("answer_bg", bg.get(i).getAsString());
            }
            if (i < fg.size()) {
                p.addProperty("correct_fg", fg.get(i).getAsString());
            }
        }
    }

    private static void mark(JsonObject q, JsonObject ans, String score) {
        double v = Double.parseDouble(score);
        if (v < 0 || v > full(q)) {
            throw new Fail("分数超出范围：" + score);
        }
        ans.addProperty("score_got", fmt(v));
        ans.addProperty("has_corrected", true);
    }

    /** correct_content: [{question_id, score, comment, image_paths}] for one student. */
    private static JsonElement setSubjective(Req r) {
        JsonObject t = taught(r);
        List<JsonObject> qs = questionsOf(r.s, t);
        for (JsonElement e : r.json("correct_content").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            JsonObject q = qs.get(indexOf(qs, num(c, "question_id")));
            JsonObject ans = answerFor(r.s, t, r.num("student_id"), num(q, "id"));
            mark(q, ans, str(c, "score"));
            ans.addProperty("teacher_comment", str(c, "comment"));
            setPages(ans, c.get("image_paths"), null);
        }
        return JsonNull.INSTANCE;
    }

    // ---- correcting by question / by student ----

    private static JsonObject answerFields(JsonObject q, JsonObject ans) {
        Double g = got(q, ans);
        return obj("answer_text", ans != null && ans.has("texts") ? ans.get("texts") : arr(), "answer_type", "",
                "score_got", g == null ? "" : fmt(g), "teacher_commnet", str(ans, "teacher_comment"),
                "has_corrected", g != null && ans != null,
                "image_paths", ans != null && ans.has("image_paths") ? ans.get("image_paths") : arr(),
                "audio_correct", ans != null && ans.has("audio_correct") ? ans.get("audio_correct") : arr(),
                "audio_answer_list", arr());
    }

    private static JsonObject with(JsonObject base, JsonObject more) {
        more.entrySet().forEach(e -> base.add(e.getKey(), e.getValue()));
        return base;
    }

    /**
     * The subjective questions with hand-in and correcting counts, and the handed-in students' answers to
     * question_id (default: the first).
     */
    private static JsonElement questionStatus(Req r) {
        JsonObject t = taught(r);
        List<JsonObject> qs = subjectiveOf(r.s, t);
        List<JsonObject> in = handedIn(r.s, t);
        List<JsonObject> all = questionsOf(r.s, t);
        JsonArray status = new JsonArray();
        for (JsonObject q : qs) {
            int done = 0;
            for (JsonObject sh : in) {
                done += got(q, answer(sh, num(q, "id"))) != null ? 1 : 0;
            }
            status.add(obj("qid", num(q, "id"), "qname", "第" + (indexOf(all, num(q, "id")) + 1) + "题",
                    "has_submit", !in.isEmpty(), "full_marks", fmt(full(q)), "submitted", in.size(),
                    "total", ints(t.get("students")).size(), "correctted", done, "selected", false));
        }
        JsonArray answers = new JsonArray();
        if (!qs.isEmpty()) {
            JsonObject q = r.num("question_id") > 0 ? all.get(indexOf(all, r.num("question_id"))) : qs.get(0);
            JsonArray students = new JsonArray();
            for (JsonObject sh : in) {
                int sid = num(sh, "student_id");
                students.add(with(obj("student_id", sid, "student_name", name(r.s, sid)), answerFields(q, answer(sh, num(q, "id")))));
            }
            answers.add(obj("qid", num(q, "id"), "students", students));
        }
        return obj("qstatus", status, "qanwser", answers);
    }

    /** type 2 sets the score (is_right when full); both types set the ink pages. */
    private static JsonElement setCorrect(Req r) {
        JsonObject t = task(r);
        if (!teaches(r, t) && r.num("student_id") != r.uid()) {
            throw new Fail("只能批改自己的作业");
        }
        List<JsonObject> qs = questionsOf(r.s, t);
        JsonObject q = qs.get(indexOf(qs, r.num("question_id")));
        JsonObject ans = answerFor(r.s, t, r.num("student_id"), num(q, "id"));
        setPages(ans, r.json("image_paths"), r.json("student_image_paths"));
        if (r.num("type") == 2) {
            mark(q, ans, r.str("score"));
        }
        return JsonNull.INSTANCE;
    }

    /** correct_content: the voice comments of one answer ([] removes them). */
    private static JsonElement setAudio(Req r) {
        JsonObject t = taught(r);
        List<JsonObject> qs = questionsOf(r.s, t);
        indexOf(qs, r.num("question_id"));
        JsonObject ans = answerFor(r.s, t, r.num("student_id"), r.num("question_id"));
        ans.add("audio_correct", r.json("correct_content").getAsJsonArray());
        return JsonNull.INSTANCE;
    }

    /**
     * Students with their status (1 not handed in, 2 to correct, 3 corrected; handed in first) and one
     * student's subjective questions (student_id, default the first). Self-marking: the user alone.
     */
    private static JsonElement studentsStatus(Req r, boolean self) {
        JsonObject t = self ? task(r) : taught(r);
        List<JsonObject> qs = subjectiveOf(r.s, t);
        List<JsonObject> all = questionsOf(r.s, t);
        List<Integer> ids = self ? List.of(r.uid()) : ints(t.get("students"));
        List<JsonObject> students = new ArrayList<>();
        for (int sid : ids) {
            JsonObject sh = sheet(r.s, num(t, "id"), sid);
            int answered = 0;
            for (JsonObject q : qs) {
                answered += answer(sh, num(q, "id")) != null ? 1 : 0;
            }
            students.add(obj("student_id", sid, "student_name", name(r.s, sid),
                    "status", !submitted(sh) ? 1 : corrected(r.s, t, sh) ? 3 : 2, "submitted", answered, "total", qs.size()));
        }
        students.sort(Comparator.comparingInt(o -> num(o, "status") == 1 ? 1 : 0));
        int sid = r.num("student_id") > 0 ? r.num("student_id") : students.isEmpty() ? 0 : num(students.get(0), "student_id");
        JsonObject sh = sheet(r.s, num(t, "id"), sid);
        JsonArray questions = new JsonArray();
        for (JsonObject q : submitted(sh) ? qs : List.<JsonObject>of()) {
            questions.add(with(obj("qid", num(q, "id"), "qname", "第" + (indexOf(all, num(q, "id")) + 1) + "题",
                    "full_marks", fmt(full(q)), "student_id", sid), answerFields(q, answer(sh, num(q, "id")))));
        }
        return obj("students", arr(students), "questions", questions);
    }

    /** The class's students by score of the task (0 until handed in and corrected). */
    private static JsonElement scoreList(Req r) {
        JsonObject t = taught(r);
        JsonArray out = new JsonArray();
        for (int sid : ints(t.get("students"))) {
            JsonObject sh = sheet(r.s, num(t, "id"), sid);
            Double g = submitted(sh) && num(t, "ptidx") != 5 ? score(r.s, t, sh) : null;
            double pct = g == null ? 0 : g * 100 / total(r.s, t);
            out.add(obj("student_id", sid, "student_name", name(r.s, sid), "student_avatar", str(r.s.user(sid), "avatar"),
                    "score", g == null ? 0 : g, "is_submitted", submitted(sh),
                    "score_level", g == null ? (submitted(sh) ? "待批改" : "未提交") : pct >= 90 ? "优秀" : pct >= 75 ? "良好" : pct >= 60 ? "及格" : "不及格"));
        }
        return out;
    }

    // ---- the student's paper ----

    private static JsonObject paperOf(Req r, JsonObject t) {
        if (num(t, "ptidx") == 5) {
            throw new Fail("拓展作业没有试卷");
        }
        return r.s.row("papers", "id", num(t, "paper_id"));
    }

    /**
     * The task's paper with the user's answers: open for answering (task_status 0) until handed in,
     * then locked (1) with scores and answers shown.
     */
    private static JsonElement taskPaper(Req r) {
        JsonObject t = task(r);
        JsonObject sh = sheet(r.s, num(t, "id"), r.uid());
        boolean done = submitted(sh);
        JsonObject paper = Papers.paper(r.s, paperOf(r, t), sh == null ? null : sh.getAsJsonObject("answers"), done);
        paper.addProperty("task_status", done || bool(t, "cancelled") ? 1 : 0);
        paper.addProperty("sec_used", num(sh, "duration"));
        return paper;
    }

    /** A handed-in student's paper, for the teacher. */
    private static JsonElement studentPaper(Req r) {
        JsonObject t = taught(r);
        JsonObject sh = sheet(r.s, num(t, "id"), r.num("student_id"));
        if (!submitted(sh)) {
            throw new Fail("该学生未提交作业");
        }
        JsonObject paper = Papers.paper(r.s, paperOf(r, t), sh.getAsJsonObject("answers"), true);
        paper.addProperty("task_status", 1);
        return paper;
    }

    /** Saves (is_done false) or hands in the student's answers; a handed-in paper is not taken again. */
    private static JsonElement submitOnline(Req r) {
        JsonObject t = task(r);
        paperOf(r, t);
        if (submitted(sheet(r.s, num(t, "id"), r.uid()))) {
            throw new Fail("作业已提交");
        }
        JsonObject answers = Papers.answers(r.s, r.json("answers_json"), r.json("img_json"), r.json("audio_json"));
        JsonObject sh = Boolean.parseBoolean(r.str("is_done")) ? handIn(r, t) : sheetFor(r.s, t, r.uid());
        sh.add("answers", answers);
        sh.addProperty("duration", r.num("duration"));
        return JsonNull.INSTANCE;
    }

    // ---- extension tasks (ptidx 5) ----

    private static JsonObject requirement(Req r, JsonObject t) {
        JsonObject e = r.s.row("expands", "id", num(t, "paper_id"));
        return obj("text", str(e, "text"), "files", e.get("files"));
    }

    private static JsonElement expandAnswer(JsonObject sheet) {
        return obj("text", str(sheet, "text"), "files", sheet != null && sheet.has("files") ? sheet.get("files") : arr(),
                "score_got", str(sheet, "score_got"));
    }

    /** The students who handed in, score steps and the task's requirement. */
    private static JsonElement expandCorrect(Req r) {
        JsonObject t = taught(r);
        JsonArray students = new JsonArray();
        for (JsonObject sh : handedIn(r.s, t)) {
            students.add(studentEntry(r.s, num(sh, "student_id"), true, corrected(r.s, t, sh)));
        }
        return obj("question_id", -1, "students", students, "requirement", requirement(r, t),
                "score_setting", scoreSteps(List.of("优秀", "良好", "合格", "欠佳")));
    }

    private static JsonElement setExpandScore(Req r) {
        JsonObject sh = sheet(r.s, num(taught(r), "id"), r.num("student_id"));
        if (!submitted(sh)) {
            throw new Fail("该学生未提交作业");
        }
        sh.addProperty("score_got", r.str("score_got"));
        return JsonNull.INSTANCE;
    }

    /** The requirement, the student's own answer and the upload limits. */
    private static JsonElement expandContent(Req r) {
        JsonObject t = task(r);
        JsonObject sh = sheet(r.s, num(t, "id"), r.uid());
        return obj("requirement", requirement(r, t), "user_answer", sh == null ? JsonNull.INSTANCE : expandAnswer(sh),
                "limit", obj("upload_files_max_size_Bytes", 50L << 20, "upload_files_max_size_String", "50M",
                        "upload_files_max_count", 6));
    }

    private static JsonObject handIn(Req r, JsonObject t) {
        if (bool(t, "cancelled")) {
            throw new Fail("作业已取消");
        }
        JsonObject sh = sheetFor(r.s, t, r.uid());
        sh.addProperty("submitted", true);
        sh.addProperty("date", LocalDateTime.now().format(ApiServer.TIME));
        return sh;
    }

    /** Hands in the student's text and files; a new answer waits for a new score. */
    private static JsonElement setExpandContent(Req r) {
        JsonObject sh = handIn(r, task(r));
        sh.addProperty("text", r.str("text"));
        sh.add("files", r.json("file_json").isJsonArray() ? Papers.files(r.json("file_json").getAsJsonArray()) : arr());
        sh.remove("score_got");
        return JsonNull.INSTANCE;
    }

    /**
     * Answer-sheet photos (img_json [{page_index, url}]): handed in as the pages of every subjective answer.
     * With is_preview true nothing is kept; either way the paper is answered with those pages.
     */
    private static JsonElement submitPhotos(Req r) {
        JsonObject t = task(r);
        if (submitted(sheet(r.s, num(t, "id"), r.uid()))) {
            throw new Fail("作业已提交");
        }
        JsonArray urls = new JsonArray();
        r.json("img_json").getAsJsonArray().forEach(e -> urls.add(str(e.getAsJsonObject(), "url")));
        JsonObject sh = Boolean.parseBoolean(r.str("is_preview")) ? new JsonObject() : handIn(r, t);
        sh.add("pages", urls);
        if (!sh.has("answers")) {
            sh.add("answers", new JsonObject());
        }
        for (JsonObject q : subjectiveOf(r.s, t)) {
            JsonObject pages = new JsonObject();
            JsonArray images = new JsonArray();
            urls.forEach(u -> images.add(obj("answer_bg", u, "correct_fg", "")));
            pages.add("image_paths", images);
            sh.getAsJsonObject("answers").add(String.valueOf(num(q, "id")), pages);
        }
        return Papers.paper(r.s, r.s.row("papers", "id", num(t, "paper_id")), sh.getAsJsonObject("answers"));
    }
}
