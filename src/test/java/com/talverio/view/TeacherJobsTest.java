/*
 * Drives the teacher's screens: teacherMain logs in and waits for the class list; classTasks,
 * measureOverview and overview open deeper screens from the first class row through the intent its
 * click started. row() binds a fresh view from the adapter instead of reading on-screen children,
 * so checks need no layout and always see the adapter's current data. publish and post change
 * server data in the teacher's name over HTTP; a pull-to-refresh or a broadcast then has to make
 * each screen reload before the checks.
 */
package com.talverio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.talverio.JobTest;
import com.talverio.R;
import com.talverio.net.ApiRequests;
import com.talverio.widget.RoundProgressBar;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/** Jobs T1-T7: a teacher's classes, class tasks, task overview, students and question statistics. */
public class TeacherJobsTest extends JobTest {
    private static final String MEASURE = "第二单元 测量"; // task 203: 1 of 3 handed in, to correct
    private static final String POEMS = "古诗三首 练习"; // task 202: all handed in and corrected
    private static final String OVERDUE = "Unit 1 Colours"; // task 205: past its end, none handed in

    @Test
    public void classesShowTheirTwoLatestTasksAndPullReloads() throws IOException {
        MainActivity main = teacherMain();
        // Row 0 is the first class: its task count, its two latest tasks, and a ring with 1 of 3
        // hand-ins for the first task.
        View row = row(main.findViewById(R.id.correcting_listview), 0);
        assertEquals("三年级一班", text(row, R.id.teacher_class_name));
        assertEquals("7", text(row, R.id.teacher_class_info_arrangement_times));
        assertEquals(MEASURE, text(row, R.id.teacher_class_task_main1));
        assertEquals("待批改", text(row, R.id.teacher_class_task_status1));
        assertEquals("批改", text(row, R.id.teacher_class_task_btn1));
        assertEquals("生活中的加减法", text(row, R.id.teacher_class_task_main2));
        RoundProgressBar ring = row.findViewById(R.id.teacher_class_progressbar1);
        assertEquals(3, ring.getMax(), 0);
        assertEquals(1, ring.getProgress(), 0);
        assertEquals("提交", ring.getProgressText());
        assertTrue(row.findViewById(R.id.teacher_class_task_all_layout).getVisibility() == View.VISIBLE);

        publish("新的练习");
        ((PullToRefreshLayout) main.findViewById(R.id.correcting_refresh_view)).autoRefresh();
        waitFor("the new task on top", () -> "新的练习".equals(
                text(row(main.findViewById(R.id.correcting_listview), 0), R.id.teacher_class_task_main1)));
        View again = row(main.findViewById(R.id.correcting_listview), 0);
        assertEquals("8", text(again, R.id.teacher_class_info_arrangement_times));
        assertEquals(MEASURE, text(again, R.id.teacher_class_task_main2));
    }

    @Test
    public void cancelATaskNotStartedFromTheClassList() {
        MainActivity main = teacherMain();
        AbsListView list = main.findViewById(R.id.correcting_listview);
        View row = row(list, 1);
        assertEquals("进行中", text(row, R.id.teacher_class_task_status1));
        assertEquals("取消布置", text(row, R.id.teacher_class_task_btn1));
        // Row 1's first task has not started, so its button cancels it; after the refresh the
        // status stays cancelled and the button is GONE.
        row.findViewById(R.id.teacher_class_task_btn1).performClick();
        waitFor("the task cancelled", () -> "已取消".equals(text(row(list, 1), R.id.teacher_class_task_status1)));

        ((PullToRefreshLayout) main.findViewById(R.id.correcting_refresh_view)).autoRefresh();
        waitFor("the reload", () -> list.getAdapter().getCount() > 0);
        View reloaded = row(list, 1);
        assertEquals("已取消", text(reloaded, R.id.teacher_class_task_status1));
        assertEquals(View.GONE, reloaded.findViewById(R.id.teacher_class_task_btn1).getVisibility());
    }

