/*
 * Drives the teacher's and the student's correcting screens end to end against the ApiServer in
 * JobTest. Each test logs in, walks from the main screen to a correcting activity, clicks, swipes
 * or draws, and then checks the result in the server's own answer sheets through stored(), in the
 * app's broadcasts, or in the screen state. Robolectric does not pass results between activities,
 * so each test forwards recorded intents and results itself. settle() advances the main looper
 * while it waits, and openLaidOut() holds the api lock so that the first layout comes before any
 * reply.
 */
package com.talverio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talverio.JobTest;
import com.talverio.R;
import com.talverio.bean.BeanQuestionInfo;
import com.talverio.bean.BeanSStudent;
import com.talverio.bean.BeanTask;
import com.talverio.bean.JsonTeacherSubjective;
import com.talverio.bean.Students;
import com.talverio.download.ExpandFileItem;
import com.talverio.stubs.api.ApiServer;
import com.talverio.util.AudioPlayer;
import com.talverio.util.ScoreUtils;
import com.talverio.widget.CorrectPaintView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The correcting jobs C1-C8 and the rules they rest on. */
public class CorrectingJobsTest extends JobTest {
    /**
     * Displayed title of task 201; taskPosition() finds the task's row in the class task list by
     * this text.
     */
    private static final String TASK_201 = "第一单元 同步练习";

    // ---- C1 correct by question ----

    @Test
    public void c1CorrectByQuestion() {
        // The score list puts full marks first and then 0 to 4, the same order
        // buildScoreOptions(5f, "5", 99, true, true) gives below.
        CorrectHActivity h = openLaidOut(CorrectHActivity.class, correctButton(TASK_201));
        ListView scores = h.findViewById(R.id.correct_score_listview);
        settle("the answers", () -> scores.getCount() > 0);
        assertEquals(Arrays.asList("5", "0", "1", "2", "3", "4"), items(scores));
        assertEquals("张华", text(h, R.id.title_right_user_info));
        // Position 3 of ["5", "0", "1", "2", ...] is "2", the score then found in student 12's
        // sheet; the row view is passed as null.
        scores.performItemClick(null, 3, 3);
        settle("the next student", () -> "赵芳".equals(text(h, R.id.title_right_user_info)));
        assertEquals("2", stored(201, 12, "answers.1004.score_got"));
        assertTrue(finishBroadcast(201));
    }

    @Test
    public void c1InkAndRotationAreSavedAndUploaded() throws Exception {
        CorrectHActivity h = openLaidOut(CorrectHActivity.class, correctButton(TASK_201));
        // Rotation, paint mode, drawing and submitting must happen in this order, and paint mode
        // is switched off again before submitting.
        ListView images = pageImages(h, 0);
        settle("the answer image", () -> images.getChildCount() > 0
                && ((ImageView) images.getChildAt(0).findViewById(R.id.answer_imageview)).getDrawable() != null);
        h.findViewById(R.id.correct_h_image_rotate).performClick();
        h.findViewById(R.id.correct_h_image_paint_mode).performClick();
        draw(h.findViewById(R.id.correct_h_paint_view));
        h.findViewById(R.id.correct_h_image_paint_mode).performClick();
        h.findViewById(R.id.correct_h_submit_text).performClick();
        // The wait also covers the progress dialog, so the sheet is read only after every upload
        // started by the submit has finished.
        settle("the ink upload", () -> !stored(201, 12, "answers.1004.image_paths.0.correct_fg").isEmpty() && !h.isProgressShowing());
        // The rotation is stored as an image-process suffix on the answer image URL, not as a
        // rotated copy.
        assertTrue(stored(201, 12, "answers.1004.image_paths.0.answer_bg").endsWith("rotate,90"));
        assertUploaded(stored(201, 12, "answers.1004.image_paths.0.correct_fg"));
        assertEquals("ink alone gives no score", "", stored(201, 12, "answers.1004.score_got"));
        assertFalse(finishBroadcast(201));
        // Tapping the answer image opens it with its ink in the paint view; the pinch from a
        // half-gap of 40 px to 160 px must then raise the matrix scale.
        images.getChildAt(0).findViewById(R.id.answer_image_layout).performClick();
        ImageView paint = h.findViewById(R.id.correct_h_paint_view);
        settle("the marked image", paint::isShown);
        float zoomed = scaleOf(paint);
        pinch(paint, 40, 160);
        assertTrue(scaleOf(paint) > zoomed);
    }

