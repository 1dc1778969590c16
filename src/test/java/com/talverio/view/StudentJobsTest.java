/*
 * Drives the student's screens end to end under Robolectric, where no screen hands its result to
 * the screen that started it, so each test does that step itself. student() logs in, fills the
 * field main and waits for the task list, so it (or answerScreen, which calls it) must run before
 * anything that reads main. openTask and started take the intent a screen just started, open
 * builds that screen, and pickPhoto and shootAndCrop play the picker, camera and crop screens.
 * returnTo passes results back and destroys the finished screen, and uploaded runs the queued
 * upload services. What another account does in the meantime goes straight over HTTP through call
 * and publish, and Downloads with download play the part of the system download manager.
 */
package com.talverio.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.talverio.JobTest;
import com.talverio.R;
import com.talverio.bean.BeanTask;
import com.talverio.service.FileUploadService;
import com.talverio.stubs.api.ApiServer;
import com.talverio.util.AppUtils;
import com.talverio.util.UploadManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** The student's jobs St1-St6 and the attachment and voice jobs F1-F3. */
public class StudentJobsTest extends JobTest {
    /**
     * Null until student() runs; openTask, filter and the tests that call started(main) all read
     * it.
     */
    private MainActivity main;

    /** Logs in as the student and waits for the first page of tasks. */
    private ListView student() {
        main = login(STUDENT, PASSWORD);
        ListView list = main.findViewById(R.id.task_listview);
        // The wait needs at least one row, so callers may read position 0 and search the adapter
        // without first checking that it is empty.
        waitFor("the task list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static int taskId(ListView list, int position) {
        // Casts the adapter item, so this only works on lists whose items are BeanTask.Tasks.
        return ((BeanTask.Tasks) list.getAdapter().getItem(position)).getId();
    }

    /** Runs the main looper a few frames on (layout passes wait for the clock). */
    private static void settle() {
        // Moves the paused looper's clock on by one second and runs every message due in that
        // span, delayed ones included, so pending layout passes and posted runnables finish before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page the pager shows. */
    private static View page(ViewPager pager) {
        // The pager places its children side by side, one page-width apart, so the shown page is
        // the child whose left edge is currentItem × width: item 3 on a 480-pixel pager sits at
        // left 1440. This needs a layout pass first (hence settle), because before layout every
        // child sits at 0 and only item 0 would match.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return v;
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static BeanTask.Tasks task(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (taskId(list, i) == id) {
                return (BeanTask.Tasks) list.getAdapter().getItem(i);
            }
        }
        // Null when the id is not in the loaded list; callers test for null before reading the
        // status.
        return null;
    }

    /** Opens the row of the task in the list and the screen it starts. */
    private Intent openTask(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (taskId(list, i) == id) {
                // Clicking the row makes the screen start the task's screen for a result, and
                // started(main) takes that intent off the queue.
                shadowOf(list).performItemClick(i);
                return started(main);
            }
        }
        throw new AssertionError("no task " + id);
    }

    /** Takes a photo in the image picker the activity started and hands the picker's result back. */
    private static String pickPhoto(Activity from) throws Exception {
        // The picker is the last screen `from` started for a result.
        Intent pick = started(from);
        MultiImageSelectorActivity picker = open(MultiImageSelectorActivity.class, pick).get();
        // Clicks the grid's first cell; in this flow the picker then starts a camera intent for a
        // result.
        shadowOf(findGrid(picker.getWindow().getDecorView())).performItemClick(0);
        Intent camera = started(picker);
        // No camera runs, so the test writes the fixture image to the output uri the picker chose
        // before it reports RESULT_OK. The picker reads that file once it gets the result.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = picker.getContentResolver().openOutputStream(out)) {
            os.write(Files.readAllBytes(Paths.get("stubs/data/answer1.png")));
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The picker must have finished, or its result code and intent below would not be set yet.
        assertTrue(picker.isFinishing());
        // Forwards the picker's result to the screen that opened it, as the system would.
        shadowOf(from).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The path the picker reported as its first selection, which uploaded() later uses to look
        // up the upload.
        return shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result").get(0);
    }

    /** The screen last started for a result, leaving out the main screen the login screen (still open) starts. */
    private static Intent started(Activity by) {
        // Drains the whole queue of for-result starts and keeps the last one, so a later call sees
        // only starts made after this one. Starts of MainActivity are skipped because the login
        // screen, still open, starts it. Intents with no component, such as the camera or crop
        // actions, are kept.
        Intent last = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(by).getNextStartedActivityForResult()) != null; ) {
            if (i.intent.getComponent() == null || !i.intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                last = i.intent;
            }
        }
        assertNotNull(last);
        return last;
    }

    /** Hands a finished screen's result to the screen that started it, and closes the finished screen. */
    private static void returnTo(Activity to, Intent started, Activity from) {
        // Reading the result before the screen finishes could pick up an unset code.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Destroying the finished screen and then settling lets the receiving screen run
        // onActivityResult and anything it posts, such as list reloads.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(from);
        settle();
    }

    /** Runs the upload service for what was queued until the file's upload is done. */
    private static void uploaded(String path) {
        waitFor("the upload of " + path, () -> {
            // Each poll starts a FileUploadService for every service intent queued since the last
            // poll, so uploads queued while earlier ones run are handled too.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildService(FileUploadService.class, i).create().startCommand(0, 1);
            }
            // The upload counts as done once UploadManager's url for the local path has turned
            // into an http url.
            return AppUtils.isHttpUrl(UploadManager.getInstance().getUrl(path));
        });
    }

    private static GridView findGrid(View v) {
        // Depth-first search that returns the first GridView found below v (not v itself), or null
        // when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View g = ((ViewGroup) v).getChildAt(i);
            if (g instanceof GridView || findGrid(g) != null) {
                return g instanceof GridView ? (GridView) g : findGrid(g);
            }
        }
        return null;
    }

    /**
     * The paper has five pages: two choice pages, a text page, an image page and the answer card.
     * The views with ids 1000 and 1001 are option views that the code looks up by number.
     */
    @Test
    public void st2AnswerAPaperPageByPageAndSubmit() throws Exception {
        ListView list = student();
        Intent intent = openTask(list, 201);
        QuestionActivity q = open(QuestionActivity.class, intent).get();
        ViewPager pager = q.findViewById(R.id.question_viewpager);
        waitFor("the paper", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        // Choosing an option on the first page moves the pager on by itself, which the next
        // assertion checks.
        page(pager).findViewById(1001).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        page(pager).findViewById(1000).performClick();
        page(pager).findViewById(1001).performClick();
        settle();
        pager.setCurrentItem(2, false);
        settle();
        ((EditText) page(pager).findViewById(3000).findViewById(R.id.question_option_adv_content)).setText("174");
        pager.setCurrentItem(3, false);
        settle();
        ListView images = page(pager).findViewById(R.id.question_image_listview);
        // Builds the image list's rows, which exist only after layout, so that row 0's add button
        // can be clicked.
        shadowOf(images).populateItems();
        images.getChildAt(0).findViewById(R.id.submit_item_add_btn).performClick();
        // The hand-in waits for the image to finish uploading.
        uploaded(pickPhoto(q));
        pager.setCurrentItem(4, false);
        settle();
        page(pager).findViewById(1001).performClick();
        settle();
        // On the answer card, the cell with id 1001 jumps back to the first question.
        assertEquals("the answer card's number 1 opens question 1", 0, pager.getCurrentItem());
        pager.setCurrentItem(4, false);
        settle();
        page(pager).findViewById(R.id.question_answer_submit).performClick();
        waitFor("the hand-in", q::isFinishing);
        returnTo(main, intent, q);
        // Status 2 is the state the list shows after a hand-in. The list reloads after the paper
        // screen returns its result.
        waitFor("the task being corrected", () -> task(list, 201) != null && task(list, 201).getStatus() == 2);
        QuestionActivity handedIn = open(QuestionActivity.class, openTask(list, 201)).get();
        ViewPager shown = handedIn.findViewById(R.id.question_viewpager);
        waitFor("the handed-in paper", () -> shown.getAdapter() != null);
        // The handed-in paper shows the earlier choice as selected and no longer lets it be
        // changed.
        assertTrue(page(shown).findViewById(1001).isSelected());
        assertFalse(page(shown).findViewById(1001).isEnabled());
    }

    private static List<Integer> ids(ListView list) {
        // Ids in adapter order, so the st1 tests can compare order as well as content.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(taskId(list, i));
        }
        return ids;
    }

    /** Picks an item of one of the task list's drop-downs and waits for the new first page. */
    private void filter(int title, int grid, int position) {
        // The title opens the drop-down, and clicking its grid item applies the filter and reloads
        // the first page.
        main.findViewById(title).performClick();
        shadowOf((GridView) main.findViewById(grid)).performItemClick(position);
        settle();
        ListView list = main.findViewById(R.id.task_listview);
        // Also stops when the empty view shows, so a filter that matches nothing does not wait in
        // vain.
        waitFor("the filtered tasks", () -> list.getAdapter().getCount() > 0 || main.findViewById(R.id.task_empty_view).isShown());
    }

    /** Calls the API stand-in as the account would (for what another user does meanwhile). */
    private static void call(String method, String account, String form) throws Exception {
        // The method name goes in the path. The body is the account's session followed by form,
        // whose values must already be URL-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/ANAService.asmx/" + method).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("session=" + ApiServer.shared().session(account) + "&" + form).getBytes(StandardCharsets.UTF_8));
        // A reply without a ret_code of 1 fails the test, so a rejected call cannot pass
        // unnoticed.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"ret_code\":1"));
    }

    /** The teacher publishes paper 1 to the student, starting minutesAgo before now. */
    private static void publish(int minutesAgo) throws Exception {
        // Begins minutesAgo before now and ends two days on, in the pattern the form expects. The
        // student_json assigns the paper to student 11 of class 1.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        call("SetZZNTeacherReleaseAssignment2", TEACHER, "name=" + URLEncoder.encode("加练", "UTF-8")
                + "&paper_id=1&ptidx=1&student_json=" + URLEncoder.encode("[{\"class_id\":1,\"student_ids\":[11]}]", "UTF-8")
                + "&begin_date=" + URLEncoder.encode(LocalDateTime.now().minusMinutes(minutesAgo).format(f), "UTF-8")
                + "&end_date=" + URLEncoder.encode(LocalDateTime.now().plusDays(2).format(f), "UTF-8"));
    }

    /** Shoots a photo in the picker the activity started, then lets the system crop screen return. */
    private static void shootAndCrop(Activity from) throws Exception {
        pickPhoto(from);
        // After the photo arrives, the screen starts the system crop action for a result.
        Intent crop = started(from);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // Answers the crop with RESULT_OK and an empty intent.
        shadowOf(from).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void st3AnswerSheetPhotosPreviewedAndSubmitted() throws Exception {
        ListView list = student();
        // Rows exist only after population, and child i sits at adapter position firstVisible + i,
        // so the child index is shifted by that amount before the id is compared.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (taskId(list, list.getFirstVisiblePosition() + i) == 201) {
                // Clicking the row's image, not the row itself, starts SubmitActivity.
                list.getChildAt(i).findViewById(R.id.task_item_content_image).performClick();
            }
        }
        Intent intent = started(main);
        SubmitActivity submit = open(SubmitActivity.class, intent).get();
        shootAndCrop(submit);
        ListView cards = submit.findViewById(R.id.submit_image_listview);
        shadowOf(cards).populateItems();
        // After one photo, row 1 holds the add button; with two photos taken the list holds three
        // rows.
        cards.getChildAt(1).findViewById(R.id.submit_item_add_btn).performClick();
        shootAndCrop(submit);
        assertEquals(3, cards.getAdapter().getCount());
        submit.findViewById(R.id.submit_btm_preview_text).performClick();
        // The preview starts only after the screen's own work finishes; peek waits without taking
        // it off the queue, which started() does next.
        waitFor("the preview", () -> shadowOf(submit).peekNextStartedActivityForResult() != null);
        Intent previewIntent = started(submit);
        QuestionActivity preview = open(QuestionActivity.class, previewIntent).get();
        ViewPager pager = preview.findViewById(R.id.question_viewpager);
        waitFor("the recognised paper", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        pager.setCurrentItem(4, false);
        settle();
        page(pager).findViewById(R.id.question_answer_submit).performClick();
        waitFor("the hand-in", preview::isFinishing);
        returnTo(submit, previewIntent, preview);
        // Closing the submit screen hands main its result; its status extra of 2 matches the
        // status the list then shows.
        returnTo(main, intent, submit);
        assertEquals(2, shadowOf(submit).getResultIntent().getIntExtra("KEY_TASK_STATUS", 0));
        waitFor("the task being corrected", () -> task(list, 201) != null && task(list, 201).getStatus() == 2);
    }

    @Test
    public void st4ExtensionTaskRequirementAnswerAndCorrectedAnswer() throws Exception {
        ListView list = student();
        Intent intent = openTask(list, 207);
        StudentAdditionalReviewActivity review = open(StudentAdditionalReviewActivity.class, intent).get();
        ListView files = review.findViewById(R.id.base_extern_listview);
        // The requirement screen shows the teacher's text and one file and, in this read-only
        // view, has no add controls.
        waitFor("the requirement", () -> files.getAdapter().getCount() == 1);
        assertTrue(((TextView) review.findViewById(R.id.base_extern_edittext)).getText().toString().contains("加减法"));
        assertFalse(review.findViewById(R.id.base_extern_add_layout).isShown());
        review.findViewById(R.id.base_extern_action_text).performClick();
        Intent editIntent = started(review);
        StudentAdditionalEditActivity edit = open(StudentAdditionalEditActivity.class, editIntent).get();
        ((EditText) edit.findViewById(R.id.base_extern_edittext)).setText("超市找零");
        edit.findViewById(R.id.base_extern_add_image).performClick();
        pickPhoto(edit);
        ListView answerFiles = edit.findViewById(R.id.base_extern_listview);
        assertEquals(1, answerFiles.getAdapter().getCount());
        edit.findViewById(R.id.base_extern_action_text).performClick();
        waitFor("the hand-in", edit::isFinishing);
        returnTo(review, editIntent, edit);
        returnTo(main, intent, review);
        waitFor("the task being corrected", () -> task(list, 207) != null && task(list, 207).getStatus() == 2);

        // The teacher grades the answer over HTTP; the pull-to-refresh then reloads the list,
        // which shows status 3.
        call("SetZZNTeacherCorrectExpandTaskStudentAnswers", TEACHER, "task_id=207&student_id=11&score_got=" + URLEncoder.encode("优秀", "UTF-8"));
        ((PullToRefreshLayout) main.findViewById(R.id.home_refresh_view)).autoRefresh();
        waitFor("the corrected task", () -> task(list, 207) != null && task(list, 207).getStatus() == 3);
        StudentAdditionalEditActivity corrected = open(StudentAdditionalEditActivity.class, openTask(list, 207)).get();
        ListView shown = corrected.findViewById(R.id.base_extern_listview);
        waitFor("the corrected answer", () -> shown.getAdapter().getCount() == 1);
        // The corrected task opens the answer screen again, showing the student's own text and
        // file, with no add controls.
        assertEquals("超市找零", ((TextView) corrected.findViewById(R.id.base_extern_edittext)).getText().toString());
        assertFalse(corrected.findViewById(R.id.base_extern_add_layout).isShown());
    }

    @Test
    public void st5TrainingPaperAnsweredAndCounted() {
        student();
        main.findViewById(R.id.btm_discovery_text).performClick();
        TextView total = main.findViewById(R.id.discovery_trainning_total_text);
        TextView filter = main.findViewById(R.id.main_student_filter_title_text);
        waitFor("the training overview", () -> filter.getText().toString().contains("数学"));
        // The training total reads 0 before any paper is done and 2 after one, as the last wait
        // shows.
        assertTrue(total.getText().toString().startsWith("0"));
        main.findViewById(R.id.discovery_trainning_action).performClick();
        Intent intent = started(main);
        StudentTrainningActivity training = open(StudentTrainningActivity.class, intent).get();
        ListView units = training.findViewById(R.id.student_trainning_listview);
        // Two units are listed; the first unit's start button opens its paper.
        waitFor("the units", () -> units.getAdapter().getCount() == 2);
        shadowOf(units).populateItems();
        units.getChildAt(0).findViewById(R.id.trainning_item_start_text).performClick();
        waitFor("the training paper", () -> shadowOf(training).peekNextStartedActivityForResult() != null);
        Intent paperIntent = started(training);
        QuestionActivity q = open(QuestionActivity.class, paperIntent).get();
        ViewPager pager = q.findViewById(R.id.question_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Each choice moves the pager on, so two choices land on the third page, where the submit
        // button is.
        page(pager).findViewById(1001).performClick();
        settle();
        page(pager).findViewById(1001).performClick();
        settle();
        assertEquals(2, pager.getCurrentItem());
        page(pager).findViewById(R.id.question_answer_submit).performClick();
        settle();
        returnTo(training, paperIntent, q);
        // The pass message is shown as a toast once training has its result back from the paper
        // screen.
        waitFor("the judged training", () -> training.getString(R.string.student_trainning_pass).equals(ShadowToast.getTextOfLatestToast()));
        // Back finishes the training screen, whose result makes main reload the total.
        training.onBackPressed();
        returnTo(main, intent, training);
        waitFor("the new total", () -> total.getText().toString().startsWith("2"));
    }

    @Test
    public void st6WrongQuestionBook() {
        student();
        main.findViewById(R.id.btm_statistics_text).performClick();
        main.findViewById(R.id.teacher_wrong_question).performClick();
        StudentWrongPaperActivity book = open(StudentWrongPaperActivity.class, started(main)).get();
        ListView list = book.findViewById(R.id.student_wrong_listview);
        // The wrong-question book of the seeded student holds two questions.
        waitFor("the wrong questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    /** Holds the recorder's button down for millis (real time: the recorder keeps pace with the clock). */
    private static void record(AudioRecoderActivity recorder, long millis) throws Exception {
        View mic = recorder.findViewById(R.id.audio_recoder_mic_action);
        // Press then long click starts recording; the loop lets real time pass while it keeps the
        // main looper idle, because the recorder measures wall-clock time.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        mic.performLongClick();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Releasing the button with an event time of millis ends the recording.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    @Test
    public void f3VoiceAnswerRecordedAsMp3() throws Exception {
        ListView list = student();
        Intent intent = openTask(list, 205);
        QuestionActivity q = open(QuestionActivity.class, intent).get();
        ViewPager pager = q.findViewById(R.id.question_viewpager);
        waitFor("the paper", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        pager.setCurrentItem(2, false);
        settle();
        page(pager).findViewById(R.id.question_answer_mic_btn).performClick();
        settle();
        Intent recording = started(q);
        AudioRecoderActivity recorder = open(AudioRecoderActivity.class, recording).get();
        // A clip of 1300 ms is reported below as KEY_STR_TIME 1, so the length is held in whole
        // seconds.
        record(recorder, 1300);
        assertTrue(recorder.isFinishing());
        Intent clip = shadowOf(recorder).getResultIntent();
        File mp3 = new File(clip.getStringExtra("KEY_STR_DATA"));
        assertTrue(mp3.getName().endsWith(".mp3"));
        byte[] head = Files.readAllBytes(mp3.toPath());
        // The first eleven bits of an MPEG audio frame header are all set: the whole first byte,
        // and the top three bits of the second (mask 0xe0).
        assertTrue("an MPEG audio frame", (head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
        assertEquals(1, clip.getIntExtra("KEY_STR_TIME", 0));
        returnTo(q, recording, recorder);
        View voice = page(pager).findViewById(R.id.question_answer_mic_audio_layout);
        // The voice layout shows once the clip has been uploaded and attached to the page.
        waitFor("the uploaded voice answer", voice::isShown);
        pager.setCurrentItem(3, false);
        settle();
        page(pager).findViewById(R.id.question_answer_submit).performClick();
        waitFor("the hand-in", q::isFinishing);
        returnTo(main, intent, q);
        waitFor("the task being corrected", () -> task(list, 205) != null && task(list, 205).getStatus() == 2);
    }

    @Test
    public void f3ClipUnderASecondIsDropped() throws Exception {
        student();
        // Starts the recorder straight from main with its output directory in the cache.
        AudioRecoderActivity.start(main, 2, new File(main.getCacheDir(), "voice").getAbsolutePath());
        AudioRecoderActivity recorder = open(AudioRecoderActivity.class, started(main)).get();
        record(recorder, 300);
        // A 300 ms clip is rejected: the recorder stays open, shows the too-short message and
        // leaves no file in the output directory.
        assertFalse(recorder.isFinishing());
        assertEquals(recorder.getString(R.string.audio_recoder_hint_time_not_enough), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(main.getCacheDir(), "voice").list().length);
    }

    /** The system's download provider, as far as the app asks it: the file of a finished download. */
    public static class Downloads extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {shadowOf(shadowOf(dm).getRequest(ContentUris.parseId(uri))).getDestination().getPath()});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Does what the system's DownloadManager does with the last request: fetches the file, then broadcasts. */
    private static void download(Activity by) throws Exception {
        // Registering under the "downloads" authority routes queries on download uris to the
        // provider above.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        DownloadManager dm = (DownloadManager) by.getSystemService(Context.DOWNLOAD_SERVICE);
        // With one request queued, the count is 1 and the id is 0.
        long id = shadowOf(dm).getRequestCount() - 1; // the requests are numbered from 0
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Fetches the request's uri and writes the bytes to its destination, then marks the
        // request complete, so queries for status, size and progress see a finished download.
        byte[] bytes = new URL(shadowOf(request).getUri().toString()).openStream().readAllBytes();
        Files.write(Paths.get(shadowOf(request).getDestination().getPath()), bytes);
        shadowOf(request).setTotalSize(bytes.length);
        shadowOf(request).setBytesSoFar(bytes.length);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        by.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
    }

    private static String fileStatus(ListView files) {
        // Binds the rows first, then reads the status text of row 0.
        shadowOf(files).populateItems();
        return ((TextView) files.getChildAt(0).findViewById(R.id.file_status)).getText().toString();
    }

    @Test
    public void f2AttachmentDownloadedThenOpened() throws Exception {
        ListView list = student();
        StudentAdditionalReviewActivity review = open(StudentAdditionalReviewActivity.class, openTask(list, 207)).get();
        ListView files = review.findViewById(R.id.base_extern_listview);
        waitFor("the requirement", () -> files.getAdapter().getCount() == 1);
        // Before the first click the row shows not downloaded; the click moves it to downloading,
        // and download() to downloaded.
        assertEquals(review.getString(R.string.str_file_item_undownload), fileStatus(files));
        shadowOf(files).performItemClick(0);
        assertEquals(review.getString(R.string.str_file_item_downloading), fileStatus(files));
        download(review);
        assertEquals(review.getString(R.string.str_file_item_downloaded), fileStatus(files));
        // A second click on a downloaded file opens it through ACTION_VIEW with a uri from the
        // app's file provider, and the bytes behind that uri equal the fixture file.
        shadowOf(files).performItemClick(0);
        Intent view = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.talverio.fileprovider", view.getData().getAuthority());
        try (InputStream in = review.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/requirement.txt")), in.readAllBytes());
        }
    }

    /** Opens the answer screen of the extension task 207 from its requirement. */
    private StudentAdditionalEditActivity answerScreen() {
        ListView list = student();
        StudentAdditionalReviewActivity review = open(StudentAdditionalReviewActivity.class, openTask(list, 207)).get();
        // Waits for the requirement's file, because the answer action is read only once the task
        // has loaded.
        waitFor("the requirement", () -> ((ListView) review.findViewById(R.id.base_extern_listview)).getAdapter().getCount() == 1);
        review.findViewById(R.id.base_extern_action_text).performClick();
        return open(StudentAdditionalEditActivity.class, started(review)).get();
    }

    /** Taps an add button whose system screen answers with a file's uri. */
    private static void attach(Activity screen, int button, File file) {
        screen.findViewById(button).performClick();
        // Answers the screen's last for-result start with RESULT_OK and the file's uri as data, as
        // a system document picker would.
        shadowOf(screen).receiveResult(started(screen), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(Activity screen, String name, long length) throws Exception {
        File f = new File(screen.getCacheDir(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength makes a file of exactly length bytes without writing content; only the
            // size matters to the tests that use it.
            r.setLength(length);
        }
        return f;
    }

    @Test
    public void f1AnswerWithImageVideoAudioAndFile() throws Exception {
        StudentAdditionalEditActivity edit = answerScreen();
        edit.findViewById(R.id.base_extern_add_image).performClick();
        pickPhoto(edit);
        // The video button also goes through the image picker here, so the same photo stands in
        // for both.
        edit.findViewById(R.id.base_extern_add_video).performClick();
        pickPhoto(edit);
        attach(edit, R.id.base_extern_add_audio, file(edit, "朗读.mp3", 2000));
        attach(edit, R.id.base_extern_add_file, file(edit, "计算.pdf", 3000));
        ListView files = edit.findViewById(R.id.base_extern_listview);
        assertEquals(4, files.getAdapter().getCount());
        edit.findViewById(R.id.base_extern_action_text).performClick();
        waitFor("the hand-in", edit::isFinishing);
        // Reopens task 207's answer with edit mode off, as the task list would, to check that all
        // four files were handed in.
        StudentAdditionalEditActivity handedIn = open(StudentAdditionalEditActivity.class, new Intent(main, StudentAdditionalEditActivity.class)
                .putExtra("KEY_TASK_ID", 207).putExtra("KEY_EDIT_MODE", false)).get();
        ListView shown = handedIn.findViewById(R.id.base_extern_listview);
        waitFor("the handed-in files", () -> shown.getAdapter().getCount() == 4);
    }

    @Test
    public void f1SizeAndCountLimitsOfAttachments() throws Exception {
        StudentAdditionalEditActivity edit = answerScreen();
        ListView files = edit.findViewById(R.id.base_extern_listview);
        // 50L << 20 is 52,428,800 bytes (50 MB); one byte more is refused, with a message naming
        // the 50M limit, and nothing is added.
        attach(edit, R.id.base_extern_add_file, file(edit, "big.zip", (50L << 20) + 1));
        assertEquals(0, files.getAdapter().getCount());
        assertEquals(edit.getString(R.string.str_file_upload_size_overflow_head) + "50M", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) {
            // Files of exactly the limit are accepted; six fill the list.
            attach(edit, R.id.base_extern_add_file, file(edit, i + ".txt", 50L << 20));
        }
        assertEquals(6, files.getAdapter().getCount());
        edit.findViewById(R.id.base_extern_add_image).performClick();
        // With six files, the add button shows the formatted limit message and starts no screen,
        // which the null check proves.
        assertEquals(String.format(edit.getString(R.string.file_extern_overflow_fmt), 6), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
    }

    @Test
    public void f2ResourceOfATeacherNoteShowsItsDownloadProgress() throws Exception {
        MainActivity teacher = login(TEACHER, PASSWORD);
        // Opens the publish screen in edit mode and hands it a resource-list result by hand: a
        // JSON array with one file.
        TeacherPublishActivity publish = open(TeacherPublishActivity.class, new Intent(teacher, TeacherPublishActivity.class)
                .putExtra("KEY_EDIT_MODE", true).putExtra("KEY_PT_IDX", 5).putExtra("KEY_PAPER_TYPE", 4)).get();
        Intent resources = new Intent(publish, ResourceListActivity.class);
        publish.startActivityForResult(resources, 5);
        shadowOf(publish).receiveResult(resources, Activity.RESULT_OK, new Intent().putExtra("KEY_STR_DATA",
                "[{\"url\":\"http://api.example/files/requirement.txt\",\"name\":\"加法教案.txt\",\"size\":\"96\",\"path\":\"\",\"id\":1,\"extend\":\"txt\"}]"));
        ListView files = publish.findViewById(R.id.base_extern_listview);
        assertEquals(1, files.getAdapter().getCount());
        shadowOf(files).performItemClick(0);
        // Clicking starts the download and shows 0%; the row then shows the request's bytes as a
        // share of its total size, so 40 of 100 bytes is 40%.
        assertEquals("0%", fileStatus(files));
        DownloadManager dm = (DownloadManager) publish.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        shadowOf(request).setTotalSize(100);
        shadowOf(request).setBytesSoFar(40);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // Settling runs the main looper so the screen can read the request's new progress.
        settle();
        assertEquals("40%", fileStatus(files));
        // download() sets both sizes to the file length, which gives 100%.
        download(publish);
        assertEquals("100%", fileStatus(files));
    }

    @Test
    public void st1TaskListBySubjectAndStatus() {
        ListView list = student();
        // The default list shows all seven seeded tasks, in the order the server returns them.
        assertEquals(List.of(203, 207, 201, 206, 204, 205, 202), ids(list));
        // Subject item 2 keeps five tasks and status item 1 narrows them to two; the subject title
        // then shows the chosen subject's label.
        filter(R.id.main_task_title_subject, R.id.main_home_subject_gridview, 2);
        assertEquals(List.of(203, 207, 201, 206, 204), ids(list));
        filter(R.id.main_task_title_status, R.id.main_home_status_gridview, 1);
        assertEquals(List.of(207, 201), ids(list));
        assertEquals("数学", ((TextView) main.findViewById(R.id.main_task_title_subject)).getText().toString());
    }

    @Test
    public void st1PagesOfTenThenTheNewTaskBadge() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five more tasks, seven seeded plus five, make twelve: a first page of ten, and a
            // second page of two after autoLoad.
            publish(10);
        }
        ListView list = student();
        assertEquals(10, list.getAdapter().getCount());
        PullToRefreshLayout refresh = main.findViewById(R.id.home_refresh_view);
        refresh.autoLoad();
        waitFor("page 2", () -> list.getAdapter().getCount() == 12);
        // a later page asks for the new-task count itself
        waitFor("the new-task count", () -> !main.isProgressShowing());
        TextView badge = main.findViewById(R.id.main_task_title_nuw_number);
        // Nothing new has been published since the list loaded, so the badge is hidden.
        assertFalse(badge.isShown());
        // A task that begins now counts as new for the next count request; the next page load
        // reports 1.
        publish(0);
        settle();
        refresh.autoLoad();
        waitFor("the new-task badge", badge::isShown);
        assertEquals("1", badge.getText().toString());
        // Clicking the badge reloads page 1 with the newest task first and hides the badge.
        badge.performClick();
        waitFor("page 1 again", () -> list.getAdapter().getCount() == 10 && taskId(list, 0) == 214);
        assertFalse(badge.isShown());
    }
}