    @Test
    public void cancelIsOnlyForTasksNotStarted() {
        TeacherClassTask tasks = classTasks(teacherMain());
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        View started = row(list, indexOf(list, MEASURE));
        assertEquals("批改", text(started, R.id.teacher_class_task_btn1));
        started.findViewById(R.id.teacher_class_task_btn1).performClick();
        // A task that has started offers correcting, which opens CorrectHActivity, instead of
        // cancelling.
        assertEquals(CorrectHActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());

        View overdue = row(list, indexOf(list, OVERDUE));
        assertEquals("已截止", text(overdue, R.id.teacher_class_task_status1));
        assertEquals("取消布置", text(overdue, R.id.teacher_class_task_btn1));
        // An overdue task with no hand-ins can still be cancelled; once cancelled its row opens
        // nothing and the other tasks keep their state.
        overdue.findViewById(R.id.teacher_class_task_btn1).performClick();
        waitFor("the task cancelled", () -> "已取消".equals(text(row(list, indexOf(list, OVERDUE)), R.id.teacher_class_task_status1)));
        assertEquals(View.GONE, row(list, indexOf(list, OVERDUE)).findViewById(R.id.teacher_class_task_btn1).getVisibility());
        list.performItemClick(null, indexOf(list, OVERDUE), 0);
        assertNull(shadowOf(tasks).getNextStartedActivity());
        assertEquals(MEASURE, text(row(list, indexOf(list, MEASURE)), R.id.teacher_class_task_main1));
        assertEquals("待批改", text(row(list, indexOf(list, MEASURE)), R.id.teacher_class_task_status1));
    }

    @Test
    public void allTasksOfAClassWithPullToRefresh() throws IOException {
        TeacherClassTask tasks = classTasks(teacherMain());
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        assertEquals("三年级一班", ((TextView) tasks.findViewById(R.id.title_main_text)).getText().toString());
        // The whole tab is selected, so its button is disabled; the list holds all seven of the
        // class's tasks, and row 0 has a month heading.
        assertEquals(7, list.getAdapter().getCount());
        assertFalse(tasks.findViewById(R.id.teacher_class_task_all).isEnabled());
        assertTrue(text(row(list, 0), R.id.teacher_class_top_text).endsWith("月"));

        publish("新的练习");
        ((PullToRefreshLayout) tasks.findViewById(R.id.teacher_task_refresh_view)).autoRefresh();
        waitFor("the new task", () -> list.getAdapter().getCount() == 8);
        assertEquals("新的练习", text(row(list, 0), R.id.teacher_class_task_main1));
    }

