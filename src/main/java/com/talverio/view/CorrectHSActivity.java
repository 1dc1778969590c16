/*
 * Runs a teacher's grading screen for students' answers to one task. It loads the task's students,
 * fetches each student's questions and shows them one per page in a ViewPager, where the teacher
 * picks a score, draws on answer images, rotates them or attaches a voice comment. correctData
 * holds the server tree of students and questions, questionList backs the pager with the current
 * student's questions, and tags on viewPager carry the current question id, student id and any
 * pending paint or score mode. Network callbacks and worker threads hand results back through the
 * message handler, and a saved mode is replayed by restorePaintMode after each page change.
 */
package com.talverio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.talverio.R;
import com.talverio.adapter.AnswerImageAdapter;
import com.talverio.adapter.ScoreAdapter;
import com.talverio.adapter.StudentStatusAdapter;
import com.talverio.bean.BaseAnswer.Audio_correct;
import com.talverio.bean.BaseAnswer.Image_paths;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanQstatus.QuestionInfo;
import com.talverio.bean.BeanSQuestion;
import com.talverio.bean.BeanSStudent;
import com.talverio.bean.JsonAudioRecord;
import com.talverio.bean.JsonCorrectHS;
import com.talverio.bean.JsonCorrectHS.QuestionInfoPair;
import com.talverio.bean.JsonCorrectRecord;
import com.talverio.bean.JsonCorrectSettings;
import com.talverio.bean.JsonTeacherSubjective;
import com.talverio.bean.JsonTeacherSubjective.TeacherSubjectiveInfo;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.ScoreObj;
import com.talverio.bean.ScoreObj.ImgPath;
import com.talverio.callback.ConfirmCallback;
import com.talverio.listener.ItemClickListener;
import com.talverio.correctview.ImageMatrixHelper;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.AudioPlayer;
import com.talverio.util.ClippedRegion;
import com.talverio.util.FileUtils;
import com.talverio.util.LogUtil;
import com.talverio.util.OssManager;
import com.talverio.util.ScoreUtils;
import com.talverio.util.StorageUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.viewpager.QViewPagerItemView;
import com.talverio.viewpager.SViewPagerAdapter;
import com.talverio.viewpager.ViewPagerPro;
import com.talverio.widget.CorrectPaintView;
import com.talverio.widget.GridView4ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen activity that relies on BaseActivity's message handler, HTTP client, session and
 * correction-record helpers; every UI change happens on the main thread, and worker threads post
 * back through handler.
 */
public class CorrectHSActivity extends BaseActivity
{
    private static final String TAG = CorrectHSActivity.class.getSimpleName();
    private ListView scoreListView;
    private ScoreAdapter scoreAdapter;
    /**
     * Filled by refreshScoreList from the current question's full marks; in high-score mode every
     * entry except position 0 is combined with selectedScoreValue before it is used.
     */
    private ArrayList<String> scoreList;// 普通的分数

    private ListView scoreHighListView;
    private ScoreAdapter highScoreAdapter;
    /**
     * Only filled and shown when full marks exceed 10 and the title toggle is selected; a tap
     * stores the entry in selectedScoreValue instead of scoring.
     */
    private ArrayList<String> scoreHighList;// 高于10分的分数项(+10,+20,...)

    private ViewPagerPro viewPager;
    private SViewPagerAdapter viewPagerAdapter;
    /**
     * The shown student's questions in page order, cleared and refilled by showStudentQuestions;
     * it holds the same BeanSQuestion objects as that student's questions list, and findPageView,
     * hasAnswerImage and savePaint index it by pager position.
     */
    private List<BeanSQuestion> questionList;
    private CorrectPaintView paintView;// 批阅view
    /**
     * Backs the status grid; it is rebuilt from correctData's students after a score is submitted
     * or a correction is cleared, so it tracks the status values that updateStudentStatus sets.
     */
    private ArrayList<BeanSStudent> studentList;
    private StudentStatusAdapter studentGridAdapter;
    private GridView4ScrollView qstatusGridView;
    private TextSwitcher titleSwitcher;

    private String className; // 班级名称
    private int taskId;
    private int classId;
    /**
     * Shown with the student count in the status panel title; startSingle passes 1.
     */
    private int submitNum = 0;// 提交数量
    /**
     * Set by selectStudent; switchStudent does nothing while it is still null.
     */
    private BeanSStudent selectedStudent; // 箭头切换当前选中的学生
    private BeanSQuestion currentQuestion;//当前选中的题目
    /**
     * Reset to "" on every page selection and after every score, so a high option applies only to
     * the next normal pick on the same question.
     */
    private String selectedScoreValue;// 上一次选择的+10，+20，...
    /**
     * Null until the first setStudentInfo call sizes it from the content layout; paintView's
     * layout, the zoom centre and the full-view check for MSG_TYPE_PAINT_ANIM all use it.
     */
    private Point paintSize;// 批阅区域的View大小(宽，高)
    /**
     * Kept so onActivityResult can compare it with the settings saved by the settings screen.
     */
    private JsonCorrectSettings settings;
    private AnimationDrawable audioAnimation;
    /**
     * True when the class id extra is 0, as startSingle passes; it switches the student-status
     * URL, drops the finish broadcast and preloading, and makes the title count 1.
     */
    private boolean singleTaskMode;// 是否单题作答模式

    /**
     * Non-null only while the paint view is shown; isScoreMode treats its presence as part of the
     * score-view state, and showPaintView releases it on hide.
     */
    private ImageMatrixHelper paintHelper;

    //-----------------------------------------------------------------------------
    // 数据
    //-----------------------------------------------------------------------------
    JsonCorrectHS correctData;// 批阅接口返回的数据
    /**
     * Read once after the students load; showStudentQuestions uses it to open the saved question
     * and then sets it to null so it applies only once.
     */
    JsonCorrectRecord lastRecord;// 上次进入批阅界面的记录

    //-----------------------------------------------------------------------------
    // TAG定义
    //-----------------------------------------------------------------------------
    private final static int TAG_ID_PAINT_MODE = R.id.tag_paint_mode;// 当前类型图像区域状态(0:正常，1:分数区域的批阅状态，2:批阅区域状态)

    //-----------------------------------------------------------------------------
    // 消息定义
    //-----------------------------------------------------------------------------
    private final static int MSG_TYPE_SCORE_REQ = 1002;// 批阅分数返回
    private final static int MSG_TYPE_PAGE_SELECTED = 1003;// viewPager选择某页
    private final static int MSG_TYPE_AUDIO_UPLOAD = 1011;
    /**
     * Sent by paintView through setMessageHandler, with a Boolean in obj.
     */
    private final static int MSG_TYPE_PAINT_ENTER = 1051;
    /**
     * Posted by enterPaint with a 500 ms delay when the correction layer has an http address.
     */
    private final static int MSG_TYPE_PAINT_LOAD_IMG = 1052;
    /**
     * Posted by matrixListener on each zoom change and replaced by the next one within 200 ms, so
     * only the settled rectangle is checked.
     */
    private final static int MSG_TYPE_PAINT_ANIM = 1053;

    //-----------------------------------------------------------------------------
    // Override
    //-----------------------------------------------------------------------------
    @Override
    protected void initView()
    {
        // Window features have to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_correct_hs);
    }

    @Override
    protected boolean isFullScreen()
    {
        return true;
    }

    @Override
    protected boolean useMessageHandler()
    {
        return true;
    }

    @Override
    protected void initViews()
    {
        scoreListView = (ListView) findViewById(R.id.correct_score_listview);
        scoreHighListView = (ListView) findViewById(R.id.correct_score_high_listview);
        viewPager = (ViewPagerPro) findViewById(R.id.correct_h_view_pager);
        // Both mode tags start at 0, meaning nothing to restore, so the Integer casts in the
        // restore methods always find a value.
        viewPager.setTag(TAG_ID_PAINT_MODE, 0);
        viewPager.setTag(R.id.tag_score_paint_mode, 0);
        paintView = (CorrectPaintView) findViewById(R.id.correct_h_paint_view);
        qstatusGridView = (GridView4ScrollView) findViewById(R.id.correct_h_qstatus_gridview);
        titleSwitcher = (TextSwitcher) findViewById(R.id.title_main_text_switcher);
    }

