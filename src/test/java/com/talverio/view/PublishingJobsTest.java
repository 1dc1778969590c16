/*
 * Exercises the teacher's arrangement and publishing screens end to end against the ApiServer that
 * JobTest provides, reading and changing its data directly. A typical test logs in, picks an
 * arrangement tab, taps rows the way a user would, and follows each started screen with next,
 * which creates the activity and waits until its HTTP requests are answered. Results go back up
 * the chain with returnTo, in child-to-parent order. Server-side effects such as new papers,
 * tasks, extension entries and stored candidates are then checked in the live JSON through data
 * and last. Several tests seed extra rows before the first login so the server already has them
 * when the screens load.
 */
package com.talverio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.lidong.pdf.PDFView;
import com.talverio.JobTest;
import com.talverio.R;
import com.talverio.bean.BeanResourcePaperItem;
import com.talverio.bean.JsonResourceList;
import com.talverio.stubs.api.ApiServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

/** Jobs P1-P9: arrangement and publishing, as the teacher. */
public class PublishingJobsTest extends JobTest {

    // ---- helpers ----

    /**
     * The app's folders are static, fixed by the first test that ran; the device's external storage
     * stays where they point (Robolectric gives each test a new one), and the file provider, which
     * keeps its roots in a static cache, reads them again.
     */
    /** Logs the account in and opens arrangement tab (0..3), waiting for its unit list. */
    private static MainActivity arrangement(String account, int tab) {
        // Logs in, opens the bottom arrangement tab and waits for the first tab's units. The tab
        // index selects from four tab ids in order; any value outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        MainActivity main = login(account, PASSWORD);
        main.findViewById(R.id.btm_arrangement_text).performClick();
        ListView first = main.findViewById(R.id.main_arrangement_listview);
        // The first tab loads as soon as arrangement opens, and another tab is only picked once
        // that load has filled the list.
        waitFor("the first tab's units", () -> first.getCount() > 0);
        main.findViewById(new int[] {R.id.main_arrangement_tbcj, R.id.main_arrangement_kszj,
                R.id.main_arrangement_gjzj, R.id.main_arrangement_tzzy}[tab]).performClick();
        settle(main);
        return main;
    }

    private static ListView units(MainActivity main) {
        // Returns the first of the three unit lists that is shown, checked in this order, so the
        // visible tab decides which one is used.
        for (int id : new int[] {R.id.main_arrangement_listview, R.id.main_arrangement_check_listview, R.id.main_arrangement_ext_listview}) {
            if (main.findViewById(id).isShown()) {
                return main.findViewById(id);
            }
        }
        throw new AssertionError("no unit list shown");
    }

