/*
 * Part of the API stand-in (see ApiServer): the question bank and papers, the textbook filters and units,
 * building papers (quick, advanced, from wrong questions, candidates), server resources and publishing.
 * Papers are kept as sections of bank question ids and sent as the app's paper tree
 * (Items1 > Items2 > Items3 > Question).
 */
package com.talverio.stubs.api;

import static com.talverio.stubs.api.ApiServer.arr;
import static com.talverio.stubs.api.ApiServer.bool;
import static com.talverio.stubs.api.ApiServer.ints;
import static com.talverio.stubs.api.ApiServer.num;
import static com.talverio.stubs.api.ApiServer.obj;
import static com.talverio.stubs.api.ApiServer.page;
import static com.talverio.stubs.api.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.talverio.stubs.api.ApiServer.Fail;
import com.talverio.stubs.api.ApiServer.Req;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Papers {
    private static final String[] CN = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private Papers() {
    }

    static void register(ApiServer s) {
        s.on("GetZZNTeacherQuickPaperFilter", r -> filters(r.s.db.getAsJsonArray("filters"), r.params()));
        s.on("GetZZNTeacherResourcePaperFilter", r -> filters(r.s.db.getAsJsonArray("filters"), r.params()));
        s.on("GetZZNTeacherExpandTaskFilter", r -> filters(r.s.db.getAsJsonArray("filters"), r.params()));
        s.on("GetZZNTeacherResourcePaperFilterUnit", Papers::units);
        s.on("GetZZNTeacherQuickPaperFilterUnit", Papers::units);
        s.on("GetZZNTeacherExpandTaskFilterUnit", Papers::units);
        s.on("GetZZNTeacherResourcePaperFilterScopeWithLessonType", Papers::lessonScopes);
        s.on("GetZZNTeacherResourcePaperWithLessonType", Papers::resourcePapers);
        s.on("GetZZNTeacherQuickPaperFilterQuestionType", Papers::questionTypes);
        s.on("GetZZNTeacherSeniorPaperFilterQuestionType", Papers::questionTypes);
        s.on("CreateAndPreviewZZNTeacherQuickPaper", Papers::quickPaper);
        s.on("GetZZNTeacherCandidateQuestions", r -> byType(r.s, candidates(r)));
        s.on("UpdateZZNTeacherCandidateQuestions", Papers::updateCandidates);
        s.on("GetZZNTeacherSeniorPaperFrame22",
                r -> paper(r.s, obj("id", 0, "name", "", "sections", arr(obj("name", "", "qids", arr()))), null));
        s.on("GetZZNTeacherSeniorPaperQuestions22", Papers::bankQuestions);
        s.on("GetZZNTeacherConvertPaper2QuestionList22", Papers::paperQuestionList);
        s.on("CreateAndViewZZNTeacherSeniorPaper", Papers::createPaper);
        s.on("CreateZZNTeacherExpandTask2", Papers::createExpand);
        s.on("GetZZNTeacherClassStudentWithTaskTypeLessonType", Papers::publishInfo);
        s.on("SetZZNTeacherReleaseAssignment2", Papers::release);
        s.on("GetZZNTeacherAssignmentResourceTypes", Papers::resourceTypes);
        s.on("GetZZNTeacherAssignmentResourceList", Papers::resources);
        s.on("GetZZNTeacherWrongQuestionListFilter", Papers::wrongFilter);
        s.on("GetZZNTeacherWrongQuestionList22", Papers::wrongQuestions);
        s.on("GetZZNTeacherChangeQuestion", Papers::changeQuestion);
        s.on("GetZZNStudentTrainingHomepageFilter", Papers::trainingFilter);
        s.on("GetZZNStudentSyncTrainingFilter", Papers::trainingFilter);
        s.on("GetZZNStudentSyncTrainingFilterUnit", Papers::trainingUnits);
        s.on("CreateZZNStudentSyncTrainingPaper", Papers::trainingPaper);
        s.on("SubmitZZNStudentSyncTrainingPaper", Papers::submitTraining);
        s.on("GetZZNStudentWrongQuestionListFilter", r -> filters(studentGroups(r.s), r.params()));
        s.on("GetZZNStudentWrongQuestionList22", Papers::studentWrong);
    }

    // ---- the paper model ----

    static JsonObject bank(ApiServer s, int id) {
        return s.row("questions", "id", id);
    }

    /** The bank questions of a paper, in paper order. */
    static List<JsonObject> questions(ApiServer s, JsonObject paper) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement sec : paper.getAsJsonArray("sections")) {
            for (int id : ints(sec.getAsJsonObject().get("qids"))) {
                list.add(bank(s, id));
            }
        }
        return list;
    }

    static boolean objective(JsonObject q) {
        return bool(q, "is_objective");
    }

    static double full(JsonObject q) {
        return q.get("score").getAsDouble();
    }

    /** Whether an objective answer matches the key: the chosen options, or every blank. */
    static boolean right(JsonObject q, JsonObject ans) {
        if (q.has("options")) {
            List<Integer> keys = new ArrayList<>();
            for (JsonElement o : q.getAsJsonArray("options")) {
                if (bool(o.getAsJsonObject(), "is_correct")) {
                    keys.add(num(o.getAsJsonObject(), "id"));
                }
            }
            List<Integer> chosen = ints(ans.get("options"));
            return chosen.size() == keys.size() && chosen.containsAll(keys);
        }
        JsonArray blanks = q.getAsJsonArray("options_adv");
        JsonArray texts = ans.has("texts") ? ans.getAsJsonArray("texts") : new JsonArray();
        for (int i = 0; i < blanks.size(); i++) {
            JsonObject b = blanks.get(i).getAsJsonObject();
            String t = i < texts.size() ? texts.get(i).getAsString().trim() : "";
            if (!(bool(b, "is_answer_cs") ? t.equals(str(b, "answer_standard")) : t.equalsIgnoreCase(str(b, "answer_standard")))) {
                return false;
            }
        }
        return true;
    }

    /** Points got: objective ones are judged at once, subjective ones once corrected (else null). */
    static Double got(JsonObject q, JsonObject ans) {
        if (ans == null) {
            return 0.0;
        }
        if (objective(q)) {
            return right(q, ans) ? full(q) : 0.0;
        }
        return bool(ans, "has_corrected") ? Double.parseDouble(str(ans, "score_got")) : null;
    }

    static String fmt(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    static JsonObject question(JsonObject q, JsonObject ans, int index) {
        return question(q, ans, index, true);
    }

    /**
     * A bank question as the app's Question, numbered, with the student's answer merged in when given;
     * judged adds the score and right/wrong (a handed-in answer).
     */
    static JsonObject question(JsonObject q, JsonObject ans, int index, boolean judged) {
        JsonObject o = q.deepCopy();
        o.addProperty("stem_prefix", String.valueOf(index));
        o.addProperty("stem_prefix_format", index + ".");
        o.addProperty("tagIdx", index);
        o.addProperty("has_children", false);
        if (ans == null) {
            return o;
        }
        List<Integer> chosen = ints(ans.get("options"));
        if (o.has("options")) {
            for (JsonElement e : o.getAsJsonArray("options")) {
                e.getAsJsonObject().addProperty("is_selected", chosen.contains(num(e.getAsJsonObject(), "id")));
            }
        }
        if (o.has("options_adv")) {
            JsonArray texts = ans.has("texts") ? ans.getAsJsonArray("texts") : new JsonArray();
            JsonArray blanks = o.getAsJsonArray("options_adv");
            for (int i = 0; i < blanks.size(); i++) {
                JsonObject b = blanks.get(i).getAsJsonObject();
                String t = i < texts.size() ? texts.get(i).getAsString() : "";
                b.add("user_answered", obj("id", num(b, "id"), "answered_text", t,
                        "is_correct", t.trim().equalsIgnoreCase(str(b, "answer_standard"))));
            }
        }
        o.add("image_paths_adv", ans.has("image_paths") ? ans.get("image_paths").deepCopy() : new JsonArray());
        o.add("audios_answer", ans.has("audios") ? ans.get("audios") : new JsonArray());
        o.addProperty("has_answered", true);
        if (!judged) {
            return o;
        }
        Double g = got(q, ans);
        o.addProperty("score_got", g == null ? 0 : g);
        o.addProperty("has_correctted", g != null);
        o.addProperty("show_right_wrong", g != null);
        o.addProperty("show_score_got", g != null);
        o.addProperty("teacher_comment", str(ans, "teacher_comment"));
        o.add("teacher_correct_audio_list", ans.has("audio_correct") ? ans.get("audio_correct") : new JsonArray());
        return o;
    }

    /**
     * Answers as sent by the app (answers_json [{question_id, answers: [{optiontion_id, answer_value}]}],
     * img_json [{question_id, img_list}], audio_json [{question_id, audio_list}]) kept by question id.
     */
    static JsonObject answers(ApiServer s, JsonElement choices, JsonElement images, JsonElement audios) {
        JsonObject out = new JsonObject();
        for (JsonElement e : choices.isJsonArray() ? choices.getAsJsonArray() : new JsonArray()) {
            JsonObject q = bank(s, num(e.getAsJsonObject(), "question_id"));
            JsonObject ans = answerOf(out, num(q, "id"));
            JsonArray texts = new JsonArray();
            JsonArray options = new JsonArray();
            JsonArray blanks = q.has("options_adv") ? q.getAsJsonArray("options_adv") : new JsonArray();
            blanks.forEach(b -> texts.add(""));
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("answers")) {
                JsonObject item = a.getAsJsonObject();
                for (int i = 0; i < blanks.size(); i++) {
                    if (num(blanks.get(i).getAsJsonObject(), "id") == num(item, "optiontion_id")) {
                        texts.set(i, item.get("answer_value"));
                    }
                }
                if (q.has("options")) {
                    ApiServer.idList(str(item, "answer_value").isEmpty() ? String.valueOf(num(item, "optiontion_id"))
                            : str(item, "answer_value")).forEach(options::add);
                }
            }
            ans.add(q.has("options") ? "options" : "texts", q.has("options") ? options : texts);
        }
        for (JsonElement e : images.isJsonArray() ? images.getAsJsonArray() : new JsonArray()) {
            JsonArray pages = new JsonArray();
            e.getAsJsonObject().getAsJsonArray("img_list").forEach(u -> pages.add(obj("answer_bg", u, "correct_fg", "")));
            answerOf(out, num(bank(s, num(e.getAsJsonObject(), "question_id")), "id")).add("image_paths", pages);
        }
        for (JsonElement e : audios.isJsonArray() ? audios.getAsJsonArray() : new JsonArray()) {
            answerOf(out, num(bank(s, num(e.getAsJsonObject(), "question_id")), "id")).add("audios", e.getAsJsonObject().get("audio_list"));
        }
        return out;
    }

    private static JsonObject answerOf(JsonObject all, int qid) {
        if (!all.has(String.valueOf(qid))) {
            all.add(String.valueOf(qid), new JsonObject());
        }
        return all.getAsJsonObject(String.valueOf(qid));
    }

    static JsonObject group(int id, String prefix, String name, JsonArray items) {
        return obj("id", id, "name_prefix", "", "name_prefix_format", prefix, "name", name, "items", items);
    }

    static JsonObject paper(ApiServer s, JsonObject p, JsonObject answers) {
        return paper(s, p, answers, answers != null);
    }

    /** A paper as the app's BeanPaper, with a student's answers (by question id) merged in; judged adds scores. */
    static JsonObject paper(ApiServer s, JsonObject p, JsonObject answers, boolean judged) {
        int id = num(p, "id");
        JsonArray groups = new JsonArray();
        int n = 0;
        double total = 0;
        double score = 0;
        JsonArray sections = p.getAsJsonArray("sections");
        for (int i = 0; i < sections.size(); i++) {
            JsonObject sec = sections.get(i).getAsJsonObject();
            JsonArray qs = new JsonArray();
            for (int qid : ints(sec.get("qids"))) {
                JsonObject q = bank(s, qid);
                JsonObject ans = answers == null || !answers.has(String.valueOf(qid)) ? null : answers.getAsJsonObject(String.valueOf(qid));
                qs.add(question(q, ans, ++n, judged));
                total += full(q);
                Double g = judged ? got(q, ans) : null;
                score += g == null ? 0 : g;
            }
            groups.add(group(id * 100 + i, str(sec, "name").isEmpty() ? "" : CN[i % CN.length] + "、", str(sec, "name"), qs));
        }
        return obj("id", id, "name", str(p, "name"), "title", obj("id", id, "name", str(p, "name"), "type", ""),
                "explain", arr(), "name_prefix", "", "name_prefix_format", "",
                "items", arr(group(id, "", "", arr(group(id, "", "", groups)))),
                "score_total", total, "score_got", score, "show_answer", judged);
    }

    /** Questions grouped by question type, as Items3 groups; numbered in list order. */
    static JsonArray byType(ApiServer s, List<JsonObject> questions) {
        Map<Integer, JsonArray> groups = new LinkedHashMap<>();
        int n = 0;
        for (JsonObject q : questions) {
            JsonObject o = q.has("stem_prefix") ? q : question(q, null, n + 1);
            n++;
            groups.computeIfAbsent(num(q, "type"), k -> new JsonArray()).add(o);
        }
        JsonArray out = new JsonArray();
        groups.forEach((type, items) -> out.add(group(type, "", typeName(s, type), items)));
        return out;
    }

    static String typeName(ApiServer s, int type) {
        return str(s.row("question_types", "id", type), "name");
    }

    // ---- filters and units ----

    /** The filter groups with, in each, the item named in the request selected (else the first). */
    static JsonArray filters(JsonArray groups, JsonObject request) {
        JsonArray out = groups.deepCopy();
        for (JsonElement g : out) {
            String want = str(request, str(g.getAsJsonObject(), "key_str"));
            JsonArray items = g.getAsJsonObject().getAsJsonArray("items");
            boolean found = false;
            for (JsonElement i : items) {
                found |= str(i.getAsJsonObject(), "name").equals(want);
            }
            for (int k = 0; k < items.size(); k++) {
                JsonObject i = items.get(k).getAsJsonObject();
                i.addProperty("selected", found ? str(i, "name").equals(want) : k == 0);
            }
        }
        return out;
    }

    /** The selected item name of each group, by key. */
    static JsonObject chosen(JsonArray groups) {
        JsonObject o = new JsonObject();
        for (JsonElement g : groups) {
            for (JsonElement i : g.getAsJsonObject().getAsJsonArray("items")) {
                if (bool(i.getAsJsonObject(), "selected")) {
                    o.addProperty(str(g.getAsJsonObject(), "key_str"), str(i.getAsJsonObject(), "name"));
                }
            }
        }
        return o;
    }

    private static JsonElement units(Req r) {
        JsonObject want = chosen(filters(r.s.db.getAsJsonArray("filters"), r.params()));
        JsonArray units = new JsonArray();
        for (JsonObject u : r.s.rows("units")) {
            if (str(u, "subject").equals(str(want, "subject")) && str(u, "term").equals(str(want, "term"))) {
                JsonArray children = new JsonArray();
                for (JsonElement c : u.getAsJsonArray("children")) {
                    children.add(obj("id", num(c.getAsJsonObject(), "id"), "name", str(c.getAsJsonObject(), "name"), "selected", false));
                }
                units.add(obj("id", num(u, "id"), "name", str(u, "name"), "selected", false, "children", children));
            }
        }
        return obj("units", units);
    }

    static int parentUnit(ApiServer s, int unit) {
        for (JsonObject u : s.rows("units")) {
            for (JsonElement c : u.getAsJsonArray("children")) {
                if (num(c.getAsJsonObject(), "id") == unit) {
                    return num(u, "id");
                }
            }
        }
        return 0;
    }

    /** Whether a unit (chapter or lesson) lies in or holds one of the asked units; none asked matches all. */
    static boolean inUnits(ApiServer s, int unit, List<Integer> asked) {
        for (int u : asked) {
            if (u == unit || parentUnit(s, u) == unit || parentUnit(s, unit) == u) {
                return true;
            }
        }
        return asked.isEmpty();
    }

    static int subjectId(ApiServer s, String name) {
        for (JsonObject sub : s.rows("subjects")) {
            if (str(sub, "name").equals(name)) {
                return num(sub, "id");
            }
        }
        return 0;
    }

    static int subjectOfUnit(ApiServer s, int unit) {
        int chapter = parentUnit(s, unit) == 0 ? unit : parentUnit(s, unit);
        for (JsonObject u : s.rows("units")) {
            if (num(u, "id") == chapter) {
                return subjectId(s, str(u, "subject"));
            }
        }
        return 0;
    }

    // ---- resource papers ----

    /** Lesson types, each with its scopes and the number of papers of that type in the unit. */
    private static JsonElement lessonScopes(Req r) {
        List<Integer> unit = List.of(num(r.params(), "unit_id"));
        JsonArray groups = new JsonArray();
        List<JsonObject> types = r.s.rows("lesson_types");
        for (int i = 0; i < types.size(); i++) {
            String name = str(types.get(i), "name");
            long count = r.s.rows("papers").stream()
                    .filter(p -> name.equals(str(p, "lesson_type")) && inUnits(r.s, num(p, "unit"), unit)).count();
            JsonArray items = new JsonArray();
            for (JsonElement scope : types.get(i).getAsJsonArray("scopes")) {
                items.add(obj("name", scope.getAsString(), "selected", i == 0 && items.isEmpty()));
            }
            groups.add(obj("name", name, "selected", i == 0, "count", count, "items", items));
        }
        return groups;
    }

    private static JsonElement resourcePapers(Req r) {
        JsonObject p = r.params();
        List<Integer> units = ints(p.get("units"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject paper : r.s.rows("papers")) {
            if (paper.has("lesson_type") && inUnits(r.s, num(paper, "unit"), units)
                    && (str(p, "lesson_type").isEmpty() || str(p, "lesson_type").equals(str(paper, "lesson_type")))
                    && (str(p, "scope").isEmpty() || str(p, "scope").equals(str(paper, "scope")))) {
                list.add(obj("id", num(paper, "id"), "source_id", 1, "name", str(paper, "name"), "create_date",
                        str(paper, "create_date"), "num_used", num(paper, "num_used"), "num_browse", num(paper, "num_browse")));
            }
        }
        return page(r, list, "items");
    }

    /** A paper's questions by section, as Items3 groups; opening it counts as a browse. */
    private static JsonElement paperQuestionList(Req r) {
        JsonObject p = r.s.row("papers", "id", r.num("paper_id"));
        p.addProperty("num_browse", num(p, "num_browse") + 1);
        JsonObject tree = paper(r.s, p, null);
        return tree.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("items")
                .get(0).getAsJsonObject().getAsJsonArray("items");
    }

    // ---- question bank, quick and advanced papers ----

    /** Question types with the number of bank questions of each type in the asked units. */
    private static JsonElement questionTypes(Req r) {
        List<Integer> units = ints(r.params().get("units"));
        JsonArray children = new JsonArray();
        for (JsonObject t : r.s.rows("question_types")) {
            long count = r.s.rows("questions").stream()
                    .filter(q -> num(q, "type") == num(t, "id") && inUnits(r.s, num(q, "unit"), units)).count();
            children.add(obj("id", num(t, "id"), "name", str(t, "name"), "count", count, "select_count", 0));
        }
        return obj("types", arr(obj("children", children)));
    }

    /** Bank questions filtered by units, types and difficulty levels, one page as Items3 groups. */
    private static JsonElement bankQuestions(Req r) {
        JsonObject p = r.params();
        List<Integer> units = ints(p.get("units"));
        List<Integer> types = ints(p.get("types"));
        List<Integer> levels = ints(p.get("hard_levels"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : r.s.rows("questions")) {
            if (inUnits(r.s, num(q, "unit"), units) && (types.isEmpty() || types.contains(num(q, "type")))
                    && (levels.isEmpty() || levels.contains(num(q, "difficulty")))) {
                list.add(question(q, null, list.size() + 1));
            }
        }
        return grouped(r, list);
    }

    /** One page of question objects, the page's items grouped by type. */
    static JsonObject grouped(Req r, List<JsonObject> questions) {
        JsonObject pg = page(r, questions, "items");
        List<JsonObject> items = new ArrayList<>();
        pg.getAsJsonArray("items").forEach(e -> items.add(e.getAsJsonObject()));
        pg.add("items", byType(r.s, items));
        return pg;
    }

    /** Stores a new paper of the given question ids, one section per question type. */
    static JsonObject newPaper(ApiServer s, String name, List<Integer> qids) {
        Map<Integer, JsonArray> byType = new LinkedHashMap<>();
        for (int id : qids) {
            byType.computeIfAbsent(num(bank(s, id), "type"), k -> new JsonArray()).add(id);
        }
        if (byType.isEmpty()) {
            throw new Fail("没有可用的题目");
        }
        JsonArray sections = new JsonArray();
        byType.forEach((type, ids) -> sections.add(obj("name", typeName(s, type), "qids", ids)));
        JsonObject p = obj("id", s.nextId("papers", "id"), "name", name.isEmpty() ? "新试卷" : name,
                "subject_id", subjectOfUnit(s, num(bank(s, qids.get(0)), "unit")), "sections", sections);
        s.db.getAsJsonArray("papers").add(p);
        return p;
    }

    /** A quick paper: for each asked type, that many bank questions of the asked units. */
    private static JsonElement quickPaper(Req r) {
        JsonObject p = r.params();
        List<Integer> qids = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            List<Integer> units = ints(item.get("units"));
            r.s.rows("questions").stream()
                    .filter(q -> num(q, "type") == num(item, "type_id") && inUnits(r.s, num(q, "unit"), units))
                    .limit(num(item, "count")).forEach(q -> qids.add(num(q, "id")));
        }
        return arr(paper(r.s, newPaper(r.s, str(p, "name"), qids), null));
    }

    /** Swaps a question of a paper for another bank question of the same type and chapter. */
    private static JsonElement changeQuestion(Req r) {
        JsonObject p = r.s.row("papers", "id", r.num("paper_id"));
        JsonObject old = bank(r.s, r.num("question_id"));
        List<JsonObject> used = questions(r.s, p);
        int chapter = parentUnit(r.s, num(old, "unit")) == 0 ? num(old, "unit") : parentUnit(r.s, num(old, "unit"));
        for (JsonObject q : r.s.rows("questions")) {
            if (num(q, "type") == num(old, "type") && !used.contains(q) && inUnits(r.s, num(q, "unit"), List.of(chapter))) {
                for (JsonElement sec : p.getAsJsonArray("sections")) {
                    JsonArray ids = sec.getAsJsonObject().getAsJsonArray("qids");
                    for (int i = 0; i < ids.size(); i++) {
                        if (ids.get(i).getAsInt() == num(old, "id")) {
                            ids.set(i, new JsonPrimitive(num(q, "id")));
                        }
                    }
                }
                return question(q, null, used.indexOf(old) + 1);
            }
        }
        throw new Fail("没有可替换的题目");
    }

    private static JsonElement createPaper(Req r) {
        JsonObject p = r.params();
        List<Integer> qids = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("questions")) {
            qids.add(num(e.getAsJsonObject(), "question_id"));
        }
        return arr(paper(r.s, newPaper(r.s, str(p, "name"), qids), null));
    }

    /** The teacher's candidate questions (the picks of an advanced or wrong-question paper). */
    private static List<JsonObject> candidates(Req r) {
        JsonObject all = r.s.db.getAsJsonObject("candidates");
        if (!all.has(String.valueOf(r.uid()))) {
            all.add(String.valueOf(r.uid()), new JsonArray());
        }
        List<JsonObject> list = new ArrayList<>();
        for (int id : ints(all.get(String.valueOf(r.uid())))) {
            list.add(bank(r.s, id));
        }
        return list;
    }

    /** sign 1 adds a question, 0 removes it; question 0 with sign 0 clears them all. */
    private static JsonElement updateCandidates(Req r) {
        candidates(r);
        JsonArray ids = r.s.db.getAsJsonObject("candidates").getAsJsonArray(String.valueOf(r.uid()));
        for (JsonElement e : r.json("params_json").getAsJsonArray()) {
            int id = num(e.getAsJsonObject(), "question_id");
            JsonPrimitive v = new JsonPrimitive(id);
            if (id == 0 && num(e.getAsJsonObject(), "sign") == 0) {
                while (!ids.isEmpty()) {
                    ids.remove(0);
                }
            } else if (num(e.getAsJsonObject(), "sign") == 1) {
                bank(r.s, id);
                if (!ids.contains(v)) {
                    ids.add(v);
                }
            } else {
                ids.remove(v);
            }
        }
        return JsonNull.INSTANCE;
    }

    // ---- wrong questions ----

    private static JsonElement wrongFilter(Req r) {
        JsonArray items = arr(obj("id", "0", "name", "全部班级", "selected", true));
        for (JsonObject c : Tasks.classes(r)) {
            items.add(obj("id", String.valueOf(num(c, "class_id")), "name", str(c, "class_name"), "selected", false));
        }
        return arr(obj("key_str", "class", "show_text", "班级", "items", items));
    }

    /**
     * Questions answered wrongly in the given tasks' submitted sheets (optionally of one student), most
     * often wrong first, each with wrong_times and wrong_pect.
     */
    static List<JsonObject> wrong(ApiServer s, List<JsonObject> tasks, int studentId) {
        Map<Integer, int[]> counts = new LinkedHashMap<>();
        for (JsonObject t : tasks) {
            if (num(t, "ptidx") == 5 || bool(t, "cancelled")) {
                continue;
            }
            for (JsonObject q : Tasks.questionsOf(s, t)) {
                for (int sid : ints(t.get("students"))) {
                    JsonObject sheet = Tasks.sheet(s, num(t, "id"), sid);
                    if ((studentId == 0 || sid == studentId) && Tasks.submitted(sheet)) {
                        Double g = got(q, Tasks.answer(sheet, num(q, "id")));
                        int[] c = counts.computeIfAbsent(num(q, "id"), k -> new int[2]);
                        c[1]++;
                        c[0] += g != null && g < full(q) ? 1 : 0;
                    }
                }
            }
        }
        List<Integer> ids = new ArrayList<>(counts.keySet());
        ids.removeIf(id -> counts.get(id)[0] == 0);
        ids.sort(Comparator.comparingInt(id -> -counts.get(id)[0]));
        List<JsonObject> list = new ArrayList<>();
        for (int id : ids) {
            JsonObject o = question(bank(s, id), null, list.size() + 1);
            o.addProperty("wrong_times", counts.get(id)[0]);
            o.addProperty("wrong_pect", Math.round(counts.get(id)[0] * 100.0 / counts.get(id)[1]) + "%");
            list.add(o);
        }
        return list;
    }

    private static JsonElement wrongQuestions(Req r) {
        int classId = num(r.params(), "class_id");
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonObject c : Tasks.classes(r)) {
            if (classId == 0 || num(c, "class_id") == classId) {
                tasks.addAll(Tasks.tasksOf(r.s, num(c, "class_id")));
            }
        }
        return grouped(r, wrong(r.s, tasks, 0));
    }

    // ---- publishing ----

    private static JsonArray selectFirst(JsonArray items) {
        JsonArray out = items.deepCopy();
        for (int i = 0; i < out.size(); i++) {
            out.get(i).getAsJsonObject().addProperty("selected", i == 0);
            if (out.get(i).getAsJsonObject().has("answer_types")) {
                out.get(i).getAsJsonObject().add("answer_types", selectFirst(out.get(i).getAsJsonObject().getAsJsonArray("answer_types")));
            }
        }
        return out;
    }

    /** The task and correcting types to pick from, and the teacher's classes with their teams and students. */
    private static JsonElement publishInfo(Req r) {
        JsonArray classes = new JsonArray();
        for (JsonObject c : Tasks.classes(r)) {
            JsonArray teams = new JsonArray();
            int count = 0;
            for (JsonElement t : c.getAsJsonArray("teams")) {
                JsonArray students = new JsonArray();
                for (int sid : ints(t.getAsJsonObject().get("students"))) {
                    JsonObject u = r.s.user(sid);
                    students.add(obj("id", sid, "name", str(u, "realname"), "avatar", str(u, "avatar"), "is_selected", false));
                }
                count += students.size();
                teams.add(obj("id", num(t.getAsJsonObject(), "id"), "name", str(t.getAsJsonObject(), "name"),
                        "is_selected", false, "students", students));
            }
            classes.add(obj("id", num(c, "class_id"), "name", str(c, "class_name"), "is_selected", false,
                    "students_num", count, "teams", teams));
        }
        return obj("task_types", selectFirst(r.s.db.getAsJsonArray("task_types")),
                "correct_types", selectFirst(r.s.db.getAsJsonArray("correct_types")), "classes", classes);
    }

    /** An extension task's content (text and files), kept for publishing; answers its id. */
    private static JsonElement createExpand(Req r) {
        JsonObject p = r.params();
        int id = r.s.nextId("expands", "id");
        int unit = num(p, "unit_id");
        r.s.db.getAsJsonArray("expands").add(obj("id", id, "name", str(p, "name"),
                "subject_id", subjectId(r.s, str(p, "subject")) > 0 ? subjectId(r.s, str(p, "subject")) : subjectOfUnit(r.s, unit),
                "unit_id", unit, "text", str(p, "text"), "files", p.has("files") ? files(p.getAsJsonArray("files")) : arr()));
        return new JsonPrimitive(id);
    }

    /** Attachments as the app's file entries. */
    static JsonArray files(JsonArray in) {
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject f = e.getAsJsonObject();
            out.add(obj("id", num(f, "id"), "url", str(f, "url"), "name", str(f, "name"), "size", str(f, "size"),
                    "extend", str(f, "extend"), "md5", str(f, "md5")));
        }
        return out;
    }

    /** Publishes a paper (or extension task, ptidx 5) to the picked students: one task per class. */
    private static JsonElement release(Req r) {
        if (r.str("name").isEmpty()) {
            throw new Fail("请输入作业名称");
        }
        JsonElement picks = r.json("student_json");
        if (!picks.isJsonArray() || picks.getAsJsonArray().isEmpty()) {
            throw new Fail("请选择学生");
        }
        if (!ApiServer.time(r.str("begin_date")).isBefore(ApiServer.time(r.str("end_date")))) {
            throw new Fail("开始时间必须早于结束时间");
        }
        int ptidx = r.num("ptidx");
        JsonObject source = ptidx == 5 ? r.s.row("expands", "id", r.num("paper_id")) : r.s.row("papers", "id", r.num("paper_id"));
        JsonElement res = r.json("resource_json");
        JsonArray attach = res.isJsonObject() && res.getAsJsonObject().has("files") ? files(res.getAsJsonObject().getAsJsonArray("files")) : arr();
        Map<Integer, List<Integer>> byClass = new LinkedHashMap<>();
        for (JsonElement e : picks.getAsJsonArray()) {
            int classId = num(e.getAsJsonObject(), "class_id");
            Tasks.ownClass(r, classId);
            byClass.computeIfAbsent(classId, k -> new ArrayList<>()).addAll(ints(e.getAsJsonObject().get("student_ids")));
        }
        JsonArray ids = new JsonArray();
        byClass.forEach((classId, students) -> {
            int id = r.s.nextId("tasks", "id");
            r.s.db.getAsJsonArray("tasks").add(obj("id", id, "class_id", classId, "name", r.str("name"),
                    "paper_id", num(source, "id"), "ptidx", ptidx, "subject_id", num(source, "subject_id"),
                    "task_type", r.num("task_type") > 0 ? r.num("task_type") : 3,
                    "check_type", r.num("check_type") > 0 ? r.num("check_type") : 1,
                    "answer_type", r.num("answer_type") > 0 ? r.num("answer_type") : 1,
                    "begin", ApiServer.time(r.str("begin_date")).format(ApiServer.TIME),
                    "end", ApiServer.time(r.str("end_date")).format(ApiServer.TIME), "comment", r.str("comment"),
                    "students", arr(new ArrayList<>(students)), "files", attach));
            ids.add(id);
        });
        source.addProperty("num_used", num(source, "num_used") + 1);
        return ids;
    }

    // ---- server resources ----

    private static JsonElement resourceTypes(Req r) {
        List<String> types = new ArrayList<>();
        for (JsonObject res : r.s.rows("resources")) {
            if (!types.contains(str(res, "res_type"))) {
                types.add(str(res, "res_type"));
            }
        }
        return arr(types);
    }

    private static JsonElement resources(Req r) {
        JsonObject p = r.params();
        List<Integer> units = ints(p.get("units"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject res : r.s.rows("resources")) {
            if (inUnits(r.s, num(res, "unit"), units) && (str(p, "res_type").isEmpty() || str(p, "res_type").equals(str(res, "res_type")))) {
                list.add(obj("id", num(res, "id"), "name", str(res, "name"), "size", str(res, "size"), "hot", num(res, "hot"),
                        "star", str(res, "star"), "uri", str(res, "uri"), "extend", str(res, "extend")));
            }
        }
        return page(r, list, "items");
    }

    // ---- the student's wrong questions and training ----

    /** The period and subject groups of the filter, which the student screens use. */
    static JsonArray studentGroups(ApiServer s) {
        JsonArray groups = new JsonArray();
        for (JsonElement g : s.db.getAsJsonArray("filters")) {
            String key = str(g.getAsJsonObject(), "key_str");
            if (key.equals("period") || key.equals("subject")) {
                groups.add(g);
            }
        }
        return groups;
    }

    /** The student's wrong questions in the tasks of the chosen subject. */
    private static JsonElement studentWrong(Req r) {
        int subject = subjectId(r.s, str(chosen(filters(studentGroups(r.s), r.params())), "subject"));
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonObject t : r.s.rows("tasks")) {
            if (num(t, "subject_id") == subject && ints(t.get("students")).contains(r.uid())) {
                tasks.add(t);
            }
        }
        return grouped(r, wrong(r.s, tasks, r.uid()));
    }

    /** The training log of a student: one entry per handed-in training paper. */
    private static JsonArray log(ApiServer s, int uid) {
        JsonObject all = s.db.getAsJsonObject("training");
        if (!all.has(String.valueOf(uid))) {
            all.add(String.valueOf(uid), new JsonArray());
        }
        return all.getAsJsonArray(String.valueOf(uid));
    }

    private static int sum(JsonArray log, String key, int unit) {
        int n = 0;
        for (JsonElement e : log) {
            n += unit == 0 || num(e.getAsJsonObject(), "unit") == unit ? num(e.getAsJsonObject(), key) : 0;
        }
        return n;
    }

    /** The student's period and subject filter, with how many training questions were done today and in all. */
    private static JsonElement trainingFilter(Req r) {
        int today = 0;
        for (JsonElement e : log(r.s, r.uid())) {
            today += str(e.getAsJsonObject(), "date").equals(LocalDate.now().toString()) ? num(e.getAsJsonObject(), "count") : 0;
        }
        return obj("question_count_today", today, "question_count_all", sum(log(r.s, r.uid()), "count", 0),
                "filters", filters(studentGroups(r.s), r.params()));
    }

    /**
     * The chosen subject's units, each lesson with the questions trained (anum) and its level (1 more per
     * passed paper, at most 3); stars are passed papers, the ranking is by questions trained in the class.
     */
    private static JsonElement trainingUnits(Req r) {
        String subject = str(chosen(filters(studentGroups(r.s), r.params())), "subject");
        JsonArray log = log(r.s, r.uid());
        JsonArray items = new JsonArray();
        int lessons = 0;
        for (JsonObject u : r.s.rows("units")) {
            if (str(u, "subject").equals(subject)) {
                JsonArray children = new JsonArray();
                for (JsonElement c : u.getAsJsonArray("children")) {
                    int id = num(c.getAsJsonObject(), "id");
                    children.add(obj("id", id, "name", str(c.getAsJsonObject(), "name"), "anum", sum(log, "count", id),
                            "difficulty", Math.min(3, 1 + sum(log, "pass", id))));
                    lessons++;
                }
                items.add(obj("id", String.valueOf(num(u, "id")), "name", str(u, "name"), "children", children));
            }
        }
        int rank = 1;
        for (JsonObject c : r.s.rows("classes")) {
            for (JsonElement t : c.getAsJsonArray("teams")) {
                List<Integer> mates = ints(t.getAsJsonObject().get("students"));
                for (int sid : mates) {
                    rank += sid != r.uid() && sum(log(r.s, sid), "count", 0) > sum(log, "count", 0) ? 1 : 0;
                }
            }
        }
        return obj("question_count_all", sum(log, "count", 0), "star_count_got", sum(log, "pass", 0),
                "star_count_all", lessons * 3, "class_ranking", rank,
                "unit_info", obj("show_text", "单元", "key_str", "unit", "items", items));
    }

    /** A training paper: up to 5 objective questions of the lesson at or below the asked level. */
    private static JsonElement trainingPaper(Req r) {
        List<Integer> qids = new ArrayList<>();
        for (JsonObject q : r.s.rows("questions")) {
            if (objective(q) && num(q, "difficulty") <= Math.max(1, r.num("difficulty"))
                    && inUnits(r.s, num(q, "unit"), List.of(r.num("unit_id"))) && qids.size() < 5) {
                qids.add(num(q, "id"));
            }
        }
        if (qids.isEmpty()) {
            throw new Fail("该单元暂无练习题");
        }
        JsonObject p = newPaper(r.s, "同步练习", qids);
        p.addProperty("training_unit", r.num("unit_id"));
        p.addProperty("difficulty", r.num("difficulty"));
        return arr(paper(r.s, p, null));
    }

    /** Judges a handed-in training paper (passed at 60% right) and logs it. */
    private static JsonElement submitTraining(Req r) {
        JsonObject p = r.s.row("papers", "id", r.num("paper_id"));
        if (!p.has("training_unit")) {
            throw new Fail("不是练习试卷");
        }
        JsonObject answers = answers(r.s, r.json("answers_json"), JsonNull.INSTANCE, JsonNull.INSTANCE);
        List<JsonObject> qs = questions(r.s, p);
        int right = 0;
        for (JsonObject q : qs) {
            JsonObject ans = answers.has(String.valueOf(num(q, "id"))) ? answers.getAsJsonObject(String.valueOf(num(q, "id"))) : null;
            right += ans != null && right(q, ans) ? 1 : 0;
        }
        boolean pass = right * 100 >= qs.size() * 60;
        JsonArray log = log(r.s, r.uid());
        log.add(obj("date", LocalDate.now().toString(), "unit", num(p, "training_unit"), "paper_id", num(p, "id"),
                "count", qs.size(), "right", right, "pass", pass ? 1 : 0));
        return obj("paper_id", num(p, "id"), "paidx", log.size(), "has_pass", pass, "type_name", "同步练习",
                "difficulty", num(p, "difficulty"));
    }
}