    @Override
    protected void initListeners()
    {
        scoreListView.setOnItemClickListener(itemClickListener);
        scoreHighListView.setOnItemClickListener(itemClickListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.addOnAdapterChangeListener(adapterChangeListener);
        viewPager.setOnSideListener(sideListener);
        qstatusGridView.setOnItemClickListener(itemClickListener);
        // A long press deletes the voice comment, while a plain click on the same layout plays or
        // stops it in onClick.
        findViewById(R.id.title_audio_layout).setOnLongClickListener(audioLongClickListener);

        // TextSwitcher needs two child views to swap; each one is a single-line, centred TextView
        // in the small auto-fit size and question title colour.
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                TextView tv = new TextView(CorrectHSActivity.this);
                tv.setTextColor(getResources().getColor(R.color.correct_h_title_question));
                tv.setSingleLine();
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.autofit_text_size_small));
                tv.setGravity(Gravity.CENTER);
                return tv;
            }
        });
        // 切换动画
        Animation in = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        // Used whenever updateStudentTitle sets a new student name: the new title pushes up in as
        // the old one pushes out.
        titleSwitcher.setInAnimation(in);
        titleSwitcher.setOutAnimation(out);
    }

    @Override
    protected void initData()
    {
        // Makes sure the user directory exists before any thumbnail or recording is written.
        StorageUtils.ensureDir(userDir);
        settings = getCorrectSettings();
        Intent it = getIntent();
        if (it != null)
        {
            className = it.getStringExtra("KEY_STR_CLASS_NAME");
            // A missing task id becomes -1, and a missing class id becomes 0, which turns on
            // single-task mode below.
            taskId = it.getIntExtra("KEY_TASK_ID", -1);
            classId = it.getIntExtra("KEY_CLASS_ID", 0);
            submitNum = it.getIntExtra("KEY_TASK_SUBMIT_NUM", 0);
        }
        singleTaskMode = (classId == 0);

        scoreList = new ArrayList<String>();
        scoreAdapter = new ScoreAdapter(this, scoreList, R.layout.list_item_score);
        scoreListView.setAdapter(scoreAdapter);

        scoreHighList = new ArrayList<String>();
        highScoreAdapter = new ScoreAdapter(this, scoreHighList, R.layout.list_item_score_high);
        scoreHighListView.setAdapter(highScoreAdapter);

        studentList = new ArrayList<BeanSStudent>();
        studentGridAdapter = new StudentStatusAdapter(this, studentList);
        qstatusGridView.setAdapter(studentGridAdapter);

        paintView.setPaintColor(getResources().getColor(R.color.teacher_correct_ques_score_color));
        paintView.setPaintWidth(getResources().getDimensionPixelSize(R.dimen.unit_pixel));
        // The paint view reports edit events back to this activity as MSG_TYPE_PAINT_ENTER
        // messages.
        paintView.setMessageHandler(handler, MSG_TYPE_PAINT_ENTER);
        // Starts the loading chain: students, then setStudentInfo, then showStudentQuestions, then
        // the new pager adapter, then selectPage.
        loadStudents();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pending zoom checks are dropped so none reaches views of a destroyed activity.
        handler.removeMessages(MSG_TYPE_PAINT_ANIM);
    }

    @Override
    protected void onRequestSuccess(int type, ResponseBean bean)
    {

    }

    @Override
    protected void onRequestFailure(int type, ResponseBean bean)
    {

    }

    @Override
    public void onBackPressed()
    {
        // Back closes one layer per press: settings panel, status panel, score view, paint mode
        // (which saves strokes), and only then saves the position record and leaves.
        if (ViewUtils.isVisible(this, R.id.correct_h_setting_layout))
        {
            ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
        }
        else if (ViewUtils.isVisible(this, R.id.correct_h_qstatus_layout))
        {
            ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, false);
        }
        else if (isScoreMode())
        {
            setScoreMode(false);
        }
        else if (isPaintMode())
        {
            togglePaintMode();
        }
        else
        {
            saveRecord();
            super.onBackPressed();
        }
    }

    @Override
    protected boolean handleCustomMessage(Message message)
    {
        switch (message.what)
        {
        case MSG_TYPE_SCORE_REQ:
            // Comes from the uploadImagesAndSubmit thread; passing true makes submitScore update
            // the local model once the server accepts, while obj.type decides whether the score
            // itself counts.
            if (message.obj instanceof ScoreObj)
            {
                submitScore((ScoreObj) message.obj, true);
            }
            break;
        case MSG_TYPE_PAGE_SELECTED:
            selectPage(message.arg1);
            break;
        case MSG_TYPE_AUDIO_UPLOAD:
            // obj is null when the upload failed, so only the progress indicator is hidden.
            if (message.obj != null)
            {
                submitCorrectAudio(message.arg1, message.arg2, (JsonAudioRecord) message.obj);
            }
            setProgressVisible(false);
            break;
        case MSG_TYPE_PAINT_ENTER:
            if ((message.obj instanceof Boolean))
            {
                // true shows the submit button; false clears the saved strokes of the current
                // image and shows the button only if other strokes or a rotation are still
                // pending.
                boolean rotate = (Boolean) message.obj;
                if (rotate)
                {
                    ViewUtils.setVisible(this, R.id.correct_h_submit_text, true);
                }
                else
                {
                    clearCurrentStrokes();
                    ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasPendingChanges());
                }
            }
            break;
        case MSG_TYPE_PAINT_LOAD_IMG:
            if (message.obj != null)
            {
                final AnswerImageAdapter.AnswerSnapshot snapshot = (AnswerImageAdapter.AnswerSnapshot) message.obj;
                // Only an http correction layer is fetched; Picasso decodes it as a bitmap that
                // the paint view draws over the answer image before editing opens.
                if (AppUtils.isHttpUrl(snapshot.label))
                {
                    LogUtil.logError(TAG, "MSG_TYPE_PAINT_LOAD_IMG Picasso load:" + snapshot.label);
                    Picasso.with(this).load(snapshot.label).into(new Target()
                    {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                        {
                            LogUtil.logError(TAG, "onBitmapLoaded");
                            // When an image is already loaded, the view size is applied again
                            // before the new images replace it.
                            if (paintView.getDrawable() != null)
                            {
                                paintView.setViewWH(paintSize);
                            }
                            paintView.setImages(snapshot.image, bitmap, 0);
                            showPaintView(true, true);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable)
                        {
                            LogUtil.logError(TAG, "onBitmapFailed");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable)
                        {
                            LogUtil.logError(TAG, "onPrepareLoad");
                        }

                    });
                }
            }
            break;
        case MSG_TYPE_PAINT_ANIM:
            if (message.obj != null)
            {
                RectF rt = (RectF) message.obj;
                LogUtil.logError(TAG, "rt:" + rt.toString() + "\n wh:" + paintSize.toString());
                // The helper reports the whole paint area once the user zooms fully out, which
                // closes score view; for example, with paintSize 900x600, a rect of 0,0,900,600
                // closes it and -20,0,920,620 does not.
                if ((int) rt.left == 0 && rt.right == paintSize.x &&
                    (int) rt.top == 0 && rt.bottom == paintSize.y)
                {
                    setScoreMode(false);
                }
            }
            break;
        default:
            // Unknown message types return false so the base class can handle them.
            return false;
        }
        return true;
    }

    /**
     * Dispatches every clickable id on this screen; the score buttons do nothing until a question
     * with full marks is selected.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.title_left_text:
            onBackPressed();
            break;
        case R.id.title_right_image:// 分数区域切换(1-10，10以上)
            // Flips the high-score toggle and rebuilds both score lists for the current question,
            // so currentQuestion must already be set.
            ViewUtils.setSelected3(this, R.id.title_right_image, !ViewUtils.isSelected2(this, R.id.title_right_image));
            refreshScoreList(currentQuestion.getFull_marks());
            break;
        case R.id.title_audio_layout:
            Object obj = ViewUtils.getTag2(this, R.id.title_audio_text, R.id.tag_url);
            // Playback needs an http address stored in the title tag by showCorrectAudio; a second
            // tap while playing stops it.
            if (obj != null && AppUtils.isHttpUrl((String) obj))
            {
                if (AudioPlayer.getInstance().isPlaying())
                {
                    AudioPlayer.getInstance().release();
                }
                else
                {
                    AudioPlayer.getInstance().play((String) obj, new AudioPlayer.PlayStateListener()
                    {
                        @Override
                        public void onStateChanged(boolean isPlaying)
                        {
                            if (isPlaying)
                            {
                                // The title icon animates only while the player reports that it is
                                // playing.
                                startAudioAnimation();
                            }
                            else
                            {
                                stopAudioAnimation();
                            }
                        }
                    });
                }
            }
            break;
        case R.id.title_main_text_layout:// 切换到该题目的学生批阅状态
            ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, true);
            break;
        case R.id.correct_switch_image_prev:// 图片，上一份
            // At the first or last question these move to the previous or next student.
            switchQuestion(false);
            break;
        case R.id.correct_switch_image_next:// 图片，下一份
            switchQuestion(true);
            break;
        case R.id.correct_bottom_bar_open:
            // The open and close arrows swap places so that only one shows at a time.
            ViewUtils.setVisibility2(this, R.id.correct_bottom_bar_open, View.INVISIBLE);
            ViewUtils.setVisible(this, R.id.correct_bottom_bar_close, true);
            ViewUtils.setVisible(this, R.id.correct_bottom_bar_func_layout, true);
            break;
        case R.id.correct_bottom_bar_close:
            ViewUtils.setVisibility2(this, R.id.correct_bottom_bar_close, View.INVISIBLE);
            ViewUtils.setVisible(this, R.id.correct_bottom_bar_open, true);
            ViewUtils.setVisibility2(this, R.id.correct_bottom_bar_func_layout, View.INVISIBLE);
            break;
        case R.id.correct_h_submit_text:
            if (currentQuestion != null && !TextUtils.isEmpty(currentQuestion.getFull_marks()))
            {
                // Passing true makes the ScoreObj type 1, which uploads the marked images without
                // setting has_corrected or score_got; "0" only has to pass the overflow check.
                setScore("0", true);
            }
            break;
        case R.id.correct_h_image_score_full:
            if (currentQuestion != null && !TextUtils.isEmpty(currentQuestion.getFull_marks()))
            {
                selectScore(ScoreUtils.formatFloatString(currentQuestion.getFull_marks()));
            }
            break;
        case R.id.correct_h_image_score_zero:
            if (currentQuestion != null && !TextUtils.isEmpty(currentQuestion.getFull_marks()))
            {
                selectScore(ScoreUtils.formatFloatString("0"));
            }
            break;
        case R.id.correct_h_image_score_half:
            if (currentQuestion != null && !TextUtils.isEmpty(currentQuestion.getFull_marks()))
            {
                // ScoreUtils produces half of full marks as the score string.
                selectScore(ScoreUtils.halveScore(currentQuestion.getFull_marks()));
            }
            break;
        case R.id.correct_h_image_audio:
            startAudioRecord();
            break;
        case R.id.correct_h_image_paint_mode:
            togglePaintMode();
            break;
        case R.id.correct_h_image_paint_eraser_mode:
            toggleEraserMode();
            break;
        case R.id.correct_h_image_paint_undo:
            undoPaint();
            break;
        case R.id.correct_h_image_paint_redo:
            redoPaint();
            break;
        case R.id.correct_h_image_paint_clear:
            clearPaint();
            break;
        case R.id.correct_h_qstatus_close_imageview:
            ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, false);
            break;
        case R.id.correct_h_func_close_imageview:
            ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
            break;
        case R.id.correct_func_question_info:
            ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
            showQuestionInfo();
            break;
        case R.id.correct_func_setting:
            ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
            // Request code 1 brings the result back to onActivityResult, which compares settings.
            CorrectSettingActivity.start(this, 1, singleTaskMode);
            break;
        case R.id.correct_setting_iamgeview:
            ViewUtils.setVisible(this, R.id.correct_h_setting_layout, true);
            break;
        case R.id.correct_h_image_rotate:
            // This button always turns the image right.
            rotateImage(true);
            break;
        case R.id.correct_h_image_up:
            // Moves between the images of the same answer, keeping any open paint or score mode.
            switchImage(false);
            break;
        case R.id.correct_h_image_down:
            switchImage(true);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // When the question mode changed, this screen records its position and hands over to
        // CorrectHActivity with the same extras; otherwise the score lists are rebuilt only if a
        // score-related setting differs.
        case 1:
            if (resultCode == RESULT_OK)
            {
                JsonCorrectSettings newSts = getCorrectSettings();
                if (newSts.getQuestionMode() != settings.getQuestionMode())
                {
                    saveRecord();
                    CorrectHActivity.start2(this, 0, className, taskId, classId, submitNum);
                    finish();
                    return;
                }
                if (newSts.getAutoSwitch() != settings.getAutoSwitch()
                    || newSts.getScoreInc() != settings.getScoreInc()
                    || newSts.getScoreTop() != settings.getScoreTop())
                {
                    settings = newSts;
                    refreshScoreList(currentQuestion.getFull_marks());
                }
            }
            break;
        case 2:
            // The recorder returns a file path and a duration; the upload starts only if the file
            // exists.
            if (resultCode == RESULT_OK && data != null)
            {
                String path = data.getStringExtra("KEY_STR_DATA");
                int time = data.getIntExtra("KEY_STR_TIME", 0);
                if (!TextUtils.isEmpty(path))
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        uploadAudio(file, time);
                    }
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    //-----------------------------------------------------------------------------
    // 数据加载
    //-----------------------------------------------------------------------------
    private void loadStudents()
    {
        // Single-task mode uses the self-marking status URL with task-only params; class mode
        // sends the task and class.
        setProgressVisible(true);
        RequestParams params = null;
        if (singleTaskMode)
        {
            params = ApiRequests.buildTaskIdParamsTF(getSession(), taskId);
        }
        else
        {
            params = ApiRequests.buildTaskClassParamsTL(getSession(), taskId, classId);
        }
        String url = (singleTaskMode) ? ApiRequests.URL_GET_TASK_STUDENT_SELF_MARKING_STATUS : ApiRequests.URL_GET_TASK_STUDENTS_STATUS;
        httpClient.post(url, params, new ResponseCallback()
        {
            @Override
            public void onFailure(Throwable error, String content)
            {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content)
            {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonCorrectHS retInfo = JsonCorrectHS.parse(content);
                if (AssignmentJsonUtil.checkResponse(CorrectHSActivity.this, retInfo))
                {
                    // A missing or empty student list leaves the screen empty, with the progress
                    // indicator hidden.
                    if (retInfo.getContent() != null
                        && retInfo.getContent().getStudents() != null
                        && !retInfo.getContent().getStudents().isEmpty())
                    {
                        studentList.addAll(retInfo.getContent().getStudents());
                        // The first student is marked selected in the grid before the title is
                        // built.
                        studentList.get(0).selected = true;
                        ViewUtils.setSpannableText(CorrectHSActivity.this, R.id.correct_h_qstatus_title_textview,
                            TextFormatUtils.buildDoubleLargeSpan(CorrectHSActivity.this,
                                getString(R.string.correct_h_qstatus_str1),
                                getString(R.string.correct_h_qstatus_str2),
                                submitNum, studentList.size()));
                        studentGridAdapter.notifyDataSetChanged();
                        // The saved record has to be loaded before setStudentInfo, which may jump
                        // to its student.
                        lastRecord = findCorrectRecord(getLoginUserId(), taskId);
                        // The first response carries the questions for the first student, so that
                        // student's id is passed.
                        setStudentInfo(studentList.get(0).getStudent_id(), retInfo, true, true);
                    }
                }
            }
        });
    }

    /**
     * display false is used for preloading: the questions are stored without changing pages;
     * isRight picks the first (true) or last question to open.
     */
    private void loadStudentQuestions(final int studentId, final boolean display, final boolean isRight)
    {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskClassStudentParamsTE(getSession(), taskId, classId, studentId);
        httpClient.post(ApiRequests.URL_GET_TASK_STUDENT_QUESTIONS, params, new ResponseCallback()
        {
            @Override
            public void onFailure(Throwable error, String content)
            {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content)
            {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonCorrectHS retInfo = JsonCorrectHS.parse(content);
                if (AssignmentJsonUtil.checkResponse(CorrectHSActivity.this, retInfo))
                {
                    setStudentInfo(studentId, retInfo, display, isRight);
                }
            }
        });
    }

    /**
     * Question details are taken from the cache in correctData first and fetched only on a miss.
     */
    private void showQuestionInfo()
    {
        if (currentQuestion != null)
        {
            QuestionInfo info = findQuestionInfo(currentQuestion.getQid());
            if (info != null)
            {
                openQuestionInfo(currentQuestion.getQname(), info);
            }
            else
            {
                loadQuestionInfo(currentQuestion.getQid());
            }
        }
    }

    /**
     * Linear search of the cached pairs; the matching pair is returned as its QuestionInfo
     * supertype.
     */
    private QuestionInfo findQuestionInfo(int questionId)
    {
        if (correctData != null && correctData.getContent() != null
            && correctData.getContent().qipairs != null
            && !correctData.getContent().qipairs.isEmpty())
        {
            for (QuestionInfoPair pair : correctData.getContent().qipairs)
            {
                if (pair.question_id == questionId)
                {
                    return pair;
                }
            }
        }
        return null;
    }

    private void openQuestionInfo(String questionName, QuestionInfo info)
    {
        if (info != null)
        {
            String jsonQuestion = info.jsonQuestion;
            String jsonPaper = info.jsonPaper;
            TeacherQuestionActivity.startQuestionWithData(this, 0, questionName, jsonQuestion, jsonPaper, "", className, false);
        }
    }

    private void loadQuestionInfo(final int questionId)
    {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskClassQuestionParamsTA(getSession(), taskId, classId, questionId);
        String url = ApiRequests.URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION;
        httpClient.post(url, params, new ResponseCallback()
        {
            @Override
            public void onFailure(Throwable error, String content)
            {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content)
            {
                setProgressVisible(false);
                super.onSuccess(content);
                // A parse exception is only logged, which leaves retInfo null before the response
                // check.
                JsonTeacherSubjective retInfo = null;
                try
                {
                    retInfo = JsonTeacherSubjective.parseJsonTeacherSubjective(content);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (AssignmentJsonUtil.checkResponse(CorrectHSActivity.this, retInfo))
                {
                    if (retInfo.getTeacherSubjectiveInfo() != null)
                    {
                        QuestionInfo info = addQuestionInfo(questionId,
                            retInfo.getTeacherSubjectiveInfo());
                        if (info != null)
                        {
                            // The name is taken from whichever question is current when the
                            // response arrives.
                            openQuestionInfo(currentQuestion.getQname(), info);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the question, its text and its statistics as Gson JSON strings, so openQuestionInfo
     * can reuse them; returns null when correctData has no content.
     */
    private QuestionInfo addQuestionInfo(int question_id, TeacherSubjectiveInfo info)
    {
        QuestionInfoPair pair = null;
        if (correctData.getContent() != null)
        {
            if (correctData.getContent().qipairs == null)
            {
                correctData.getContent().qipairs = new ArrayList<JsonCorrectHS.QuestionInfoPair>();
            }
            pair = new QuestionInfoPair();
            pair.jsonQuestion = new Gson().toJson(info.getQuestion());
            pair.jsonPaper = new Gson().toJson(info.getQuestion_text());
            pair.jsonStatistics = new Gson().toJson(info.getStatistics());
            pair.question_id = question_id;
            correctData.getContent().qipairs.add(pair);
        }
        return pair;
    }

    private void deleteCorrectAudio()
    {
        // Playback and the icon animation stop before the confirm dialog opens.
        AudioPlayer.getInstance().release();
        stopAudioAnimation();
        FileUtils.showDeleteConfirm(this, new ConfirmCallback()
        {
            @Override
            public void onConfirm()
            {
                Object obj = ViewUtils.getTag2(CorrectHSActivity.this, R.id.title_audio_text, R.id.tag_url);
                if (obj != null)
                {
                    AudioDownloadUtils.deleteRemoteFile(CorrectHSActivity.this, (String) obj);
                    // A null record sends an empty audio list, which updateCorrectAudio turns into
                    // no voice comment on that question.
                    submitCorrectAudio(getTagInt(R.id.tag_question_id), getTagInt(R.id.tag_student_id), null);
                }
            }
        });
    }

    //-----------------------------------------------------------------------------
    // 教师端批阅状态
    //-----------------------------------------------------------------------------
    private BeanSQuestion findQuestion(int student_id, int question_id)
    {
        // Searches correctData rather than questionList, so it finds a question for any loaded
        // student; returns null when the student has no questions yet.
        if (correctData != null && correctData.getContent() != null
            && correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == student_id && sStudent.questions != null
                    && !sStudent.questions.isEmpty())
                {
                    for (BeanSQuestion sQuestion : sStudent.questions)
                    {
                        if (sQuestion.getQid() == question_id)
                        {
                            return sQuestion;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * isFull true (type 1) keeps the score and corrected flag; in both cases image layers are
     * replaced only when the counts match, so with 3 images and 3 returned paths each correct_fg
     * takes its uploaded address, and with 2 paths nothing changes.
     */
    private void applyScore(BeanSQuestion sQuestion, String score, List<ImgPath> imgPathList, boolean isFull)
    {
        if (!isFull)
        {
            if (!sQuestion.getHas_corrected())
            {
                sQuestion.setHas_corrected(true);
            }
            sQuestion.setScore_got(score);
        }
        if (sQuestion.getImage_paths() != null && !sQuestion.getImage_paths().isEmpty()
            && imgPathList != null)
        {
            if (sQuestion.getImage_paths().size() == imgPathList.size())
            {
                int i = 0;
                for (Image_paths img : sQuestion.getImage_paths())
                {
                    LogUtil.logError(TAG, "image_paths old" + img.getCorrect_fg());
                    img.setCorrect_fg(imgPathList.get(i).url);
                    LogUtil.logError(TAG, "image_paths new" + img.getCorrect_fg());
                    // Once the uploaded layer holds the drawing, the local strokes and thumbnail
                    // are dropped so they are neither redrawn nor uploaded again.
                    if (img.strokeDatas != null)
                    {
                        img.strokeDatas.clear();
                    }
                    if (!TextUtils.isEmpty(img.local_img_path))
                    {
                        File file = new File(img.local_img_path);
                        if (file != null && file.exists() && file.isFile())
                        {
                            StorageUtils.deleteFileSafely(file);
                        }
                    }
                    img.local_img_path = "";
                    ++i;
                }
            }
        }
    }

    /**
     * Counts corrected questions: 3 of 5 sets status 2 and 5 of 5 sets status 3; only the first
     * matching student is updated.
     */
    private void updateStudentStatus(int student_id)
    {
        if (correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == student_id && sStudent.questions != null
                    && !sStudent.questions.isEmpty())
                {
                    int total = sStudent.questions.size();
                    int finished = 0;
                    for (BeanSQuestion q : sStudent.questions)
                    {
                        if (q.getHas_corrected())
                        {
                            ++finished;
                        }
                    }
                    // -----------------------------------------
                    // 状态(1: 未提交   2: 完成部分批阅   3: 完成所有批阅)
                    // -----------------------------------------
                    sStudent.setStatus((finished >= total) ? 3 : 2);
                    break;
                }
            }
        }
    }

    private void updateQuestionScore(int questionId, int studentId, String score, List<ImgPath> imgPathList, boolean isFull)
    {
        if (correctData != null && correctData.getContent() != null
            && correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == studentId)
                {
                    LogUtil.logError(TAG, "image_paths: sStudent.questions");
                    if (sStudent.questions != null && !sStudent.questions.isEmpty())
                    {
                        for (BeanSQuestion sQuestion : sStudent.questions)
                        {
                            if (sQuestion.getQid() == questionId)
                            {
                                // The flag is set before updateStudentStatus so this question is
                                // counted; only a real score (not type 1) marks it.
                                if (!sQuestion.getHas_corrected() && !isFull)
                                {
                                    sQuestion.setHas_corrected(true);
                                    updateStudentStatus(studentId);
                                }
                                applyScore(sQuestion, score, imgPathList, isFull);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private void checkAllCorrected(boolean isFull)
    {
        // Walks students in list order: status 1 ends the scan and status 2 means unfinished, so
        // with statuses 3,3,1,2 the broadcast is still sent and with 3,2 it is not.
        if (!isFull)// 检验所有学生是否已批阅完毕
        {
            for (BeanSStudent sStudent : this.studentList)
            {
                int status = sStudent.getStatus();
                // 遇到未提交的学生，停止检查
                if (1 == status)
                {
                    break;
                }
                // 发现还有学生未批完
                else if (2 == status)
                {
                    return;
                }
            }
            if (singleTaskMode)// 单题模式不需要发送广播
            {
                return;
            }
            // Other screens can react to this broadcast, which carries the class and task ids.
            Intent intent = new Intent("BROADCAST_ACTION_FINISH_CORRECT");
            intent.putExtra("KEY_CLASS_ID", classId);
            intent.putExtra("KEY_TASK_ID", taskId);
            sendBroadcast(intent);
            LogUtil.logError(TAG, "BROADCAST_ACTION_FINISH_CORRECT");
        }
    }

    /**
     * Runs after the server accepts a score: it refreshes the grid and the page, checks whether
     * all students are done, and then either moves to the next question or reopens the mode that
     * setScore stored.
     */
    private void onScoreSubmitted(boolean isFull)
    {
        // 刷新学生批阅状态列表
        studentList.clear();
        studentList.addAll(correctData.getContent().getStudents());
        studentGridAdapter.notifyDataSetChanged();

        QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
        if (view != null)
        {
            view.refresh();
        }
        checkAllCorrected(isFull);
        // Auto-switch applies only to real scores; switchQuestion then carries
        // tag_score_paint_mode over to the next page through restoreScorePaintMode.
        if (!isFull && isAutoSwitch())
        {
            switchQuestion(true);
        }
        else
        {
            Object obj = viewPager.getTag(R.id.tag_score_paint_mode);
            if (obj != null && (Integer) obj != 0)
            {
                viewPager.setTag(R.id.tag_score_paint_mode, 0);
                switch ((Integer) obj)
                {
                case 1:
                    enterScoreView(getImagePosition(true));
                    break;
                case 2:
                    togglePaintMode();
                    break;
                }
            }
        }
    }

    /**
     * The image paths go out twice, as two separate JSON payloads; isFull false (used by
     * clearPaint) skips all local model updates.
     */
    private void submitScore(final ScoreObj obj, final boolean isFull)
    {
        setProgressVisible(true);
        String imgJSon = ScoreUtils.imgPathsToJson(obj.image_paths);
        String stuJsonUrl = ScoreUtils.studentImgPathsToJson(obj.image_paths);
        RequestParams params = ApiRequests.buildQuestionCorrectParams(getSession(), taskId, classId, obj.question_id,
            obj.student_id, obj.score, obj.is_right, obj.type, imgJSon, stuJsonUrl);
        httpClient.post(ApiRequests.URL_SET_TASK_QUESTION_ANSWER_CORRECT_WITH_DEGREE, params,
            new ResponseCallback()
            {
                @Override
                public void onFailure(Throwable error, String content)
                {
                    setProgressVisible(false);
                    super.onFailure(error, content);
                }

                @Override
                public void onSuccess(String content)
                {
                    setProgressVisible(false);
                    super.onSuccess(content);
                    BaseRet retInfo = BaseRet.parseBaseRet(content);
                    if (AssignmentJsonUtil.checkResponse(CorrectHSActivity.this, retInfo))
                    {
                        if (isFull)
                        {
                            updateQuestionScore(obj.question_id, obj.student_id, obj.score, obj.image_paths, obj.type == 1);

                            onScoreSubmitted(obj.type == 1);
                        }
                        ViewUtils.setVisible(CorrectHSActivity.this, R.id.correct_h_submit_text, false);
                    }
                }
            });
    }

    /**
     * A score above full marks is rejected with a toast; otherwise any open paint or score view is
     * closed first, so savePaint writes the thumbnail that uploadImagesAndSubmit then uploads.
     */
    private void setScore(final String score, boolean isFull)
    {
        String fullScore = currentQuestion.getFull_marks();
        if (ScoreUtils.isFloatGreater(score, fullScore))
        {
            showToast(getString(R.string.correct_h_score_overflow) + ScoreUtils.formatFloatString(fullScore));
        }
        else
        {
            if (isPaintMode())
            {
                togglePaintMode();
                // Remembers paint mode (2) or score view (1) so onScoreSubmitted, or the next page
                // after an auto-switch, reopens it.
                viewPager.setTag(R.id.tag_score_paint_mode, 2);
            }
            else if (isScoreMode())
            {
                setScoreMode(false);
                viewPager.setTag(R.id.tag_score_paint_mode, 1);
            }
            selectedScoreValue = "";
            highScoreAdapter.setSelectedIndex(-1);
            final ScoreObj obj = new ScoreObj();
            obj.score = score;
            // Both tags are set by selectQuestion and showStudentQuestions and have to exist
            // before any score is made.
            obj.question_id = (Integer) viewPager.getTag(R.id.tag_question_id);
            obj.student_id = (Integer) viewPager.getTag(R.id.tag_student_id);
            // For example, with full marks "10" a score of "10" sends is_right 1 and "9.5" sends
            // 0.
            obj.is_right = (ScoreUtils.isFloatEqual(fullScore, score)) ? 1 : 0;
            // 分数类型
            obj.type = isFull ? 1 : 2;
            // A real score is shown at once, before the server replies.
            if (!isFull)
            {
                ViewUtils.setText2(this, R.id.correct_score_got_textview, score);
                ViewUtils.setVisible(this, R.id.correct_score_got_textview, true);
            }
            // The upload runs on a worker thread, which posts MSG_TYPE_SCORE_REQ when it finishes.
            uploadImagesAndSubmit(obj);
        }
    }

    private void selectScore(String score)
    {
        setScore(score, false);
    }

    /**
     * Only the first audio entry is shown, and only when its address is http; the address is
     * stored as a view tag for play and delete.
     */
    private void showCorrectAudio(ArrayList<Audio_correct> audios)
    {
        stopAudioAnimation();
        AudioPlayer.getInstance().release();
        if (audios != null && !audios.isEmpty() && AppUtils.isHttpUrl(audios.get(0).getUrl()))
        {
            ViewUtils.setText2(CorrectHSActivity.this, R.id.title_audio_text, AppUtils.formatQuoteSuffix(audios.get(0).getDuration()));
            ViewUtils.setTag2(CorrectHSActivity.this, R.id.title_audio_text, R.id.tag_url, audios.get(0).getUrl());
            ViewUtils.setVisible(this, R.id.title_audio_layout, true);
        }
        else
        {
            ViewUtils.setTag2(CorrectHSActivity.this, R.id.title_audio_text, R.id.tag_url, null);
            ViewUtils.setVisible(this, R.id.title_audio_layout, false);
        }
    }

    /**
     * Leaves the question with at most one audio entry, or none when item is null, and then
     * refreshes the title badge.
     */
    private void updateCorrectAudio(int question_id, int student_id, JsonAudioRecord item)
    {
        BeanSQuestion bQuestion = findQuestion(student_id, question_id);
        if (bQuestion != null)
        {
            if (bQuestion.getAudio_correct() == null)
            {
                bQuestion.setAudio_correct(new ArrayList<Audio_correct>());
            }
            else
            {
                bQuestion.getAudio_correct().clear();
            }
            if (item != null)
            {
                Audio_correct correct = new Audio_correct();
                correct.setUrl(item.getUrl());
                correct.setIs_recording(item.getIs_recording());
                correct.setDuration(item.getDuration());
                bQuestion.getAudio_correct().add(correct);
            }
            showCorrectAudio(bQuestion.getAudio_correct());
        }
    }

    /**
     * Always sends a JSON array, empty when deleting; the local question is changed only after the
     * server accepts.
     */
    private void submitCorrectAudio(final int questionId, final int studentId,
            final JsonAudioRecord item)
    {
        setProgressVisible(true);
        ArrayList<JsonAudioRecord> data = new ArrayList<JsonAudioRecord>();
        if (item != null)
        {
            data.add(item);
        }
        String audio_correct = new Gson().toJson(data);
        LogUtil.logError(TAG, "image_paths: " + audio_correct);
        RequestParams params = ApiRequests.buildCorrectQuestionAnswerParams(getSession(), taskId, classId, questionId, studentId, audio_correct);
        httpClient.post(ApiRequests.URL_SET_TASK_TEACHER_CORRECT_AUDIO, params, new ResponseCallback()
        {
            @Override
            public void onFailure(Throwable error, String content)
            {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content)
            {
                setProgressVisible(false);
                super.onSuccess(content);
                BaseRet retInfo = BaseRet.parseBaseRet(content);
                if (AssignmentJsonUtil.checkResponse(CorrectHSActivity.this, retInfo))
                {
                    updateCorrectAudio(questionId, studentId, item);
                }
            }
        });
    }

    //-----------------------------------------------------------------------------
    // 录音
    //-----------------------------------------------------------------------------
    private void stopAudioAnimation()
    {
        // Nulling audioAnimation makes the next start load the animation drawable again after the
        // plain icon has replaced it.
        ImageView ivAudio = (ImageView) findViewById(R.id.title_audio_image);
        if (audioAnimation != null)
        {
            if (audioAnimation.isRunning())
            {
                audioAnimation.stop();
            }
            audioAnimation = null;
        }
        ivAudio.setImageResource(R.drawable.icon_voice);
    }

    private void startAudioAnimation()
    {
        ImageView ivAudio = (ImageView) findViewById(R.id.title_audio_image);
        if (audioAnimation == null)
        {
            ivAudio.setImageResource(R.drawable.correct_title_play_list);
            // The cast relies on correct_title_play_list being an animation-list drawable;
            // setOneShot(false) makes it loop until stopped.
            audioAnimation = (AnimationDrawable) ivAudio.getDrawable();
            audioAnimation.setOneShot(false);
        }
        if (!audioAnimation.isRunning())
        {
            audioAnimation.start();
        }
    }

    /**
     * Returns 0 when the tag is unset, so callers never unbox null.
     */
    private int getTagInt(int tagId)
    {
        Object obj = viewPager.getTag(tagId);
        return obj != null ? (Integer) obj : 0;
    }

    private String buildAudioName()
    {
        // Joins the header string with user, task, question and student ids; for user 7, task 3,
        // question 21 and student 5 it ends in "_7_3_21_5".
        StringBuilder sb = new StringBuilder(getString(R.string.correct_h_audio_name_head));
        sb.append("_").append(getLoginUserId())
            .append("_").append(taskId)
            .append("_").append(getTagInt(R.id.tag_question_id))
            .append("_").append(getTagInt(R.id.tag_student_id));
        return sb.toString();
    }

    /**
     * The blocking upload runs off the main thread; the question and student ids are read from the
     * pager tags when the upload finishes.
     */
    private void uploadAudio(final File logFile, final int duration)
    {
        setProgressVisible(true);
        new Thread()
        {
            public void run()
            {
                String fileName = buildUploadName(logFile.getName());
                File f = logFile;
                String filePath = f.getAbsolutePath();
                String url = AudioDownloadUtils.uploadDefault(CorrectHSActivity.this, filePath, getLoginUserId(), fileName);
                if (AppUtils.isHttpUrl(url))
                {
                    JsonAudioRecord item = new JsonAudioRecord();
                    item.setDuration(duration);
                    item.setIs_recording(false);
                    item.setSize(f.length());
                    item.setUrl(url);
                    String name = buildAudioName();
                    item.setName(name);
                    Message msg = handler.obtainMessage(MSG_TYPE_AUDIO_UPLOAD, getTagInt(R.id.tag_question_id), getTagInt(R.id.tag_student_id), item);
                    handler.sendMessage(msg);
                }
                else
                {
                    handler.sendEmptyMessage(MSG_TYPE_AUDIO_UPLOAD);
                }
            }
        }.start();
    }

    private void startAudioRecord()
    {
        AudioPlayer.getInstance().release();
        // Request code 2 returns the recording to onActivityResult; recordings go into logDir.
        AudioRecoderActivity.start(CorrectHSActivity.this, 2, logDir.getAbsolutePath());
    }

    //-----------------------------------------------------------------------------
    // 图片区域批阅
    //-----------------------------------------------------------------------------
    private void undoPaint()
    {
        // Undo and redo act only while paint mode is selected.
        if (isPaintMode())
        {
            paintView.undo();
        }
    }

    private void redoPaint()
    {
        if (isPaintMode())
        {
            paintView.redo();
        }
    }

    /**
     * Clears the drawing on the current image in the paint view and in both question copies, then
     * reports the cleared image layers to the server as a type 1 submission that leaves the score
     * untouched.
     */
    private void clearPaint()
    {
        if (isPaintMode())
        {
            paintView.resetImage();
            paintView.clearRedoStrokes();

            final ScoreObj obj = new ScoreObj();
            obj.score = "0";
            obj.question_id = (Integer) viewPager.getTag(R.id.tag_question_id);
            obj.student_id = (Integer) viewPager.getTag(R.id.tag_student_id);
            obj.is_right = 0;
            obj.type = 1;
            int currentItem = getImagePosition(false);
            // Null when the student or question is not found, which skips the request and the page
            // refresh.
            ArrayList<ImgPath> imgPaths = clearCorrection(obj.question_id, obj.student_id, currentItem);
            if (imgPaths != null)
            {
                obj.image_paths = imgPaths;
                submitScore(obj, false);
            }
            // 刷新学生批阅状态列表
            studentList.clear();
            // Rebuilt from correctData so the grid data matches the model after the clear.
            studentList.addAll(correctData.getContent().getStudents());
            if (imgPaths != null)
            {
                QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
                if (view != null)
                {
                    view.refresh();
                }
            }
            ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasPendingChanges());
        }
    }

    /**
     * Pairs each image's correction layer with its answer background, in image order; returns null
     * when the question has no images.
     */
    private ArrayList<ImgPath> buildImgPaths(BeanSQuestion q)
    {
        ArrayList<ImgPath> imgPaths = null;
        if (q.getImage_paths() != null && !q.getImage_paths().isEmpty())
        {
            imgPaths = new ArrayList<ImgPath>();
            for (Image_paths image : q.getImage_paths())
            {
                imgPaths.add(new ScoreObj.ImgPath(image.getCorrect_fg(), image.getAnswer_bg()));
            }
        }
        return imgPaths;
    }

    /**
     * An index outside the image list is ignored; otherwise the correction layer, the strokes and
     * the thumbnail path are all emptied.
     */
    private void clearImageCorrection(BeanSQuestion tempQ, int currentItem)
    {
        if (tempQ.getImage_paths() != null && !tempQ.getImage_paths().isEmpty())
        {
            int size = tempQ.getImage_paths().size();
            if (currentItem >= 0 && currentItem < size)
            {
                Image_paths imgInfo = tempQ.getImage_paths().get(currentItem);
                imgInfo.setCorrect_fg("");
                if (imgInfo.strokeDatas != null)
                {
                    imgInfo.strokeDatas.clear();
                }
                else
                {
                    imgInfo.strokeDatas = new ArrayList<ClippedRegion>();
                }
                imgInfo.local_img_path = "";
            }
        }
    }

    /**
     * Clears through correctData and then through questionList; the pager question is then turned
     * into the path list that is sent, and null is returned if the student is missing.
     */
    private ArrayList<ImgPath> clearCorrection(int questionId, int studentId, int currentItem)
    {
        ArrayList<ImgPath> imgPaths = null;
        if (correctData != null && correctData.getContent() != null
            && correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            boolean found = false;
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == studentId)
                {
                    found = true;
                    if (sStudent.questions != null && !sStudent.questions.isEmpty())
                    {
                        for (BeanSQuestion question : sStudent.questions)
                        {
                            if (question.getQid() == questionId)
                            {
                                clearImageCorrection(question, currentItem);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            if (!found)
            {
                return null;
            }
            LogUtil.logError(TAG, "image_paths: mQStudentList");
            if (questionList != null && !questionList.isEmpty())
            {
                for (BeanSQuestion question : questionList)
                {
                    if (question.getQid() == questionId)
                    {
                        clearImageCorrection(question, currentItem);
                        imgPaths = buildImgPaths(question);
                        break;
                    }
                }
            }
        }
        return imgPaths;
    }

    /**
     * The matrix helper is created only once per showing; view-only mode zooms to 1.2 around the
     * centre, so with paintSize 900x600 the zoom centre is 450,300.
     */
    private void showPaintView(boolean show, boolean isEdit)
    {
        if (show)
        {
            if (paintHelper == null)
            {
                paintView.setEditMode(isEdit);
                paintHelper = new ImageMatrixHelper(paintView);
                paintHelper.setOnMatrixChangeListener(matrixListener);
            }
            else
            {
                paintView.setEditMode(isEdit);
            }
            if (!isEdit)
            {
                paintHelper.zoomTo(1.2F, paintSize.x / 2, paintSize.y / 2);
            }
            paintView.setVisibility(View.VISIBLE);
            ViewUtils.setEnabled2(this, R.id.correct_switch_image_prev, true);
            ViewUtils.setEnabled2(this, R.id.correct_switch_image_next, true);
            ViewUtils.setVisible(this, R.id.correct_switch_image_prev, true);
            ViewUtils.setVisible(this, R.id.correct_switch_image_next, true);
            ViewUtils.setVisible(this, R.id.correct_h_paint_mask_left, true);
            ViewUtils.setVisible(this, R.id.correct_h_paint_mask_right, true);
        }
        else
        {
            // On hide the display rect covers the whole paint area again, and releasing the helper
            // makes isScoreMode false.
            paintView.setDisplayRect(new RectF(0, 0, paintSize.x, paintSize.y));
            if (paintHelper != null)
            {
                paintHelper.release();
                paintHelper = null;
            }
            paintView.setVisibility(View.INVISIBLE);
            ViewUtils.setEnabled2(this, R.id.correct_switch_image_prev, false);
            ViewUtils.setEnabled2(this, R.id.correct_switch_image_next, false);
            ViewUtils.setVisibility2(this, R.id.correct_switch_image_prev, View.INVISIBLE);
            ViewUtils.setVisibility2(this, R.id.correct_switch_image_next, View.INVISIBLE);
            ViewUtils.setVisibility2(this, R.id.correct_h_paint_mask_left, View.INVISIBLE);
            ViewUtils.setVisibility2(this, R.id.correct_h_paint_mask_right, View.INVISIBLE);
        }
    }

    /**
     * true opens the zoomed view-only image; false marks the current image as not being marked,
     * refreshes the page, and hides and resets the paint view.
     */
    private void setScoreMode(boolean isClear)
    {
        if (isClear)
        {
            showPaintView(true, false);
        }
        else
        {
            int position = getImagePosition(false);
            Image_paths image = getImagePath(position);
            if (image != null)
            {
                image.isPainting = false;// 不处于批阅状态
                QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
                if (view != null)
                {
                    view.refresh();
                }
            }
            showPaintView(false, false);
            paintView.resetImage();
            paintView.clearRedoStrokes();
        }
    }

    /**
     * Returns null until the student is found, and the student's list can be null before their
     * questions load.
     */
    private List<BeanSQuestion> getStudentQuestions(int student_id)
    {
        if (correctData != null && correctData.getContent() != null
            && correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == student_id)
                {
                    return sStudent.questions;
                }
            }
        }
        return null;
    }

    /**
     * Uses the shown student's list from correctData when the student tag is set, and questionList
     * otherwise, indexed by the current page.
     */
    private BeanSQuestion getPageQuestion()
    {
        List<BeanSQuestion> list = questionList;
        Object obj = viewPager.getTag(R.id.tag_student_id);
        if (obj != null)
        {
            list = getStudentQuestions((Integer) obj);
        }
        return AppUtils.getItem(list, viewPager.getCurrentItem());
    }

    /**
     * Walks the image list up to position; null when position is outside it or the question has no
     * images.
     */
    private Image_paths getImagePath(int position)
    {
        BeanSQuestion q = getPageQuestion();
        if (q != null && q.getImage_paths() != null && !q.getImage_paths().isEmpty())
        {
            int i = 0;
            for (Image_paths img : q.getImage_paths())
            {
                if (i == position)
                {
                    return img;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * A copy of the saved strokes is handed to the paint view, so it and image.strokeDatas are
     * separate lists; a remote layer is loaded through the handler, while a local one opens
     * editing at once.
     */
    private void enterPaint(int position)
    {
        final Image_paths image = getImagePath(position);
        if (image != null)
        {
            // 恢复笔迹
            if (image.strokeDatas != null && !image.strokeDatas.isEmpty())
            {
                ArrayList<ClippedRegion> clrs = new ArrayList<ClippedRegion>();
                clrs.addAll(image.strokeDatas);
                paintView.setStrokeDataCr(clrs);
            }
            // 恢复成批阅状态
            image.isPainting = true;
            QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
            if (view != null)
            {
                AnswerImageAdapter.AnswerSnapshot snapshot = view.getAnswerSnapshot(position, image.getCorrect_fg());
                if (snapshot != null)
                {
                    if (AppUtils.isHttpUrl(snapshot.label))// 加载网络图片
                    {
                        Message msg = handler.obtainMessage(MSG_TYPE_PAINT_LOAD_IMG, snapshot);
                        handler.sendMessageDelayed(msg, 500);
                    }
                    else
                    {
                        if (paintView.getDrawable() != null)
                        {
                            paintView.setViewWH(paintSize);
                        }
                        paintView.setImages(snapshot.image, null, 0);
                        showPaintView(true, true);
                    }
                }
            }
        }
    }

    /**
     * Like enterPaint but opens view-only with the snapshot's correction image; the paint buttons
     * are shown and then hidden, so they end hidden.
     */
    private void enterScoreView(int position)
    {
        final Image_paths image = getImagePath(position);
        if (image != null)
        {
            // 恢复笔迹
            if (image.strokeDatas != null && !image.strokeDatas.isEmpty())
            {
                ArrayList<ClippedRegion> clrs = new ArrayList<ClippedRegion>();
                clrs.addAll(image.strokeDatas);
                paintView.setStrokeDataCr(clrs);
            }
            // 恢复成查看状态
            image.isPainting = true;
            QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
            if (view != null)
            {
                AnswerImageAdapter.AnswerSnapshot snapshot = view.getAnswerSnapshot(position, image.getCorrect_fg());
                if (snapshot != null)
                {
                    if (paintView.getDrawable() != null)
                    {
                        paintView.setViewWH(paintSize);
                    }
                    paintView.setImages(snapshot.image, snapshot.correctImage, 0);
                    showPaintButtons(true);
                    showPaintButtons(false);
                    setScoreMode(true);
                }
            }
        }
    }

    /**
     * Replaces the current image's strokes with the paint view's, refreshes the page, and writes a
     * thumbnail named from task, class, question, student and image index, which
     * uploadImagesAndSubmit later uploads.
     */
    private void savePaint()
    {
        int currentItem = getImagePosition(false);
        if (currentItem != -1)
        {
            BeanSQuestion bQuestion = AppUtils.getItem(questionList, viewPager.getCurrentItem());
            if (bQuestion != null && bQuestion.getImage_paths() != null
                && !bQuestion.getImage_paths().isEmpty())
            {
                int index = 0;
                for (Image_paths image : bQuestion.getImage_paths())
                {
                    if (index == currentItem)
                    {
                        if (image.strokeDatas != null)
                        {
                            image.strokeDatas.clear();
                        }
                        else
                        {
                            image.strokeDatas = new ArrayList<ClippedRegion>();
                        }
                        // 保存笔迹
                        ArrayList<ClippedRegion> clrs = paintView.getStrokeData();
                        if (clrs != null && !clrs.isEmpty())
                        {
                            image.strokeDatas.addAll(clrs);
                        }
                        // --------------------------------
                        // 保存笔迹成功后，当前的image变为查看模式
                        // --------------------------------
                        image.isPainting = false;
                        QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
                        if (view != null)
                        {
                            view.refresh();
                        }
                        int question_id = (Integer) viewPager.getTag(R.id.tag_question_id);
                        image.local_img_path = FileUtils.buildThumbnailPath(getUserDir(),
                            taskId, classId, question_id, bQuestion.getStudent_id(), currentItem);
                        if (!TextUtils.isEmpty(image.local_img_path))
                        {
                            paintView.saveToFile(image.local_img_path);
                            showPaintView(false, false);
                        }
                        break;
                    }
                    ++index;
                }
            }
        }
    }

    /**
     * Each page is a ScrollView holding a title followed by one image per pager height. With title
     * 100, pager height 800 and divider 10, step is 810; a scrollY of 950 gives (850+405)/810 = 1,
     * and setPos snaps the scroll to 100+810 = 910. A position outside listHeight/pageHeight
     * returns 0.
     */
    private int getImagePosition(boolean setPos)
    {
        ScrollView scrollView = getQuestionScrollView();
        if (scrollView != null)
        {
            final LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.vp_question_layout);
            final TextView tvTitle = (TextView) layout.getChildAt(0);
            final ListView lvImage = (ListView) layout.getChildAt(1);
            // 当前滚动条的位置
            int scrollY = scrollView.getScrollY();
            int titleHeight = tvTitle.getHeight();
            int listHeight = lvImage.getHeight();
            int itemDivier = lvImage.getDividerHeight();
            int pageHeight = viewPager.getHeight();
            int count = listHeight / pageHeight;
            int step = pageHeight + itemDivier;
            int half = step / 2;
            int position = (scrollY <= titleHeight) ? 0 : ((scrollY - titleHeight + half) / step);
            if (position >= 0 && position < count)
            {
                // 定位滚动条的位置
                if (setPos)
                {
                    int dstY = titleHeight + step * position;
                    scrollView.scrollTo(0, dstY);
                }
                return position;
            }
        }
        return 0;
    }

    /**
     * Uses the same geometry as getImagePosition; a position outside the image count leaves the
     * scroll where it is.
     */
    private void scrollToImage(int position)
    {
        ScrollView scrollView = getQuestionScrollView();
        if (scrollView != null)
        {
            final LinearLayout layout = (LinearLayout) scrollView.findViewById(R.id.vp_question_layout);
            final TextView tvTitle = (TextView) layout.getChildAt(0);
            final ListView lvImage = (ListView) layout.getChildAt(1);
            scrollView.getScrollY();
            int titleHeight = tvTitle.getHeight();
            int listHeight = lvImage.getHeight();
            int itemDivier = lvImage.getDividerHeight();
            int pageHeight = viewPager.getHeight();
            int count = listHeight / pageHeight;
            int step = pageHeight + itemDivier;
            int half = step / 2;
            if (position >= 0 && position < count)
            {
                int dstY = titleHeight + step * position;
                scrollView.scrollTo(0, dstY);
            }
        }
    }

    /**
     * Empties the saved strokes of the image at the current scroll position, in the correctData
     * copy of the question.
     */
    private void clearCurrentStrokes()
    {
        Object obj = viewPager.getTag(R.id.tag_question_id);
        Object obj2 = viewPager.getTag(R.id.tag_student_id);
        if (obj != null && obj2 != null)
        {
            BeanSQuestion bQuestion = findQuestion((Integer) obj2, (Integer) obj);
            if (bQuestion != null && bQuestion.getImage_paths() != null
                && !bQuestion.getImage_paths().isEmpty())
            {
                int index = getImagePosition(false);
                if (index >= 0 && index < bQuestion.getImage_paths().size())
                {
                    Image_paths image = bQuestion.getImage_paths().get(index);
                    if (image.strokeDatas == null)
                    {
                        image.strokeDatas = new ArrayList<ClippedRegion>();
                    }
                    else
                    {
                        image.strokeDatas.clear();
                    }
                }
            }
        }
    }

    /**
     * True when any image has saved strokes or a net rotation that is not a whole turn: rotate_num
     * 4 gives false, while 1 or -1 gives true.
     */
    private boolean hasPendingChanges()
    {
        Object obj = viewPager.getTag(R.id.tag_question_id);
        Object obj2 = viewPager.getTag(R.id.tag_student_id);
        if (obj != null && obj2 != null)
        {
            BeanSQuestion bQuestion = findQuestion((Integer) obj2, (Integer) obj);
            if (bQuestion != null && bQuestion.getImage_paths() != null
                && !bQuestion.getImage_paths().isEmpty())
            {
                for (Image_paths image : bQuestion.getImage_paths())
                {
                    if (image.strokeDatas != null && !image.strokeDatas.isEmpty())
                    {
                        return true;
                    }
                    if (image.rotate_num % 4 != 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private ScrollView getQuestionScrollView()
    {
        QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
        if (view != null)
        {
            return (ScrollView) view.findViewById(R.id.vp_question_scrollview);
        }
        return null;
    }

    /**
     * Looks up the attached page by its "position_" tag; null when the index is outside
     * questionList or the page is not attached.
     */
    private QViewPagerItemView findPageView(int currentItem)
    {
        QViewPagerItemView view = null;
        if (questionList != null && !questionList.isEmpty()
            && currentItem >= 0 && currentItem < questionList.size())
        {
            view = (QViewPagerItemView) viewPager.findViewWithTag("position_" + currentItem);
        }
        return view;
    }

    //-----------------------------------------------------------------------------
    // 图片区擦除
    //-----------------------------------------------------------------------------
    private void toggleEraserMode()
    {
        // The eraser button's selected state is the only record of eraser mode, and it changes
        // only while painting.
        if (isPaintMode())
        {
            boolean mode = (!isEraserMode());
            paintView.setEraserMode(mode);
            ViewUtils.setSelected3(this, R.id.correct_h_image_paint_eraser_mode, mode);
        }
    }

    private boolean isEraserMode()
    {
        return ViewUtils.isSelected2(this, R.id.correct_h_image_paint_eraser_mode);
    }

    //-----------------------------------------------------------------------------
    // 图片区手写模式
    //-----------------------------------------------------------------------------
    private boolean isPaintMode()
    {
        // The paint button's selected state is the only paint-mode flag; togglePaintMode flips it
        // last.
        return ViewUtils.isSelected2(this, R.id.correct_h_image_paint_mode);
    }

    //-----------------------------------------------------------------------------
    // 图片区切换到批阅模式
    //-----------------------------------------------------------------------------
    private boolean isScoreMode()
    {
        // Score view means the helper exists and the paint view is visible while paint mode is
        // off.
        return !isPaintMode() && (paintHelper != null) &&
            paintView.getVisibility() == View.VISIBLE;
    }

    /**
     * For each image in order, uploads the local thumbnail if it exists and otherwise keeps the
     * current correction layer; a failed upload adds nothing, so the list gets shorter and
     * applyScore then leaves the images unchanged.
     */
    private void uploadImagesAndSubmit(ScoreObj scoreObj)
    {
        setProgressVisible(true);
        new Thread()
        {
            public void run()
            {
                BeanSQuestion bQuestion = findQuestion(scoreObj.student_id, scoreObj.question_id);
                if (bQuestion != null)
                {
                    if (bQuestion.getImage_paths() != null && !bQuestion.getImage_paths().isEmpty())
                    {
                        String userId = getLoginUserId();
                        for (Image_paths image : bQuestion.getImage_paths())
                        {
                            File file = null;
                            String localPath = image.local_img_path;
                            if (!TextUtils.isEmpty(localPath))
                            {
                                file = new File(localPath);
                            }
                            if (file != null && file.exists() && file.isFile())
                            {
                                String fileName = buildUploadName(file.getName());
                                String filePath = file.getAbsolutePath();
                                String url = AudioDownloadUtils.uploadDefault(CorrectHSActivity.this, filePath, userId, fileName);
                                LogUtil.logError("oss_upload_image", "url=" + url);
                                if (AppUtils.isHttpUrl(url))
                                {
                                    scoreObj.image_paths.add(new ScoreObj.ImgPath(url, image.getAnswer_bg()));
                                }
                            }
                            else
                            {
                                String url = image.getCorrect_fg();
                                scoreObj.image_paths.add(new ScoreObj.ImgPath(url, image.getAnswer_bg()));
                            }
                        }
                    }
                    // No message is posted when the question is not found.
                    Message msg = handler.obtainMessage(MSG_TYPE_SCORE_REQ, scoreObj);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    private String buildUploadName(String name)
    {
        // Passed through FileUtils.appendUuidSuffix before upload, for both images and recordings.
        return FileUtils.appendUuidSuffix(name);
    }

    //-----------------------------------------------------------------------------
    // 分数列表
    //-----------------------------------------------------------------------------
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        // One listener serves the score list, the high-score list and the status grid, told apart
        // by the parent view id.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            switch (parent.getId())
            {
            case R.id.correct_score_listview:
                String score = AppUtils.getItem(scoreList, position);
                if (score != null)
                {
                    if (position != 0 && isHighScoreMode())
                    {
                        // Position 0 is used as it stands; other entries are combined with the
                        // chosen high option by ScoreUtils.
                        score = ScoreUtils.addScoreOption(selectedScoreValue, score);
                    }
                }
                else
                {
                    score = "";
                }
                selectScore(score);
                break;
            case R.id.correct_score_high_listview:
                String high_score = AppUtils.getItem(scoreHighList, position);
                if (high_score != null)
                {
                    selectedScoreValue = high_score;
                    highScoreAdapter.setSelectedIndex(position);
                }
                break;
            case R.id.correct_h_qstatus_gridview:
                BeanSStudent sStudent = AppUtils.getItem(studentList, position);
                // Unsubmitted students (status 1) cannot be opened; leaving paint mode stores 2 so
                // painting reopens on the new student's page.
                if (sStudent != null && sStudent.getStatus() != 1)
                {
                    if (isPaintMode())
                    {
                        togglePaintMode();
                        viewPager.setTag(R.id.tag_paint_mode, 2);
                    }
                    showStudent(sStudent.getStudent_id(), true);
                }
                else
                {
                    showToast(R.string.correct_hs_seletc_not_submit);
                }
                break;
            default:
                break;
            }
        }
    };

    //-----------------------------------------------------------------------------
    // 分页滑动选择监听
    //-----------------------------------------------------------------------------
    private ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener()
    {
        // Each new adapter carries its start page; the pager jumps there without animation.
        @Override
        public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter,
                @Nullable PagerAdapter newAdapter)
        {
            SViewPagerAdapter adapter = (SViewPagerAdapter) newAdapter;
            int position = adapter.getPosition();
            viewPager.setCurrentItem(position, false);
            LogUtil.logError(TAG, "viewpager onAdapterChanged position:" + position);

            // Setting the page the pager already shows raises no onPageSelected, so page 0 is
            // posted by hand.
            if (position == 0)
            {
                Message msg = handler.obtainMessage(MSG_TYPE_PAGE_SELECTED, position, 0);
                handler.sendMessageDelayed(msg, 0);
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            LogUtil.logError(TAG, "viewpager onPageSelected position: " + position);
            // Posting defers selectPage to a later pass of the main loop, after the pager's own
            // callback returns.
            Message msg = handler.obtainMessage(MSG_TYPE_PAGE_SELECTED, position, 0);
            handler.sendMessageDelayed(msg, 0);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    /**
     * Updates the question UI first, then replays any mode that was stored before the page change.
     */
    private void selectPage(final int position)
    {
        LogUtil.logError(TAG, "pageSelected:" + position);
        selectQuestion(position);
        restorePaintMode();
    }

    /**
     * Closes paint or score mode, moves the scroll by one image and reopens the same mode there;
     * at the first or last image it only shows a toast.
     */
    private void switchImage(final boolean isDown)
    {
        BeanSQuestion bQuestion = getPageQuestion();
        if (bQuestion != null && bQuestion.getImage_paths() != null
            && !bQuestion.getImage_paths().isEmpty())
        {
            boolean paintMode = isPaintMode();
            boolean scoreMode = isScoreMode();
            if (paintMode)
            {
                // Leaving paint mode saves the strokes before the scroll position moves, so they
                // are stored on the right image.
                showPaintView(false, false);
                togglePaintMode();
            }
            else if (scoreMode)
            {
                setScoreMode(false);
            }
            int position = getImagePosition(false);
            int imgSize = bQuestion.getImage_paths().size();
            if (isDown ? position >= (imgSize - 1) : position <= 0)
            {
                showToast(isDown ? R.string.correct_h_switch_image_end : R.string.correct_h_switch_image_start);
                return;
            }
            position = position + (isDown ? 1 : -1);
            scrollToImage(position);
            if (paintMode)
            {
                togglePaintMode();
            }
            else if (scoreMode)
            {
                enterScoreView(position);
            }
        }
        else
        {
            showToast(R.string.correct_h_paint_answer_without_image);
        }
    }

    /**
     * Blocked while painting or in score view; the rotation is read from the answer address, 90 is
     * added modulo 360 (270 becomes 0), and rotate_num keeps the net turns that hasPendingChanges
     * checks.
     */
    private void rotateImage(final boolean isRotateRight)
    {
        BeanSQuestion bQuestion = getPageQuestion();
        if (bQuestion != null && bQuestion.getImage_paths() != null
            && !bQuestion.getImage_paths().isEmpty())
        {
            boolean paintMode = isPaintMode();
            boolean scoreMode = isScoreMode();
            if (paintMode || scoreMode)
            {
                showToast(R.string.correct_h_paint_rotate_not_support);
                return;
            }
            int position = getImagePosition(true);
            Image_paths image = getImagePath(position);
            if (image != null && AppUtils.isHttpUrl(image.getAnswer_bg()))
            {
                int degree = OssManager.parseRotation(image.getAnswer_bg());
                degree = (degree + 90) % 360;
                image.setAnswer_bg(OssManager.setRotation(image.getAnswer_bg(), degree));
                image.rotate_num += (isRotateRight ? 1 : -1);
                QViewPagerItemView view = findPageView(viewPager.getCurrentItem());
                if (view != null)
                {
                    view.refreshImage(position);
                }
                ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasPendingChanges());
            }
        }
        else
        {
            showToast(R.string.correct_h_paint_answer_without_image);
        }
    }

    /**
     * Stores the open mode in tag_paint_mode, or carries over a pending post-score mode, so the
     * first page of the next student reopens it.
     */
    private void switchStudentWithMode(final boolean isDown)
    {
        if (isPaintMode())
        {
            togglePaintMode();
            viewPager.setTag(R.id.tag_paint_mode, 2);
        }
        else if (isScoreMode())
        {
            setScoreMode(false);
            viewPager.setTag(R.id.tag_paint_mode, 1);
        }
        else
        {
            restoreScorePaintMode();
        }
        switchStudent(isDown);
    }

    /**
     * Returns true only when the page changes; past the last or first question it moves to the
     * next or previous student instead.
     */
    private boolean switchQuestion(final boolean isDown)
    {
        int currentItem = viewPager.getCurrentItem();
        if (questionList != null && !questionList.isEmpty())
        {
            ViewUtils.setVisible(this, R.id.correct_h_submit_text, false);
            int count = questionList.size();
            if (isDown)
            {
                if (currentItem >= count - 1)
                {
                    switchStudentWithMode(true);
                    return false;
                }
                ++currentItem;
            }
            else
            {
                if (currentItem <= 0)
                {
                    switchStudentWithMode(false);
                    return false;
                }
                --currentItem;
            }

            if (isPaintMode())
            {
                togglePaintMode();
                viewPager.setTag(R.id.tag_paint_mode, 2);
            }
            else if (isScoreMode())
            {
                setScoreMode(false);
                viewPager.setTag(R.id.tag_paint_mode, 1);
            }
            else
            {
                restoreScorePaintMode();
            }

            viewPager.setCurrentItem(currentItem, true);
            return true;
        }
        return false;
    }

    /**
     * Moves the mode stored by setScore into tag_paint_mode so restorePaintMode reopens it after
     * the page change.
     */
    private void restoreScorePaintMode()
    {
        Object obj = viewPager.getTag(R.id.tag_score_paint_mode);
        if (obj != null && (Integer) obj != 0)
        {
            viewPager.setTag(R.id.tag_score_paint_mode, 0);
            viewPager.setTag(R.id.tag_paint_mode, obj);
        }
    }

    /**
     * Consumes the stored mode once: 1 opens score view on the snapped image and 2 opens paint
     * mode.
     */
    private void restorePaintMode()
    {
        Object obj = viewPager.getTag(R.id.tag_paint_mode);
        if (obj != null && (Integer) obj != 0)
        {
            viewPager.setTag(R.id.tag_paint_mode, 0);
            switch ((Integer) obj)
            {
            case 1:
                enterScoreView(getImagePosition(true));
                break;
            case 2:
                togglePaintMode();
                break;
            }
            ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasPendingChanges());
        }
    }

    /**
     * Sets everything that depends on the current question: the high option, the title, the
     * question id tag, the score badge, the voice comment, the score lists and the submit button.
     */
    private void selectQuestion(int position)
    {
        BeanSQuestion q = AppUtils.getItem(questionList, position);
        if (q != null)
        {
            currentQuestion = q;
            selectedScoreValue = "";
            highScoreAdapter.setSelectedIndex(-1);
            updateQuestionIndexTitle(position);
            viewPager.setTag(R.id.tag_question_id, q.getQid());
            if (q.getHas_corrected())
            {
                ViewUtils.setText2(this, R.id.correct_score_got_textview, ScoreUtils.formatFloatString(q.getScore_got()));
                ViewUtils.setVisible(this, R.id.correct_score_got_textview, true);
            }
            else
            {
                ViewUtils.setVisible(this, R.id.correct_score_got_textview, false);
            }
            showCorrectAudio(q.getAudio_correct());
            refreshScoreList(q.getFull_marks());
            ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasPendingChanges());
        }
    }

    /**
     * Finds the selected student's index in correctData; with 4 students at index 3, moving right
     * shows the end toast (not in single-task mode) and reopens the stored mode.
     */
    private void switchStudent(final boolean isRight)
    {
        if (correctData == null || correctData.getContent() == null
            || correctData.getContent().getStudents() == null
            || correctData.getContent().getStudents().isEmpty()
            || selectedStudent == null)
        {
            return;
        }
        int studentCount = correctData.getContent().getStudents().size();
        int position = -1;
        int selectedIndex = 0;
        BeanSStudent nextStudent = null;
        for (BeanSStudent sStudent : correctData.getContent().getStudents())
        {
            if (sStudent.getStudent_id() == selectedStudent.getStudent_id())
            {
                if (isRight ? selectedIndex >= studentCount - 1 : selectedIndex <= 0)
                {
                    if (!singleTaskMode)
                    {
                        showToast(isRight ? R.string.correct_hs_switch_end : R.string.correct_hs_switch_start);
                    }
                    restorePaintMode();
                    return;
                }
                position = selectedIndex + (isRight ? 1 : -1);
                nextStudent = correctData.getContent().getStudents().get(position);
                break;
            }
            ++selectedIndex;
        }
        // The next student is skipped with a toast when they have not submitted.
        if (nextStudent != null && nextStudent.getStatus() != 1)
        {
            showStudent(nextStudent.getStudent_id(), isRight);
        }
        else
        {
            showToast(R.string.correct_hs_switch_not_submit);
            restorePaintMode();
        }
    }

    //-----------------------------------------------------------------------------
    // 学生列表
    //-----------------------------------------------------------------------------
    private void preloadNextStudent(final int studentId)
    {
        // Finds the student after studentId: for A, B, C and id B the index is 2, so C is loaded
        // unless C already has questions; an unknown id gives an index equal to the size, and
        // nothing loads.
        if (correctData == null || correctData.getContent() == null ||
            correctData.getContent().getStudents() == null ||
            correctData.getContent().getStudents().isEmpty())
        {
            return;
        }
        int selectedIndex = 0;
        for (BeanSStudent sStudent : correctData.getContent().getStudents())
        {
            if (sStudent.getStudent_id() == studentId)
            {
                ++selectedIndex;
                break;
            }
            ++selectedIndex;
        }
        if (selectedIndex > 0 && selectedIndex < correctData.getContent().getStudents().size())
        {
            int nextId = correctData.getContent().getStudents().get(selectedIndex).getStudent_id();
            if (correctData.getContent().getStudents().get(selectedIndex).questions != null &&
                !correctData.getContent().getStudents().get(selectedIndex).questions.isEmpty())
            {
                return;
            }
            loadStudentQuestions(nextId, false, true);
        }
    }

    /**
     * The first call sizes the paint view and stores the response as correctData; later calls
     * attach the returned questions to the matching student and return early when display is
     * false.
     */
    private void setStudentInfo(int studentId, JsonCorrectHS retInfo, boolean display, boolean isRight)
    {
        LogUtil.logError(TAG, "setStudentInfo sid:" + studentId + " display:" + display);
        if (correctData == null)// 第一次初始化
        {
            View viewContent = findViewById(R.id.correct_h_content_layout);
            // 布局View的大小
            paintSize = FileUtils.scalePoint(new Point(viewContent.getWidth(), viewContent.getHeight()), 1.53F);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) paintView.getLayoutParams();
            if (params != null)
            {
                params.width = paintSize.x;
                params.height = paintSize.y;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                paintView.setLayoutParams(params);
            }
            // The first response's questions belong to the student passed by loadStudents, which
            // is the first one.
            retInfo.getContent().getStudents().get(0).questions = retInfo.getContent().getQuestions();
            correctData = retInfo;
            questionList = new ArrayList<BeanSQuestion>();
        }
        else
        {
            if (retInfo.getContent().getQuestions() != null &&
                !retInfo.getContent().getQuestions().isEmpty())
            {
                for (BeanSStudent sStudent : correctData.getContent().getStudents())
                {
                    if (sStudent.getStudent_id() == studentId)
                    {
                        sStudent.questions = retInfo.getContent().getQuestions();
                    }
                }
            }
            // 不切换页面
            if (!display)
            {
                return;
            }
        }
        if (correctData != null)
        {
            // 如果接口返回的题目成功
            if (correctData.getContent().getQuestions() != null &&
                !correctData.getContent().getQuestions().isEmpty())
            {
                // In class mode a saved record for another loaded student is followed first; when
                // that response arrives the ids match, so the chain ends.
                if (!singleTaskMode && lastRecord != null
                    && lastRecord.getStudentId() != studentId
                    && hasStudent(lastRecord.getStudentId()))
                {
                    loadStudentQuestions(lastRecord.getStudentId(), true, true);
                }
                else
                {
                    for (BeanSStudent sStudent : correctData.getContent().getStudents())
                    {
                        if (sStudent.getStudent_id() == studentId)
                        {
                            showStudentQuestions(sStudent, isRight);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Assumes correctData and its student list are already set.
     */
    private boolean hasStudent(int studentId)
    {
        for (BeanSStudent sStudent : correctData.getContent().getStudents())
        {
            if (sStudent.getStudent_id() == studentId)
            {
                return true;
            }
        }
        return false;
    }

    private void updateStudentTitle(BeanSStudent sStudent, int position, int count)
    {
        String title = getString(R.string.correct_h_title_student);
        CharSequence content = TextFormatUtils.buildPageSpan(this, sStudent.getStudent_name() + " ", position, count, title);
        titleSwitcher.setText(content);
    }

    /**
     * Marks only the matching student as selected, sets the title with a zero-based index and
     * count, and closes the status panel.
     */
    private void selectStudent(int studentId)
    {
        if (correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            int position = 0;
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == studentId)
                {
                    selectedStudent = sStudent;
                    // The page count in the title is the number of students, or 1 in
                    // single-task mode.
                    int count = correctData.getContent().getStudents().size();
                    if (singleTaskMode)
                    {
                        count = 1;
                    }
                    updateStudentTitle(sStudent, position, count);
                    sStudent.selected = true;
                }
                else
                {
                    sStudent.selected = false;
                }
                ++position;
            }
        }
        studentGridAdapter.notifyDataSetChanged();
        ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, false);
    }

    /**
     * An unsubmitted student only shows the empty placeholder; otherwise cached questions are
     * shown, or they are fetched first.
     */
    private void showStudent(final int studentId, final boolean isRight)
    {
        if (correctData == null || correctData.getContent() == null)
        {
            return;
        }
        // 是否已经提交作答
        boolean hasSubmit = false;
        if (correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (studentId == sStudent.getStudent_id())
                {
                    hasSubmit = (sStudent.getSubmitted() > 0);
                    break;
                }
            }
        }
        if (!hasSubmit)
        {
            ViewUtils.setVisible(this, R.id.correct_score_got_textview, false);
            ViewUtils.setVisible(this, R.id.correct_h_content_empty, true);
            return;
        }
        ViewUtils.setVisible(this, R.id.correct_h_content_empty, false);
        if (correctData.getContent().getStudents() != null
            && !correctData.getContent().getStudents().isEmpty())
        {
            for (BeanSStudent sStudent : correctData.getContent().getStudents())
            {
                if (sStudent.getStudent_id() == studentId)
                {
                    if (sStudent.questions != null && !sStudent.questions.isEmpty())
                    {
                        showStudentQuestions(sStudent, isRight);
                        return;
                    }
                }
            }
        }
        loadStudentQuestions(studentId, true, isRight);
    }

    /**
     * For page index 2 of 5 this shows " 3 / 5" followed by the question string.
     */
    private void updateQuestionIndexTitle(int position)
    {
        StringBuilder sb = new StringBuilder(" ");
        sb.append(position + 1).append(" / ").append(questionList.size()).
            append(getString(R.string.correct_h_title_question)).append(" ");
        ViewUtils.setText2(this, R.id.title_right_user_info, sb.toString());
    }

    /**
     * true shows the paint button row and false hides it.
     */
    private void showPaintButtons(boolean isCancel)
    {
        ViewUtils.setVisible(this, R.id.correct_h_paint_btn_layout, isCancel);
    }

    //-----------------------------------------------------------------------------
    // 图像区域设置批阅图片
    //-----------------------------------------------------------------------------
    private void showStudentQuestions(BeanSStudent sStudent, boolean isRight)
    {
        // A new adapter is built on every student change with the start page (first, last or the
        // saved question), and adapterChangeListener then moves the pager there.
        if (sStudent != null && sStudent.questions != null && !sStudent.questions.isEmpty())
        {
            viewPager.setTag(R.id.tag_student_id, sStudent.getStudent_id());
            questionList.clear();
            questionList.addAll(sStudent.questions);
            int position = isRight ? 0 : questionList.size() - 1;
            // 定位到上次批阅记录中的题目
            if (lastRecord != null && lastRecord.getStudentId() == sStudent.getStudent_id())
            {
                int index = 0;
                for (BeanSQuestion q : questionList)
                {
                    if (q.getQid() == lastRecord.getQuestionId())
                    {
                        position = index;
                        break;
                    }
                    ++index;
                }
                lastRecord = null;
            }
            viewPagerAdapter = new SViewPagerAdapter(this, questionList, paintSize, sStudent.getStudent_id(), position,
                pagerItemClickListener);
            viewPager.setAdapter(viewPagerAdapter);
            selectStudent(sStudent.getStudent_id());
            if (!singleTaskMode)
            {
                preloadNextStudent(sStudent.getStudent_id());
            }
        }
    }

    //-----------------------------------------------------------------------------
    // 批阅方式切换,切换到手写板
    //-----------------------------------------------------------------------------
    private void togglePaintMode()
    {
        // The button state is flipped last, so enterPaint and savePaint still see the old mode;
        // the eraser is turned off first so a new paint session does not start erasing.
        boolean write = !isPaintMode();
        if (!hasAnswerImage())
        {
            showToast(R.string.correct_h_paint_answer_without_image);
        }
        else
        {
            if (isEraserMode())
            {
                toggleEraserMode();
            }
            if (write)
            {
                // From score view the image is already loaded, so editing is simply enabled.
                if (isScoreMode())
                {
                    paintView.setEditMode(true);
                }
                else
                {
                    enterPaint(getImagePosition(true));
                }
            }
            else
            {
                savePaint();
                paintView.resetImage();
                paintView.clearRedoStrokes();
            }
            showPaintButtons(write);
            ViewUtils.setSelected3(this, R.id.correct_h_image_paint_mode, write);
        }
    }

    /**
     * False when no question is shown or the current question has no images.
     */
    private boolean hasAnswerImage()
    {
        if (questionList == null || questionList.isEmpty())
        {
            return false;
        }
        int position = viewPager.getCurrentItem();
        if (position < 0 || position >= questionList.size())
        {
            return false;
        }
        BeanSQuestion bQuestion = questionList.get(position);
        if (bQuestion == null || bQuestion.getImage_paths() == null ||
            bQuestion.getImage_paths().isEmpty())
        {
            return false;
        }
        return true;
    }

    //-----------------------------------------------------------------------------
    // 其他操作
    //-----------------------------------------------------------------------------
    private void refreshScoreList(String fullMarks)
    {
        String fullScore = ScoreUtils.formatFloatString(fullMarks);
        float full;
        try
        {
            full = Float.parseFloat(fullScore);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            full = 0.0F;
        }
        if (!(full <= 0.0F))
        {
            ViewUtils.setVisibility2(this, R.id.title_right_image, full > 10.0F ? View.VISIBLE : View.INVISIBLE);
            if (isHighScoreMode())
            {
                scoreList.clear();
                ArrayList<String> list = ScoreUtils.buildScoreOptions(full, fullScore, 9, isScoreInc(), isScoreTop());
                if (!list.isEmpty())
                {
                    scoreList.addAll(list);
                }
                scoreAdapter.notifyDataSetChanged();
                if (full > 10.0F)
                {
                    scoreHighList.clear();
                    ArrayList<String> highList = ScoreUtils.buildTensOptions(full, isScoreInc());
                    if (!highList.isEmpty())
                    {
                        scoreHighList.addAll(highList);
                    }
                    highScoreAdapter.setSelectedIndex(-1);
                    highScoreAdapter.notifyDataSetChanged();
                    scoreHighListView.setVisibility(View.VISIBLE);
                }
                else
                {
                    scoreHighListView.setVisibility(View.GONE);
                }
            }
            else
            {
                scoreList.clear();
                ArrayList<String> list = ScoreUtils.buildScoreOptions(full, fullScore, 99, isScoreInc(), isScoreTop());
                if (!list.isEmpty())
                {
                    scoreList.addAll(list);
                }
                scoreAdapter.notifyDataSetChanged();
                scoreHighListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saved only when both tags exist; findCorrectRecord reads it back on the next visit.
     */
    private void saveRecord()
    {
        Object obj = viewPager.getTag(R.id.tag_question_id);
        Object obj1 = viewPager.getTag(R.id.tag_student_id);
        if (obj != null && obj1 != null)
        {
            int questionId = (Integer) obj;
            int studentId = (Integer) obj1;
            saveCorrectRecord(getLoginUserId(), taskId, questionId, studentId);
        }
    }

    private boolean isHighScoreMode()
    {
        return ViewUtils.isSelected2(this, R.id.title_right_image);
    }

    private boolean isScoreInc()
    {
        return settings.getScoreInc();
    }

    private boolean isScoreTop()
    {
        return settings.getScoreTop();
    }

    private boolean isAutoSwitch()
    {
        return settings.getAutoSwitch();
    }

    //-----------------------------------------------------------------------------
    // 图片区域切换监听
    //-----------------------------------------------------------------------------
    private ViewPagerPro.OnSideListener sideListener = new ViewPagerPro.OnSideListener()
    {
        // Swiping past either edge of the pager moves to the previous or next student.
        @Override
        public void onLeftSide()
        {
            LogUtil.logError(TAG, "OnSideListener onLeftSide");
            switchStudent(false);
        }

        @Override
        public void onRightSide()
        {
            LogUtil.logError(TAG, "OnSideListener onRightSide");
            switchStudent(true);
        }
    };

    //-----------------------------------------------------------------------------
    // OnLongClickListener
    //-----------------------------------------------------------------------------
    private View.OnLongClickListener audioLongClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            // Returning true consumes the long press, so no click follows.
            deleteCorrectAudio();
            return true;
        }
    };

    //-----------------------------------------------------------------------------
    // 图片缩放监听
    //-----------------------------------------------------------------------------
    private ImageMatrixHelper.OnMatrixChangeListener matrixListener = new ImageMatrixHelper.OnMatrixChangeListener()
    {
        // The paint view follows every zoom change; the full-view check runs only in score view.
        @Override
        public void onMatrixChanged(RectF rect)
        {
            LogUtil.logError(TAG, "rect:" + rect.toString());
            paintView.setDisplayRect(rect);
            if (isScoreMode())
            {
                handler.removeMessages(MSG_TYPE_PAINT_ANIM);
                Message msg = handler.obtainMessage(MSG_TYPE_PAINT_ANIM, rect);
                handler.sendMessageDelayed(msg, 200);
            }
        }
    };

    /**
     * 点击答案图片，定位到该图片并进入查看状态
     */
    private ItemClickListener pagerItemClickListener = new ItemClickListener()
    {
        // Tapping an answer image scrolls to it and opens it in score view.
        @Override
        public void onItemClick(View v, int position)
        {
            scrollToImage(position);
            enterScoreView(position);
        }
    };

    /**
     * Extras use the keys that initData reads; the result comes back with requestCode.
     */
    public static void start2(BaseActivity activity, int requestCode,
            String className, int taskId, int classId, int submitNum)
    {
        Intent intent = new Intent(activity, CorrectHSActivity.class);
        intent.putExtra("KEY_STR_CLASS_NAME", className);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_CLASS_ID", classId);
        intent.putExtra("KEY_TASK_SUBMIT_NUM", submitNum);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A class id of 0 puts the screen into single-task mode, with a submit count of 1.
     */
    public static void startSingle(BaseActivity activity, int requestCode, int taskId)
    {
        Intent intent = new Intent(activity, CorrectHSActivity.class);
        intent.putExtra("KEY_STR_CLASS_NAME", "");
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_CLASS_ID", 0);
        intent.putExtra("KEY_TASK_SUBMIT_NUM", 1);
        activity.startActivityForResult(intent, requestCode);
    }
}
