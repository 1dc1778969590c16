/*
 * Static helpers that grade, reset, render and package answers for a paper held as a BeanPaper
 * tree, where Items1 holds Items2, Items2 holds Items3, and each Items3 holds Question entries
 * that may carry Children. Question is a subtype of Children, so the per-answer helpers accept
 * either a standalone question or one child. Grading runs through isOptionsCorrect and
 * isAdvAnswerCorrect, and their results feed getGotScore, getAnswerIcon and the submit builders.
 * flattenQuestions turns the tree into the flat list that findTagIdx, findNextPosition and the
 * reset and score passes index into. Most methods change the bean objects in place rather than
 * copying them, and all of them share one static DecimalFormat.
 */
package com.talverio.util;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.bean.BeanAnswerSubmit;
import com.talverio.bean.BeanImageSubmit;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.BeanQuestionInfo;
import com.talverio.bean.JsonQuesAudio;
import com.talverio.bean.JsonStudentTaskInfoBrief;
import com.talverio.bean.JsonTeacherCorrectingInfo;
import com.talverio.html.HtmlImageGetter;
import com.talverio.widget.NonClickWebView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PaperUtils {

    /**
     * Pattern "#.##" keeps at most two fraction digits and drops trailing zeros, so 3.0 formats as
     * "3" and 2.50 as "2.5".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * A choice is correct only when the selection matches the key exactly: every correct option is
     * selected and no wrong option is selected. With key {A, C}, selecting {A} fails on C and {A,
     * B, C} fails on B. A null or empty list counts as wrong.
     */
    public static boolean isOptionsCorrect(List<BeanPaper.Options> options) {
        if (options == null || options.isEmpty()) {
            return false;
        }
        for (BeanPaper.Options option : options) {
            if (option.getIs_correct() && !option.getIs_selected()) {
                return false;
            }
            if (!option.getIs_correct() && option.getIs_selected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer is correct only if every blank passes isAdvAnswerCorrect. One failing blank makes
     * the whole answer wrong, and an empty or null list also counts as wrong.
     */
    public static boolean isAllAdvCorrect(List<BeanPaper.Options_adv> optionsAdv) {
        if (optionsAdv == null || optionsAdv.isEmpty()) {
            return false;
        }
        for (BeanPaper.Options_adv opt : optionsAdv) {
            if (!isAdvAnswerCorrect(opt)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The user's text is trimmed before it is compared, so trailing spaces never decide the
     * result. A blank with no standard answer at all is always graded wrong.
     */
    public static boolean isAdvAnswerCorrect(BeanPaper.Options_adv optionsAdv) {
        String standard = optionsAdv.getAnswer_standard();
        String answerText = AssignmentJsonUtil.getUserAnsweredText(optionsAdv);

        if (!TextUtils.isEmpty(answerText)) {
            answerText = answerText.trim();
        }

        // A non-empty answer_standard_list takes precedence, and the single answer_standard field
        // is then ignored. Any one entry in the list that matches is enough, and each entry
        // carries its own case-sensitivity flag.
        if (optionsAdv.getAnswer_standard_list() != null && !optionsAdv.getAnswer_standard_list().isEmpty()) {
            if (!matchesAnyStandard(answerText, optionsAdv.getAnswer_standard_list())) {
                return false;
            }
        } else if (!TextUtils.isEmpty(standard)) {
            if (!isAnswerMatch(optionsAdv.getIs_answer_cs(), standard, answerText)) {
                return false;
            }
        } else {
            // Reached when neither a standard list nor a single standard exists, so nothing can be
            // compared against.
            return false;
        }
        return true;
    }

    /**
     * Returns true on the first entry that matches. An empty list yields false.
     */
    private static boolean matchesAnyStandard(String answer,
                                              List<BeanPaper.Answer_standard_item> standardList) {
        for (BeanPaper.Answer_standard_item item : standardList) {
            if (isAnswerMatch(item.getIs_answer_cs(), item.getAnswer_standard(), answer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the single answer_standard field of each option. getGotScore uses this to
     * decide whether automatic grading of a fill-in answer applies at all.
     */
    public static boolean hasAnyStandardAnswer(List<BeanPaper.Options_adv> optionsAdv) {
        if (optionsAdv == null || optionsAdv.isEmpty()) {
            return false;
        }
        for (BeanPaper.Options_adv opt : optionsAdv) {
            if (!TextUtils.isEmpty(opt.getAnswer_standard())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In case-sensitive mode both strings must be exactly equal, punctuation included. Otherwise
     * both sides first pass through normalizePunctuation and are then compared ignoring case, so
     * "（A）" matches "(a)". A null answer never matches in either mode, because equals and
     * equalsIgnoreCase both return false for null.
     */
    private static boolean isAnswerMatch(boolean isCaseSensitive, String standard, String answer) {
        if (isCaseSensitive) {
            if (!standard.equals(answer)) {
                return false;
            }
        } else {
            String normalizedStandard = normalizePunctuation(standard);
            String normalizedAnswer = normalizePunctuation(answer);
            if (!normalizedStandard.equalsIgnoreCase(normalizedAnswer)) {
                return false;
            }
        }
        return true;
    }

    // Maps full-width punctuation to its ASCII counterpart.
    public static String normalizePunctuation(String value) {
        // Empty or null input is returned unchanged. The two arrays are paired by index, so an
        // entry added to one array must be added at the same position in the other.
        if (!TextUtils.isEmpty(value)) {
            String[] cnPunctuations = new String[]{"。", "？", "！", "；", "（", "）", "【", "】",
                    "「", "」", "“", "”", "，", "、", "－", "—", "＜", "＝", "＞"};
            String[] usPunctuations = new String[]{".", "?", "!", ";", "(", ")", "[", "]",
                    "{", "}", "\"", "\"", ",", "\\\\", "-", "-", "<", "=", ">"};

            // replaceAll treats its second argument as a replacement pattern, so the Java literal
            // "\\\\" (two backslashes) writes a single backslash for "、". A replacement that
            // contains "$" or a backslash would need the same escaping. The search strings are
            // full-width characters and carry no regex meaning.
            for (int i = 0; i < cnPunctuations.length; i++) {
                value = value.replaceAll(cnPunctuations[i], usPunctuations[i]);
            }
        }
        return value;
    }

    /**
     * Walks every Items1, Items2 and Items3 and returns the prefixed Items3 name of the first
     * group that holds a question with this id. It returns "" when the id is absent or the list is
     * empty.
     */
    public static String findGroupName(List<BeanPaper.Items1> items1List, int questionId) {
        if (items1List == null || items1List.isEmpty()) {
            return "";
        }
        for (BeanPaper.Items1 item1 : items1List) {
            if (item1 == null) continue;
            for (BeanPaper.Items2 item2 : item1.getItems()) {
                if (item2.getItems() == null || item2.getItems().isEmpty()) continue;
                for (BeanPaper.Items3 item3 : item2.getItems()) {
                    // The name is built before the question list is checked, and formatItemName
                    // builds it the same way.
                    String name = item3.getName_prefix_format() + item3.getName();
                    if (item3 == null || item3.getItems() == null || item3.getItems().isEmpty())
                        continue;
                    for (BeanPaper.Question question : item3.getItems()) {
                        if (question.getId() == questionId) {
                            return name;
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Concatenates the prefix and the name, for example "一、" plus "Reading" gives "一、Reading".
     */
    public static String formatItemName(BeanPaper.Items3 item3) {
        return item3.getName_prefix_format() + item3.getName();
    }

    /**
     * Returns the tag index of a position in the flat list, or 0 whenever the position is out of
     * range.
     */
    public static int findTagIdx(int questionIndex, int childrenIndex,
                                 List<BeanPaper.Question> flatQuestions) {
        int tagIdx = 0;
        int length = flatQuestions.size();
        if (questionIndex < 0 || questionIndex >= length || childrenIndex < 0) {
            return tagIdx;
        }
        BeanPaper.Question question = flatQuestions.get(questionIndex);
        if (question == null) {
            return tagIdx;
        }
        // A question without usable children has only position 0, so childrenIndex 1 on such a
        // question returns 0. For a question with three children, childrenIndex 2 returns the
        // third child's tag index and childrenIndex 3 returns 0.
        if (!question.getHas_children() || question.getChildren() == null ||
                question.getChildren().isEmpty()) {
            if (childrenIndex == 0) {
                tagIdx = question.getTagIdx();
            }
        } else if (childrenIndex >= 0 && childrenIndex < question.getChildren().size()) {
            BeanPaper.Children children = question.getChildren().get(childrenIndex);
            tagIdx = children != null ? children.getTagIdx() : 0;
        }
        return tagIdx;
    }

    /**
     * Returns null instead of throwing for a null question, missing children, or an index outside
     * 0 to size-1.
     */
    public static BeanPaper.Children getChildAt2(BeanPaper.Question question, int index) {
        if (question == null || question.getChildren() == null || question.getChildren().isEmpty() ||
                index < 0 || index >= question.getChildren().size()) {
            return null;
        }
        return question.getChildren().get(index);
    }

    /**
     * When a question with children has a valid children_idx, the type of the child currently
     * shown is returned. Otherwise the question's own type is used, so children_idx 5 on a
     * question with two children falls back to question.getType().
     */
    public static int getCurrentType(BeanPaper.Question question) {
        if (question.getHas_children() && question.getChildren() != null &&
                !question.getChildren().isEmpty()){
            int childrenIndex = question.getChildren_idx();
            if (childrenIndex >= 0 && childrenIndex < question.getChildren().size()) {
                BeanPaper.Children children = question.getChildren().get(childrenIndex);
                if (children != null) {
                    return children.getType();
                }
            }
        }
        return question.getType();
    }

    /**
     * Returns null only when collectItems3 finds no Items1 at all. A paper whose groups hold no
     * questions yields an empty list.
     */
    public static List<BeanPaper.Question> flattenQuestions(BeanPaper beanPaper) {
        List<BeanPaper.Question> list = null;
        List<BeanPaper.Items3> items3List = collectItems3(beanPaper);
        if (items3List == null) {
            return null;
        }
        list = new ArrayList<>();
        for (BeanPaper.Items3 item3 : items3List) {
            if (item3 == null || item3.getItems() == null || item3.getItems().isEmpty()) {
                continue;
            }

            String title3rd = formatItemName(item3);
            // Every question in the group receives the group's formatted name as its default
            // third-level title before it joins the list.
            CommonUtils.fillDefaultTitle3rd(item3.getItems(), title3rd);
            // addAll adds the same Question objects, not copies, so any change made through the
            // flat list also changes the paper tree.
            list.addAll(item3.getItems());
        }

        // Questions with children_type 2 are marked as having no children, so every later
        // has_children check treats them as standalone. This flag is written back into the shared
        // objects each time the list is flattened.
        if (list != null && !list.isEmpty()) {
            for (BeanPaper.Question question : list) {
                if (question.getChildren_type() == 2) {
                    question.setHas_children(false);
                }
            }
        }

        return list;
    }

    /**
     * Searches every Items3 question list for targetQuestion and puts it into that list at the
     * position where it was found.
     */
    public static BeanPaper.Question replaceQuestion(BeanPaper beanPaper, int sourceQuestionId,
                                                     BeanPaper.Question targetQuestion) {
        List<BeanPaper.Items1> items1List = beanPaper.getItems();
        BeanPaper.Question result = null;
        int oldId = targetQuestion.getId();
        // While indexOf runs, the target carries sourceQuestionId, so the lookup depends on how
        // Question defines equality. When an entry is found the old id is set back before the
        // entry is replaced.
        targetQuestion.setId(sourceQuestionId);

        if (items1List != null && !items1List.isEmpty()) {
            for (BeanPaper.Items1 item1 : items1List) {
                List<BeanPaper.Items2> items2List = item1.getItems();
                if (items2List == null || items2List.isEmpty()) continue;
                for (BeanPaper.Items2 item2 : items2List) {
                    List<BeanPaper.Items3> items3List = item2.getItems();
                    if (items3List == null || items3List.isEmpty()) continue;
                    for (BeanPaper.Items3 item3 : items3List) {
                        List<BeanPaper.Question> questionList = item3.getItems();
                        if (questionList == null || questionList.isEmpty()) continue;
                        int index = questionList.indexOf(targetQuestion);
                        if (index >= 0 && index < questionList.size()) {
                            targetQuestion.setId(oldId);
                            questionList.remove(index);
                            questionList.add(index, targetQuestion);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies the given data, through child.copy, into each child whose id equals childId. The
     * break ends the search only within the current question, so a matching child in another
     * question is also updated.
     */
    public static BeanPaper.Question updateChild(BeanPaper beanPaper, int childId,
                                                 BeanPaper.Children children) {
        List<BeanPaper.Items1> items1List = beanPaper.getItems();
        BeanPaper.Question result = null;

        if (items1List != null && !items1List.isEmpty()) {
            for (BeanPaper.Items1 item1 : items1List) {
                List<BeanPaper.Items2> items2List = item1.getItems();
                if (items2List == null || items2List.isEmpty()) continue;
                for (BeanPaper.Items2 item2 : items2List) {
                    List<BeanPaper.Items3> items3List = item2.getItems();
                    if (items3List == null || items3List.isEmpty()) continue;
                    for (BeanPaper.Items3 item3 : items3List) {
                        List<BeanPaper.Question> questionList = item3.getItems();
                        if (questionList == null || questionList.isEmpty()) continue;
                        for (BeanPaper.Question question : questionList) {
                            if (question.getHas_children() && question.getChildren() != null &&
                                    !question.getChildren().isEmpty()) {
                                int index = 0;
                                for (BeanPaper.Children child : question.getChildren()) {
                                    if (child.getId() == childId) {
                                        child.copy(children);
                                        break;
                                    }
                                    index++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The labeled break stops every nested loop at the first hit. Inside a question with children
     * only the child ids are compared. A standalone question is compared by its own id, which
     * works because Question is a Children.
     */
    public static BeanPaper.Children findChildById(BeanPaper beanPaper, int childId) {
        List<BeanPaper.Items1> items1List = beanPaper.getItems();
        BeanPaper.Children result = null;

        if (items1List != null && !items1List.isEmpty()) {
            label:
            for (BeanPaper.Items1 item1 : items1List) {
                List<BeanPaper.Items2> items2List = item1.getItems();
                if (items2List == null || items2List.isEmpty()) continue;
                for (BeanPaper.Items2 item2 : items2List) {
                    List<BeanPaper.Items3> items3List = item2.getItems();
                    if (items3List == null || items3List.isEmpty()) continue;
                    for (BeanPaper.Items3 item3 : items3List) {
                        List<BeanPaper.Question> questionList = item3.getItems();
                        if (questionList == null || questionList.isEmpty()) continue;
                        for (BeanPaper.Question question : questionList) {
                            if (question.getHas_children() && question.getChildren() != null &&
                                    !question.getChildren().isEmpty()) {
                                for (BeanPaper.Children child : question.getChildren()) {
                                    if (child.getId() == childId) {
                                        result = child;
                                        break label;
                                    }
                                }
                            } else if (question.getId() == childId){
                                result = question;
                                break label;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gathers every Items3 in tree order. It returns null when the paper or its Items1 list is
     * null or empty, and an empty list when groups exist but hold no Items3.
     */
    public static List<BeanPaper.Items3> collectItems3(BeanPaper beanPaper) {
        List<BeanPaper.Items3> list = null;
        if (beanPaper != null) {
            List<BeanPaper.Items1> items1List = beanPaper.getItems();
            if (items1List != null && !items1List.isEmpty()) {
                list = new ArrayList<>();
                for (BeanPaper.Items1 item1 : items1List) {
                    if (item1 == null) continue;
                    List<BeanPaper.Items2> items2List = item1.getItems();
                    if (items2List == null || items2List.isEmpty()) continue;
                    for (BeanPaper.Items2 item2 : items2List) {
                        if (item2 != null && item2.getItems() != null && !item2.getItems().isEmpty()) {
                            list.addAll(item2.getItems());
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Rewinds one answer according to its type. Options and fill-in text change in place, and
     * image or audio lists are cleared in place, so other holders of the same lists see the
     * change.
     */
    public static void resetAnswer(BeanPaper.Children children) {
        switch (children.getType()) {
            // For choice types, each option's selection is set to its is_correct flag, so the key
            // is selected rather than cleared.
            case 1:
            case 2:
                List<BeanPaper.Options> options = children.getOptions();
                if (options != null && !options.isEmpty()) {
                    for (BeanPaper.Options option : options) {
                        option.setIs_selected(option.getIs_correct());
                    }
                }
                break;
            // Clears the text but keeps each user_answered object, so the option keeps its slot.
            case 3:
            case 8:
                List<BeanPaper.Options_adv> optionsAdv2 = children.getOptions_adv();
                if (optionsAdv2 != null && !optionsAdv2.isEmpty()) {
                    for (BeanPaper.Options_adv option : optionsAdv2) {
                        if (option.getUser_answered() != null) {
                            option.getUser_answered().setAnswered_text("");
                        }
                    }
                }
                break;
            // Type 7 clears both the typed text and the attached image_paths, because it accepts
            // both kinds of answer.
            case 7:
                List<BeanPaper.Options_adv> optionsAdv = children.getOptions_adv();
                if (optionsAdv != null && !optionsAdv.isEmpty()) {
                    for (BeanPaper.Options_adv option : optionsAdv) {
                        if (option.getUser_answered() != null) {
                            option.getUser_answered().setAnswered_text("");
                        }
                    }
                }
                List<String> stemImages = children.getImage_paths();
                if (stemImages != null && !stemImages.isEmpty()) {
                    stemImages.clear();
                }
                break;
            case 9:
                if (children.getUser_audio_list() != null && !children.getUser_audio_list().isEmpty()) {
                    children.getUser_audio_list().clear();
                }
                break;
            // Any other type is answered with images only, so clearing image_paths resets it.
            // image_paths_adv is left untouched here.
            default:
                List<String> images = children.getImage_paths();
                if (images != null && !images.isEmpty()) {
                    images.clear();
                }
                break;
        }
    }

    /**
     * Checks the children list directly rather than has_children, so a question flagged without
     * children but still holding children has each child reset.
     */
    public static void resetQuestion(BeanPaper.Question question) {
        if (question.getChildren() != null && !question.getChildren().isEmpty()) {
            for (BeanPaper.Children child : question.getChildren()) {
                resetAnswer(child);
            }
        } else {
            resetAnswer(question);
        }
    }

    /**
     * Turns on score and right/wrong display for each leaf answer, meaning each child or each
     * childless question. Because it flattens the paper first, it also applies the children_type 2
     * change made by flattenQuestions.
     */
    public static void showScores(BeanPaper beanPaper) {
        List<BeanPaper.Question> questions = PaperUtils.flattenQuestions(beanPaper);
        if (questions == null || questions.isEmpty()) {
            return;
        }
        for (BeanPaper.Question question : questions) {
            if (question.getChildren() != null && !question.getChildren().isEmpty()) {
                for (BeanPaper.Children child : question.getChildren()) {
                    child.setShow_score_got(true);
                    child.setShow_right_wrong(true);
                }
            } else {
                question.setShow_score_got(true);
                question.setShow_right_wrong(true);
            }
        }
    }

    /**
     * Moves every question back to its first child.
     */
    public static void resetChildrenIdx(BeanPaper beanPaper) {
        List<BeanPaper.Question> questions = PaperUtils.flattenQuestions(beanPaper);
        if (questions == null || questions.isEmpty()) {
            return;
        }
        for (BeanPaper.Question question : questions) {
            question.setChildren_idx(0);
        }
    }

    /**
     * Follows has_children. A question that is flagged without children has its own lists cleared,
     * even if it still holds children.
     */
    private static void clearImagePaths(BeanPaper.Question question) {
        if (question.getHas_children() && question.getChildren() != null && !question.getChildren().isEmpty()) {
            for (BeanPaper.Children child : question.getChildren()) {
                if (child.getImage_paths() != null && !child.getImage_paths().isEmpty()) {
                    child.getImage_paths().clear();
                }
                if (child.getImage_paths_adv() != null && !child.getImage_paths_adv().isEmpty()) {
                    child.getImage_paths_adv().clear();
                }
            }
        } else {
            if (question.getImage_paths() != null && !question.getImage_paths().isEmpty()) {
                question.getImage_paths().clear();
            }
            if (question.getImage_paths_adv() != null && !question.getImage_paths_adv().isEmpty()) {
                question.getImage_paths_adv().clear();
            }
        }
    }

    /**
     * Copies the question through a Gson JSON round trip, then clears the copy's image lists, so
     * the copy keeps the answers but drops the images.
     */
    public static BeanPaper.Question deepCopyQuestion(BeanPaper.Question question) {
        String json = new Gson().toJson(question);
        BeanPaper.Question result = new Gson().fromJson(json, BeanPaper.Question.class);
        if (result != null) {
            clearImagePaths(result);
        } else {
            // If the round trip yields null, the original object is returned and its image lists
            // are kept.
            result = question;
        }
        return result;
    }

    /**
     * Parses the paper JSON, clears the image lists of every question, and serialises the result
     * again.
     */
    public static String clearPaperImages(String content) {
        BeanPaper paper = BeanPaper.parseBeanPaper(content);
        if (paper != null) {
            List<BeanPaper.Items1> items1List = paper.getItems();
            if (items1List != null && !items1List.isEmpty()) {
                for (BeanPaper.Items1 item1 : items1List) {
                    List<BeanPaper.Items2> items2List = item1.getItems();
                    if (items2List == null || items2List.isEmpty()) continue;
                    for (BeanPaper.Items2 item2 : items2List) {
                        List<BeanPaper.Items3> items3List = item2.getItems();
                        if (items3List == null || items3List.isEmpty()) continue;
                        for (BeanPaper.Items3 item3 : items3List) {
                            List<BeanPaper.Question> questionList = item3.getItems();
                            if (questionList == null || questionList.isEmpty()) continue;
                            for (BeanPaper.Question question : questionList) {
                                clearImagePaths(question);
                            }
                        }
                    }
                }
            }
        }
        // If parsing failed, paper is null, and Gson serialises null as the string "null".
        return new Gson().toJson(paper);
    }

    /**
     * -1 is the only id treated as invalid, so 0 and negative values other than -1 pass.
     */
    public static boolean isValidId(int id) {
        return id != -1;
    }

    /**
     * Joins the names of correct options with single spaces. With correct options A and C the
     * result is "A C", and the result is "" when none is correct.
     */
    public static String getCorrectOptionNames(BeanPaper.Children child) {
        StringBuilder stringBuilder = new StringBuilder();
        if (child.getOptions() != null && !child.getOptions().isEmpty()) {
            for (BeanPaper.Options option : child.getOptions()) {
                if (option.getIs_correct()) {
                    stringBuilder.append(option.getName()).append(' ');
                }
            }
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Built the same way from the selected options. Comparing it with getCorrectOptionNames shows
     * the student's choice beside the key.
     */
    public static String getSelectedOptionNames(BeanPaper.Children child) {
        StringBuilder stringBuilder = new StringBuilder();
        if (child.getOptions() != null && !child.getOptions().isEmpty()) {
            for (BeanPaper.Options option : child.getOptions()) {
                if (option.getIs_selected()) {
                    stringBuilder.append(option.getName()).append(' ');
                }
            }
        }
        return stringBuilder.toString().trim();
    }

    /**
     * The label comes from the option_adv_array resource when index is inside it. Otherwise it
     * falls back to the 1-based number, so index 7 with a 5-entry array gives "8".
     */
    public static String getOptionLabel(Context context, int index) {
        String result = "" + (index + 1);
        String[] strings = context.getResources().getStringArray(R.array.option_adv_array);
        if (strings != null && index >= 0 && index < strings.length) {
            result = strings[index];
        }
        return result;
    }

    /**
     * Builds HTML lines of the form label：value. Empty values are skipped and do not consume a
     * label, so ["x", "", "y"] gives the first label with x, then "<br/>", then the second label
     * with y.
     */
    public static String buildAnswerHtml(Context context, List<String> answers) {
        StringBuilder stringBuilder = new StringBuilder();
        if (answers != null && !answers.isEmpty()) {
            int index = 0;
            for (String value : answers) {
                if (!TextUtils.isEmpty(value)) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("<br/>");
                    }
                    stringBuilder.append(getOptionLabel(context, index)).append("：");
                    stringBuilder.append(value);
                    index++;
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Deletes every input element from the HTML. When at least one is found, the string is rebuilt
     * from the Jsoup document, which serialises a full html/head/body wrapper. Input without
     * inputs is returned exactly as given.
     */
    public static String removeInputTags(String html) {
        if (!TextUtils.isEmpty(html)) {
            Document document = Jsoup.parse(html, "");
            if (document != null) {
                Elements elements = document.getElementsByTag("input");
                if (elements != null && elements.size() > 0) {
                    // Removes from the last element to the first so each remaining index stays
                    // valid while elements are detached.
                    for (int i = elements.size() - 1; i >= 0; i--) {
                        elements.get(i).remove();
                    }
                    html = document.toString();
                }
            }
        }
        return html;
    }

    /**
     * 1.0 gives "1", 2.345 gives "2.35" under the format's default half-even rounding, and 0.5
     * gives "0.5".
     */
    public static String formatScore(double score) {
        return decimalFormat.format(score);
    }

    /**
     * Assembles the stem HTML in a fixed order: group title, stem tag, resource texts, prefixed
     * stem, stem images, then the score suffix. Each new part is separated by "<br/>" once
     * something precedes it.
     */
    public static String buildStemHtml(List<BeanPaper.Items1> items1List, BeanPaper.Children child,
                                       boolean teacher_mode, boolean showScore, String strScore) {
        StringBuilder stringBuilder = new StringBuilder();
        if (child != null) {
            if (child instanceof BeanPaper.Question) {
                BeanPaper.Question question = (BeanPaper.Question) child;
                // Only a Question has a group title. A set title3rd wins, otherwise the name is
                // looked up in the paper tree by id.
                if (!TextUtils.isEmpty(question.getTitle3rd())) {
                    stringBuilder.append(question.getTitle3rd());
                } else {
                    stringBuilder.append(PaperUtils.findGroupName(items1List, child.getId()));
                }
            }

            if (!TextUtils.isEmpty(child.getStem_tag())) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<br/>");
                }
                stringBuilder.append(child.getStem_tag());
            }

            // With a stem present, the resource texts come before the prefix and stem, and empty
            // resource texts are skipped. Without a stem, the prefix is followed by the resource
            // texts instead.
            if (!TextUtils.isEmpty(child.getStem())) {
                if (child.getStem_resource_adv() != null && !child.getStem_resource_adv().isEmpty()) {
                    for (BeanPaper.Stem_resource_adv stemResourceAdv : child.getStem_resource_adv()) {
                        if (TextUtils.isEmpty(stemResourceAdv.getText())) continue;
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("<br/>");
                        }
                        stringBuilder.append(stemResourceAdv.getText());
                    }
                }

                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<br/>");
                }
                if (!TextUtils.isEmpty(child.getStem_prefix_format())) {
                    stringBuilder.append(child.getStem_prefix_format()).append("&nbsp;&nbsp;&nbsp;&nbsp;");
                }
                stringBuilder.append(child.getStem());
            } else {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("<br/>");
                }
                if (!TextUtils.isEmpty(child.getStem_prefix_format())) {
                    stringBuilder.append(child.getStem_prefix_format()).append("&nbsp;&nbsp;&nbsp;&nbsp;");
                }
                if (child.getStem_resource_adv() != null && !child.getStem_resource_adv().isEmpty()) {
                    int index = 0;
                    for (BeanPaper.Stem_resource_adv stemResourceAdv : child.getStem_resource_adv()) {
                        if (TextUtils.isEmpty(stemResourceAdv.getText())) continue;
                        // index counts only non-empty texts, so no "<br/>" is placed between the
                        // prefix and the first resource text.
                        if (index > 0 && stringBuilder.length() > 0) {
                            stringBuilder.append("<br/>");
                        }
                        stringBuilder.append(stemResourceAdv.getText());
                        index++;
                    }
                }
            }

            // Stem image entries are appended as raw strings, so they must already be HTML (for
            // example img tags) to render.
            List<String> stemImages = child.getStem_img();
            if (stemImages != null && !stemImages.isEmpty()) {
                for (String imagePath : stemImages) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("<br/>");
                    }
                    stringBuilder.append(imagePath);
                }
            }

            // Students only see the score suffix. strScore is a format pattern receiving one
            // string, for example "（%s分）" with score 5.0 gives "（5分）". A question with children
            // gets no suffix, since its children show their own.
            if (!teacher_mode && showScore && !TextUtils.isEmpty(strScore)) {
                if (child instanceof BeanPaper.Question) {
                    BeanPaper.Question question = (BeanPaper.Question) child;
                    if (!question.getHas_children()) {
                        stringBuilder.append(String.format(strScore, formatScore(child.getScore())));
                    }
                } else {
                    stringBuilder.append(String.format(strScore, formatScore(child.getScore())));
                }
            }
        }
        return PaperUtils.removeInputTags(stringBuilder.toString());
    }

    /**
     * A teacher-graded answer always uses score_got. Otherwise choice types earn full marks only
     * on an exact match, and other types fall back to score_got.
     */
    public static double getGotScore(BeanPaper.Children child) {
        double score = 0;
        if (child != null) {
            if (child.getHas_correctted()) {
                score = child.getScore_got();
            } else {
                switch (child.getType()) {
                    case 1:
                    case 2:
                        if (PaperUtils.isOptionsCorrect(child.getOptions())) {
                            score = child.getScore();
                        }
                        break;
                    case 3:
                        // Type 3 earns full score only when every blank is correct.
                        if (PaperUtils.isAllAdvCorrect(child.getOptions_adv())) {
                            score = child.getScore();
                        }
                        // If no blank has a single answer_standard, this overrides the automatic
                        // result with score_got. Because hasAnyStandardAnswer ignores
                        // answer_standard_list, blanks with only a list also lead here.
                        if (!PaperUtils.hasAnyStandardAnswer(child.getOptions_adv())) {
                            score = child.getScore_got();
                        }
                        break;
                    case 7:
                        score = child.getScore_got();
                        break;
                    case 8:
                        score = child.getScore_got();
                        break;
                    case 9:
                        score = child.getScore_got();
                        break;
                    default:
                        score = child.getScore_got();
                        break;
                }
            }
        }
        return score;
    }

    /**
     * Renders HTML into a TextView, and images inside it are fetched through the given
     * ImageLoader.
     */
    public static void setHtmlText(TextView textView, String source, ImageLoader imageLoader) {
        HtmlImageGetter imageGetter = new HtmlImageGetter(textView, imageLoader);
        textView.setText(Html.fromHtml(source, imageGetter, null));
    }

    /**
     * Wraps the HTML with a viewport before loading it, so the page scales to the WebView width.
     * The MIME type names UTF-8 for non-ASCII stems.
     */
    public static void loadHtml(WebView webView, String html) {
        String newData = WebViewHelper.wrapWithViewport(html);
        webView.loadData(newData, "text/html; charset=UTF-8", null);
    }

    /**
     * Non-empty HTML shows the WebView and its label, and empty HTML hides both. The WebView found
     * by webViewId must be a NonClickWebView, or the cast throws.
     */
    public static void showHtmlBlock(Activity activity, String html, LinearLayout linearLayout,
                                     int textId, int answerLayoutId, int webViewId) {
        if (!TextUtils.isEmpty(html)) {
            NonClickWebView webView = (NonClickWebView) linearLayout.findViewById(webViewId);
            WebViewHelper.configureWebView(webView, activity);
            PaperUtils.loadHtml(webView, html);
            webView.setVisibility(View.VISIBLE);
            linearLayout.findViewById(textId).setVisibility(View.VISIBLE);
        } else {
            linearLayout.findViewById(webViewId).setVisibility(View.GONE);
            linearLayout.findViewById(textId).setVisibility(View.GONE);
        }
    }

    /**
     * Status 1 and status 5 lock the task, and every other status value allows editing.
     */
    public static boolean isTaskEditable(BeanPaper beanPaper) {
        int task_status = beanPaper.getTask_status();
        if (task_status == 1 || task_status == 5) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when nothing is selected, so callers treat null as unanswered.
     */
    public static BeanAnswerSubmit.AnswerItem buildSingleAnswer(BeanPaper.Children child) {
        BeanAnswerSubmit.AnswerItem item = new BeanAnswerSubmit.AnswerItem();
        boolean isCorrect = PaperUtils.isOptionsCorrect(child.getOptions());
        StringBuilder stringBuilder = new StringBuilder();
        boolean hasAnswered = false;
        // Type 2 sends every selected id with a trailing comma each, so ids 12 and 15 give
        // "12,15,".
        if (child.getType() == 2) {
            for (BeanPaper.Options option : child.getOptions()) {
                if (option.getIs_selected()) {
                    stringBuilder.append(option.getId()).append(',');
                    hasAnswered = true;
                }
            }
        } else {
            // Other types take only the first selected option, setting both optiontion_id and
            // answer_value to that id.
            for (BeanPaper.Options option : child.getOptions()) {
                if (option.getIs_selected()) {
                    item.setOptiontion_id(option.getId());
                    stringBuilder.append(option.getId());
                    hasAnswered = true;
                    break;
                }
            }
        }

        if (!hasAnswered) {
            item = null;
        } else {
            item.setAnswer_value(stringBuilder.toString());
            item.setIs_correct(isCorrect);
            item.setIs_cloze(false);
        }
        return item;
    }

    /**
     * Makes one item per blank with non-empty text. An empty list means no blank was filled, and
     * hasSubmittableAnswer relies on that.
     */
    public static ArrayList<BeanAnswerSubmit.AnswerItem> buildAdvAnswers(BeanPaper.Children child) {
        ArrayList<BeanAnswerSubmit.AnswerItem> list = new ArrayList<BeanAnswerSubmit.AnswerItem>();
        if (child.getOptions_adv() != null && !child.getOptions_adv().isEmpty()) {
            for (BeanPaper.Options_adv adv : child.getOptions_adv()) {
                String answer = AssignmentJsonUtil.getUserAnsweredText(adv);
                if (!TextUtils.isEmpty(answer)) {
                    BeanAnswerSubmit.AnswerItem item = new BeanAnswerSubmit.AnswerItem();
                    item.setOptiontion_id(adv.getId());
                    item.setIs_cloze(true);
                    item.setIs_image(false);
                    item.setIs_correct(isAdvAnswerCorrect(adv));
                    item.setAnswer_value(TextUtils.isEmpty(answer) ? "" : answer.trim());
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * For each answer image held as a local path, asks UploadManager for its remote address.
     * answer_bg_url is set only when that address is an http URL, and answer_bg itself is left
     * unchanged.
     */
    public static void loadAnswerBgUrls(BeanPaper.Children child) {
        if (child.getImage_paths_adv() != null && !child.getImage_paths_adv().isEmpty()) {
            for (BeanPaper.Image_paths_adv path : child.getImage_paths_adv()) {
                String bgImage = path.getAnswer_bg();
                if (!TextUtils.isEmpty(bgImage) && !AppUtils.isHttpUrl(bgImage)) {
                    String url = UploadManager.getInstance().getUrl(bgImage);
                    if (AppUtils.isHttpUrl(url)) {
                        path.answer_bg_url = url;
                    }
                }
            }
        }
    }

    /**
     * Always returns a new object, even with no recordings, and copies the user's recordings into
     * its audio list.
     */
    public static JsonQuesAudio buildAudioAnswer(BeanPaper.Children child) {
        JsonQuesAudio audio = new JsonQuesAudio();
        audio.setQuestion_id(child.getId());
        if (child.getUser_audio_list() != null && !child.getUser_audio_list().isEmpty()) {
            audio.getAudio_list().addAll(child.getUser_audio_list());
        }
        return audio;
    }

    /**
     * Sends one entry per image and returns null when the child has no image_paths_adv.
     */
    public static BeanImageSubmit.ImageItem buildImageAnswer(BeanPaper.Children child) {
        BeanImageSubmit.ImageItem item = new BeanImageSubmit.ImageItem();
        item.setQuestion_id(child.getId());
        if (child.getImage_paths_adv() != null && !child.getImage_paths_adv().isEmpty()) {
            for (BeanPaper.Image_paths_adv path : child.getImage_paths_adv()) {
                String bgImage = path.getAnswer_bg();
                // A local answer_bg is swapped for the uploaded answer_bg_url when that is an http
                // URL. Otherwise the local path is sent as is.
                if (!AppUtils.isHttpUrl(bgImage) && AppUtils.isHttpUrl(path.answer_bg_url)) {
                    bgImage = path.answer_bg_url;
                    LogUtil.logError("QuestionFunc", "use answer_bg_url replace answer_bg");
                }
                item.getImg_list().add(bgImage);
            }
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Decides per type whether any payload would be produced, by calling the same builders the
     * submit path uses, and returns true when at least one would.
     */
    public static boolean hasSubmittableAnswer(BeanPaper.Children child) {
        switch (child.getType()) {
            case 1:
            case 2: {
                BeanAnswerSubmit.AnswerItem item = PaperUtils.buildSingleAnswer(child);
                return item != null;
            }
            // Type 7 counts as answered if it has either typed text or at least one image entry.
            case 7: {
                ArrayList<BeanAnswerSubmit.AnswerItem> answerItems = PaperUtils.buildAdvAnswers(child);
                return (answerItems != null && !answerItems.isEmpty()) || PaperUtils.buildImageAnswer(child) != null;
            }
            case 9:
                return child.getUser_audio_list() != null && !child.getUser_audio_list().isEmpty();
            case 3: {
                ArrayList<BeanAnswerSubmit.AnswerItem> answerItems = PaperUtils.buildAdvAnswers(child);
                return answerItems != null && !answerItems.isEmpty();
            }
            case 8: {
                ArrayList<BeanAnswerSubmit.AnswerItem> answerItems = PaperUtils.buildAdvAnswers(child);
                return answerItems != null && !answerItems.isEmpty();
            }
            default: {
                BeanImageSubmit.ImageItem image = PaperUtils.buildImageAnswer(child);
                return image != null;
            }
        }
    }

    /**
     * One item per selected option, and is_correct reflects only whether that option is in the
     * key, not whether the whole selection matches.
     */
    public static ArrayList<BeanAnswerSubmit.AnswerItem> buildOptionAnswers(BeanPaper.Children child) {
        ArrayList<BeanAnswerSubmit.AnswerItem> list = new ArrayList<BeanAnswerSubmit.AnswerItem>();
        if (child.getOptions() != null && !child.getOptions().isEmpty()) {
            for (BeanPaper.Options option : child.getOptions()) {
                if (!option.getIs_selected()) continue;
                BeanAnswerSubmit.AnswerItem item = new BeanAnswerSubmit.AnswerItem();
                item.setOptiontion_id(option.getId());
                item.setIs_cloze(false);
                item.setIs_image(false);
                item.setIs_correct(option.getIs_correct() && option.getIs_selected());
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Unlike buildAdvAnswers, every blank produces an item, and empty answers are sent as "".
     */
    public static ArrayList<BeanAnswerSubmit.AnswerItem> buildAllAdvAnswers(BeanPaper.Children child) {
        ArrayList<BeanAnswerSubmit.AnswerItem> list = new ArrayList<BeanAnswerSubmit.AnswerItem>();
        if (child.getOptions_adv() != null && !child.getOptions_adv().isEmpty()) {
            for (BeanPaper.Options_adv adv : child.getOptions_adv()) {
                String answer = AssignmentJsonUtil.getUserAnsweredText(adv);
                BeanAnswerSubmit.AnswerItem item = new BeanAnswerSubmit.AnswerItem();
                item.setOptiontion_id(adv.getId());
                item.setIs_cloze(true);
                item.setIs_image(false);
                item.setIs_correct(isAdvAnswerCorrect(adv));
                item.setAnswer_value(TextUtils.isEmpty(answer) ? "" : answer.trim());
                list.add(item);
            }
        }
        return list;
    }

    private static boolean hasSelectedOption(List<BeanPaper.Options> options) {
        if (options != null && !options.isEmpty()) {
            for (BeanPaper.Options option : options) {
                if (option.getIs_selected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one image entry has a non-empty answer_bg.
     */
    private static boolean hasAnswerBg(BeanPaper.Children child) {
        if (child.getImage_paths_adv() != null && !child.getImage_paths_adv().isEmpty()) {
            for (BeanPaper.Image_paths_adv path : child.getImage_paths_adv()) {
                if (!TextUtils.isEmpty(path.getAnswer_bg())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasAnyAdvAnswer(List<BeanPaper.Options_adv> options) {
        if (options != null && !options.isEmpty()) {
            for (BeanPaper.Options_adv adv : options) {
                String answer = AssignmentJsonUtil.getUserAnsweredText(adv);
                if (!TextUtils.isEmpty(answer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike hasSubmittableAnswer, types 3 and 8 also count image entries as an answer. Other
     * types count only an image entry with a non-empty answer_bg.
     */
    public static boolean isChildAnswered(BeanPaper.Children child) {
        boolean hasAnswered = false;
        switch (child.getType()) {
            case 1:
            case 2: {
                hasAnswered = hasSelectedOption(child.getOptions());
                break;
            }
            case 7: {
                hasAnswered |= hasAnyAdvAnswer(child.getOptions_adv()) || hasAnswerBg(child);
                break;
            }
            case 9: {
                hasAnswered = child.getUser_audio_list() != null && !child.getUser_audio_list().isEmpty();
                break;
            }
            case 3: {
                hasAnswered = hasAnyAdvAnswer(child.getOptions_adv()) || hasAnswerBg(child);
                break;
            }
            case 8: {
                hasAnswered = hasAnyAdvAnswer(child.getOptions_adv()) || hasAnswerBg(child);
                break;
            }
            default: {
                hasAnswered = hasAnswerBg(child);
            }
        }
        return hasAnswered;
    }

    /**
     * Expects the view's parent to be a RelativeLayout and returns that parent's second child,
     * child index 1, as a TextView.
     */
    public static TextView getSiblingTextView(TextView imageView) {
        TextView textView = null;
        if (imageView != null) {
            RelativeLayout parentWidget = (RelativeLayout)imageView.getParent();
            if (parentWidget != null) {
                textView = (TextView) parentWidget.getChildAt(1);
            }
        }
        return textView;
    }

    /**
     * Cells are counted from the right of a row with at least five children, so idxToRight 0 gives
     * child 4 and idxToRight 2 gives child 2. The score text is child 0 of that cell.
     */
    public static TextView getScoreView(LinearLayout parentWidget, int idxToRight) {
        RelativeLayout relativeLayout = (RelativeLayout) parentWidget.getChildAt(4 - idxToRight);
        TextView answerScore = (TextView) relativeLayout.getChildAt(0);
        return answerScore;
    }

    /**
     * Uses the same cell as getScoreView, and the status text is child 1 of that cell.
     */
    public static TextView getStatusView(LinearLayout parentWidget, int idxToRight) {
        RelativeLayout relativeLayout = (RelativeLayout) parentWidget.getChildAt(4 - idxToRight);
        TextView answerScore = (TextView) relativeLayout.getChildAt(1);
        return answerScore;
    }

    /**
     * While editing or in teacher mode the answer is judged from the current data, and otherwise
     * the stored has_answered flag is used.
     */
    public static boolean isAnswerShown(BeanPaper.Children child, boolean isEdit, boolean teacherMode) {
        if (isEdit || teacherMode) {
            return hasSubmittableAnswer(child);
        }
        return child.getHas_answered();
    }

    /**
     * While editing or in teacher mode right/wrong follows whether an answer is shown, and
     * otherwise the stored show_right_wrong flag is used.
     */
    private static boolean isRightWrongShown(BeanPaper.Children child, boolean isAnswerShown,
                                             boolean isEdit, boolean teacherMode) {
        if (isEdit || teacherMode) {
            return isAnswerShown;
        }
        return child.getShow_right_wrong();
    }

    /**
     * True when the caller says an answer is shown but recomputing isAnswerShown with these flags
     * gives false.
     */
    private static boolean isWrongAnswer(BeanPaper.Children children, boolean isAnswerShown,
                                         boolean isEdit, boolean teacherMode) {
        return isAnswerShown && !isAnswerShown(children, isEdit, teacherMode);
    }

    /**
     * Picks the mark icon. A teacher-graded answer compares score with score_got, and an ungraded
     * one is judged by type. The icon is then replaced with the neutral stub when right/wrong is
     * hidden.
     */
    public static int getAnswerIcon(BeanPaper.Children child, boolean isAnswerShown,
                                    boolean teacher_mode, boolean flagCorrected, boolean showScore) {
        int icon = R.drawable.right;
        if (child.getHas_correctted()) {
            if (child.getScore() != child.getScore_got()) {
                // A score_got of exactly 0 shows the wrong icon, and any other partial score shows
                // halfwrong. Score 10 with score_got 4 gives halfwrong.
                icon = 0.0 == child.getScore_got() ? R.drawable.worry : R.drawable.halfwrong;
            }
        } else {
            switch (child.getType()) {
                case 1:
                case 2:
                    boolean ansCorrect = PaperUtils.isOptionsCorrect(child.getOptions());
                    if (!ansCorrect) {
                        icon = R.drawable.worry;
                    }
                    break;
                case 3: {
                    boolean ansCorrected = PaperUtils.isAllAdvCorrect(child.getOptions_adv());
                    if (!ansCorrected) {
                        icon = R.drawable.worry;
                    }
                    break;
                }
                case 9: {
                    JsonQuesAudio audio_answer = PaperUtils.buildAudioAnswer(child);
                    if (audio_answer == null) {
                        icon = R.drawable.worry;
                    } else {
                        icon = R.drawable.question_answer_stub;
                    }
                    break;
                }
                default:
                    // Here flagCorrected and showScore fill the isEdit and teacherMode parameters
                    // of isWrongAnswer.
                    boolean wrongAnswer = PaperUtils.isWrongAnswer(child, isAnswerShown,
                            flagCorrected, showScore);
                    if (wrongAnswer) {
                        icon = R.drawable.worry;
                    } else {
                        icon = R.drawable.question_answer_stub;
                    }
                    break;
            }
        }

        // Showing an answer without showing right/wrong hides the verdict, so the neutral stub
        // replaces any icon chosen above.
        if (isAnswerShown) {
            boolean isRightWrongShown = isRightWrongShown(child, isAnswerShown, flagCorrected, showScore);
            if (!isRightWrongShown) {
                icon = R.drawable.question_answer_stub;
            }
        }
        return icon;
    }

    /**
     * A null list counts as zero images, and the limit is fewer than six, so five images still
     * allow one more.
     */
    private static boolean isStemImageListSmall(List<String> imageList) {
        int len = 0;
        if (imageList != null && !imageList.isEmpty()) {
            len = imageList.size();
        }
        return len < 6;
    }

    private static boolean isAdvImageListSmall(List<BeanPaper.Image_paths_adv> imageList) {
        int len = 0;
        if (imageList != null && !imageList.isEmpty()) {
            len = imageList.size();
        }
        return len < 6;
    }

    /**
     * Types 1, 2, 3, 8 and 9 never accept images. Type 7 and every other type accept one while
     * both image lists hold fewer than six entries.
     */
    private static boolean canAddImage(BeanPaper.Children child) {
        boolean needAddImage = false;
        switch (child.getType()) {
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
                break;
            case 7:
                needAddImage = PaperUtils.isStemImageListSmall(child.getImage_paths())
                        && PaperUtils.isAdvImageListSmall(child.getImage_paths_adv());
                break;
            default:
                needAddImage = PaperUtils.isStemImageListSmall(child.getImage_paths())
                        && PaperUtils.isAdvImageListSmall(child.getImage_paths_adv());
                break;
        }
        return needAddImage;
    }

    /**
     * Types 1, 2, 3 and 8 are answered inside the question view. Every other type counts as a text
     * type here, and navigation stops on one only when it can still take an image.
     */
    private static boolean isTextType(BeanPaper.Children child) {
        boolean isTextType = true;
        switch (child.getType()) {
            case 1:
            case 2:
            case 3:
            case 8:
                isTextType = false;
                break;
            default:
                break;
        }
        return isTextType;
    }

    // Looks for the neighbouring question/child position in the given direction.
    public static NavTarget findNextPosition(List<BeanPaper.Question> questions, int questionIndex,
                                             int childrenIndex, boolean forward) {
        // A text-type position is skipped when its image lists are full. A target built with the
        // two-argument constructor has childIndex -1 and means a standalone question.
        NavTarget result = null;
        if (forward) {
            int total = questions.size();
            // At the last question there is nothing ahead unless it has children left after
            // childrenIndex.
            if (questionIndex >= total-1) {
                BeanPaper.Question question = questions.get(questionIndex);
                if (!question.getHas_children()) {
                    return result;
                }
                if (childrenIndex >= question.getChildren().size()-1) {
                    return result;
                }
            }

            // Example: question 0 holds children of types 1, 4 and 2, and the search starts at (0,
            // 0). Child 1 is type 4, a text type, and is returned as (0, 1, true) if its image
            // lists have room. Otherwise child 2, of type 2, is returned as (0, 2, false).
            for (int i = questionIndex; i < total; i++) {
                BeanPaper.Question question = questions.get(i);
                if (question == null) continue;
                if (!question.getHas_children()) {
                    // A standalone question at the starting index is the current one, so the
                    // search begins after it.
                    if (i <= questionIndex) {
                        continue;
                    }
                    boolean isTextType = PaperUtils.isTextType(question);
                    if (!isTextType) {
                        result = new NavTarget(i, false);
                        break;
                    } else {
                        boolean canAddImage = PaperUtils.canAddImage(question);
                        if (canAddImage) {
                            result = new NavTarget(i, true);
                            break;
                        }
                    }
                } else {
                    int childTotal = question.getChildren().size();
                    // In the starting question the search begins after the current child, and in
                    // later questions it begins at child 0.
                    int j = i > questionIndex ? 0 : childrenIndex+1;
                    for (; j < childTotal; j++) {
                        boolean isTextType = PaperUtils.isTextType(question.getChildren().get(j));
                        if (!isTextType) {
                            result = new NavTarget(i, j, false);
                            return result;
                        } else {
                            boolean canAddImage = PaperUtils.canAddImage(question.getChildren().get(j));
                            if (canAddImage) {
                                result = new NavTarget(i, j, true);
                                return result;
                            }
                        }
                    }
                }
            }

        } else {
            // At the first question there is nothing behind unless it has children before
            // childrenIndex.
            if (questionIndex <= 0) {
                BeanPaper.Question question = questions.get(0);
                if (!question.getHas_children()) {
                    return result;
                }
                if (childrenIndex <= 0) {
                    return result;
                }
            }

            for (int i = questionIndex; i >= 0; i--) {
                BeanPaper.Question question = questions.get(i);
                if (question == null) continue;
                if (!question.getHas_children()) {
                    // A standalone question at the starting index is the current one, so the
                    // search continues with the one before it.
                    if (i >= questionIndex) {
                        continue;
                    }
                    boolean isTextType = PaperUtils.isTextType(question);
                    if (!isTextType) {
                        result = new NavTarget(i, false);
                        break;
                    } else {
                        boolean canAddImage = PaperUtils.canAddImage(question);
                        if (canAddImage) {
                            result = new NavTarget(i, true);
                            break;
                        }
                    }
                } else {
                    // Mirrors the forward scan. In the starting question the search begins just
                    // before the current child, and in earlier questions it begins at their last
                    // child.
                    int j = i < questionIndex ? question.getChildren().size()-1 : childrenIndex-1;
                    for (; j >= 0; j--) {
                        boolean isTextType = PaperUtils.isTextType(question.getChildren().get(j));
                        if (!isTextType) {
                            result = new NavTarget(i, j, false);
                            return result;
                        } else {
                            boolean canAddImage = PaperUtils.canAddImage(question.getChildren().get(j));
                            if (canAddImage) {
                                result = new NavTarget(i, j, true);
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps each entry's question id and question index in list order. A null or empty input gives
     * null, not an empty list.
     */
    public static ArrayList<BeanQuestionInfo> toQuestionInfos(List<JsonTeacherCorrectingInfo.Objective> subjectiveInfos) {
        ArrayList<BeanQuestionInfo> beanQuestionInfos = null;
        if (subjectiveInfos != null && !subjectiveInfos.isEmpty()) {
            beanQuestionInfos = new ArrayList<BeanQuestionInfo>();
            for (int i=0; i<subjectiveInfos.size(); i++) {
                JsonTeacherCorrectingInfo.Objective info = subjectiveInfos.get(i);
                beanQuestionInfos.add(new BeanQuestionInfo(info.getQuestion_id(), info.getQuestion_index()));
            }
        }
        return beanQuestionInfos;
    }

    public static ArrayList<BeanQuestionInfo> toQuestionInfosBrief(List<JsonStudentTaskInfoBrief.QuestionItem> items) {
        ArrayList<BeanQuestionInfo> beanQuestionInfos = null;
        if (items != null && !items.isEmpty()) {
            beanQuestionInfos = new ArrayList<BeanQuestionInfo>();
            for (int i = 0; i < items.size(); i++) {
                JsonStudentTaskInfoBrief.QuestionItem item = items.get(i);
                beanQuestionInfos.add(new BeanQuestionInfo(item.getQuestion_id(), item.getQuestion_index()));
            }
        }
        return beanQuestionInfos;
    }

    /**
     * Returns the name of the first entry with this id, or "" when none matches.
     */
    public static String getQuestionName(ArrayList<BeanQuestionInfo> questionInfos, int id) {
        if (questionInfos != null && !questionInfos.isEmpty()) {
            for (BeanQuestionInfo info : questionInfos) {
                if (info.getId() == id) {
                    return info.getName();
                }
            }
        }
        return "";
    }

    /**
     * up moves to the entry after currentId in list order, and down moves to the one before it.
     * There is no wraparound, so each end gives -1.
     */
    public static int findAdjacentId(ArrayList<BeanQuestionInfo> questionInfos, int currentId, boolean up) {
        int result = -1;
        if (questionInfos != null && !questionInfos.isEmpty()) {
            int i = 0;
            for (; i<questionInfos.size(); i++) {
                BeanQuestionInfo info = questionInfos.get(i);
                if (info.getId() == currentId) {
                    break;
                }
            }

            // If currentId is absent, i ends equal to the size, so up gives -1 and down gives the
            // last entry's id.
            int max = questionInfos.size() - 1;
            if (up) {
                if (i < max) {
                    result = questionInfos.get(i+1).getId();
                }
            } else {
                if (i > 0) {
                    result = questionInfos.get(i-1).getId();
                }
            }
        }
        return result;
    }

    /**
     * Returns answer_bg when it is an http URL or an existing local file. For a local path with no
     * file behind it, an http answer_bg_url takes over, and otherwise the missing path is
     * returned.
     */
    public static String getImagePath(BeanPaper.Image_paths_adv image_paths_adv) {
        String imagePath = image_paths_adv.getAnswer_bg();
        boolean isUrlPath = AppUtils.isHttpUrl(imagePath);
        if (!isUrlPath) {
            File destFile = new File(image_paths_adv.getAnswer_bg());
            if (destFile == null || !destFile.exists() || !destFile.isFile()) {
                if (AppUtils.isHttpUrl(image_paths_adv.answer_bg_url)) {
                    imagePath = image_paths_adv.answer_bg_url;
                }
            }
        }
        return imagePath;
    }

    /**
     * Result of findNextPosition, a position in the flat question list.
     */
    public static class NavTarget {
        public int questionIndex = 0;
        /**
         * Stays -1 when the target is a standalone question rather than a child.
         */
        public int childIndex = 0;
        /**
         * True when the target was chosen because it is a text type that can still take an image.
         */
        public boolean hasImageSlot = false;

        public NavTarget(int questionIndex, int childIndex, boolean hasImageSlot) {
            this.questionIndex = questionIndex;
            this.childIndex = childIndex;
            this.hasImageSlot = hasImageSlot;
        }

        public NavTarget(int questionIndex, boolean hasImageSlot) {
            this.questionIndex = questionIndex;
            this.childIndex = -1;
            this.hasImageSlot = hasImageSlot;
        }
    }
}