    @Test
    public void swipesMoveBetweenStudentsAndProgressIsResumed() {
        CorrectHActivity h = openLaidOut(CorrectHActivity.class, correctButton(TASK_201));
        ViewPager pager = h.findViewById(R.id.correct_h_view_pager);
        settle("the answers", () -> pager.getAdapter() != null);
        // Swiping left moves the pager to the next student; with two students, a second swipe left
        // only raises the switch-end toast.
        swipe(pager, -1);
        settle("the second student", () -> "赵芳".equals(text(h, R.id.title_right_user_info)));
        swipe(pager, -1);
        assertEquals(h.getString(R.string.correct_h_switch_end), ShadowToast.getTextOfLatestToast());
        h.onBackPressed();
        // Reopening the same task must land on page 1, the second student, where the first screen
        // was left.
        CorrectHActivity again = openLaidOut(CorrectHActivity.class, correctButton(TASK_201));
        ViewPager pager2 = again.findViewById(R.id.correct_h_view_pager);
        settle("the saved student", () -> pager2.getAdapter() != null && "赵芳".equals(text(again, R.id.title_right_user_info)));
        assertEquals(1, pager2.getCurrentItem());
    }

    // ---- C2 correct by student, C5 settings ----

    @Test
    public void c2CorrectByStudent() {
        CorrectHSActivity hs = byStudent();
        settle("the questions", () -> ((ListView) hs.findViewById(R.id.correct_score_listview)).getCount() > 0);
        hs.findViewById(R.id.correct_h_image_score_full).performClick();
        // The full-score button stores full marks, 5, for question 1006 of student 11 in task 203.
        settle("the score", () -> "5".equals(stored(203, 11, "answers.1006.score_got")));
        settle("the broadcast", () -> finishBroadcast(203));
    }