    @Test
    public void classTasksComeTenAPage() throws IOException {
        // Four more tasks plus the seven seeded make eleven: ten on the first page, one on the
        // second.
        for (int i = 0; i < 4; i++) {
            publish("练习" + i);
        }
        TeacherClassTask tasks = classTasks(teacherMain());
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        assertEquals(10, list.getAdapter().getCount());
        PullToRefreshLayout refresh = tasks.findViewById(R.id.teacher_task_refresh_view);
        refresh.autoLoad();
        waitFor("page 2", () -> list.getAdapter().getCount() == 11);
        assertEquals(POEMS, text(row(list, 10), R.id.teacher_class_task_main1));
        // A third load finds nothing more. idle() replaces waitFor because the check is that the
        // count stays at 11.
        refresh.autoLoad();
        idle();
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void statusTabsFilterTheClassTasks() {
        TeacherClassTask tasks = classTasks(teacherMain());
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        // Each status tab reloads the list and disables itself: three tasks to correct, one
        // corrected, seven in all.
        tasks.findViewById(R.id.teacher_class_task_todo).performClick();
        waitFor("the tasks to correct", () -> list.getAdapter().getCount() == 3);
        assertFalse(tasks.findViewById(R.id.teacher_class_task_todo).isEnabled());
        assertTrue(tasks.findViewById(R.id.teacher_class_task_all).isEnabled());
        for (int i = 0; i < 3; i++) {
            assertEquals("待批改", text(row(list, i), R.id.teacher_class_task_status1));
        }
        tasks.findViewById(R.id.teacher_class_task_done).performClick();
        waitFor("the corrected tasks", () -> list.getAdapter().getCount() == 1);
        assertEquals(POEMS, text(row(list, 0), R.id.teacher_class_task_main1));
        assertEquals("重新批改", text(row(list, 0), R.id.teacher_class_task_btn1));
        tasks.findViewById(R.id.teacher_class_task_all).performClick();
        waitFor("all tasks", () -> list.getAdapter().getCount() == 7);
    }

    @Test
    public void taskOverviewWithChartRankAndQuestions() {
        TeacherClassTask tasks = classTasks(teacherMain());
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        // All three students handed in the poem task, so the ring is full; the score text is the
        // overview's average.
        list.performItemClick(null, indexOf(list, POEMS), 0);
        TeacherCorrectingActivity overview = overview(tasks);
        RoundProgressBar ring = overview.findViewById(R.id.teacher_correct_progressbar);
        assertEquals(3, ring.getProgress(), 0);
        assertEquals(3, ring.getMax(), 0);
        assertEquals("5.33", text(overview, R.id.teacher_correct_score_text));
        assertEquals(1, ((AbsListView) overview.findViewById(R.id.teacher_correct_grid_objective)).getAdapter().getCount());

        // The chart opens the class rank, ordered by score.
        overview.findViewById(R.id.teacher_correct_rosechart).performClick();
        StudentClassRankActivity rank = open(StudentClassRankActivity.class, shadowOf(overview).getNextStartedActivity()).get();
        waitFor("the rank", () -> text(rank, R.id.class_rank_name_1).length() > 0);
        assertEquals("李明", text(rank, R.id.class_rank_name_1));
        assertEquals("6", text(rank, R.id.class_rank_score_1));
        assertEquals("赵芳", text(rank, R.id.class_rank_name_3));

        AbsListView subjective = overview.findViewById(R.id.teacher_correct_grid_subjective);
        // Subjective question 0 is question 2 of the paper; its screen shows the average score
        // rate.
        subjective.performItemClick(null, 0, 0);
        waitFor("the question screen", () -> shadowOf(overview).peekNextStartedActivity() != null);
        TeacherQuestionActivity question = open(TeacherQuestionActivity.class, shadowOf(overview).getNextStartedActivity()).get();
        assertEquals("第2题", text(question, R.id.title_main_text));
        assertTrue(shown(question), shown(question).contains("平均得分率：80%"));
    }

    @Test
    public void classStudentsOpenASubmittedStudentsAnswers() {
        TeacherCorrectingActivity overview = measureOverview(teacherMain());
        overview.findViewById(R.id.teacher_student_all).performClick();
        ClassStudentActivity students = open(ClassStudentActivity.class, shadowOf(overview).getNextStartedActivity()).get();
        AbsListView grid = students.findViewById(R.id.class_student_gridview);
        assertEquals(3, grid.getAdapter().getCount());
        // Only the first student handed in, so the other cells carry a mask and clicking one
        // starts nothing.
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.teacher_correct_ques_student_mask).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.teacher_correct_ques_student_mask).getVisibility());

        grid.performItemClick(null, 1, 1);
        assertNull(shadowOf(students).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        QuestionActivity answers = open(QuestionActivity.class, shadowOf(students).getNextStartedActivity()).get();
        waitFor("the student's paper", () -> ((ViewPager) answers.findViewById(R.id.question_viewpager)).getAdapter() != null);
        // The title joins the task name with the student's place among the hand-ins.
        assertEquals(MEASURE + "  1 / 3", text(answers, R.id.title_main_text));
        assertTrue(shown(answers).contains("得分"));
    }

    @Test
    public void objectiveQuestionStatisticsWithPreviousAndNext() {
        TeacherCorrectingActivity overview = measureOverview(teacherMain());
        ((AbsListView) overview.findViewById(R.id.teacher_correct_grid_objective)).performItemClick(null, 0, 0);
        TeacherQuestionActivity question = open(TeacherQuestionActivity.class, shadowOf(overview).getNextStartedActivity()).get();
        waitFor("the first question", () -> "第1题".equals(text(question, R.id.title_main_text)));
        // Each objective question lists the share and count of students per option; prev is
        // disabled on the first question and next on the last.
        assertTrue(shown(question), shown(question).contains("B. 100% 1人选择"));
        View prev = question.findViewById(R.id.teacher_correct_ques_prev_btn);
        View next = question.findViewById(R.id.teacher_correct_ques_next_btn);
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled() && next.isShown());

        next.performClick();
        waitFor("the second question", () -> "第2题".equals(text(question, R.id.title_main_text)));
        assertTrue(shown(question), shown(question).contains("C. 100% 1人选择"));
        assertFalse(next.isEnabled());
        prev.performClick();
        waitFor("the first question again", () -> "第1题".equals(text(question, R.id.title_main_text)));
    }

    @Test
    public void finishBroadcastRefreshesThatTaskOnly() throws IOException {
        MainActivity main = teacherMain();
        TeacherClassTask tasks = classTasks(main);
        AbsListView classes = main.findViewById(R.id.correcting_listview);
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        // The teacher grades the remaining answer of task 203 over HTTP before the broadcast tells
        // the screens.
        post(ApiRequests.URL_SET_TASK_QUESTION_ANSWER_CORRECT_WITH_DEGREE, "task_id", "203", "question_id", "1006",
                "student_id", "11", "score", "5", "type", "2");

        Intent done = new Intent("BROADCAST_ACTION_FINISH_CORRECT").putExtra("KEY_CLASS_ID", 2).putExtra("KEY_TASK_ID", 203);
        // A broadcast for another class changes nothing: the row still offers correcting.
        tasks.sendBroadcast(done);
        idle();
        assertEquals("批改", text(list.getChildAt(indexOf(list, MEASURE)), R.id.teacher_class_task_btn1));

        // With class 1 the class list and the task list both refresh task 203 to re-correct, while
        // the class row's second task is left as it was.
        tasks.sendBroadcast(done.putExtra("KEY_CLASS_ID", 1));
        waitFor("the class list row", () -> "重新批改".equals(text(classes.getChildAt(0), R.id.teacher_class_task_btn1)));
        waitFor("the task list row", () -> "重新批改".equals(text(list.getChildAt(indexOf(list, MEASURE)), R.id.teacher_class_task_btn1)));
        assertEquals("批改", text(classes.getChildAt(0), R.id.teacher_class_task_btn2));
    }

    // ---- helpers ----

    private static MainActivity teacherMain() {
        MainActivity main = login(TEACHER, PASSWORD);
        AbsListView list = main.findViewById(R.id.correcting_listview);
        // Also waits for laid-out children, so the list has rows on screen before tests click
        // them.
        waitFor("the teacher's classes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return main;
    }

    private static TeacherClassTask classTasks(MainActivity main) {
        // The class row's all-tasks area starts TeacherClassTask with a plain start, so
        // getNextStartedActivity finds it.
        row(main.findViewById(R.id.correcting_listview), 0).findViewById(R.id.teacher_class_task_all_layout).performClick();
        TeacherClassTask tasks = open(TeacherClassTask.class, shadowOf(main).getNextStartedActivity()).get();
        AbsListView list = tasks.findViewById(R.id.teacher_task_listview);
        waitFor("the class's tasks", () -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return tasks;
    }

    private static TeacherCorrectingActivity measureOverview(MainActivity main) {
        // Slot 1 of row 0 holds the class's latest task, the measuring task, and clicking it opens
        // its overview.
        row(main.findViewById(R.id.correcting_listview), 0).findViewById(R.id.teacher_class_task_layout1).performClick();
        return overview(main);
    }

    private static TeacherCorrectingActivity overview(Activity from) {
        TeacherCorrectingActivity overview = open(TeacherCorrectingActivity.class, shadowOf(from).getNextStartedActivity()).get();
        // The score text fills only once the overview has loaded, so an empty text means still
        // loading.
        waitFor("the overview", () -> text(overview, R.id.teacher_correct_score_text).length() > 0);
        return overview;
    }

    /** A freshly bound row of a list or grid. */
    private static View row(AbsListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter inflate a new view, leaving the list's own children
        // alone.
        return adapter.getView(position, null, list);
    }

    private static int indexOf(AbsListView list, String taskName) {
        // Binds a fresh row for each position and compares its first task name; a name that is
        // missing fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (taskName.equals(text(row(list, i), R.id.teacher_class_task_main1))) {
                return i;
            }
        }
        throw new AssertionError("no task " + taskName);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** All text shown in the window. */
    private static String shown(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are not visible are skipped together with their children; the texts are
        // collected in pre-order, one per line.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void idle() {
        // About half a second of real time in ten steps, so background work can post back to the
        // looper between the idle calls; an interrupt is kept by setting the flag again.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Publishes paper 1 to a student of class 1, starting later today (the class's latest task). */
    private void publish(String name) throws IOException {
        LocalDate today = LocalDate.now();
        post(ApiRequests.URL_SET_TEACHER_RELEASE_ASSIGNMENT_2, "name", name, "paper_id", "1", "ptidx", "1",
                "student_json", "[{\"class_id\":1,\"student_ids\":[11]}]",
                "begin_date", today + " 23:00:00", "end_date", today.plusDays(1) + " 20:00:00");
    }

    /** A call to the API stand-in in the teacher's name, as another device of the teacher would make it. */
    private void post(String url, String... fields) throws IOException {
        // The body starts with the teacher's session, then the fields in name, value pairs; only
        // the values are URL-encoded, so the names must be safe as they are.
        StringBuilder body = new StringBuilder("session=").append(api.session(TEACHER));
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply is the failure message, so a rejected call shows the server's answer.
        assertTrue(reply, reply.contains("\"ret_code\":1"));
    }
}