    /** Waits until the screen's HTTP requests are answered and their replies handled. */
    private static void settle(BaseActivity a) {
        // Counts the HTTP client's running requests through its thread pool, which must be a
        // ThreadPoolExecutor or the cast fails.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) a.httpClient.getThreadPool();
        // Stops only after three passes in a row find no running request and an idle looper. A
        // reply posted right after one quiet check sets quiet back to 0. Each pass parks about 25
        // ms, so 400 passes give up after roughly ten seconds.
        for (int quiet = 0, i = 0; quiet < 3; i++) {
            assertTrue("timed out waiting for the replies", i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(25_000_000);
            // Both conditions are checked after the park, so work a reply posted during the pause
            // is caught on the next pass.
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** Binds row pos of an adapter view and taps the view id in it, as a user would (not when disabled). */
    private static void clickRow(AdapterView<?> list, int pos, int id) {
        // getView with a null convertView builds a fresh row view bound to position pos, so rows
        // outside the visible area can be tapped too.
        View v = list.getAdapter().getView(pos, null, list).findViewById(id);
        // Disabled controls are skipped silently, so a test sees a refused tap only through the
        // counts or toasts it checks afterwards.
        if (v.isEnabled()) {
            v.performClick();
        }
    }

    /** The screen the given one started last, created and resumed. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits for a start without consuming it; getNextStartedActivity then removes it, so each
        // started screen can be taken once.
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the last started screen is of another type, which catches a wrong button before
        // the cast in open.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = open(type, intent).get();
        if (next instanceof BaseActivity) {
            // Only BaseActivity screens have the HTTP client that settle watches; other screens
            // are returned as soon as they are created.
            settle((BaseActivity) next);
        }
        return next;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnTo(Activity parent, Activity child) {
        // The child must already have called finish; its result code and intent are then delivered
        // to the parent under the child's starting intent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the work the parent's result handling posted, so its changes are visible before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and picks item which of the dialog it opens. */
    private static void choose(View view, int which) {
        view.performClick();
        // Picks from the most recently shown alert dialog, so the tap must be the one that opened
        // it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /** The view under root whose text is text. */
    private static TextView text(View root, String text) {
        // Depth-first in child order, returning the first TextView whose whole text equals text;
        // subclasses such as buttons also match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = text(((ViewGroup) root).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        // null when nothing under root matches; callers either assert on it or dereference it.
        return null;
    }

    /** Whether a row of the list shows the text. */
    private static boolean listed(AdapterView<?> list, String text) {
        // Binds every row of the adapter, not just the ones on screen, and searches each one with
        // text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in's data, live. */
    private JsonObject data() throws Exception {
        // Reads api's private db field by reflection. The same JsonObject comes back each time, so
        // rows added or changed here are what later requests see.
        Field db = ApiServer.class.getDeclaredField("db");
        db.setAccessible(true);
        return (JsonObject) db.get(api);
    }

    private JsonObject last(String table) throws Exception {
        JsonArray rows = data().getAsJsonArray(table);
        // The newest row is the last one appended; an empty table throws
        // IndexOutOfBoundsException.
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    /** Adds n single-choice bank questions to the first lesson, ids from 5000. */
    private void addQuestions(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each copy is a deep copy of question 0 with only the id changed: addQuestions(3)
            // adds ids 5000, 5001 and 5002.
            JsonObject q = data().getAsJsonArray("questions").get(0).getAsJsonObject().deepCopy();
            q.addProperty("id", 5000 + i);
            data().getAsJsonArray("questions").add(q);
        }
    }

    /** Opens the resource papers of the first unit of the textbook tab. */
    private static TeacherResourcePaperActivity resourcePapers(MainActivity main) {
        clickRow(units(main), 0, R.id.unit_select_layout);
        return next(main, TeacherResourcePaperActivity.class);
    }

    private static TeacherPublishActivity publishFirstPaper(TeacherResourcePaperActivity papers) {
        clickRow(papers.findViewById(R.id.teacher_resource_listview), 0, R.id.resource_paper_action);
        return next(papers, TeacherPublishActivity.class);
    }

    /** Sets the end time through the date picker to January 2nd of the year. */
    private static void pickEnd(TeacherPublishActivity publish, int year) {
        // Opens the date screen from the end-time image, sets the date, confirms and returns its
        // result to the publish screen.
        publish.findViewById(R.id.teacher_publish_image_end).performClick();
        DateTimeSelectActivity end = next(publish, DateTimeSelectActivity.class);
        ((DatePicker) end.findViewById(R.id.datePicker)).updateDate(year, 0, 2);
        end.findViewById(R.id.datetime_confirm_text).performClick();
        returnTo(publish, end);
    }

    private static void publish(TeacherPublishActivity publish) {
        // Taps publish and waits for any requests it sends. A rejected publish shows a toast and
        // leaves the screen open.
        publish.findViewById(R.id.teacher_publish_action_text).performClick();
        settle(publish);
    }

    // ---- P1 textbook filter and units ----

    @Test
    public void p1TextbookFilterPicksTheUnits() {
        MainActivity main = arrangement(TEACHER, 0);
        // A freshly logged-in teacher starts on the subject given in the exact text asserted here,
        // with its first unit listed.
        assertEquals("数学", ((TextView) main.findViewById(R.id.main_arrangement_info_subject)).getText().toString());
        assertTrue(listed(units(main), "第一单元 万以内的加法和减法"));
        main.findViewById(R.id.main_arrangement_info_layout).performClick();
        // The filter's choices are found by their visible text; each tap and the confirm are
        // settled, since both can send requests.
        text(main.findViewById(R.id.teacher_unit_filter_layout), "语文").performClick();
        settle(main);
        main.findViewById(R.id.teacher_unit_filter_confirm).performClick();
        settle(main);
        assertEquals("语文", ((TextView) main.findViewById(R.id.main_arrangement_info_subject)).getText().toString());
        assertTrue(listed(units(main), "第一单元 古诗"));
        // The old subject's unit must be gone, so the list was replaced rather than appended to.
        assertFalse(listed(units(main), "第一单元 万以内的加法和减法"));
    }

    @Test
    public void textbookFilterIsSavedPerUser() throws Exception {
        // A second teacher is a deep copy of user 0 with its own id and account; the password is
        // copied too, so login with PASSWORD works.
        JsonObject other = data().getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
        other.addProperty("id", 2);
        other.addProperty("account", "teacher2");
        data().getAsJsonArray("users").add(other);
        MainActivity main = arrangement(TEACHER, 0);
        main.findViewById(R.id.main_arrangement_info_layout).performClick();
        text(main.findViewById(R.id.teacher_unit_filter_layout), "英语").performClick();
        settle(main);
        main.findViewById(R.id.teacher_unit_filter_confirm).performClick();
        settle(main);
        // Logging in as the other teacher on tab 3 must show the default subject, so the filter
        // saved by the first teacher is kept per user.
        main = arrangement("teacher2", 3);
        assertEquals("数学", ((TextView) main.findViewById(R.id.main_arrangement_info_subject)).getText().toString());
        main = arrangement(TEACHER, 3);
        assertEquals("英语", ((TextView) main.findViewById(R.id.main_arrangement_info_subject)).getText().toString());
        // Back on the first teacher, tab 3 shows the saved subject and its units, which also shows
        // the filter applies beyond tab 0.
        assertTrue(listed(units(main), "Unit 1 Colours"));
    }

    // ---- P2 a unit's resource papers ----

    @Test
    public void p2UnitPapersByLessonTypeAndScopePaged() throws Exception {
        // Adds eleven copies of paper 4 with ids 100 to 110 before login, so the unit has more
        // papers than one page holds.
        for (int id = 100; id < 111; id++) {
            JsonObject paper = data().getAsJsonArray("papers").get(4).getAsJsonObject().deepCopy();
            paper.addProperty("id", id);
            data().getAsJsonArray("papers").add(paper);
        }
        TeacherResourcePaperActivity papers = resourcePapers(arrangement(TEACHER, 0));
        ListView list = papers.findViewById(R.id.teacher_resource_listview);
        // The first page shows ten papers, headed by the paper whose name is asserted.
        assertEquals(10, list.getCount());
        assertEquals("第一单元 课前预习", ((BeanResourcePaperItem) list.getItemAtPosition(0)).getName());
        ((PullToRefreshLayout) papers.findViewById(R.id.teacher_resource_refresh_view)).autoLoad();
        settle(papers);
        assertEquals(12, list.getCount());
        // Lesson type row 2 is the one that shows the scope filter; the scope choice then narrows
        // the list to one paper.
        clickRow(papers.findViewById(R.id.teacher_resource_lesson_list), 2, R.id.lesson_type_text_name);
        assertTrue(papers.findViewById(R.id.teacher_resource_scope_layout).isShown());
        clickRow(papers.findViewById(R.id.teacher_resource_scope_list), 1, R.id.senior_type_text_name);
        settle(papers);
        assertEquals(1, list.getCount());
        assertEquals("第一单元 单元测试", ((BeanResourcePaperItem) list.getItemAtPosition(0)).getName());
    }

    // ---- P3 quick paper ----

    @Test
    public void p3QuickPaperByTypeCountsPreviewedAndTrimmed() {
        MainActivity main = arrangement(TEACHER, 1);
        clickRow(units(main), 0, R.id.unit_select_layout);
        // Tab 1 is the quick paper. The action button starts the question-type screen for the unit
        // picked above.
        main.findViewById(R.id.main_arrangement_action).performClick();
        TeacherQuestionTypeActivity types = next(main, TeacherQuestionTypeActivity.class);
        ListView typeList = types.findViewById(R.id.teacher_question_type_listview);
        clickRow(typeList, 0, R.id.question_type_btn_add);
        clickRow(typeList, 0, R.id.question_type_btn_add);
        // Two questions of type 0 and one of type 2 are asked for, so the review lists three.
        clickRow(typeList, 2, R.id.question_type_btn_add);
        types.findViewById(R.id.teacher_question_type_action_text).performClick();
        TeacherPaperReviewActivity review = next(types, TeacherPaperReviewActivity.class);
        ListView questions = review.findViewById(R.id.teacher_paper_review_listview);
        assertEquals(3, questions.getCount());
        // Deselecting a question on the review screen removes its row at once, without a request.
        clickRow(questions, 0, R.id.question_review_select);
        assertEquals(2, questions.getCount());
        review.findViewById(R.id.teacher_papger_review_action_text).performClick();
        Intent publish = shadowOf(review).getNextStartedActivity();
        assertEquals(TeacherPublishActivity.class.getName(), publish.getComponent().getClassName());
        // Counts the occurrences of question_id in the parameter JSON. A text with two of them,
        // such as "a question_id b question_id c", splits into three parts, so 3 − 1 = 2.
        assertEquals(2, publish.getStringExtra("KEY_PARAMS_JSON").split("question_id").length - 1);
    }

    @Test
    public void quickPaperTakesAtMost100QuestionsAndEachTypeAtMostItsCount() throws Exception {
        // The 101 extra questions let type 0 alone exceed the 100-question limit.
        addQuestions(101);
        MainActivity main = arrangement(TEACHER, 1);
        clickRow(units(main), 0, R.id.unit_select_layout);
        main.findViewById(R.id.main_arrangement_action).performClick();
        TeacherQuestionTypeActivity types = next(main, TeacherQuestionTypeActivity.class);
        ListView typeList = types.findViewById(R.id.teacher_question_type_listview);
        // Type 1 is tapped twice but stays at 1, the asserted count, so a type cannot go past the
        // questions it has.
        clickRow(typeList, 1, R.id.question_type_btn_add);
        clickRow(typeList, 1, R.id.question_type_btn_add);
        // 1 from type 1 plus 99 from type 0 reaches 100. The hundredth tap on type 0 is refused,
        // and the toast uses the limit in its format.
        for (int i = 0; i < 100; i++) {
            clickRow(typeList, 0, R.id.question_type_btn_add);
        }
        assertEquals(String.format(types.getString(R.string.candidate_overflow), 100), ShadowToast.getTextOfLatestToast());
        // The title must show 100 of 100, which proves the refused taps added nothing.
        assertNotNull(text(types.findViewById(R.id.title_layout), types.getString(R.string.question_selected) + "(100/100)"));
        assertEquals("99", ((TextView) typeList.getAdapter().getView(0, null, typeList).findViewById(R.id.question_type_num_select)).getText().toString());
        assertEquals("1", ((TextView) typeList.getAdapter().getView(1, null, typeList).findViewById(R.id.question_type_num_select)).getText().toString());
    }

    // ---- P4 advanced paper ----

    @Test
    public void p4AdvancedPaperPicksAreKeptAsCandidatesAndPublished() throws Exception {
        MainActivity main = arrangement(TEACHER, 2);
        clickRow(units(main), 0, R.id.unit_select_layout);
        main.findViewById(R.id.main_arrangement_action).performClick();
        TeacherSeniorPaperActivity senior = next(main, TeacherSeniorPaperActivity.class);
        ListView list = senior.findViewById(R.id.teacher_senior_paper_listview);
        // The advanced paper lists six questions for the unit.
        assertEquals(6, list.getCount());
        clickRow(list, 1, R.id.question_review_select);
        clickRow(list, 2, R.id.question_review_select);
        // Settling lets the picks reach the server as candidates, which the reopened screen reads
        // back.
        settle(senior);
        // confirmText is a private field read by reflection. Its text counts the picks against the
        // limit of 100.
        View count = ReflectionHelpers.getField(senior, "confirmText");
        assertEquals("已选(2/100)", ((TextView) count).getText().toString());
        // Compares edges after layout: the confirm text's right edge must not pass the left edge
        // of the count.
        assertTrue("confirm stands beside the count", senior.findViewById(R.id.title_right_text).getRight() <= count.getLeft());
        senior.finish();
        // Opening the screen again after finish must load the two picks from the server's
        // candidates, not from the earlier screen.
        main.findViewById(R.id.main_arrangement_action).performClick();
        TeacherSeniorPaperActivity again = next(main, TeacherSeniorPaperActivity.class);
        assertEquals(2, ((ListView) again.findViewById(R.id.teacher_senior_paper_select_listview)).getCount());
        again.findViewById(R.id.teacher_senior_tab_type).performClick();
        ((AdapterView<?>) again.findViewById(R.id.senior_type_list)).performItemClick(null, 2, 2);
        settle(again);
        ListView browse = again.findViewById(R.id.teacher_senior_paper_listview);
        assertEquals(1, browse.getCount());
        assertEquals("多选题", ((TextView) again.findViewById(R.id.teacher_senior_tab_type)).getText().toString());
        again.findViewById(R.id.teacher_senior_paper_publish_action_text).performClick();
        TeacherPublishActivity publish = next(again, TeacherPublishActivity.class);
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        publish(publish);
        assertTrue(publish.isFinishing());
        // The new paper has two sections, the task points at it, and publishing empties the stored
        // candidates under key 1.
        assertEquals(2, last("papers").getAsJsonArray("sections").size());
        assertEquals(last("papers").get("id"), last("tasks").get("paper_id"));
        assertEquals(0, data().getAsJsonObject("candidates").getAsJsonArray("1").size());
    }

    @Test
    public void p4ResourcePaperEditedAndPublished() {
        TeacherResourcePaperActivity papers = resourcePapers(arrangement(TEACHER, 0));
        ((ListView) papers.findViewById(R.id.teacher_resource_listview)).performItemClick(null, 0, 0);
        TeacherSeniorPaperActivity edit = next(papers, TeacherSeniorPaperActivity.class);
        ListView selected = edit.findViewById(R.id.teacher_senior_paper_select_listview);
        assertTrue(selected.isShown());
        assertEquals(2, selected.getCount());
        clickRow(selected, 0, R.id.question_review_select);
        assertEquals(1, selected.getCount());
        edit.findViewById(R.id.teacher_senior_paper_publish_action_text).performClick();
        Intent publish = shadowOf(edit).getNextStartedActivity();
        // The publish screen gets paper type 5 and only the question still selected.
        assertEquals(5, publish.getIntExtra("KEY_PAPER_TYPE", 0));
        assertEquals(1, publish.getStringExtra("KEY_PARAMS_JSON").split("question_id").length - 1);
    }

    @Test
    public void advancedPaperTakesAtMost100Picks() throws Exception {
        // Seeds exactly 100 stored candidates, ids 5000 to 5099, so the screen opens already at
        // the limit.
        addQuestions(100);
        JsonArray picks = new JsonArray();
        for (int i = 0; i < 100; i++) {
            picks.add(5000 + i);
        }
        data().getAsJsonObject("candidates").add("1", picks);
        MainActivity main = arrangement(TEACHER, 2);
        clickRow(units(main), 0, R.id.unit_select_layout);
        main.findViewById(R.id.main_arrangement_action).performClick();
        TeacherSeniorPaperActivity senior = next(main, TeacherSeniorPaperActivity.class);
        ListView list = senior.findViewById(R.id.teacher_senior_paper_listview);
        ListView selected = senior.findViewById(R.id.teacher_senior_paper_select_listview);
        assertEquals(100, selected.getCount());
        // A 101st pick is refused with the overflow toast, and the selected list stays at 100.
        clickRow(list, 0, R.id.question_review_select);
        assertEquals(String.format(senior.getString(R.string.candidate_overflow), 100), ShadowToast.getTextOfLatestToast());
        assertEquals(100, selected.getCount());
        // Removing one pick frees a slot, so the same tap on row 0 is then accepted and the count
        // returns to 100.
        clickRow(selected, 0, R.id.question_review_select);
        clickRow(list, 0, R.id.question_review_select);
        settle(senior);
        assertEquals(100, selected.getCount());
        // After settling, the server's candidates include 1001, which shows the new pick was
        // saved.
        assertTrue(data().getAsJsonObject("candidates").getAsJsonArray("1").contains(new com.google.gson.JsonPrimitive(1001)));
    }

    // ---- P5 wrong questions ----

    @Test
    public void p5WrongQuestionPaperOfAllClassesOrOne() throws Exception {
        MainActivity main = login(TEACHER, PASSWORD);
        main.findViewById(R.id.btm_statistics_text).performClick();
        main.findViewById(R.id.teacher_wrong_question).performClick();
        TeacherWrongPaperActivity wrong = next(main, TeacherWrongPaperActivity.class);
        ListView list = wrong.findViewById(R.id.teacher_senior_paper_listview);
        AdapterView<?> classes = wrong.findViewById(R.id.senior_class_list);
        // With no class chosen the wrong-question list has eight rows; class row 2 has none and
        // shows the empty view, and class row 1 has all eight again.
        assertEquals(8, list.getCount());
        clickRow(classes, 2, R.id.senior_type_text_name);
        settle(wrong);
        assertEquals(0, list.getCount());
        assertTrue(wrong.findViewById(R.id.teacher_wrong_task_empty_view).isShown());
        clickRow(classes, 1, R.id.senior_type_text_name);
        settle(wrong);
        assertEquals(8, list.getCount());
        clickRow(list, 0, R.id.question_review_select);
        wrong.findViewById(R.id.teacher_senior_paper_publish_action_text).performClick();
        TeacherPublishActivity publish = next(wrong, TeacherPublishActivity.class);
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        publish(publish);
        assertTrue(publish.isFinishing());
        // A single picked question publishes as a paper with one section, and the candidates are
        // emptied as in the advanced paper.
        assertEquals(1, last("papers").getAsJsonArray("sections").size());
        assertEquals(0, data().getAsJsonObject("candidates").getAsJsonArray("1").size());
    }

    // ---- P6 publishing a paper ----

    @Test
    public void p6PaperPublishedShowsInClassList() throws Exception {
        MainActivity main = arrangement(TEACHER, 0);
        TeacherResourcePaperActivity papers = resourcePapers(main);
        TeacherPublishActivity publish = publishFirstPaper(papers);
        ((EditText) publish.findViewById(R.id.teacher_publish_text_name)).setText("周末练习");
        // Option 1 of the type and marking dialogs shows up in the task as task_type 4 and
        // check_type 2.
        choose(publish.findViewById(R.id.teacher_publish_text_type_ext), 1);
        choose(publish.findViewById(R.id.teacher_publish_text_marking_ext), 1);
        pickEnd(publish, 2099);
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        // The attachment is written to the app's cache directory so the file picker result can
        // point at it through a file URI.
        File file = new File(publish.getCacheDir(), "说明.txt");
        Files.write(file.toPath(), "先读题".getBytes(StandardCharsets.UTF_8));
        publish.findViewById(R.id.teacher_publish_text_attach_ext).performClick();
        publish.findViewById(R.id.base_extern_add_file).performClick();
        // The picker's request is answered with the file's URI as if the user had chosen it.
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        publish.findViewById(R.id.base_extern_action_text).performClick();
        publish.findViewById(R.id.teacher_publish_action_text).performClick();
        // Publishing includes the attachment upload, so the test waits for the screen to finish
        // rather than for its requests alone.
        waitFor("the publishing", publish::isFinishing);
        // Results go back child to parent: publish to the papers screen, then papers to the main
        // screen, which then reloads its class list.
        returnTo(papers, publish);
        returnTo(main, papers);
        settle(main);
        assertTrue(listed(main.findViewById(R.id.correcting_listview), "周末练习"));
        JsonObject task = last("tasks");
        // Class row 0 contributes all its students, 11, 12 and 13.
        assertEquals("[11,12,13]", task.get("students").toString());
        assertEquals(4, task.get("task_type").getAsInt());
        assertEquals(2, task.get("check_type").getAsInt());
        assertTrue(task.get("end").getAsString().startsWith("2099-01-02"));
        assertTrue(task.getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString().contains("talverio.oss.example"));
    }

    @Test
    public void publishingNeedsStartBeforeEndAndStudentsAndWorksWithoutServerTypes() throws Exception {
        // Empties both type tables, so the publish screen must fall back to its own homework type.
        data().add("task_types", new JsonArray());
        data().add("correct_types", new JsonArray());
        int tasks = data().getAsJsonArray("tasks").size();
        MainActivity main = arrangement(TEACHER, 0);
        TeacherPublishActivity publish = publishFirstPaper(resourcePapers(main));
        assertEquals(publish.getString(R.string.publish_type_homework),
                ((TextView) publish.findViewById(R.id.teacher_publish_text_type)).getText().toString());
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        // An end date in 2000 lies before the start, so publishing is refused with the date error
        // toast.
        pickEnd(publish, 2000);
        publish(publish);
        assertEquals(publish.getString(R.string.teacher_publish_error_date), ShadowToast.getTextOfLatestToast());
        pickEnd(publish, 2099);
        // The class was already selected, so this tap deselects it; the next publish is refused
        // for having no students.
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        publish(publish);
        assertEquals(publish.getString(R.string.teacher_publish_student_empty), ShadowToast.getTextOfLatestToast());
        // Neither refused publish may create a task.
        assertEquals(tasks, data().getAsJsonArray("tasks").size());
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        publish(publish);
        assertTrue(publish.isFinishing());
        // Selecting the class again lets the publish go through, with the fallback type stored as
        // task_type 3.
        assertEquals(3, last("tasks").get("task_type").getAsInt());
    }

    @Test
    public void studentsArePickedPerClass() throws Exception {
        MainActivity main = arrangement(TEACHER, 0);
        TeacherPublishActivity publish = publishFirstPaper(resourcePapers(main));
        ListView classes = publish.findViewById(R.id.teacher_publish_class_listview);
        // A tap on the class row itself, not its checkbox, opens the student picker for that
        // class.
        classes.performItemClick(null, 0, 0);
        PublishClassActivity pick = next(publish, PublishClassActivity.class);
        ListView rows = pick.findViewById(R.id.publish_class_listview);
        pick.findViewById(R.id.publish_class_select).performClick();
        clickRow(rows, 3, R.id.unit_select_layout);
        clickRow(rows, 2, R.id.unit_select_layout);
        // The picker returns its choice through back, not a confirm button.
        pick.onBackPressed();
        returnTo(publish, pick);
        clickRow(classes, 1, R.id.publish_class_item_select);
        publish(publish);
        JsonArray all = data().getAsJsonArray("tasks");
        // One task is created per class, in class order, each with only its own students.
        assertEquals("[11]", all.get(all.size() - 2).getAsJsonObject().get("students").toString());
        assertEquals("[14,15]", all.get(all.size() - 1).getAsJsonObject().get("students").toString());
    }

    // ---- P7 extension tasks ----

    /** Opens the extension-task publishing of the first unit of the extension tab. */
    private static TeacherPublishActivity extensionTask(MainActivity main) {
        clickRow(units(main), 0, R.id.unit_select_layout);
        return next(main, TeacherPublishActivity.class);
    }

    @Test
    public void p7ExtensionTaskWithTextAndResourcePublished() throws Exception {
        MainActivity main = arrangement(TEACHER, 3);
        TeacherPublishActivity publish = extensionTask(main);
        ((EditText) publish.findViewById(R.id.base_extern_edittext)).setText("观察家里的钟表");
        publish.findViewById(R.id.base_extern_add_resource).performClick();
        ResourceListActivity resources = next(publish, ResourceListActivity.class);
        // The resource screen returns the picked row when the right title text is tapped.
        clickRow(resources.findViewById(R.id.resource_listview), 0, R.id.file_icon_select);
        resources.findViewById(R.id.title_right_text).performClick();
        returnTo(publish, resources);
        // The extension text and resource are confirmed before the class is chosen; publishing
        // waits for the screen to finish, as the attachment case does.
        publish.findViewById(R.id.base_extern_action_text).performClick();
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 1, R.id.publish_class_item_select);
        publish.findViewById(R.id.teacher_publish_action_text).performClick();
        waitFor("the publishing", publish::isFinishing);
        returnTo(main, publish);
        settle(main);
        // The task name is read from the publish screen after it finishes, since the test did not
        // type it.
        String name = ((TextView) publish.findViewById(R.id.teacher_publish_text_name)).getText().toString();
        assertTrue(listed(main.findViewById(R.id.correcting_listview), name));
        JsonObject expand = last("expands");
        assertEquals("观察家里的钟表", expand.get("text").getAsString());
        assertEquals(1, expand.getAsJsonArray("files").get(0).getAsJsonObject().get("id").getAsInt());
        // An extension task stores its text and files as an extension entry, and the task's
        // paper_id refers to that entry.
        assertEquals(expand.get("id"), last("tasks").get("paper_id"));
        ListView classes = main.findViewById(R.id.correcting_listview);
        // Opens class row 1's task, the class the task was published to, and follows correcting
        // into the extension review. The text and one file must come back there.
        classes.getAdapter().getView(1, null, classes).findViewById(R.id.teacher_class_task_layout1).performClick();
        TeacherCorrectingActivity overview = next(main, TeacherCorrectingActivity.class);
        overview.findViewById(R.id.teacher_correct_title_extend_correct_layout).performClick();
        TeacherCorrectingQuestionActivity correct = next(overview, TeacherCorrectingQuestionActivity.class);
        correct.findViewById(R.id.title_right_text).performClick();
        TeacherAdditionalReviewActivity review = next(correct, TeacherAdditionalReviewActivity.class);
        assertEquals("观察家里的钟表", ((TextView) review.findViewById(R.id.base_extern_edittext)).getText().toString());
        assertEquals(1, ((ListView) review.findViewById(R.id.base_extern_listview)).getCount());
    }

    @Test
    public void p7NoteScreenHandsItsTextAndUnitToPublishing() throws Exception {
        MainActivity main = arrangement(TEACHER, 3);
        // The teacher's saved filter is read from preferences and passed on, as the note screen
        // expects it with the unit id.
        String filter = main.getSharedPreferences("PREFERENCES", 0).getString("KEY_TEACHER_FILTER_1", "");
        TeacherAdditionalActivity note = open(TeacherAdditionalActivity.class, new Intent(main, TeacherAdditionalActivity.class)
                .putExtra("KEY_UNIT_ID", 101).putExtra("KEY_STR_DATA", filter)).get();
        ((EditText) note.findViewById(R.id.base_extern_edittext)).setText("量一量课桌");
        note.findViewById(R.id.base_extern_action_text).performClick();
        TeacherPublishActivity publish = next(note, TeacherPublishActivity.class);
        assertEquals("量一量课桌", ((TextView) publish.findViewById(R.id.base_extern_edittext)).getText().toString());
        publish.findViewById(R.id.base_extern_action_text).performClick();
        clickRow(publish.findViewById(R.id.teacher_publish_class_listview), 0, R.id.publish_class_item_select);
        publish(publish);
        assertTrue(publish.isFinishing());
        assertEquals("量一量课桌", last("expands").get("text").getAsString());
        // The note's text becomes both the extension text and the task's comment, and the unit
        // comes from KEY_UNIT_ID.
        assertEquals(101, last("expands").get("unit_id").getAsInt());
        assertEquals("量一量课桌", last("tasks").get("comment").getAsString());
    }

    // ---- P8 server resources ----

    @Test
    public void p8AtMostSixResourcesPickedOneDownloadedAndOpened() throws Exception {
        for (int id = 10; id < 15; id++) {
            // Five resources are added to unit 101: ids 10 to 13 copy resource 0 and id 14 copies
            // resource 1.
            JsonObject res = data().getAsJsonArray("resources").get(id < 14 ? 0 : 1).getAsJsonObject().deepCopy();
            res.addProperty("id", id);
            res.addProperty("unit", 101);
            data().getAsJsonArray("resources").add(res);
        }
        TeacherPublishActivity publish = extensionTask(arrangement(TEACHER, 3));
        publish.findViewById(R.id.base_extern_add_resource).performClick();
        ResourceListActivity resources = next(publish, ResourceListActivity.class);
        ListView list = resources.findViewById(R.id.resource_listview);
        // The list shows six resources; all six are picked.
        assertEquals(6, list.getCount());
        for (int i = 0; i < 6; i++) {
            clickRow(list, i, R.id.file_icon_select);
        }
        ((AdapterView<?>) resources.findViewById(R.id.resource_type_list)).performItemClick(null, 1, 1);
        settle(resources);
        clickRow(list, 0, R.id.file_icon_select);
        assertEquals(String.format(resources.getString(R.string.resource_extern_overflow_fmt), 6), ShadowToast.getTextOfLatestToast());
        clickRow(list, 0, R.id.file_download_layout);
        JsonResourceList.ResourceItem item = (JsonResourceList.ResourceItem) list.getItemAtPosition(0);
        // The download started from the row is looked up by the id the row item keeps.
        DownloadManager.Request request = shadowOf(resources.getSystemService(DownloadManager.class)).getRequest(item.getDownloadId());
        // a download still pending at the first poll is polled on
        shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        // A status still pending at the first poll must not end the polling; 500 ms of looper time
        // lets a later poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Fetches the file from the request's URI into its destination, since Robolectric's
        // download manager downloads nothing itself.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once downloaded, tapping the row opens the file with a VIEW intent typed by its
        // extension.
        clickRow(list, 0, R.id.file_download_layout);
        Intent view = shadowOf(resources).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        resources.findViewById(R.id.title_right_text).performClick();
        returnTo(publish, resources);
        // All six picks reach the publish screen's list.
        assertEquals(6, ((ListView) publish.findViewById(R.id.base_extern_listview)).getCount());
    }

    // ---- P9 preview ----

    private static PreviewActivity preview(String url) {
        // Each preview is a new activity for a single URL, and the file extension chooses which
        // viewer shows it.
        return open(PreviewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("PARAM_URL", url)).get();
    }

    @Test
    public void p9PreviewPicksTheViewerByFileType() {
        String files = "http://api.example/files/";
        WebView office = preview(files + "plan.docx").findViewById(R.id.preview_webview);
        // Office documents load in a web view through an online viewer, with the file URL passed
        // as the src parameter.
        assertEquals("https://view.officeapps.live.com/op/view.aspx?src=" + files + "plan.docx", shadowOf(office).getLastLoadedUrl());
        PDFView pdf = preview(files + "lesson.pdf").findViewById(R.id.preview_pdfView);
        // PDFs are shown in PDFView once both pages have loaded.
        waitFor("the PDF", () -> pdf.getPageCount() == 2);
        assertTrue(pdf.isShown());
        WebView image = preview(files + "chart.png").findViewById(R.id.preview_webview);
        // Images are shown through HTML loaded as data with an img tag pointing at the file.
        assertTrue(shadowOf(image).getLastLoadData().data.contains("<img src=\"" + files + "chart.png\""));
        VideoView audio = preview(files + "voice.mp3").findViewById(R.id.preview_videoView);
        // Audio plays in the VideoView from the file URL.
        assertEquals(files + "voice.mp3", shadowOf(audio).getVideoURIString());
        PreviewActivity text = preview(files + "requirement.txt");
        assertEquals(files + "requirement.txt", shadowOf((WebView) text.findViewById(R.id.preview_webview)).getLastLoadedUrl());
        // Text files load directly in the web view, and the video view stays hidden.
        assertFalse(text.findViewById(R.id.preview_videoView).isShown());
    }
}