    @Test
    public void byStudentInkOnlySubmitLeavesTheStudentToCorrect() {
        CorrectHSActivity hs = byStudent();
        ListView images = pageImages(hs, 0);
        settle("the answer image", () -> images.getChildCount() > 0
                && ((ImageView) images.getChildAt(0).findViewById(R.id.answer_imageview)).getDrawable() != null);
        hs.findViewById(R.id.correct_h_image_paint_mode).performClick();
        CorrectPaintView paint = hs.findViewById(R.id.correct_h_paint_view);
        draw(paint);
        // the eraser takes a stroke on a tap only: a drag that ends on the ink keeps it
        hs.findViewById(R.id.correct_h_image_paint_eraser_mode).performClick();
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 90, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 25, 0));
        assertEquals(1, paint.getStrokeData().size());
        hs.findViewById(R.id.correct_h_image_paint_eraser_mode).performClick();
        hs.findViewById(R.id.correct_h_image_paint_mode).performClick();
        hs.findViewById(R.id.correct_h_submit_text).performClick();
        settle("the ink upload", () -> !stored(203, 11, "answers.1006.image_paths.0.correct_fg").isEmpty() && !hs.isProgressShowing());
        AdapterView<?> grid = hs.findViewById(R.id.correct_h_qstatus_gridview);
        // After an ink-only submit the first question's status is 2, and no score is stored.
        assertEquals(2, ((BeanSStudent) grid.getAdapter().getItem(0)).getStatus());
    }

    @Test
    public void c5SettingsPickCorrectingByStudent() {
        CorrectHActivity h = openLaidOut(CorrectHActivity.class, correctButton(TASK_201));
        settle("the answers", () -> ((ListView) h.findViewById(R.id.correct_score_listview)).getCount() > 0);
        h.findViewById(R.id.correct_func_setting).performClick();
        // The settings screen is started for a result, so its intent is read from the for-result
        // record and reused below to deliver the result.
        Intent request = shadowOf(h).getNextStartedActivityForResult().intent;
        CorrectSettingActivity s = open(CorrectSettingActivity.class, request).get();
        // For a teacher the by-student choice is shown; c3 checks that it is hidden for a student.
        assertTrue(s.findViewById(R.id.correct_h_setting_content_4_layout).isShown());
        s.findViewById(R.id.correct_h_setting_content_4_student).performClick();
        s.findViewById(R.id.correct_h_setting_btn_confirm).performClick();
        assertTrue(s.isFinishing());
        // Robolectric does not return results by itself, so the settings result is handed back to
        // h, which then starts CorrectHSActivity and finishes.
        shadowOf(h).receiveResult(request, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals(CorrectHSActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        assertTrue(h.isFinishing());
    }

    // ---- C3 self-marking ----

    @Test
    public void c3StudentSelfMarks() {
        MainActivity main = login(STUDENT, PASSWORD);
        ListView tasks = main.findViewById(R.id.task_listview);
        waitFor("the task list", () -> tasks.getAdapter() != null && tasks.getCount() > 3);
        // Clicks the content image of the row whose task id is 206; if no row has that id, no
        // activity is started and the open below fails.
        for (int i = 0; i < tasks.getCount(); i++) {
            if (((BeanTask.Tasks) tasks.getAdapter().getItem(i)).getId() == 206) {
                row(tasks, i).findViewById(R.id.task_item_content_image).performClick();
            }
        }
        CorrectHSActivity hs = openLaidOut(CorrectHSActivity.class, shadowOf(main).getNextStartedActivity());
        settle("the questions", () -> ((ListView) hs.findViewById(R.id.correct_score_listview)).getCount() > 0);
        hs.findViewById(R.id.correct_h_image_score_half).performClick();
        // The half-score button stores 2.5, half of the full 5, as halveScore does; self-marking
        // sends no finish broadcast.
        settle("the score", () -> "2.5".equals(stored(206, 11, "answers.1004.score_got")) && !hs.isProgressShowing());
        assertFalse(finishBroadcast(206));
        hs.findViewById(R.id.correct_func_setting).performClick();
        CorrectSettingActivity s = open(CorrectSettingActivity.class, shadowOf(hs).getNextStartedActivity()).get();
        assertFalse(s.findViewById(R.id.correct_h_setting_content_4_layout).isShown());
    }

    // ---- C4 voice comment ----

    @Test
    public void c4VoiceCommentRecordedPlayedAndDeleted() throws Exception {
        // The permission is granted in advance so the recorder can start without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CorrectHActivity h = openLaidOut(CorrectHActivity.class, correctButton(TASK_201));
        settle("the answers", () -> ((ListView) h.findViewById(R.id.correct_score_listview)).getCount() > 0);
        h.findViewById(R.id.correct_h_image_audio).performClick();
        Intent request = shadowOf(h).getNextStartedActivityForResult().intent;
        AudioRecoderActivity recorder = open(AudioRecoderActivity.class, request).get();
        View mic = recorder.findViewById(R.id.audio_recoder_mic_action);
        mic.performLongClick();
        // Each settle round adds 100 ms of clock time, so the counter reaches one second after
        // about ten rounds.
        settle("a second of recording", () -> text(recorder, R.id.audio_recoder_mic_text).startsWith("1"));
        long t = SystemClock.uptimeMillis();
        // Lifting the finger ends the recording; the clip's result is then forwarded to h by hand.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        settle("the clip", recorder::isFinishing);
        shadowOf(h).receiveResult(request, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        View bar = h.findViewById(R.id.title_audio_layout);
        settle("the voice comment", bar::isShown);
        assertUploaded(stored(201, 12, "answers.1004.audio_correct.0.url"));
        // ShadowMediaPlayer needs media info for each data source; this gives every source 1000 ms
        // of length and no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bar.performClick();
        settle("playing", () -> AudioPlayer.getInstance().isPlaying());
        bar.performClick();
        assertFalse(AudioPlayer.getInstance().isPlaying());
        // A long click asks to delete the voice comment; confirming with the positive button
        // removes it, and stored() then returns the empty JSON array as its text, "[]".
        bar.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle("the deletion", () -> !bar.isShown());
        assertEquals("[]", stored(201, 12, "answers.1004.audio_correct"));
    }

    // ---- C6 a subjective question, C7 an extension task ----

    @Test
    public void c6MarkSubjectiveQuestionWithInkPages() throws Exception {
        MainActivity main = teacherMain();
        classRow(main).findViewById(R.id.teacher_class_task_layout1).performClick();
        // The class row's first task link opens the overview of task 203, and questionMode starts
        // marking question 1006 from there.
        TeacherCorrectingQuestionActivity q = questionMode(open(TeacherCorrectingActivity.class, shadowOf(main).getNextStartedActivity()).get(), 203, 1006);
        View paint = q.findViewById(R.id.teacher_correct_ques_paint_view);
        settle("the first page", () -> q.findViewById(R.id.teacher_correct_ques_image_view).isShown() && paint.getWidth() > 0);
        ImageView image = q.findViewById(R.id.teacher_correct_ques_image_view);
        // The drawable's bounds are mapped through the image matrix and moved by the view's
        // position and padding, giving the picture's rectangle in the coordinates of the image
        // view's parent. The paint view must cover exactly that rectangle.
        RectF picture = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(picture);
        picture.offset(image.getLeft() + image.getPaddingLeft(), image.getTop() + image.getPaddingTop());
        assertEquals("the ink box lies on the picture", new RectF(paint.getLeft(), paint.getTop(), paint.getRight(), paint.getBottom()), picture);
        draw(paint);
        // Ink is drawn on both pages, so each page gets its own correct_fg upload at index 0 and
        // 1.
        q.findViewById(R.id.teacher_question_page_switch1).performClick();
        settle("the second page", () -> q.findViewById(R.id.teacher_correct_ques_image_view).isShown());
        draw(paint);
        AdapterView<?> steps = q.findViewById(R.id.teacher_correct_ques_score_listview);
        // Score step 2 stores 3 for question 1006 of student 11.
        steps.performItemClick(null, 2, 2);
        settle("the score", () -> "3".equals(stored(203, 11, "answers.1006.score_got")) && !q.isProgressShowing());
        assertUploaded(stored(203, 11, "answers.1006.image_paths.0.correct_fg"));
        assertUploaded(stored(203, 11, "answers.1006.image_paths.1.correct_fg"));
        q.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
    }

    @Test
    public void scoringAStudentMovesToTheFirstUngraded() {
        MainActivity main = teacherMain();
        classRow(main).findViewById(R.id.teacher_class_task_all_layout).performClick();
        TeacherClassTask tasks = open(TeacherClassTask.class, shadowOf(main).getNextStartedActivity()).get();
        ListView list = tasks.findViewById(R.id.teacher_task_listview);
        waitFor("the class's tasks", () -> list.getCount() > 2);
        // The item click opens the task's overview; only the click's started intent is used, to
        // reach TeacherCorrectingActivity.
        list.performItemClick(null, taskPosition(list, TASK_201), 0);
        TeacherCorrectingQuestionActivity q = questionMode(open(TeacherCorrectingActivity.class, shadowOf(tasks).getNextStartedActivity()).get(), 201, 1004);
        AdapterView<?> students = q.findViewById(R.id.teacher_correct_ques_student_listview);
        settle("the answers", () -> q.findViewById(R.id.teacher_correct_ques_image_view).isShown());
        assertTrue(selected(students, 0));
        // Student 1 is selected by hand and scored; afterwards the selection must go back to
        // student 0, the first still ungraded.
        students.performItemClick(null, 1, 1);
        settle("the second student", () -> selected(students, 1) && q.findViewById(R.id.teacher_correct_ques_image_view).isShown());
        ((AdapterView<?>) q.findViewById(R.id.teacher_correct_ques_score_listview)).performItemClick(null, 0, 0);
        settle("the ungraded student", () -> selected(students, 0));
        // The score from step 0, 5, goes to student 13, the one at position 1.
        assertEquals("5", stored(201, 13, "answers.1004.score_got"));
    }

    @Test
    public void c7ScoreExtensionTaskAndOpenAttachedFile() {
        MainActivity main = teacherMain();
        // The second task link of the first class row opens the extension task 207.
        classRow(main).findViewById(R.id.teacher_class_task_layout2).performClick();
        TeacherCorrectingActivity overview = open(TeacherCorrectingActivity.class, shadowOf(main).getNextStartedActivity()).get();
        settle("the overview", () -> overview.findViewById(R.id.teacher_correct_title_extend_correct_layout).isShown());
        overview.findViewById(R.id.teacher_correct_title_extend_correct_layout).performClick();
        TeacherCorrectingQuestionActivity q = openLaidOut(TeacherCorrectingQuestionActivity.class, shadowOf(overview).getNextStartedActivity());
        ListView files = q.findViewById(R.id.teacher_correct_additional_listview);
        settle("the student's answer", () -> files.getCount() > 0);
        assertTrue(text(q, R.id.teacher_correct_additional_text).contains("35 元"));
        AdapterView<?> steps = q.findViewById(R.id.teacher_correct_ques_score_listview);
        // The extension task's score steps are text grades; the chosen step's text is stored as
        // score_got as it is.
        assertEquals("良好", ((JsonTeacherSubjective.Score_steps) steps.getAdapter().getItem(1)).getShow_text());
        steps.performItemClick(null, 1, 1);
        settle("the score", () -> q.findViewById(R.id.teacher_correct_additional_score_view).isShown());
        assertEquals("良好", stored(207, 12, "score_got"));
        files.performItemClick(null, 0, 0);
        // The item's getResumeOffset value is used as the DownloadManager request id.
        long id = ((ExpandFileItem) files.getAdapter().getItem(0)).getResumeOffset();
        DownloadManager.Request download = shadowOf(q.getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals("http://api.example/files/answer1.png", shadowOf(download).getUri().toString());
        // The download goes into a folder whose name includes task 207 and student 12, and it
        // keeps a .download suffix.
        assertTrue(shadowOf(download).getDestination().getPath().endsWith("/1_207_12/买菜.png.download"));
    }

    // ---- C8 one photo ----

    @Test
    public void c8PhotoFullScreenWithZoom() {
        // The image list is passed in KEY_STR_DATA as a string ArrayList, the type
        // putStringArrayListExtra needs.
        ArrayList<String> urls = new ArrayList<>(List.of("http://api.example/files/chart.png"));
        PhotoScaleActivity p = open(PhotoScaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoScaleActivity.class).putStringArrayListExtra("KEY_STR_DATA", urls)).get();
        ImageView image = p.findViewById(R.id.photo_scale_imageview);
        settle("the photo", () -> image.getDrawable() != null);
        float fitted = scaleOf(image);
        pinch(image, 40, 160);
        // The pinch must make the image at least 1.5 times the fitted scale.
        assertTrue(scaleOf(image) > fitted * 1.5f);
    }

    // ---- score rules ----

    @Test
    public void scoreOptionsWithFractionalFullMarks() {
        // With full marks 12.5 and a cap of 9, the options count up from 0 to 9 and then end with
        // full marks. The descending form starts at 12.5 and counts down from 9.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "12.5"),
                ScoreUtils.buildScoreOptions(12.5f, "12.5", 9, true, false));
        assertEquals(Arrays.asList("12.5", "9", "8"), ScoreUtils.buildScoreOptions(12.5f, "12.5", 9, false, false).subList(0, 3));
        assertEquals(Arrays.asList("5", "0", "1", "2", "3", "4"), ScoreUtils.buildScoreOptions(5f, "5", 99, true, true));
        // Tens options are listed from high to low, as base values that addScoreOption adds to:
        // "10+" with "12.5" gives 22.5.
        assertEquals(Arrays.asList("10+"), ScoreUtils.buildTensOptions(20f, true));
        assertEquals(Arrays.asList("20+", "10+"), ScoreUtils.buildTensOptions(25.5f, false));
        assertEquals("13", ScoreUtils.addScoreOption("10+", "3"));
        assertEquals("22.5", ScoreUtils.addScoreOption("10+", "12.5"));
        assertEquals("2.5", ScoreUtils.halveScore("5"));
        assertTrue(ScoreUtils.isFloatGreater("22.5", "12.5"));
    }

    // ---- helpers ----

    private static MainActivity teacherMain() {
        // Logs in as the teacher and waits until the class list has at least one row, so
        // classRow() has a row to read.
        MainActivity main = login(TEACHER, PASSWORD);
        ListView classes = main.findViewById(R.id.correcting_listview);
        waitFor("the teacher's classes", () -> classes.getAdapter() != null && classes.getCount() > 0);
        return main;
    }

    /** The first class's row on the main screen (its latest tasks: 203, then 207). */
    private static View classRow(MainActivity main) {
        return row(main.findViewById(R.id.correcting_listview), 0);
    }

    /**
     * getView with no view to reuse builds a new row that is not attached to the list. Clicks on
     * it reach the listeners the adapter set, and positions that are off screen can be used too.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Compares each row's title with name and returns the first match; with no match it fails with
     * the name as the message.
     */
    private static int taskPosition(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((TextView) row(list, i).findViewById(R.id.teacher_class_task_main1)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** From the main screen through the first class's task list, the named task's correct button. */
    private static Intent correctButton(String task) {
        // Logs in again on every call, then opens the first class's task list and clicks the
        // correct button on the named task's row.
        MainActivity main = teacherMain();
        classRow(main).findViewById(R.id.teacher_class_task_all_layout).performClick();
        TeacherClassTask tasks = open(TeacherClassTask.class, shadowOf(main).getNextStartedActivity()).get();
        ListView list = tasks.findViewById(R.id.teacher_task_listview);
        waitFor("the class's tasks", () -> list.getCount() > 2);
        row(list, taskPosition(list, task)).findViewById(R.id.teacher_class_task_btn1).performClick();
        return shadowOf(tasks).getNextStartedActivity();
    }

    /** With the by-student setting stored, the main screen's correct button of task 203 (one student, two pages). */
    private CorrectHSActivity byStudent() {
        // commit() writes the setting before login, so the correct button opens the by-student
        // screen; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", 0).edit().putString("KEY_CORRECT_SETTING",
                "{\"autoSwitch\":true,\"scoreInc\":true,\"scoreTop\":true,\"questionMode\":false}").commit();
        MainActivity main = teacherMain();
        classRow(main).findViewById(R.id.teacher_class_task_btn1).performClick();
        return openLaidOut(CorrectHSActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** The question mode of TeacherCorrectingQuestionActivity, as its own starter opens it from the overview. */
    private TeacherCorrectingQuestionActivity questionMode(TeacherCorrectingActivity overview, int taskId, int questionId) {
        // start5 records the start on the overview activity; that recorded intent is then opened
        // laid out.
        ArrayList<BeanQuestionInfo> questions = new ArrayList<>(List.of(new BeanQuestionInfo(questionId, "4")));
        TeacherCorrectingQuestionActivity.start5(overview, 2, true, taskId, 1, questionId, "三年级一班", questions);
        return openLaidOut(TeacherCorrectingQuestionActivity.class, shadowOf(overview).getNextStartedActivity());
    }

    /** Opens a screen whose first reply comes after its first layout, as on a device (the stand-in waits). */
    private <T extends Activity> T openLaidOut(Class<T> type, Intent intent) {
        // setup() runs create through resume and the first layout while this thread holds api, the
        // same object stored() locks. The lock is released only after the screen is laid out.
        synchronized (api) {
            return Robolectric.buildActivity(type, intent).setup().get();
        }
    }

    /** waitFor, moving the clock too, so that layout passes and delayed messages run. */
    private static void settle(String what, BooleanSupplier condition) {
        // Every poll first advances the main looper by 100 ms, so posted and delayed work runs
        // between checks.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    private static boolean selected(AdapterView<?> students, int position) {
        return ((Students) students.getAdapter().getItem(position)).getIs_selected();
    }

    /** The answer images of the correcting pager's page. */
    private static ListView pageImages(Activity a, int page) {
        ViewPager pager = a.findViewById(R.id.correct_h_view_pager);
        // Each pager page is tagged position_ plus its index; the image list is the second child
        // of the page's vp_question_layout.
        settle("the answers", () -> pager.findViewWithTag("position_" + page) != null);
        return (ListView) ((ViewGroup) pager.findViewWithTag("position_" + page).findViewById(R.id.vp_question_layout)).getChildAt(1);
    }

    /**
     * One stroke: down at (10, 10), through (30, 25), up at (50, 40), 20 ms apart.
     */
    private static void draw(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 30, 25, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 40, 0));
    }

    /** A one-finger horizontal swipe across most of the view (direction -1: to the left). */
    private static void swipe(View view, int direction) {
        long t = SystemClock.uptimeMillis();
        // For direction -1 on a 1000 px wide view, the swipe starts at x 900 and moves by -800 in
        // four moves of 200 px each, over 40 ms, ending at x 100.
        float y = view.getHeight() / 2f, from = view.getWidth() * (direction < 0 ? 0.9f : 0.1f);
        float by = direction * view.getWidth() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + by * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, from + by, y, 0));
    }

    /** Two fingers moving apart from gap to wider, around the view's centre. */
    private static void pinch(View view, float gap, float wider) {
        // The first finger goes down alone at cx - gap. With gap 40 and wider 160 the half-gap
        // then grows 40, 70, 100, 130, 160 over five events, and the second finger is lifted at
        // the widest spread.
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap, cy, 0));
        for (int i = 0; i <= 4; i++) {
            float d = gap + (wider - gap) * i / 4;
            // The pointer index goes into the action's index bits, so this marks pointer 1 going
            // down, and the matching POINTER_UP below lifts pointer 1.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(twoFingers(t, t + 10 + i * 10, action, cx - d, cx + d, cy));
        }
        view.dispatchTouchEvent(twoFingers(t, t + 70, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - wider, cx + wider, cy));
    }

    /**
     * Both pointers share y and get ids 0 and 1; after the coordinates come meta state 0, button
     * state 0, precision 1 in x and y, and device id, edge flags, source and flags all 0.
     */
    private static MotionEvent twoFingers(long down, long t, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = coords[i].size = 1;
        }
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * values[0] is the matrix's x scale, equal to the zoom only while the matrix has no rotation
     * or skew.
     */
    private static float scaleOf(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[0];
    }

    /**
     * Scans every broadcast the application has sent so far; KEY_TASK_ID defaults to 0, so a
     * finish broadcast without it never matches a task id.
     */
    private static boolean finishBroadcast(int taskId) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("BROADCAST_ACTION_FINISH_CORRECT".equals(intent.getAction()) && intent.getIntExtra("KEY_TASK_ID", 0) == taskId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A value of a student's answer sheet for a task in the stand-in's data, by a dotted path of keys and
     * array indexes ("" when missing), read while the stand-in answers nothing else.
     */
    private String stored(int taskId, int studentId, String path) {
        // Reads ApiServer's private db field by reflection. The loop keeps the last sheet that
        // matches the task and student. Each path part then either indexes an array or looks up an
        // object key, so "answers.1004.image_paths.0.correct_fg" goes through object, key 1004,
        // array index 0 and key correct_fg. A missing sheet or key gives "". A non-numeric part on
        // an array throws NumberFormatException.
        synchronized (api) {
            try {
                Field data = ApiServer.class.getDeclaredField("db");
                data.setAccessible(true);
                JsonElement e = null;
                for (JsonElement sheet : ((JsonObject) data.get(api)).getAsJsonArray("sheets")) {
                    JsonObject o = sheet.getAsJsonObject();
                    if (o.get("task_id").getAsInt() == taskId && o.get("student_id").getAsInt() == studentId) {
                        e = o;
                    }
                }
                for (String key : path.split("\\.")) {
                    e = e == null ? null : e.isJsonArray() ? e.getAsJsonArray().get(Integer.parseInt(key)) : e.getAsJsonObject().get(key);
                }
                // A primitive is returned as its plain string, so "5" comes without quotes; arrays
                // and objects are returned as JSON text, such as "[]".
                return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** The object storage stand-in serves the url. */
    private static void assertUploaded(String url) throws java.io.IOException {
        // The message shows the URL when the prefix check fails; a GET must then answer 200.
        assertTrue(url, url.startsWith("http://talverio.oss.example/"));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }
}
