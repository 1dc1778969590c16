/*
 * Static helpers that turn paper, question and filter data into display text and request JSON.
 * Span builders append pieces to a SpannableStringBuilder, note the offset where each piece ends,
 * and then attach color or absolute-size spans over those ranges. The filter serializers walk
 * groups of selectable items and write each group's selected item name under the group's key into
 * a Gson JsonObject. Some serializers also add unit, id, text or file fields. Other methods build
 * question numbers, image file names, score and percent strings, and icon choices from file
 * extensions; the class keeps no fields, so calls do not affect each other.
 */
package com.talverio.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talverio.R;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonSeniorPaperCreateParam;
import com.talverio.bean.JsonStudentFilter;
import com.talverio.bean.JsonStudentWrFilter;
import com.talverio.bean.JsonSubmitExpend;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.JsonUpdateCandidate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TextFormatUtils {


    /**
     * Shows a zero-based index as one-based: index 2 with total 10 gives "3 / 10", where "3" takes
     * the current-question color, " / " takes the separator color, and the total keeps the view's
     * default color.
     */
    public static SpannableStringBuilder buildPageCounter(Context context, int currentIndex, int total) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(String.valueOf(currentIndex + 1));
        // inputLen marks the end of the number and sepLen the end of the separator; these two
        // offsets bound the two color spans.
        int inputLen = spannable.length();
        spannable.append(" / ");
        int sepLen = spannable.length();
        spannable.append(String.valueOf(total));
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.question_title_current)), 0, inputLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.question_title_sep_line)), inputLen, sepLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The numerator is the value PaperUtils.findTagIdx returns for the tag, plus one, and the
     * denominator is currentNumber as given. A null or empty question list returns an empty
     * builder rather than a partial counter.
     */
    public static SpannableStringBuilder buildQuestionCounter(Context context, int snTagType, int snTag, List<BeanPaper.Question> questions, int currentNumber) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        if (questions != null && !questions.isEmpty()) {
            spannable.append(String.valueOf(PaperUtils.findTagIdx(snTagType, snTag, questions) + 1));
            int inputLen = spannable.length();
            spannable.append(" / ");
            int sepLen = spannable.length();
            spannable.append(String.valueOf(currentNumber));
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.question_title_current)), 0, inputLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.question_title_sep_line)), inputLen, sepLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Concatenates the prefix format and the name with no separator, skipping whichever is null or
     * empty; if both are missing the result is an empty string.
     */
    public static String buildItemTitle(BeanPaper.Items2 items2) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(items2.getName_prefix_format()))
            sb.append(items2.getName_prefix_format());
        if (!TextUtils.isEmpty(items2.getName()))
            sb.append(items2.getName());
        return sb.toString();
    }

    /**
     * Returns the prefix format, or an empty string when it is null or empty, so the result is
     * never null.
     */
    public static String buildItemPrefix(BeanPaper.Items3 items3) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(items3.getName_prefix_format()))
            sb.append(items3.getName_prefix_format());
        return sb.toString();
    }

    /**
     * Joins with a dot only when both parts are non-empty: ("3", "1") gives "3.1" and ("3", "")
     * gives "3". An empty header returns suffix unchanged, which may itself be null.
     */
    public static String joinNumbering(String header, String suffix) {
        String combined = suffix;
        if (!TextUtils.isEmpty(header)) {
            if (TextUtils.isEmpty(suffix)) {
                combined = header;
            } else {
                combined = header + "." + suffix;
            }
        }
        return combined;
    }

    /**
     * A question with a non-empty child list is numbered by its own stem prefix plus the first
     * child's, e.g. "5" and "1" give "5.1". A childless question yields just its own prefix.
     */
    public static String buildQuestionNumber(BeanPaper.Question question) {
        String suffix = "";
        if (question.getHas_children() && question.getChildren() != null && !question.getChildren().isEmpty()) {
            suffix = question.getChildren().get(0).getStem_prefix();
        }
        return joinNumbering(question.getStem_prefix(), suffix);
    }

    /**
     * The name layout is rid_qid_sno_sign_uuid.ext; a non-positive sno is replaced by the token
     * "dtk", and the random UUID keeps repeated calls with equal arguments from colliding. Only a
     * path ending in lowercase ".png" keeps png; anything else becomes jpg. For example, rid 7,
     * qid 12, sno 0, sign 1 and "a.PNG" give "7_12_dtk_1_<uuid>.jpg".
     */
    public static String buildImageFileName(int rid, int qid, int sno, int sign, String image_path) {
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(rid).append('_').append(qid);
        if (sno > 0) {
            nameBuilder.append('_').append(sno);
        } else {
            nameBuilder.append('_').append("dtk");
        }
        nameBuilder.append('_').append(sign);
        nameBuilder.append('_').append(UUID.randomUUID());
        if (image_path.endsWith(".png")) {
            nameBuilder.append('.').append("png");
        } else {
            nameBuilder.append('.').append("jpg");
        }

        return nameBuilder.toString();
    }

    /**
     * Places the generated name under dir; this only builds a File object and creates nothing on
     * disk.
     */
    public static File buildImageFile(File dir, int rid, int qid, int sno, int sign, String image_path) {
        String fileName = buildImageFileName(rid, qid, sno, sign, image_path);
        return new File(dir, fileName);
    }

    /**
     * Within each group, only the first selected item counts, and its name is stored under the
     * group's key; groups with no items or no selection add nothing. Groups that share a key
     * overwrite each other, so the later one wins. A null filter or an empty group list returns an
     * empty string, while groups with no selection produce "{}".
     */
    public static String toFilterJson(JsonTeacherFilter total) {
        String json = "";
        if (total != null && total.getGroup() != null && !total.getGroup().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getGroup()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        obj.addProperty(each.getKey_str(), item.getName());
                        break;
                    }
                }
            }
            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }


    /**
     * Same walk as toFilterJson, except that a selection in the group keyed "scope" is sent as an
     * empty string instead of the item's name, so the key still appears in the JSON.
     */
    public static String toScopeFilterJson(JsonTeacherFilter total) {
        String json = "";
        if (total != null && total.getGroup() != null && !total.getGroup().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getGroup()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        if ("scope".equals(each.getKey_str()))
                            obj.addProperty(each.getKey_str(), "");
                        else
                            obj.addProperty(each.getKey_str(), item.getName());
                        break;
                    }
                }
            }
            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }

    /**
     * Like toFilterJson, but also sends unitId as a number; with a null filter or no groups the
     * unit is dropped and an empty string comes back.
     */
    public static String toFilterJsonWithUnit(JsonTeacherFilter total, int unitId) {
        String json = "";
        if (total != null && total.getGroup() != null && !total.getGroup().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getGroup()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        obj.addProperty(each.getKey_str(), item.getName());
                        break;
                    }
                }
            }
            // Added after the group loop, so it replaces any group whose key is also "unit_id".
            obj.addProperty("unit_id", unitId);
            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }


    /**
     * This loop has no break, so every selected item in a group is written and the last one under
     * each key wins. For the group whose key equals target, the item's id is parsed to an int and
     * stored under idJsonKey instead of the name.
     */
    public static String toFilterJsonWithId(JsonTeacherFilter total, String target, String idJsonKey) {
        String json = "";
        if (total != null && total.getGroup() != null && !total.getGroup().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getGroup()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        if (target.equals(each.getKey_str())) {
                            int id = 0;
                            try {
                                // item.getId() is a string; any parse failure, including a null
                                // id, leaves id at 0, so id "abc" is sent as 0.
                                id = Integer.parseInt(item.getId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            obj.addProperty(idJsonKey, id);
                        } else {
                            obj.addProperty(each.getKey_str(), item.getName());
                        }
                    }
                }
            }
            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }

    /**
     * Same selection rule as toFilterJson, plus a units field. Gson builds units as a JSON array
     * from the list, e.g. [3, 8] gives "units":[3,8]. A null list leaves the field out, while an
     * empty list sends an empty array.
     */
    public static String toFilterJsonWithUnits(JsonTeacherFilter total, List<Integer> unit_ids) {
        String json = "";
        if (total != null && total.getGroup() != null && !total.getGroup().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getGroup()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        obj.addProperty(each.getKey_str(), item.getName());
                        break;
                    }
                }
            }

            if (unit_ids != null)
                obj.add("units", new Gson().toJsonTree(unit_ids));

            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }

    /**
     * The single space is always inserted and null or empty parts become blank: ("A", null) gives
     * "A " and (null, null) gives " ".
     */
    public static String joinWithSpace(String first, String second) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(first))
            first = "";
        sb.append(first);
        sb.append(" ");
        if (TextUtils.isEmpty(second))
            second = "";
        sb.append(second);
        return sb.toString();
    }

    /**
     * Produces a one-element JSON array; score is fixed at 1 and tsidx at 0, and only question_id
     * and sign come from the caller.
     */
    public static String buildUpdateCandidatesJson(int question_id, int sign) {
        List<JsonUpdateCandidate> candidates = new ArrayList<>();
        JsonUpdateCandidate candidate = new JsonUpdateCandidate();
        candidate.setQuestion_id(question_id);
        candidate.setScore(1);
        candidate.setSign(sign);
        candidate.setTsidx(0);
        candidates.add(candidate);
        return new Gson().toJson(candidates);
    }

    /**
     * Flattens the questions under the Items3 lists that PaperUtils.collectItems3 returns, keeping
     * that order. A question with a non-empty child list adds one entry per child id in place of
     * its own id; any other question adds its own id. Every entry gets score 1. If no entry
     * results (null paper, null list or only empty sections), an empty string is returned instead
     * of JSON with an empty question list.
     */
    public static String buildPaperCreateJson(BeanPaper paper, String paperName) {
        JsonSeniorPaperCreateParam param = new JsonSeniorPaperCreateParam();
        param.setName(paperName);
        param.setQuestions(new ArrayList<>());


        if (paper != null) {
            List<BeanPaper.Items3> subjects = PaperUtils.collectItems3(paper);
            List<BeanPaper.Question> questions = null;
            if (subjects != null) {
                questions = new ArrayList<>();
                for (BeanPaper.Items3 each : subjects) {
                    if (each != null && each.getItems() != null && !each.getItems().isEmpty())
                        questions.addAll(each.getItems());
                }
            }

            if (questions != null && !questions.isEmpty()) {
                for (BeanPaper.Question each : questions) {
                    if (each.getHas_children() && each.getChildren() != null && !each.getChildren().isEmpty()) {
                        for (BeanPaper.Children child : each.getChildren()) {
                            //child question
                            JsonSeniorPaperCreateParam.QuestionItem it = new JsonSeniorPaperCreateParam.QuestionItem();
                            it.setQuestion_id(child.getId());
                            it.setScore(1);
                            param.getQuestions().add(it);
                        }
                    } else {
                        //normal question
                        JsonSeniorPaperCreateParam.QuestionItem it = new JsonSeniorPaperCreateParam.QuestionItem();
                        it.setQuestion_id(each.getId());
                        it.setScore(1);
                        param.getQuestions().add(it);
                    }
                }
            }
        }

        String json = "";
        if (!param.getQuestions().isEmpty()) {
            json = new Gson().toJson(param);
        }
        return json;
    }


    /**
     * Rounds to two decimals, then drops a trailing ".00": 5.0 gives "5", while 5.5 stays "5.50".
     */
    public static String formatScore(float score) {
        String nstr = String.format("%.2f", score);
        if (!TextUtils.isEmpty(nstr)) {
            if (nstr.endsWith(".0"))
                nstr = nstr.substring(0, nstr.length() - 2);
            else if (nstr.endsWith(".00"))
                nstr = nstr.substring(0, nstr.length() - 3);
        }
        return nstr;
    }


    /**
     * Integer division truncates and the result is capped at 100: count 3 and total 8 give 300 / 8
     * = 37, shown as "37 %", and count 9 with total 8 gives "100 %".
     */
    public static String formatPercent(int count, int total) {
        long pert = (long) (count * 100) / total;
        if (pert > 100)
            pert = 100;
        return String.valueOf(pert) + " %";
    }

    /**
     * Falls back to opaque black, 0xff000000, whenever Color.parseColor throws, for example on an
     * unrecognized or malformed color string.
     */
    public static int parseColorOrDefault(String color) {
        int iColor = 0xff000000;
        try {
            iColor = Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iColor;
    }

    /**
     * The prefix sits on its own line; the formatted score on the next line gets both the given
     * color and the xsmall text size, while the prefix keeps the defaults. For example, ("Score",
     * 8.0f) renders "Score" and then a small colored "8".
     */
    public static SpannableStringBuilder buildScoreSpan(Context context, String prefix, float score, int color) {
        SpannableStringBuilder spann = new SpannableStringBuilder();
        spann.append(prefix).append('\n');
        int start = spann.length();
        spann.append(formatScore(score));
        spann.setSpan(new ForegroundColorSpan(color), start, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.text_size_xsmall)
        ), start, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Only the number is colored and set to the xlarge size; both spans end at the number's
     * length, so the two spaces and the label keep the view's defaults.
     */
    public static SpannableStringBuilder buildNumberLabelSpan(Context context, int number, String label, int color) {
        SpannableStringBuilder spann = new SpannableStringBuilder();
        spann.append("" + number);
        int start = spann.length();
        spann.append("  ").append(label);
        spann.setSpan(new ForegroundColorSpan(color), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.text_size_xlarge)
        ), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spann;
    }

    /**
     * Takes the first selected item's name from each group, puts a space before each one, and trim
     * removes the leading space: selections "Grade 1" and "Class 2" give "Grade 1 Class 2".
     * Missing data gives an empty string.
     */
    public static String joinStudentFilterNames(JsonStudentFilter filter) {
        String names = "";
        if (filter != null && filter.getStudentInfo() != null &&
                filter.getStudentInfo().getFilters() != null && !filter.getStudentInfo().getFilters().isEmpty()) {
            for (JsonTeacherFilter.Group each : filter.getStudentInfo().getFilters()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;

                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        names += (" " + item.getName());
                        break;
                    }
                }
            }
        }
        return names.trim();
    }

    /**
     * Same as joinStudentFilterNames, but only for groups whose key equals key1 or key2; names
     * follow the order of the groups in the filter, not the order of the keys.
     */
    public static String joinStudentFilterNamesByKeys(JsonStudentFilter filter, String key1, String key2) {
        String names = "";
        if (filter != null && filter.getStudentInfo() != null &&
                filter.getStudentInfo().getFilters() != null && !filter.getStudentInfo().getFilters().isEmpty()) {
            for (JsonTeacherFilter.Group each : filter.getStudentInfo().getFilters()) {
                if (! (key1.equals(each.getKey_str()) || key2.equals(each.getKey_str())))
                    continue;
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;

                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        names += (" " + item.getName());
                        break;
                    }
                }
            }
        }
        return names.trim();
    }


    /**
     * prefix goes before every name, including the first, and trim strips only whitespace at the
     * ends: prefix "/" with "A" and "B" gives "/A/B", while prefix " " gives "A B".
     */
    public static String joinWrFilterNames(JsonStudentWrFilter filter, String prefix) {
        String names = "";
        if (filter != null && filter.getRet_map() != null && !filter.getRet_map().isEmpty()) {
            for (JsonTeacherFilter.Group each : filter.getRet_map()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;

                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        names += (prefix + item.getName());
                        break;
                    }
                }
            }
        }
        return names.trim();
    }

    /**
     * Unlike toFilterJson, this returns an empty string when no group has a selected item instead
     * of "{}"; haveSelect records whether any property was written.
     */
    public static String toWrFilterJson(JsonStudentWrFilter total) {
        String json = "";
        if (total != null && total.getRet_map() != null && !total.getRet_map().isEmpty()) {
            JsonObject obj = new JsonObject();
            boolean haveSelect = false;
            for (JsonTeacherFilter.Group each : total.getRet_map()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        obj.addProperty(each.getKey_str(), item.getName());
                        haveSelect = true;
                        break;
                    }
                }
            }
            if (obj != null && haveSelect) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }

    /**
     * Same rule as toFilterJson, applied to the studentInfo filter groups: one first-selected name
     * per group key, and an empty string when there are no groups.
     */
    public static String toStudentFilterJson(JsonStudentFilter total) {
        String json = "";
        if (total != null && total.getStudentInfo() != null &&
                total.getStudentInfo().getFilters() != null && !total.getStudentInfo().getFilters().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getStudentInfo().getFilters()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        obj.addProperty(each.getKey_str(), item.getName());
                        break;
                    }
                }
            }
            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }


    /**
     * Returns the first selected item's name in a group whose key equals id_. If several groups
     * share that key, a later group with a selection replaces the earlier result. No match gives
     * an empty string.
     */
    public static String findStudentFilterName(JsonStudentFilter total, String id_) {
        String name = "";
        if (total != null && total.getStudentInfo() != null &&
                total.getStudentInfo().getFilters() != null && !total.getStudentInfo().getFilters().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getStudentInfo().getFilters()) {
                if (id_.equals(each.getKey_str()) && each.getItems() != null && !each.getItems().isEmpty()) {
                    for (JsonTeacherFilter.Items item : each.getItems()) {
                        if (item.getSelected()) {
                            name = item.getName();
                            break;
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Same lookup as findStudentFilterName, run over the groups in ret_map.
     */
    public static String findWrFilterName(JsonStudentWrFilter total, String id_) {
        String name = "";
        if (total != null && total.getRet_map() != null && !total.getRet_map().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getRet_map()) {
                if (id_.equals(each.getKey_str()) && each.getItems() != null && !each.getItems().isEmpty()) {
                    for (JsonTeacherFilter.Items item : each.getItems()) {
                        if (item.getSelected()) {
                            name = item.getName();
                            break;
                        }
                    }
                }
            }
        }
        return name;
    }


    /**
     * The count, padded with a space on each side, is the only styled range: label "Total", count
     * 5 and prefix "items" give "Total 5 items", with " 5 " colored and sized to sizeAbsolute
     * pixels.
     */
    public static SpannableStringBuilder buildLabelSpan(String label, String prefix, int count, int color, int sizeAbsolute) {
        SpannableStringBuilder spann = new SpannableStringBuilder(label);
        int start = spann.length();
        spann.append("" + " " + count + " ");
        int end = spann.length();
        spann.append(prefix);
        spann.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(sizeAbsolute), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Same layout as buildLabelSpan with text in the middle: prefix, then " midLabel " colored and
     * sized, then suffix unstyled.
     */
    public static SpannableStringBuilder buildLabelSpanWithText(String prefix, String suffix, String midLabel, int color, int sizeAbsolute) {
        SpannableStringBuilder spann = new SpannableStringBuilder(prefix);
        int start = spann.length();
        spann.append("" + " " + midLabel + " ");
        int end = spann.length();
        spann.append(suffix);
        spann.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(sizeAbsolute), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Only part is reduced to the xsmall dimension; prefix keeps the default size.
     */
    public static SpannableStringBuilder buildSmallSizeSpan(Context context, String prefix, String part, int color) {
        SpannableStringBuilder spann = new SpannableStringBuilder(prefix);
        int start = spann.length();
        spann.append(part);
        spann.setSpan(new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.text_size_xsmall)
        ), start, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Color and size go to different pieces: prefix gets the color and part gets absoluteSize in
     * pixels, so neither piece gets both.
     */
    public static SpannableStringBuilder buildColoredSpan(String prefix, String part, int color, int absoluteSize) {
        SpannableStringBuilder spann = new SpannableStringBuilder(prefix);
        int start = spann.length();
        spann.append(part);
        spann.setSpan(new ForegroundColorSpan(color), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(absoluteSize), start, spann.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spann;
    }

    /**
     * Builds the submission body: selected names per group as in toFilterJson, then unit_id and
     * text, then a files array from expends when expends is non-null. These fields are added after
     * the group loop, so they replace any group that uses the same keys. A null filter or an empty
     * group list yields an empty string even when text or files are supplied.
     */
    public static String toSubmitJson(JsonTeacherFilter total, int unitId, String previewPoints, String text, List<JsonSubmitExpend.JsonExpend> expends) {
        String json = "";
        if (total != null && total.getGroup() != null && !total.getGroup().isEmpty()) {
            JsonObject obj = new JsonObject();
            for (JsonTeacherFilter.Group each : total.getGroup()) {
                if (each.getItems() == null || each.getItems().isEmpty())
                    continue;
                for (JsonTeacherFilter.Items item : each.getItems()) {
                    if (item.getSelected()) {
                        obj.addProperty(each.getKey_str(), item.getName());
                        break;
                    }
                }
            }
            obj.addProperty("unit_id", unitId);
            obj.addProperty("text", text);

            if (expends != null) {
                obj.add("files", new Gson().toJsonTree(expends));
            }
            if (obj != null) {
                json = new Gson().toJson(obj);
            }
        }
        return json;
    }


    /**
     * Matching is exact and case-sensitive on an extension given without the dot, so "png" maps to
     * the picture icon, while "PNG" or ".png" fall back to the generic file icon. Null, empty and
     * unlisted extensions also get the generic icon.
     */
    public static int getFileIconRes(String ext) {
        int resId = R.drawable.otherfilesicon;
        if (!TextUtils.isEmpty(ext)) {
            switch (ext) {
                case "png":
                    resId = R.drawable.otherpicturesicon;
                    break;
                case "gif":
                    resId = R.drawable.otherpicturesicon;
                    break;
                case "jpg":
                    resId = R.drawable.otherpicturesicon;
                    break;
                case "dcf":
                    resId = R.drawable.otherfilesicon;
                    break;
                case "zip":
                    resId = R.drawable.zipicon;
                    break;
                case "doc":
                    resId = R.drawable.wordicon;
                    break;
                case "docx":
                    resId = R.drawable.wordicon;
                    break;
                case "pdf":
                    resId = R.drawable.pdficon;
                    break;
                case "xls":
                    resId = R.drawable.xlsicon;
                    break;
                case "xlsx":
                    resId = R.drawable.xlsicon;
                    break;
                case "ppt":
                    resId = R.drawable.ppticon;
                    break;
                case "txt":
                    resId = R.drawable.txticon;
                    break;
                case "mp4":
                    resId = R.drawable.othervideoicon;
                    break;
                case "jpeg":
                    resId = R.drawable.otherpicturesicon;
                    break;
                case "wav":
                    resId = R.drawable.audioicon;
                    break;
                case "wps":
                    resId = R.drawable.wordicon;
                    break;
                case "html":
                    resId = R.drawable.otherfilesicon;
                    break;
                case "rar":
                    resId = R.drawable.zipicon;
                    break;
                case "mpeg":
                    resId = R.drawable.othervideoicon;
                    break;
                case "mp3":
                    resId = R.drawable.audioicon;
                    break;
                case "swf":
                    resId = R.drawable.othervideoicon;
                    break;
                case "rtf":
                    resId = R.drawable.otherfilesicon;
                    break;
                case "tar":
                    resId = R.drawable.zipicon;
                    break;
                case "gz":
                    resId = R.drawable.zipicon;
                    break;
                case "bmp":
                    resId = R.drawable.otherpicturesicon;
                    break;
                case "flv":
                    resId = R.drawable.othervideoicon;
                    break;
                case "mov":
                    resId = R.drawable.othervideoicon;
                    break;
                case "wma":
                    resId = R.drawable.audioicon;
                    break;
                case "xml":
                    resId = R.drawable.otherfilesicon;
                    break;
                case "7z":
                    resId = R.drawable.zipicon;
                    break;
                case "wmv":
                    resId = R.drawable.othervideoicon;
                    break;
                case "zar":
                    resId = R.drawable.zipicon;
                    break;
                case "pps":
                    resId = R.drawable.otherfilesicon;
                    break;
                case "pptx":
                    resId = R.drawable.ppticon;
                    break;
            }
        }

        return resId;
    }

    /**
     * The layout is prefix, space, sub, space, mid; only the digits of sub are colored and sized
     * to autofit_text_size_large, not the spaces around them. For example, ("Size", "MB", 12)
     * gives "Size 12 MB" with "12" highlighted.
     */
    public static SpannableStringBuilder buildFileSizeSpan(Context context, String prefix, String mid, int sub, int color) {
        String part1 = prefix + " ";
        SpannableStringBuilder spann = new SpannableStringBuilder(part1);
        int start = spann.length();
        spann.append(String.valueOf(sub));
        int end = spann.length();
        spann.append(" " + mid);
        spann.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.autofit_text_size_large)
        ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        return spann;
    }

    /**
     * start is zero-based and shown plus one. The larger size covers the prefix and the page
     * number together, while " / total" and suffix keep the default: ("P", 0, 5, "") gives "P1 /
     * 5" with "P1" enlarged.
     */
    public static SpannableStringBuilder buildPageSpan(Context context, String prefix, int start, int total, String suffix) {
        SpannableStringBuilder spann = new SpannableStringBuilder(prefix);
        spann.append(String.valueOf(start + 1));
        int sp1 = spann.length();
        spann.append(" / ");
        spann.append(String.valueOf(total)).append(suffix);
        spann.setSpan(new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.autofit_text_size_xnormal)
        ), 0, sp1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Enlarges sub and past to the xxlarge size, while prefix and " / now" stay at the default
     * size. Two separate span objects are needed because setting the same span instance a second
     * time only moves it to the new range.
     */
    public static SpannableStringBuilder buildDoubleLargeSpan(Context context, String sub, String prefix, int past, int now) {
        SpannableStringBuilder spann = new SpannableStringBuilder(sub);
        int sp1 = spann.length();
        spann.append(prefix);
        int sp2 = spann.length();
        spann.append(String.valueOf(past));
        int sp3 = spann.length();
        spann.append(" / ").append(String.valueOf(now));
        AbsoluteSizeSpan fh0 = new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.autofit_text_size_xxlarge)
        );
        AbsoluteSizeSpan fh1 = new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.autofit_text_size_xxlarge)
        );
        spann.setSpan(fh0, 0, sp1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(fh1, sp2, sp3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spann;
    }

    /**
     * Concatenates five string resources and colors only the second and the fourth. As in
     * buildDoubleLargeSpan, each colored range needs its own span instance.
     */
    public static SpannableStringBuilder buildMultiColorSpan(Context context, int stringResId0, int stringResId1,
                                                             int stringResId2, int stringResId3, int stringResId4,
                                                             int color) {
        SpannableStringBuilder spann = new SpannableStringBuilder();
        spann.append(context.getString(stringResId0));
        int sp1 = spann.length();
        spann.append(context.getString(stringResId1));
        int sp2 = spann.length();
        spann.append(context.getString(stringResId2));
        int sp3 = spann.length();
        spann.append(context.getString(stringResId3));
        int sp4 = spann.length();
        spann.append(context.getString(stringResId4));
        ForegroundColorSpan cs0 = new ForegroundColorSpan(color);
        ForegroundColorSpan cs1 = new ForegroundColorSpan(color);

        spann.setSpan(cs0, sp1, sp2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(cs1, sp3, sp4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }

    /**
     * Puts part between two string resources; only part gets the color and the xlarge size, and
     * the resource texts keep the defaults.
     */
    public static SpannableStringBuilder buildTwoPartSpan(Context context, int stringResId0, int stringResId1,
                                                          String part, int color) {
        SpannableStringBuilder spann = new SpannableStringBuilder();
        spann.append(context.getString(stringResId0));
        int sp1 = spann.length();
        spann.append(part);
        int sp2 = spann.length();
        spann.append(context.getString(stringResId1));
        ForegroundColorSpan cs = new ForegroundColorSpan(color);
        spann.setSpan(cs, sp1, sp2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new AbsoluteSizeSpan(
                context.getResources().getDimensionPixelSize(R.dimen.text_size_xlarge)
        ), sp1, sp2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spann;
    }


}
