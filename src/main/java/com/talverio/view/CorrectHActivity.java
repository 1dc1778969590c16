/*
 * Runs a full-screen grading screen where a teacher scores each student's answer to one question
 * at a time. A network load fills correctData with question statuses and answers. showAnswer then
 * builds a pager with one page per student, and each page change reaches showStudent and
 * restorePaintMode through handler message 1003. Shared state lives in the selected state of
 * toolbar buttons and in viewPager tags: the question id, the student id, and pending paint modes
 * 0, 1 or 2 to reapply after a switch. A score passes through submitScore, uploadPaintImages on a
 * worker thread, message 1002 and uploadScore, whose success updates the cache and the grid and
 * may move on to the next student.
 */
package com.talverio.view;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.talverio.adapter.QStatusAdapter;
import com.talverio.adapter.ScoreAdapter;
import com.talverio.bean.BaseAnswer;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanQanswer;
import com.talverio.bean.BeanQstatus;
import com.talverio.bean.BeanQstudent;
import com.talverio.bean.JsonAudioRecord;
import com.talverio.bean.JsonCorrectH;
import com.talverio.bean.JsonCorrectRecord;
import com.talverio.bean.JsonCorrectSettings;
import com.talverio.bean.JsonTeacherSubjective;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.ScoreObj;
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
import com.talverio.viewpager.QViewPagerAdapter;
import com.talverio.viewpager.QViewPagerItemView;
import com.talverio.viewpager.ViewPagerPro;
import com.talverio.widget.CorrectPaintView;
import com.talverio.widget.GridView4ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 教师端 >作业 >学生作业提交详情(横屏看图批改模式)
 */
public class CorrectHActivity extends BaseActivity {
    private static final String TAG = CorrectHActivity.class.getSimpleName();

    /**
     * Read from the launching Intent in initData. The two ids default to -1 when the extra is
     * missing, and every request sends them as they are.
     */
    private String className;
    private int taskId;
    private int classId;

    /**
     * Holds one page per student of the current question. Its view tags also carry the shared
     * state that most methods read: question id, student id, and the paint modes to restore.
     */
    private ViewPagerPro viewPager;
    /**
     * Overlay on which annotations are drawn. The first setQuestionData sizes it to screenSize,
     * and it reports events to the handler as message 1051.
     */
    private CorrectPaintView paintView;  // 画笔view
    private QViewPagerAdapter pagerAdapter;
    /**
     * Exists only while an image is shown in the paint view. setImageViewMode creates it on entry
     * and releases it on exit, and isPaintViewing treats its presence as part of its test.
     */
    private ImageMatrixHelper imageMatrixHelper;

    /**
     * Options of the main score list, rebuilt by updateFullMarks. Tapping one submits it, combined
     * with selectedScore when the tens list is in use.
     */
    private ArrayList<String> scores;  // 初始分数数据源
    private ScoreAdapter scoreAdapter;
    private ListView scoreListView;

    /**
     * Tens options, filled only when the full mark is above 10 and the list toggle in the title is
     * selected.
     */
    private ArrayList<String> highScores;  // 高分选项分数数据源
    private ScoreAdapter scoreHighAdapter;
    private ListView scoreHighListView;
    /**
     * Cleared on every student change and after every submission, so a chosen tens option applies
     * to a single score only.
     */
    private String selectedScore;  // 高分区选择的分数

    /**
     * Backs the question grid. It is refilled from correctData after scores change so the
     * corrected counts show up.
     */
    private ArrayList<BeanQstatus> qstatusList;  // 题目列表数据源
    private QStatusAdapter qstatusAdapter;
    private GridView4ScrollView qstatusGrid;
    /**
     * Set by selectQstatus. Its full mark bounds the score checks in submitScore and drives the
     * option lists. Several click handlers assume it is already set.
     */
    private BeanQstatus currentQstatus;

    /**
     * Created once by the first setQuestionData and refilled by showAnswer. Pager positions index
     * into it.
     */
    private List<BeanQstudent> studentList;    //学生作答列表

    /**
     * Replaced in onActivityResult only when the auto-switch, increment or top-score option
     * changed.
     */
    private JsonCorrectSettings settings;  // 批改配置

    // 切换题目回调
    private ViewPager.OnAdapterChangeListener onAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {

        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            // Each adapter built by showAnswer carries the page to open first, and the jump is
            // made without animation.
            int position = ((QViewPagerAdapter)newAdapter).getStartPosition();
            CorrectHActivity.this.viewPager.setCurrentItem(position, false);
            LogUtil.logDebug(TAG, "viewpager onAdapterChanged position:" + position);
            if(position == 0) {
                // 首页不会触发onPageSelected, 手动通知
                Message handlerMsg = handler.obtainMessage(1003, position, 0);
                CorrectHActivity.this.handler.sendMessageDelayed(handlerMsg, 0);
            }
        }
    };

    // 翻页回调
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        // Deferred as message 1003, so onPageChanged runs from the handler queue after this
        // callback has returned.
        @Override
        public void onPageSelected(int position) {
            LogUtil.logDebug(TAG, "viewpager onPageSelected position: " + position);
            Message handlerMsg = handler.obtainMessage(1003, position, 0);
            CorrectHActivity.this.handler.sendMessageDelayed(handlerMsg, 0);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    // 左右边界手势回调
    private ViewPagerPro.OnSideListener sideListener = new ViewPagerPro.OnSideListener() {
        // Swiping past the first or last student switches question directly. prepareSwitchQuestion
        // is not used here, so no paint mode is saved for restoring.
        @Override
        public void onLeftSide() {
            // 到达左边界
            LogUtil.logDebug(TAG, "OnSideListener onLeftSide");
            switchQuestion(false);
        }

        @Override
        public void onRightSide() {
            // 到达右边界
            LogUtil.logDebug(TAG, "OnSideListener onRightSide");
            switchQuestion(true);
        }
    };

    // 长按语音批注
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        // Returning true consumes the long press, so the layout's click handler does not also
        // start playback.
        @Override
        public boolean onLongClick(View v) {
            confirmDeleteAudio();
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // One listener serves the score list, the tens list and the question grid, told apart
            // by the parent's view id.
            switch (parent.getId()) {
                case R.id.correct_score_listview:
                    // An out-of-range position gives null and submits an empty score. Position 0
                    // is always submitted as it is. Any other position is merged with the chosen
                    // tens value only while the tens list is in use.
                    String item = AppUtils.getItem(scores, position);
                    if(item == null)
                        item = "";
                    else if(position != 0 && isShowScoreList()) {
                        // 需要叠加选中高分
                        item = ScoreUtils.addScoreOption(selectedScore, item);
                    }
                    submitScoreValue(item);
                    break;
                case R.id.correct_score_high_listview:
                    // Choosing a tens option only remembers it and highlights the row. Nothing is
                    // sent until a main-list value is tapped.
                    item = AppUtils.getItem(highScores, position);
                    if(item != null) {
                        selectedScore = item;
                        scoreHighAdapter.setSelectedIndex(position);
                    }
                    break;
                case R.id.correct_h_qstatus_gridview:
                    // 切换到指定题目
                    BeanQstatus qstatus = AppUtils.getItem(qstatusList, position);
                    if(qstatus != null) {
                        if(isPaintMode()) {
                            // 退出画笔模式并切回
                            togglePaintMode();
                            // Tag 2 tells restorePaintMode to re-enter editing once the new
                            // question's page is shown, since togglePaintMode above has just left
                            // it and saved the strokes.
                            viewPager.setTag(R.id.tag_paint_mode, 2);
                        }
                        loadQuestion(qstatus.getQid(), true);
                    }
                    break;
            }
        }
    };

    // 图片缩放拖动回调
    private ImageMatrixHelper.OnMatrixChangeListener matrixChangeListener = new ImageMatrixHelper.OnMatrixChangeListener() {
        @Override
        public void onMatrixChanged(RectF rect) {
            LogUtil.logDebug(TAG, "rect:" + rect.toString());
            paintView.setDisplayRect(rect);
            // While only viewing annotations, each change restarts a 200 ms timer. Message 1053
            // then checks just the last rectangle, so a burst of gesture updates is checked once.
            if(isPaintViewing()) {
                handler.removeMessages(1053);
                Message message = handler.obtainMessage(1053, rect);
                handler.sendMessageDelayed(message, 200L);
            }
        }
    };

    ItemClickListener pageItemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Tapping an image on a page scrolls it into view and opens it in annotation viewing
            // mode, with no drawing tools.
            scrollToImage(position);
            restoreImageForPaint(position);
        }
    };

    private TextSwitcher titleSwitcher;
    /**
     * Not used on this screen except to pass it on when onActivityResult reopens the task in
     * CorrectHSActivity.
     */
    private int taskSubmitNum = 0;  // 作答人数

    @Override
    protected void initView() {
        // requestWindowFeature must be called before setContentView, which Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_correct_h);
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void initViews() {
        scoreListView = (ListView) findViewById(R.id.correct_score_listview);
        scoreHighListView = (ListView) findViewById(R.id.correct_score_high_listview);
        viewPager = (ViewPagerPro) findViewById(R.id.correct_h_view_pager);
        // Both pending-mode tags start at 0, meaning nothing to restore. 1 means viewing
        // annotations and 2 means editing them.
        viewPager.setTag(R.id.tag_paint_mode, 0);
        viewPager.setTag(R.id.tag_score_paint_mode, 0);
        paintView = (CorrectPaintView) findViewById(R.id.correct_h_paint_view);
        qstatusGrid = (GridView4ScrollView) findViewById(R.id.correct_h_qstatus_gridview);
        titleSwitcher = (TextSwitcher) findViewById(R.id.title_main_text_switcher);
    }

    @Override
    protected void initListeners() {
        // The score list, the tens list and the question grid share itemClickListener.
        scoreListView.setOnItemClickListener(itemClickListener);
        scoreHighListView.setOnItemClickListener(itemClickListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        viewPager.addOnAdapterChangeListener(onAdapterChangeListener);
        viewPager.setOnSideListener(sideListener);
        qstatusGrid.setOnItemClickListener(itemClickListener);
        findViewById(R.id.title_audio_layout).setOnLongClickListener(longClickListener);
        // 标题切换器使用TextView显示
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView t = new TextView(CorrectHActivity.this);
                // TextSwitcher calls the factory for each of its child views, so both views share
                // this colour, size and single-line centring.
                t.setTextColor(getResources().getColor(R.color.correct_h_title_question));
                t.setSingleLine();
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.autofit_text_size_small));
                t.setGravity(Gravity.CENTER);
                return t;
            }
        });

        // 设置in和out的动画
        Animation in = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.push_up_out);

        // Each later setText on the switcher slides the old title out and the new one in with
        // these animations.
        titleSwitcher.setInAnimation(in);
        titleSwitcher.setOutAnimation(out);
    }

    @Override
    protected void initData() {
        StorageUtils.ensureDir(userDir);
        settings = getCorrectSettings();

        Intent intent = getIntent();
        if(intent != null) {
            className = intent.getStringExtra("KEY_STR_CLASS_NAME");
            // A missing extra leaves -1, which every request then sends unchanged.
            taskId = intent.getIntExtra("KEY_TASK_ID", -1);
            classId = intent.getIntExtra("KEY_CLASS_ID", -1);
            taskSubmitNum = intent.getIntExtra("KEY_TASK_SUBMIT_NUM", 0);  // 作答人数
        }

        // The lists and adapters are created before loadCorrectData so the network callback has
        // containers to fill.
        scores = new ArrayList<>();
        scoreAdapter = new ScoreAdapter(CorrectHActivity.this, scores, R.layout.list_item_score);
        scoreListView.setAdapter(scoreAdapter);

        highScores = new ArrayList<>();
        scoreHighAdapter = new ScoreAdapter(CorrectHActivity.this, highScores, R.layout.list_item_score_high);
        scoreHighListView.setAdapter(scoreHighAdapter);

        qstatusList = new ArrayList<>();
        qstatusAdapter = new QStatusAdapter(this, qstatusList);
        qstatusGrid.setAdapter(qstatusAdapter);

        paintView.setPaintColor(getResources().getColor(R.color.teacher_correct_ques_score_color));
        paintView.setPaintWidth(getResources().getDimensionPixelSize(R.dimen.unit_pixel));
        // Paint view events arrive as message 1051 with a Boolean payload and are handled in
        // handleCustomMessage.
        paintView.setMessageHandler(handler, 1051);

        loadCorrectData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed 1053 check so it does not run against the paint view after the
        // activity is destroyed.
        handler.removeMessages(1053);
    }

    @Override
    protected void onRequestSuccess(int reqType, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int reqType, ResponseBean response) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each press closes one layer, in this order: settings panel, question grid, annotation
     * viewing, annotation editing. Only when none is open is the progress saved and the screen
     * closed.
     */
    @Override
    public void onBackPressed() {
        // 分数配置界面优先返回
        if(ViewUtils.isVisible(this, R.id.correct_h_setting_layout)) {
            ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
        } else if(ViewUtils.isVisible(this, R.id.correct_h_qstatus_layout)) {
            ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, false);
        } else if(isPaintViewing()) {
            // 退出查看批注模式
            setPaintMode(false);
        } else if(isPaintMode()) {
            // 退出画笔模式
            togglePaintMode();
        } else {
            // Records the tagged question and student, so the next visit can resume there through
            // correctRecord.
            saveProgress();
            super.onBackPressed();
        }
    }

    /**
     * 处理Handler消息
     * @param msg 消息
     * @return boolean
     */
    @Override
    protected boolean handleCustomMessage(Message msg) {
        boolean result = true;
        // 根据消息的 what 类型处理
        switch (msg.what) {
            // Posted by uploadPaintImages once the annotation images are uploaded. The ScoreObj
            // then carries every image path, and clear true lets a successful upload update local
            // data.
            case 1002:
                if (msg.obj instanceof ScoreObj) {
                    uploadScore((ScoreObj) msg.obj, true);
                }
                break;
            // Both pager callbacks post this code, with the page position in arg1.
            case 1003:
                onPageChanged(msg.arg1);
                break;
            // Posted by uploadAudio. arg1 and arg2 are the question and student ids and obj is the
            // new record. The obj is missing when the upload gave no http URL, and then only the
            // progress indicator is hidden.
            case 1011:
                if(msg.obj != null)
                    uploadAudioRecord(msg.arg1, msg.arg2, (JsonAudioRecord) msg.obj);
                setProgressVisible(false);
                break;
            case 1051:
                if(msg.obj instanceof Boolean) {
                    if((Boolean) msg.obj) {
                        ViewUtils.setVisible(this, R.id.correct_h_submit_text, true);
                    } else {
                        // A false payload from the paint view drops the stored strokes of the
                        // image in view. The submit button stays only if other strokes or
                        // rotations remain.
                        clearStrokes();
                        ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasUnsavedStrokes());
                    }
                }
                break;
            // Posted 500 ms after loadImageForPaint met an online annotation image. Picasso
            // fetches it, and the paint view receives the answer image together with the
            // downloaded bitmap as its overlay.
            case 1052:
                if (msg.obj != null) {
                    final AnswerImageAdapter.AnswerSnapshot snapshot = (AnswerImageAdapter.AnswerSnapshot) msg.obj;
                    if(AppUtils.isHttpUrl(snapshot.label)) {
                        LogUtil.logDebug(TAG, "Picasso load:" + snapshot.label);
                        Picasso.with(this).load(snapshot.label).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                LogUtil.logDebug(TAG, "onBitmapLoaded");
                                // 设置批改尺寸
                                if(paintView.getDrawable() != null) {
                                    paintView.setViewWH(screenSize);
                                }
                                paintView.setImages(snapshot.image, bitmap, 0);
                                // Opens editing on the loaded pair, like the local branch of
                                // loadImageForPaint.
                                setImageViewMode(true, true);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                LogUtil.logDebug(TAG, "onBitmapFailed");
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                LogUtil.logDebug(TAG, "onPrepareLoad");
                            }
                        });
                    }
                }
                break;
            case 1053:
                if (msg.obj != null) {
                    RectF rect = (RectF) msg.obj;
                    // A display rectangle from 0,0 to exactly screenSize means the image is back
                    // at its full unzoomed size, so viewing mode is left. Left and top are
                    // truncated to int, so a left of 0.7 counts as 0.
                    if(((int)rect.left) == 0 && rect.right == screenSize.x && ((int)rect.top) == 0 && rect.bottom == screenSize.y) {
                        // 图片显示区域和画笔尺寸一致时隐藏画笔区域
                        paintView.setVisibility(View.INVISIBLE);
                        setPaintMode(false);
                    }
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Dispatches taps by view id. Most cases only change panel visibility; the scoring ones need a
     * question with a full mark.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.correct_setting_iamgeview:
                // 批改配置界面
                ViewUtils.setVisible(this, R.id.correct_h_setting_layout, true);
                break;
            case R.id.title_left_text:
                // 左上角返回按钮
                onBackPressed();
                break;
            case R.id.title_right_image:
                // 分数列表切换
                ViewUtils.setSelected3(this, R.id.title_right_image, !ViewUtils.isSelected2(this, R.id.title_right_image));
                updateFullMarks(currentQstatus.getFull_marks());
                break;
            case R.id.title_audio_layout:
                // 播放教师语音
                String audioUrl = (String) ViewUtils.getTag2(this, R.id.title_audio_text, R.id.tag_url);
                if (audioUrl != null && AppUtils.isHttpUrl(audioUrl)) {
                    if (AudioPlayer.getInstance().isPlaying()) {
                        AudioPlayer.getInstance().release();
                    } else {
                        // 播放语音批注并设置动画
                        AudioPlayer.getInstance().play(audioUrl, new AudioPlayer.PlayStateListener() {
                            @Override
                            public void onStateChanged(boolean isPlaying) {
                                if (isPlaying) {
                                    startAudioAnimation();
                                } else {
                                    stopAudioAnimation();
                                }
                            }
                        });
                    }
                }
                break;
            case R.id.title_main_text_layout:
                // 查看题目列表
                ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, true);
                break;
            case R.id.correct_switch_image_prev:
                // 切换到上一份答卷
                switchStudent(false);
                break;
            case R.id.correct_switch_image_next:
                // 切换到下一份答卷
                switchStudent(true);
                break;
            case R.id.correct_bottom_bar_open:
                // 展开批改操作界面
                ViewUtils.setVisibility2(this, R.id.correct_bottom_bar_open, View.INVISIBLE);
                ViewUtils.setVisible(this, R.id.correct_bottom_bar_close, true);
                ViewUtils.setVisible(this, R.id.correct_bottom_bar_func_layout, true);
                break;
            case R.id.correct_bottom_bar_close:
                // 关闭批改操作界面
                ViewUtils.setVisibility2(this, R.id.correct_bottom_bar_close, View.INVISIBLE);
                ViewUtils.setVisible(this, R.id.correct_bottom_bar_open, true);
                ViewUtils.setVisibility2(this, R.id.correct_bottom_bar_func_layout, View.INVISIBLE);
                break;
            case R.id.correct_h_submit_text:
                // 提交手写批注为0分
                if(currentQstatus != null && !TextUtils.isEmpty(currentQstatus.getFull_marks()))
                    submitScore("0", true);
                break;
            case R.id.correct_h_image_score_full:
                // 评为满分
                if(currentQstatus != null && !TextUtils.isEmpty(currentQstatus.getFull_marks()))
                    submitScoreValue(ScoreUtils.formatFloatString(currentQstatus.getFull_marks()));
                break;
            case R.id.correct_h_image_score_zero:
                // 评为零分
                if(currentQstatus != null && !TextUtils.isEmpty(currentQstatus.getFull_marks()))
                    submitScoreValue(ScoreUtils.formatFloatString("0"));
                break;
            case R.id.correct_h_image_score_half:
                // 评为半分
                if(currentQstatus != null && !TextUtils.isEmpty(currentQstatus.getFull_marks()))
                    submitScoreValue(ScoreUtils.halveScore(currentQstatus.getFull_marks()));
                break;
            case R.id.correct_h_image_audio:
                // 录制语音注释
                recordAudio();
                break;
            case R.id.correct_h_image_paint_mode:
                // 设置手写模式
                togglePaintMode();
                break;
            case R.id.correct_h_image_paint_eraser_mode:
                // 设置橡皮擦模式
                toggleEraser();
                break;
            case R.id.correct_h_image_paint_undo:
                // 撤销
                undoPaint();
                break;
            case R.id.correct_h_image_paint_redo:
                // 恢复撤销
                redoPaint();
                break;
            case R.id.correct_h_image_paint_clear:
                // 清除手写
                clearPaint();
                break;
            case R.id.correct_h_qstatus_close_imageview:
                // 题目列表页关闭
                ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, false);
                break;
            case R.id.correct_h_func_close_imageview:
                // 配置页关闭
                ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
                break;
            case R.id.correct_func_question_info:
                // 配置页题目详情按钮
                ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
                showQuestionInfo();
                break;
            case R.id.correct_func_setting:
                // 配置页按钮
                ViewUtils.setVisible(this, R.id.correct_h_setting_layout, false);
                // Request code 1 comes back in onActivityResult, which compares the stored
                // settings with those saved by the settings screen.
                CorrectSettingActivity.start(this, 1, false);
                break;
            case R.id.correct_h_image_rotate:
                // 旋转图片
                rotateImage(true);
                break;
            case R.id.correct_h_image_up:
                // 上翻图片
                switchImage(false);
                break;
            case R.id.correct_h_image_down:
                // 下翻图片
                switchImage(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // 批改配置返回
                if (resultCode == RESULT_OK) {
                    JsonCorrectSettings newSettings = getCorrectSettings();
                    if (newSettings.getQuestionMode() != settings.getQuestionMode()) {
                        // 切换阅卷模式, 保存进度后重新进入
                        saveProgress();
                        // Reopens the task in CorrectHSActivity with request code 0 and the same
                        // extras, then closes this screen.
                        CorrectHSActivity.start2(this, 0, className, taskId, classId, taskSubmitNum);
                        finish();
                        break;
                    }
                    // When none of the three options that affect this screen changed, the stored
                    // settings object is kept.
                    if (newSettings.getAutoSwitch() == settings.getAutoSwitch()
                            && newSettings.getScoreInc() == settings.getScoreInc()
                            && newSettings.getScoreTop() == settings.getScoreTop()) {
                        break;
                    }
                    settings = newSettings;
                    // Rebuilds the score options under the new increment and top-score rules for
                    // the current question.
                    if (currentQstatus != null)
                        updateFullMarks(currentQstatus.getFull_marks());
                }
                break;
            case 2:
                // 录音返回
                if (resultCode == RESULT_OK && data != null) {
                    // The recorder returns a file path and a duration. A missing path or a file
                    // that no longer exists is ignored.
                    String filePath = data.getStringExtra("KEY_STR_DATA");
                    int duration = data.getIntExtra("KEY_STR_TIME", 0);
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            uploadAudio(file, duration);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Stops any playback before asking. On confirmation it deletes the remote file and sends an
     * empty record list, and the student's audio is cleared locally once the server accepts it.
     */
    private void confirmDeleteAudio() {
        AudioPlayer.getInstance().release();
        stopAudioAnimation();
        FileUtils.showDeleteConfirm(this, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // 删除评论语音
                String audioUrl = (String) ViewUtils.getTag2(CorrectHActivity.this, R.id.title_audio_text, R.id.tag_url);
                if (audioUrl != null) {
                    AudioDownloadUtils.deleteRemoteFile(CorrectHActivity.this, audioUrl);
                    // Ids come from the pager tags and default to 0 when a tag is unset.
                    uploadAudioRecord(getTagInt(R.id.tag_question_id), getTagInt(R.id.tag_student_id), null);
                }
            }
        });
    }

    /**
     * Non-null only while the looping play animation is installed on the title icon.
     * stopAudioAnimation resets it and restores the still icon.
     */
    private AnimationDrawable audioAnimation;

    private void stopAudioAnimation() {
        ImageView ivCorrectRecord = (ImageView) findViewById(R.id.title_audio_image);
        if (audioAnimation != null) {
            if (audioAnimation.isRunning()) {
                audioAnimation.stop();
            }
            audioAnimation = null;
        }
        // The still icon is set even when no animation was running, so the header always returns
        // to its idle look.
        ivCorrectRecord.setImageResource(R.drawable.icon_voice);
    }

    private void startAudioAnimation() {
        final ImageView imageView = (ImageView) findViewById(R.id.title_audio_image);
        if (audioAnimation == null) {
            // The animated drawable is installed once per playback and loops until
            // stopAudioAnimation.
            imageView.setImageResource(R.drawable.correct_title_play_list);
            audioAnimation = (AnimationDrawable) imageView.getDrawable();
            audioAnimation.setOneShot(false);
        }
        if (!audioAnimation.isRunning()) {
            audioAnimation.start();
        }
    }

    private void updateTitleInfo(String studentName, int position) {
        // Position is zero-based. For example, position 2 with 30 students gives "3 / 30" followed
        // by the student label.
        final String msg = String.valueOf(position + 1) + " / " + studentList.size()
                + getString(R.string.correct_h_title_student) + " ";
        ViewUtils.setText2(this, R.id.title_right_user_info, studentName);
        ViewUtils.setText2(this, R.id.title_right_ext_info, msg);
    }

    /**
     * Refreshes the header, score badge, audio comment and submit button for the page at position.
     * An out-of-range position changes nothing.
     */
    private void showStudent(int position) {
        BeanQstudent qstudent = AppUtils.getItem(studentList, position);
        if (qstudent != null) {
            selectedScore = "";  // 恢复默认选中
            scoreHighAdapter.setSelectedIndex(-1);
            // 学生排名、姓名
            updateTitleInfo(qstudent.getStudent_name(), position);
            // Scores, audio and saved progress all read this tag, so it must follow the visible
            // page.
            viewPager.setTag(R.id.tag_student_id, qstudent.getStudent_id());
            if (qstudent.getHas_corrected()) {
                ViewUtils.setText2(this, R.id.correct_score_got_textview, ScoreUtils.formatFloatString(qstudent.getScore_got()));
                ViewUtils.setVisible(this, R.id.correct_score_got_textview, true);
            } else {
                ViewUtils.setVisible(this, R.id.correct_score_got_textview, false);
            }
            // Also stops any playback left over from the previous student.
            saveAudioRecord(qstudent.getAudio_correct());  // 是否有老师录音
            // 是否显示提交按钮
            ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasUnsavedStrokes());
        }
    }

    /**
     * Applies a paint mode saved before a page or question change. 1 reopens viewing on the
     * visible image after snapping the scroll to it, and 2 re-enters editing. The tag is reset
     * first, so a mode is restored once.
     */
    private void restorePaintMode() {
        Object object = viewPager.getTag(R.id.tag_paint_mode);
        if(object != null && (int)object != 0) {
            viewPager.setTag(R.id.tag_paint_mode, 0);  // 先恢复
            switch ((int)object) {
                case 1:
                    // 恢复到查看批注模式
                    int index = getVisibleImageIndex(true);
                    restoreImageForPaint(index);
                    break;
                case 2:
                    // 恢复到编辑批注模式
                    togglePaintMode();
                    break;
            }
            ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasUnsavedStrokes());
        }
    }

    /**
     * Runs for every page change, including the start page of a new adapter.
     */
    private void onPageChanged(int position) {
        LogUtil.logDebug(TAG, "pageSelected:" + position);
        // 更新头部信息
        showStudent(position);
        restorePaintMode();
    }

    /**
     * Moves to the question before or after the current one, in correctData's status order. With
     * five questions and the current at index 4, forward only shows the end toast. At either end,
     * any mode saved in the tag is restored on this page, because no page change will happen to do
     * it.
     */
    private void switchQuestion(boolean forward) {
        if(correctData == null || correctData.getContent() == null
                || correctData.getContent().getQstatus() == null || correctData.getContent().getQstatus().isEmpty()
                || currentQstatus == null)
            return;

        // 当前选择的题目
        int index = 0, count = correctData.getContent().getQstatus().size();
        BeanQstatus targetQStatus = null;

        for(BeanQstatus qstatus : correctData.getContent().getQstatus()) {
            // Counts positions until the current question's id is found.
            if(qstatus.getQid() != currentQstatus.getQid()) {
                index++;
                continue;
            }

            if(forward) {
                if(index < count-1) {
                    targetQStatus = correctData.getContent().getQstatus().get(index+1);  // 获取下一个
                } else {
                    showToast(R.string.correct_h_switch_end);
                    restorePaintMode();
                }
            } else {
                if(index > 0) {
                    targetQStatus = correctData.getContent().getQstatus().get(index-1);  // 获取上一个
                } else {
                    showToast(R.string.correct_h_switch_start);
                    restorePaintMode();
                }
            }
            break;
        }

        if(targetQStatus != null) {
            // 加载并切换目标题目
            loadQuestion(targetQStatus.getQid(), forward);
        }
    }

    /**
     * Shows a question by id. An unsubmitted question only reveals the empty view and leaves the
     * pager as it was. A submitted one reuses its cached answer or fetches it.
     */
    private void loadQuestion(int qid, boolean forward) {
        if(correctData == null || correctData.getContent() == null)
            return;

        // Stays false for an id missing from the status list, which then takes the empty path.
        boolean hasSubmit = false;
        // 提交的需要加载
        if(correctData.getContent().getQstatus() != null && !correctData.getContent().getQstatus().isEmpty()) {
            for(BeanQstatus qstatus : correctData.getContent().getQstatus()) {
                if(qid == qstatus.getQid()) {
                    hasSubmit = qstatus.getHas_submit();
                    break;
                }
            }
        }

        if(hasSubmit) {
            ViewUtils.setVisible(this, R.id.correct_h_content_empty, false);
            boolean hasCache = false;
            if(correctData.getContent().getQanwser() != null && !correctData.getContent().getQanwser().isEmpty()) {
                for(BeanQanswer qanswer : correctData.getContent().getQanwser()) {
                    if(qanswer.getQid() == qid) {
                        hasCache = true;
                        // 直接复用缓存显示
                        showAnswer(qanswer, forward);
                        break;
                    }
                }
            }
            if(!hasCache) {
                // 无缓存则重新加载并显示
                loadAnswer(qid, true, forward);
            }
        } else {
            ViewUtils.setVisible(this, R.id.correct_score_got_textview, false);
            ViewUtils.setVisible(this, R.id.correct_h_content_empty, true);  // 未提交显示暂无数据
        }
    }

    /**
     * Moves a mode saved by submitScore into the page-change tag, so the coming page change
     * restores it instead of refreshAfterSubmit.
     */
    private void restoreScorePaintMode() {
        Object object = viewPager.getTag(R.id.tag_score_paint_mode);
        if (object != null && (int) object != 0) {
            viewPager.setTag(R.id.tag_score_paint_mode, 0);
            viewPager.setTag(R.id.tag_paint_mode, object);
        }
    }

    /**
     * Saves the paint mode the same way switchStudent does, then tries to switch question. Used
     * when the student list is already at its edge.
     */
    private void prepareSwitchQuestion(boolean forward) {
        if(isPaintMode()) {
            // 退出画笔模式，保存编辑进度
            togglePaintMode();
            // 后续做切换后恢复编辑模式用
            viewPager.setTag(R.id.tag_paint_mode, 2);
        } else if(isPaintViewing()) {
            // 查看手写，后续恢复查看手写用
            setPaintMode(false);
            viewPager.setTag(R.id.tag_paint_mode, 1);
        } else {
            restoreScorePaintMode();
        }

        switchQuestion(forward);
    }

    /**
     * Goes forward or back one student. At the last or first page it tries the neighbouring
     * question and returns false. It returns true once the pager is asked to move, and the change
     * itself arrives through onPageSelected.
     */
    private boolean switchStudent(boolean forward) {
        int curItem = viewPager.getCurrentItem();
        // There is nothing to switch before the first data arrives.
        if (studentList == null || qstatusList.isEmpty()) {
            return false;
        }
        // Hidden up front; showStudent shows it again for the new student if needed.
        ViewUtils.setVisible(this, R.id.correct_h_submit_text, false);
        if (forward) {
            if (curItem >= studentList.size() - 1) {
                prepareSwitchQuestion(true);  // 尝试切换题目
                return false;
            }
            curItem++;
        } else {
            if (curItem <= 0) {
                prepareSwitchQuestion(false);  // 尝试切换题目
                return false;
            }
            curItem--;
        }
        // 退出手写模式, 切换后再恢复: 编辑模式和查看模式两种
        if (isPaintMode()) {
            togglePaintMode();
            viewPager.setTag(R.id.tag_paint_mode, 2);
        } else if(isPaintViewing()) {
            setPaintMode(false);
            viewPager.setTag(R.id.tag_paint_mode, 1);
        } else {
            restoreScorePaintMode();
        }
        // An animated move. onPageSelected then posts 1003, and its restorePaintMode reapplies the
        // mode saved in the tag.
        viewPager.setCurrentItem(curItem, true);
        return true;
    }

    /**
     * Moves to the previous or next image of the current student's answer. It leaves the paint
     * mode first and reapplies it on the new image. At either end a toast shows, and the mode that
     * was left stays off.
     */
    private void switchImage(boolean forward) {
        BeanQstudent qstudent = getCurrentStudent();
        if(qstudent == null || qstudent.getImage_paths() == null || qstudent.getImage_paths().isEmpty()) {
            showToast(R.string.correct_h_paint_answer_without_image);
            return;
        }

        boolean isPaintEditMode = isPaintMode();
        boolean isPaintViewMode = isPaintViewing();
        // 先退出当前模式
        if (isPaintEditMode) {
            // The image view is closed before togglePaintMode saves the strokes and leaves
            // editing.
            setImageViewMode(false, false);
            togglePaintMode();
        } else if (isPaintViewMode) {
            setPaintMode(false);
        }

        // Index of the image currently scrolled into view, read without snapping the scroll.
        int curImageIndex = getVisibleImageIndex(false);
        int count = qstudent.getImage_paths().size();
        if (forward) {
            if (curImageIndex >= count - 1) {
                showToast(R.string.correct_h_switch_image_end);
                return;
            }
            curImageIndex++;
        } else {
            if (curImageIndex <= 0) {
                showToast(R.string.correct_h_switch_image_start);
                return;
            }
            curImageIndex--;
        }
        scrollToImage(curImageIndex);
        // 恢复原有模式
        if (isPaintEditMode) {
            togglePaintMode();
        } else if (isPaintViewMode) {
            restoreImageForPaint(curImageIndex);
        }
    }


    /**
     * Rotates the background of the visible image. It is refused while annotating and applies only
     * to http backgrounds.
     */
    private void rotateImage(boolean clockwise) {
        BeanQstudent qstudent = getCurrentStudent();
        if(qstudent == null || qstudent.getImage_paths() == null || qstudent.getImage_paths().isEmpty()) {
            showToast(R.string.correct_h_paint_answer_without_image);
            return;
        }

        if (isPaintMode() || isPaintViewing()) {
            showToast(R.string.correct_h_paint_rotate_not_support);
            return;
        }

        int curImageIndex = getVisibleImageIndex(true);
        BaseAnswer.Image_paths paths = getImagePath(curImageIndex);
        if(paths == null || !AppUtils.isHttpUrl(paths.getAnswer_bg()))
            return;
        // The rotation is kept in the answer_bg URL and read back by OssManager. Each press adds
        // 90 degrees, wrapping 270 to 0.
        int rotateValue = (OssManager.parseRotation(paths.getAnswer_bg()) + 90) % 360;
        paths.setAnswer_bg(OssManager.setRotation(paths.getAnswer_bg(), rotateValue));
        // 记录图片旋转, 每次+1顺时针-1逆时针
        paths.rotate_num += clockwise ? 1 : -1;
        QViewPagerItemView itemView = getPagerItemView(viewPager.getCurrentItem());
        if(itemView != null) {
            // Redraws only the rotated image on the current page.
            itemView.refreshImage(curImageIndex);
        }
        // A count that is not a multiple of four is a pending change and shows the submit button.
        // Four presses give 4, which does not.
        ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasUnsavedStrokes());
    }

    /**
     * 加载批改提交数据+学生分页+六宫格+题目切换标题
     */
    JsonCorrectH correctData;  // 这里要记录数据用于批改保存分数
    /**
     * Fetches the question statuses and answers for the task and class. A response is used only if
     * it has at least one answer. The grid gets every status with the first one selected, and the
     * header shows its submitted and total counts. The saved progress is then read and the first
     * question shown through setQuestionData.
     */
    private void loadCorrectData() {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskClassParams(getSession(), taskId, classId);
        httpClient.post(ApiRequests.URL_GET_TASK_QUESTION_STATUS, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);
                super.onSuccess(response);
                final JsonCorrectH correctH = JsonCorrectH.parse(response);
                if(AssignmentJsonUtil.checkResponse(CorrectHActivity.this, correctH)
                        && correctH.getContent() != null && correctH.getContent().getQanwser() != null && !correctH.getContent().getQanwser().isEmpty()) {
                    qstatusList.addAll(correctH.getContent().getQstatus());
                    // Relies on the status list having an entry whenever answers exist.
                    qstatusList.get(0).selected = true;
                    ViewUtils.setSpannableText(CorrectHActivity.this, R.id.correct_h_qstatus_title_textview,
                            TextFormatUtils.buildDoubleLargeSpan(CorrectHActivity.this,
                                    getString(R.string.correct_h_qstatus_str1), getString(R.string.correct_h_qstatus_str2),
                                    qstatusList.get(0).getSubmitted(), qstatusList.get(0).getTotal()));
                    qstatusAdapter.notifyDataSetChanged();

                    // Read before setQuestionData, which uses it to jump to the question graded
                    // last time.
                    correctRecord = findCorrectRecord(getLoginUserId(), taskId);

                    // 加载第一题并显示
                    setQuestionData(qstatusList.get(0).getQid(), correctH, true, true);
                }
            }
        });
    }

    /**
     * 加载指定题目的作答数据
     */
    private void loadAnswer(final int qid, final boolean display, final boolean forward) {
        // Fetches one question's answers. display false only adds them to the cache, which is the
        // prefetch path. display true also shows them, with forward choosing the first or the last
        // student.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskClassQuestionParamsTD(getSession(), taskId, classId, qid);
        httpClient.post(ApiRequests.URL_GET_TASK_STUDENT_SUBMIT_AND_TEACHER_CORRECT, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);
                super.onSuccess(response);
                final JsonCorrectH correctH = JsonCorrectH.parse(response);
                if(AssignmentJsonUtil.checkResponse(CorrectHActivity.this, correctH)) {
                    setQuestionData(qid, correctH, display, forward);
                }
            }
        });
    }

    /**
     * Opens cached question details when present. Otherwise it fetches them, and they are cached
     * for the next time.
     */
    private void showQuestionInfo() {
        if(currentQstatus != null) {
            if(currentQstatus.question_info != null) {
                openQuestionDetail(currentQstatus);
            } else {
                loadSubjectiveInfo(currentQstatus.getQid());
            }
        }
    }

    /**
     * 进入题目详情界面
     */
    private void openQuestionDetail(BeanQstatus qstatus) {
        // Opens the detail screen with the JSON cached on the status, the class name and request
        // code 0.
        if(qstatus.question_info != null) {
            TeacherQuestionActivity.startQuestionWithData(this, 0, qstatus.getQname(),
                    qstatus.question_info.jsonQuestion, qstatus.question_info.jsonPaper, "", className, false);
        }
    }

    /**
     * Loads the subjective question details. A parse error leaves teacherSubjective null and is
     * only printed.
     */
    private void loadSubjectiveInfo(final int qid) {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskClassQuestionParamsTA(getSession(), taskId, classId, qid);
        String requestPath = ApiRequests.URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION;
        httpClient.post(requestPath, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);
                super.onSuccess(response);
                JsonTeacherSubjective teacherSubjective = null;
                try {
                    teacherSubjective = JsonTeacherSubjective.parseJsonTeacherSubjective(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(AssignmentJsonUtil.checkResponse(CorrectHActivity.this, teacherSubjective)
                        && teacherSubjective.getTeacherSubjectiveInfo() != null) {
                    // 缓存题目信息, 二次显示可直接使用
                    BeanQstatus qstatus = buildQuestionInfo(qid, teacherSubjective.getTeacherSubjectiveInfo());
                    if(qstatus != null)
                        openQuestionDetail(qstatus);
                }
            }
        });
    }

    /**
     * 设置题目信息
     */
    private BeanQstatus buildQuestionInfo(int qid, JsonTeacherSubjective.TeacherSubjectiveInfo subjectiveInfo) {
        // Stores the question, its text and statistics as JSON on the matching status, so the next
        // detail request opens without a fetch. Returns null for an id that is not in the list.
        if(correctData.getContent().getQstatus() != null && !correctData.getContent().getQstatus().isEmpty()) {
            for(BeanQstatus qstatus : correctData.getContent().getQstatus()) {
                if(qstatus.getQid() == qid) {
                    // 客户端缓存了本题数据, 二次访问时可加快进入详情
                    BeanQstatus.QuestionInfo questionInfo = new BeanQstatus.QuestionInfo();
                    questionInfo.jsonQuestion = new Gson().toJson(subjectiveInfo.getQuestion());
                    questionInfo.jsonPaper = new Gson().toJson(subjectiveInfo.getQuestion_text());
                    questionInfo.jsonStatistics = new Gson().toJson(subjectiveInfo.getStatistics());
                    qstatus.question_info = questionInfo;
                    return qstatus;
                }
            }
        }
        return null;
    }

    /**
     * Size of the paint area: the content layout size scaled by 1.53 through FileUtils.scalePoint.
     * It is set by the first setQuestionData.
     */
    private Point screenSize;

    /**
     * The first call adopts correctH as correctData, sizes the paint view and creates studentList.
     * Later calls append the new answers to the cache and stop there when not displaying. When
     * displaying, a saved record pointing at another question loads that question instead.
     * Otherwise the answer with this id is shown.
     */
    private void setQuestionData(int qid, JsonCorrectH correctH, boolean display, boolean forward) {
        LogUtil.logDebug(TAG, "setQuestionInfo qid:" + qid + " display:" + display);
        // 初始化时或新增单题数据时
        if(correctData != null) {
            if(correctH.getContent().getQanwser() != null && !correctH.getContent().getQanwser().isEmpty()) {
                if(correctData.getContent().getQanwser() == null)
                    correctData.getContent().setQanwser(new ArrayList<BeanQanswer>());
                correctData.getContent().getQanwser().addAll(correctH.getContent().getQanwser());
            }

            // 仅缓存未显示
            if(!display)
                return;

        } else {

            // 初始化正文界面尺寸
            View contentLayout = findViewById(R.id.correct_h_content_layout);
            screenSize = FileUtils.scalePoint(new Point(contentLayout.getWidth(), contentLayout.getHeight()), 1.53F);

            // The paint view gets the scaled size and is centred in its parent, so its coordinates
            // match the screenSize used by the zoom checks.
            RelativeLayout.LayoutParams correctParams = (RelativeLayout.LayoutParams) paintView.getLayoutParams();
            if(correctParams != null) {
                correctParams.width = screenSize.x;
                correctParams.height = screenSize.y;
                correctParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                paintView.setLayoutParams(correctParams);
            }

            // From here on correctData is the cache that every lookup uses. Later responses are
            // merged into its answer list.
            correctData = correctH;
            // 学生作答列表
            studentList = new ArrayList<>();
        }

        // 查找qid 答题内容
        if(correctData != null && correctData.getContent().getQanwser() != null && !correctData.getContent().getQanwser().isEmpty()) {
            // showAnswer clears correctRecord once it finds the saved student, which ends these
            // redirects.
            if(correctRecord != null && correctRecord.getQuestionId() != qid) {
                // 加载上次批改进度所在的题目
                loadAnswer(correctRecord.getQuestionId(), true, true);
                return;
            }
            for(BeanQanswer qanswer : correctData.getContent().getQanwser()) {
                if(qanswer.getQid() != qid)
                    continue;
                showAnswer(qanswer, forward);
                break;
            }
        }
    }

    /**
     * Position is zero-based and is passed to TextFormatUtils.buildPageSpan together with the
     * count.
     */
    private void updateTitle(int position, int count) {
        final String msg = getString(R.string.correct_h_title_question);
        titleSwitcher.setText(TextFormatUtils.buildPageSpan(this,
                "", position, count, msg));
    }

    /**
     * Makes the question with this id current. It sets the title, rebuilds the score options from
     * its full mark, marks only this status as selected and hides the grid.
     */
    private void selectQstatus(int qid) {
        // 更新标题
        if(correctData.getContent().getQstatus() != null && !correctData.getContent().getQstatus().isEmpty()) {
            int position = 0, count = correctData.getContent().getQstatus().size();
            for(BeanQstatus qstatus : correctData.getContent().getQstatus()) {
                if(qstatus.getQid() == qid) {
                    currentQstatus = qstatus;
                    updateTitle(position, count);
                    updateFullMarks(currentQstatus.getFull_marks());
                    qstatus.selected = true;
                } else {
                    qstatus.selected = false;
                }
                position++;
            }
        }
        qstatusAdapter.notifyDataSetChanged();
        // qstatus 选择层隐藏
        ViewUtils.setVisible(this, R.id.correct_h_qstatus_layout, false);
    }

    /**
     * Prefetches the question after qid unless it is already cached. With ids 7, 9, 12 and qid 9,
     * the loop stops with position 2, so question 12 is fetched with display false. A last or
     * unknown qid leaves position equal to the size, and nothing is fetched.
     */
    private void checkLoadNext(int qid) {
        if(correctData == null || correctData.getContent() == null
                || correctData.getContent().getQstatus() == null || correctData.getContent().getQstatus().isEmpty())
            return;

        int position = 0;
        // 尝试预加载下一问题
        for(BeanQstatus qstatus : correctData.getContent().getQstatus()) {
            if(qstatus.getQid() != qid) {
                position++;
                continue;
            }

            position++;
            break;
        }

        if(position > 0 && position < correctData.getContent().getQstatus().size()) {
            int targetQid = correctData.getContent().getQstatus().get(position).getQid();
            if (correctData.getContent().getQanwser() != null && !correctData.getContent().getQanwser().isEmpty()) {
                for (BeanQanswer qanswer : correctData.getContent().getQanwser()) {
                    if (qanswer.getQid() == targetQid) {
                        LogUtil.logDebug(TAG, "checkLoadNextQuestion already cached qid:" + targetQid);
                        return;
                    }
                }
            }
            loadAnswer(targetQid, false, true);
        }

    }

    /**
     * Puts one question's students into the pager. A list with no students changes nothing. A new
     * adapter is created every time, which triggers onAdapterChanged and the jump to the start
     * page.
     */
    private void showAnswer(BeanQanswer qanswer, boolean forward) {
        if(qanswer == null || qanswer.getQStudents() == null || qanswer.getQStudents().isEmpty())
            return;

        // 标记当前题目数据
        viewPager.setTag(R.id.tag_question_id, qanswer.getQid());

        // 更新学生列表数据
        studentList.clear();
        studentList.addAll(qanswer.getQStudents());

        // Going back to a question with 30 students opens page 29. A saved record for this
        // question overrides that with the saved student's page.
        int startPosition = forward ? 0 : studentList.size() - 1;
        if(correctRecord != null && correctRecord.getQuestionId() == qanswer.getQid()) {
            int position = 0;
            // 恢复上次批改到的学生
            for (BeanQstudent qstudent : studentList) {
                if (qstudent.getStudent_id() == correctRecord.getStudentId()) {
                    startPosition = position;
                    correctRecord = null;
                    break;
                }
                position++;
            }
        }

        int checkLoadNextId = qanswer.getQid();

        // The adapter gets screenSize for laying out pages and the page click listener for image
        // taps.
        pagerAdapter = new QViewPagerAdapter(this, studentList, screenSize, qanswer.getQid(),
                startPosition, pageItemClickListener);
        viewPager.setAdapter(pagerAdapter);

        // 更新顶部和六宫格选中样式
        selectQstatus(qanswer.getQid());

        // 预加载下一问题
        checkLoadNext(checkLoadNextId);
    }

    /**
     * 视图是否有图片
     */
    private boolean hasCurrentImages() {
        // True only when the student on the current page has at least one image.
        if(studentList == null || studentList.isEmpty())
            return false;

        int position = viewPager.getCurrentItem();
        if(position < 0 || position >= studentList.size())
            return false;

        BeanQstudent beanQstudent = studentList.get(position);
        if(beanQstudent == null || beanQstudent.getImage_paths() == null || beanQstudent.getImage_paths().isEmpty())
            return false;
        return true;
    }

    /**
     * 开启/关闭手写
     */
    private void togglePaintMode() {
        // Flips edit mode. Its on/off state is the selected state of the paint button, which
        // isPaintMode reads. Enabling from viewing mode keeps the loaded image and just allows
        // drawing. Otherwise the visible image is loaded. Disabling saves the strokes and a
        // thumbnail through savePaintImage, then resets the view and its redo history.
        boolean enablePaint = !isPaintMode();

        // Without images the toggle is refused, and the button state stays as it was.
        if(!hasCurrentImages()) {
            showToast(R.string.correct_h_paint_answer_without_image);
            return;
        }

        // 关闭橡皮擦
        if(isEraserMode()) {
            toggleEraser();
        }

        if (enablePaint) {
            if(isPaintViewing()) {
                paintView.setEditMode(true);
            } else {
                loadImageForPaint(getVisibleImageIndex(true));
            }
        } else {
            savePaintImage();
            paintView.resetImage();
            paintView.clearRedoStrokes();  // 重置redo
        }

        setPaintButtonsVisible(enablePaint);
        ViewUtils.setSelected3(this, R.id.correct_h_image_paint_mode, enablePaint);
    }

    private void setPaintButtonsVisible(boolean visible) {
        ViewUtils.setVisible(this, R.id.correct_h_paint_btn_layout, visible);
    }

    /**
     * With showImageMaskForPaint true, it shows the paint view over the page with side masks and
     * image-switch buttons, creating the zoom helper on first use. enable chooses editing over
     * viewing. With false, it resets the display rectangle to the full area, releases the helper
     * and hides all of these, which also makes isPaintViewing false.
     */
    private void setImageViewMode(boolean showImageMaskForPaint, boolean enable) {
        if(showImageMaskForPaint) {
            if(imageMatrixHelper == null) {
                paintView.setEditMode(enable);

                // 初始化图片旋转缩放触控
                imageMatrixHelper = new ImageMatrixHelper(paintView);
                imageMatrixHelper.setOnMatrixChangeListener(matrixChangeListener);

            } else {
                paintView.setEditMode(enable);
            }

            if(!enable) {
                // Viewing mode starts zoomed to 1.2 around the centre of the paint area.
                imageMatrixHelper.zoomTo(1.2F, screenSize.x / 2, screenSize.y / 2);
            }

            paintView.setVisibility(View.VISIBLE);
            ViewUtils.setEnabled2(this, R.id.correct_switch_image_prev, true);
            ViewUtils.setEnabled2(this, R.id.correct_switch_image_next, true);
            ViewUtils.setVisible(this, R.id.correct_switch_image_prev, true);
            ViewUtils.setVisible(this, R.id.correct_switch_image_next, true);
            ViewUtils.setVisible(this, R.id.correct_h_paint_mask_left, true);
            ViewUtils.setVisible(this, R.id.correct_h_paint_mask_right, true);
        } else {
            paintView.setDisplayRect(new RectF(0, 0, screenSize.x, screenSize.y));

            if(imageMatrixHelper != null) {
                imageMatrixHelper.release();
                imageMatrixHelper = null;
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
     * 开启/关闭手写查看模式
     */
    private void setPaintMode(boolean enablePaintEdit) {
        // True enters viewing without editing. False clears isPainting on the visible image,
        // redraws its page and resets the paint view together with its redo history.
        if(enablePaintEdit) {
            setImageViewMode(true, false);
        } else {
            // Read without snapping, so the page keeps its scroll position.
            BaseAnswer.Image_paths imagePaths = getImagePath(getVisibleImageIndex(false));
            if(imagePaths != null) {
                imagePaths.isPainting = false;
                QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
                if(viewPagerItem != null) {
                    viewPagerItem.refresh();
                }
            }
            // 关闭图片编辑操作
            setImageViewMode(false, false);
            paintView.resetImage();
            paintView.clearRedoStrokes();
        }
    }

    /**
     * 返回匹配qid的qstudent作答数据
     */
    private List<BeanQstudent> getStudentsByQid(int qid) {
        // Returns the cached students of a question, or null when the question is not cached.
        if(correctData != null && correctData.getContent() != null && correctData.getContent().getQanwser() != null && !correctData.getContent().getQanwser().isEmpty()) {
            for(BeanQanswer beanQanswer : correctData.getContent().getQanwser()) {
                if(beanQanswer.getQid() == qid)
                    return beanQanswer.getQStudents();
            }
        }
        return null;
    }

    private BeanQstudent getCurrentStudent() {
        List<BeanQstudent> students = studentList;
        Object object = viewPager.getTag(R.id.tag_question_id);
        // Uses the cached list of the question in the tag, and studentList only when no question
        // is tagged.
        return AppUtils.getItem(object != null ? getStudentsByQid((int) object) : students, viewPager.getCurrentItem());
    }

    /**
     * 获取当前学生指定序号的图片数据
     */
    private BaseAnswer.Image_paths getImagePath(int imageIndex) {
        // Walks the current student's image list up to the index. An index past the end, or a
        // missing student, gives null.
        BeanQstudent qstudent = getCurrentStudent();
        if(qstudent != null) {
            LogUtil.logDebug(TAG, "loadImage2Paint: " + qstudent.getStudent_name() + "   " + qstudent.getStudent_id());
            if(qstudent.getImage_paths() == null || qstudent.getImage_paths().isEmpty()) {
                return null;
            }

            int index = 0;
            for(BaseAnswer.Image_paths imagePaths : qstudent.getImage_paths()) {
                if(index == imageIndex) {
                    return imagePaths;
                }
                index++;
            }
        }
        return null;
    }

    /**
     * Prepares editing for one image. It copies the saved strokes into the paint view, marks the
     * image isPainting and takes a snapshot from the page. A snapshot with an http label is
     * downloaded by message 1052. Otherwise its image is used with no overlay bitmap.
     */
    private void loadImageForPaint(int imageIndex) {
        final BaseAnswer.Image_paths imagePaths = getImagePath(imageIndex);
        if(imagePaths != null) {
            if(imagePaths.strokeDatas != null && !imagePaths.strokeDatas.isEmpty()) {
                // A new list is passed, so the paint view does not hold strokeDatas itself.
                // Strokes are written back only by savePaintImage.
                ArrayList<ClippedRegion> di = new ArrayList<>();
                di.addAll(imagePaths.strokeDatas);
                paintView.setStrokeDataCr(di);
            }

            // isPainting marks the image being annotated. setPaintMode and savePaintImage set it
            // false again.
            imagePaths.isPainting = true;
            QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
            if(viewPagerItem != null) {
                AnswerImageAdapter.AnswerSnapshot snapshot = viewPagerItem.getAnswerSnapshot(imageIndex, imagePaths.getCorrect_fg());
                if(snapshot != null) {
                    if(AppUtils.isHttpUrl(snapshot.label)) {
                        // 在线批注图需先下载
                        Message message = handler.obtainMessage(1052, snapshot);
                        // Message 1052 starts the download after 500 ms.
                        this.handler.sendMessageDelayed(message, 500);
                    } else {
                        // 设置批改尺寸
                        if(paintView.getDrawable() != null) {
                            paintView.setViewWH(screenSize);
                        }
                        paintView.setImages(snapshot.image, null, 0);
                        setImageViewMode(true, true);
                    }
                }
            }
        }
    }

    /**
     * Works like loadImageForPaint, but shows the snapshot with its existing correction image and
     * opens viewing mode instead of editing.
     */
    private void restoreImageForPaint(int imageIndex) {
        final BaseAnswer.Image_paths imagePaths = getImagePath(imageIndex);
        if(imagePaths != null) {
            if(imagePaths.strokeDatas != null && !imagePaths.strokeDatas.isEmpty()) {
                ArrayList<ClippedRegion> di = new ArrayList<>();
                di.addAll(imagePaths.strokeDatas);
                paintView.setStrokeDataCr(di);
            }

            imagePaths.isPainting = true;
            QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
            if(viewPagerItem != null) {
                AnswerImageAdapter.AnswerSnapshot snapshot = viewPagerItem.getAnswerSnapshot(imageIndex, imagePaths.getCorrect_fg());
                if(snapshot != null) {
                    // 设置批改尺寸
                    if(paintView.getDrawable() != null) {
                        paintView.setViewWH(screenSize);
                    }
                    paintView.setImages(snapshot.image, snapshot.correctImage, 0);

                    // The buttons end up hidden, because viewing mode offers no drawing tools.
                    setPaintButtonsVisible(true);
                    setPaintButtonsVisible(false);
                    setPaintMode(true);  // 查看模式(无按钮)
                }
            }
        }
    }

    /**
     * 退出图片编辑时保存笔迹和批注图片
     */
    private void savePaintImage() {
        // Writes the current edit back. The visible image's strokeDatas is replaced by the paint
        // view's strokes and its page is redrawn. The paint view is then saved to a thumbnail path
        // built from the user dir, task, class, question, student and image index.
        // uploadPaintImages later uploads that file, and applyScore deletes it.
        int imageIndex = getVisibleImageIndex(false);
        if(imageIndex == -1)
            return;

        BeanQstudent qstudent = AppUtils.getItem(studentList, viewPager.getCurrentItem());
        if(qstudent == null || qstudent.getImage_paths() == null || qstudent.getImage_paths().isEmpty())
            return;

        int index = 0;
        for(BaseAnswer.Image_paths imagePaths : qstudent.getImage_paths()) {
            if(index == imageIndex) {
                // Replaced, not merged: only what the paint view holds now is kept.
                if(imagePaths.strokeDatas != null)
                    imagePaths.strokeDatas.clear();
                else
                    imagePaths.strokeDatas = new ArrayList<>();

                ArrayList<ClippedRegion> list = paintView.getStrokeData();
                if (list != null && !list.isEmpty()) {
                    imagePaths.strokeDatas.addAll(list);
                }
                imagePaths.isPainting = false;
                QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
                if(viewPagerItem != null) {
                    viewPagerItem.refresh();
                }

                // Casting the tag needs showAnswer to have set the question id.
                int questionId = (int) viewPager.getTag(R.id.tag_question_id);

                imagePaths.local_img_path = FileUtils.buildThumbnailPath(getUserDir(), taskId, classId, questionId,
                        qstudent.getStudent_id(), imageIndex);
                if(!TextUtils.isEmpty(imagePaths.local_img_path)) {
                    // 保存批注图片到本地
                    String localImgPath = imagePaths.local_img_path;
                    // This local file is what the next score submission uploads for this image.
                    paintView.saveToFile(localImgPath);
                    setImageViewMode(false, false);
                }
                return;
            }
            index++;
        }
    }

    /**
     * Finds which answer image is in view. The images sit below the question text; each is as tall
     * as the pager and followed by a divider. With text 100, items 800 and divider 20, a scroll of
     * 950 gives (950-100+410)/820 = 1. A result out of range, or a missing view, gives 0. With
     * scroll true the view snaps to that item's top.
     */
    private int getVisibleImageIndex(boolean scroll) {
        ScrollView scrollView = getCurrentScrollView();
        if(scrollView != null) {
            LinearLayout linearLayout = (LinearLayout) scrollView.findViewById(R.id.vp_question_layout);
            TextView qTextView = (TextView) linearLayout.getChildAt(0);
            ListView qListView = (ListView) linearLayout.getChildAt(1);

            // getScrollY标题之下的位置才算是准确
            final int top = scrollView.getScrollY(), qTextHeight = qTextView.getHeight(), qListHeight = qListView.getHeight();
            final int divideHeight = qListView.getDividerHeight(), itemHeight = viewPager.getHeight();
            // Counts whole items. A 2460 px list with 800 px items holds 3, so only indices 0 to 2
            // are accepted.
            int qListCount = qListHeight/itemHeight;
            int half = (divideHeight+itemHeight)/2;  // 超过分割线 1/2 计为下一个item

            int index;
            // Scrolling no further than the question text counts as the first image.
            if(top <= qTextHeight)
                index = 0;
            else
                index = (top-qTextHeight+half)/(divideHeight+itemHeight);

            if(index >= 0 && index < qListCount) {
                if(scroll)
                    scrollView.scrollTo(0, qTextHeight + (divideHeight+itemHeight)*index);
                return index;
            }
        }
        return 0;
    }

    /**
     * Scrolls so that image index sits just below the question text. Indices outside 0 to the item
     * count minus one leave the scroll as it was.
     */
    private void scrollToImage(int index) {
        ScrollView scrollView = getCurrentScrollView();
        if(scrollView != null) {
            LinearLayout linearLayout = (LinearLayout) scrollView.findViewById(R.id.vp_question_layout);
            TextView qTextView = (TextView) linearLayout.getChildAt(0);
            ListView qListView = (ListView) linearLayout.getChildAt(1);

            final int top = scrollView.getScrollY(), qTextHeight = qTextView.getHeight(), qListHeight = qListView.getHeight();
            final int divideHeight = qListView.getDividerHeight(), itemHeight = viewPager.getHeight();
            int qListCount = qListHeight/itemHeight;
            int half = (divideHeight+itemHeight)/2;

            if(index >= 0 && index < qListCount)
                scrollView.scrollTo(0, qTextHeight+(divideHeight+itemHeight)*index);
        }
    }

    /**
     * Uses the tags set by showAnswer and showStudent. Without both tags nothing is
     * cleared.
     */
    private void clearStrokes() {
        Object object2 = viewPager.getTag(R.id.tag_question_id);
        Object object = viewPager.getTag(R.id.tag_student_id);
        if(object2 == null || object == null) {
            return;
        }
        BeanQstudent qstudent = findStudentInAnswer((int)object2, (int)object);

        if(qstudent != null && qstudent.getImage_paths() != null && !qstudent.getImage_paths().isEmpty()) {
            // Only the strokes of the image in view are dropped; the other images keep theirs.
            int index = getVisibleImageIndex(false);
            if(index >= 0 && index < qstudent.getImage_paths().size()) {
                BaseAnswer.Image_paths imagePaths = qstudent.getImage_paths().get(index);
                if(imagePaths.strokeDatas == null) {
                    imagePaths.strokeDatas = new ArrayList<>();
                } else {
                    imagePaths.strokeDatas.clear();
                }
            }
        }

    }

    /**
     * True when any image of the tagged student has strokes, or a rotation count that is not a
     * multiple of four. rotate_num 5 leaves 1 and counts; 8 leaves 0 and does not. False until
     * both tags are set.
     */
    private boolean hasUnsavedStrokes() {
        Object object2 = viewPager.getTag(R.id.tag_question_id);
        Object object = viewPager.getTag(R.id.tag_student_id);
        if(object2 == null || object == null) {
            return false;
        }
        BeanQstudent qstudent = findStudentInAnswer((int)object2, (int)object);

        if(qstudent != null && qstudent.getImage_paths() != null && !qstudent.getImage_paths().isEmpty()) {
            for (BaseAnswer.Image_paths imagePaths : qstudent.getImage_paths()) {
                if(imagePaths.strokeDatas != null && !imagePaths.strokeDatas.isEmpty()) {
                    return true;
                }

                if((imagePaths.rotate_num%4) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private ScrollView getCurrentScrollView() {
        // The scroll view of the current page, or null when that page view is not found.
        QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
        if(viewPagerItem != null) {
            return (ScrollView) viewPagerItem.findViewById(R.id.vp_question_scrollview);
        }
        return null;
    }

    /**
     * Finds a page by its tag "position_" plus the index. findViewWithTag searches only views in
     * the hierarchy, so a page that is not attached gives null, and callers skip it.
     */
    private QViewPagerItemView getPagerItemView(int position) {
        QViewPagerItemView viewPagerItem = null;
        if(studentList != null && !studentList.isEmpty() && position >= 0 && position < studentList.size()) {
            String tag = "position_" + position;
            viewPagerItem = (QViewPagerItemView) viewPager.findViewWithTag(tag);
        }
        return viewPagerItem;
    }

    private void toggleEraser() {
        // Works only while editing. The eraser button's selected state is the flag that
        // isEraserMode reads.
        if(!isPaintMode())
            return;
        boolean openEraser = !isEraserMode();

        // 设置对应的状态
        paintView.setEraserMode(openEraser);
        ViewUtils.setSelected3(this, R.id.correct_h_image_paint_eraser_mode, openEraser);
    }

    /**
     * 橡皮擦按钮是否选中
     */
    private boolean isEraserMode() {
        return ViewUtils.isSelected2(this, R.id.correct_h_image_paint_eraser_mode);
    }

    /**
     * 手写模式按钮是否选中
     */
    private boolean isPaintMode() {
        return ViewUtils.isSelected2(this, R.id.correct_h_image_paint_mode);
    }

    /**
     * 查看批注模式(非手写模式, 画笔视图显示)
     * @return boolean
     */
    private boolean isPaintViewing() {
        // True when the paint view shows an image with its zoom helper but drawing is off.
        return !isPaintMode() && imageMatrixHelper != null && paintView.getVisibility() == View.VISIBLE;
    }

    private int getTagInt(int tagId) {
        Object object = viewPager.getTag(tagId);
        // Unset tags read as 0, so calls made before any question is shown use id 0.
        return object != null ? (int) object : 0;
    }

    private String buildAudioName() {
        StringBuilder audioName = new StringBuilder();
        // Joins the prefix with the user, task, question and student ids using underscores.
        audioName.append(getString(R.string.correct_h_audio_name_head));
        audioName.append("_").append(getLoginUserId())
                .append("_").append(taskId)
                .append("_").append(getTagInt(R.id.tag_question_id))
                .append("_").append(getTagInt(R.id.tag_student_id));
        return audioName.toString();
    }

    /**
     * 上传语音评价
     */
    private void uploadAudio(final File file, final int duration) {
        // Uploads on a new thread and reports back as message 1011. The handler then sends the
        // record to the server. The question and student ids are read from the tags when the
        // upload finishes, not when it starts.
        setProgressVisible(true);
        new Thread(){
            @Override
            public void run() {
                // 新名随机上传
                String ossKey = buildOssKey(file.getName());
                String url = AudioDownloadUtils.uploadDefault(CorrectHActivity.this,
                        file.getAbsolutePath(), getLoginUserId(), ossKey);
                // A non-http result posts 1011 without a record, which only hides the progress
                // indicator.
                if (AppUtils.isHttpUrl(url)) {
                    JsonAudioRecord audioRecord = new JsonAudioRecord();
                    audioRecord.setDuration(duration);
                    audioRecord.setIs_recording(false);
                    audioRecord.setSize(file.length());
                    audioRecord.setUrl(url);
                    audioRecord.setName(buildAudioName());
                    Message handlerMsg = handler.obtainMessage(1011,
                            getTagInt(R.id.tag_question_id), getTagInt(R.id.tag_student_id), audioRecord);
                    CorrectHActivity.this.handler.sendMessage(handlerMsg);
                } else {
                    CorrectHActivity.this.handler.sendEmptyMessage(1011);
                }
            }
        }.start();
    }

    /**
     * 开启录音
     */
    private void recordAudio() {
        // Stops playback, then opens the recorder with request code 2 and the log directory. Its
        // result comes back in onActivityResult.
        AudioPlayer.getInstance().release();
        AudioRecoderActivity.start(this, 2, logDir.getAbsolutePath());
    }

    private void undoPaint() {
        // Undo and redo act only while editing.
        if(!isPaintMode())
            return;
        // 撤销
        paintView.undo();
    }

    private void redoPaint() {
        if(!isPaintMode())
            return;

        // 恢复上次撤销
        paintView.redo();
    }

    /**
     * 清除笔迹画面
     */
    private void clearPaint() {
        // Wipes the edit on the visible image and reports it as score 0, type 1, with the
        // remaining image paths. It calls uploadScore with clear false, so success only hides the
        // submit button. The cached image data was already cleared by clearImagePaths.
        if(!isPaintMode())
            return;

        paintView.resetImage();
        paintView.clearRedoStrokes();  // 重置redo

        ScoreObj scoreObj = new ScoreObj();
        scoreObj.score = "0";
        // Both tags must be set; these casts need a question and a student to be shown.
        scoreObj.question_id = (int)viewPager.getTag(R.id.tag_question_id);
        scoreObj.student_id = (int)viewPager.getTag(R.id.tag_student_id);
        scoreObj.is_right = 0;
        scoreObj.type = 1;

        int imageIndex = getVisibleImageIndex(false);
        // 清除当前图片编辑痕迹, 返回图片路径列表, 可能为null
        ArrayList<ScoreObj.ImgPath> imgPaths = clearImagePaths(scoreObj.question_id, scoreObj.student_id, imageIndex);
        // Nothing is sent when the question or the student cannot be found.
        if(imgPaths != null) {
            scoreObj.image_paths = imgPaths;
            uploadScore(scoreObj, false);
        }
        qstatusList.clear();
        qstatusList.addAll(correctData.getContent().getQstatus());

        if(imgPaths != null) {
            QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
            if(viewPagerItem != null) {
                viewPagerItem.refresh();
            }
        }

        ViewUtils.setVisible(this, R.id.correct_h_submit_text, hasUnsavedStrokes());
    }

    /**
     * Pairs each image's correction URL with its background, in image order. Returns null when the
     * student has no images.
     */
    private ArrayList<ScoreObj.ImgPath> buildImagePaths(BeanQstudent qstudent) {
        ArrayList<ScoreObj.ImgPath> imgPaths = null;  // 图片批改路径
        if(qstudent.getImage_paths() != null && !qstudent.getImage_paths().isEmpty()) {
            imgPaths = new ArrayList<>();
            // 全部图片路径存储为数组
            for (BaseAnswer.Image_paths imagePaths : qstudent.getImage_paths()) {
                imgPaths.add(new ScoreObj.ImgPath(imagePaths.getCorrect_fg(), imagePaths.getAnswer_bg()));
            }
        }
        return imgPaths;
    }

    /**
     * Blanks the correction URL, strokes and local path of one image. An out-of-range index
     * changes nothing.
     */
    private void clearImagePaint(BeanQstudent qstudent, int curImageIndex) {
        if(qstudent.getImage_paths() != null && !qstudent.getImage_paths().isEmpty()) {
            int count = qstudent.getImage_paths().size();
            // 置空当前编辑的图片
            if(curImageIndex >= 0 && curImageIndex < count) {
                BaseAnswer.Image_paths imagePaths = qstudent.getImage_paths().get(curImageIndex);
                imagePaths.setCorrect_fg("");
                if(imagePaths.strokeDatas != null)
                    imagePaths.strokeDatas.clear();
                else
                    imagePaths.strokeDatas = new ArrayList<>();
                imagePaths.local_img_path = "";
            }
        }
    }

    /**
     * 清除当前编辑图片的批注, 其余保持不变
     */
    private ArrayList<ScoreObj.ImgPath> clearImagePaths(int questionId, int studentId, int curImageIndex) {
        // Clears the image both in the cached answer list and in studentList. It returns the path
        // list built from the studentList entry, or null when the question is not cached or the
        // student is not in studentList.
        if(correctData == null || correctData.getContent() == null || correctData.getContent().getQanwser() == null
                || correctData.getContent().getQanwser().isEmpty())
            return null;
        for(BeanQanswer answer : correctData.getContent().getQanwser()) {
            if (answer.getQid() != questionId)
                continue;

            LogUtil.logDebug(TAG, "image_paths: qanswer.getQStudents()");
            if (answer.getQStudents() != null && !answer.getQStudents().isEmpty()) {
                for (BeanQstudent qstudent : answer.getQStudents()) {
                    if (qstudent.getStudent_id() != studentId)
                        continue;
                    clearImagePaint(qstudent, curImageIndex);
                    break;
                }
            }

            LogUtil.logDebug(TAG, "image_paths: mQStudentList");
            if (studentList == null || studentList.isEmpty())
                return null;
            for (BeanQstudent qstudent : studentList) {
                if (qstudent.getStudent_id() != studentId)
                    continue;
                clearImagePaint(qstudent, curImageIndex);
                return buildImagePaths(qstudent);
            }
            break;
        }
        return null;
    }

    /**
     * 提交图片批改数据后更新学生数据, 删除本地批注图片
     */
    private void applyScore(BeanQstudent qstudent, String score, List<ScoreObj.ImgPath> imgPaths, boolean clear) {
        // With clear true the score and corrected flag are kept, and only the images are replaced.
        // Replacement needs one uploaded path per image: 3 images need 3 paths. Each image then
        // gets its new URL, its strokes are dropped and its local thumbnail is deleted.
        if(!clear) {
            if (!qstudent.getHas_corrected())
                qstudent.setHas_corrected(true);
            qstudent.setScore_got(score);
        }
        // 替换为提交后的图片
        if(qstudent.getImage_paths() != null && !qstudent.getImage_paths().isEmpty() && imgPaths != null && qstudent.getImage_paths().size() == imgPaths.size()) {
            int index = 0;
            for (BaseAnswer.Image_paths imagePaths : qstudent.getImage_paths()) {
                LogUtil.logDebug(TAG, "image_paths old"+imagePaths.getCorrect_fg());
                imagePaths.setCorrect_fg(imgPaths.get(index).url);
                LogUtil.logDebug(TAG, "image_paths new"+imagePaths.getCorrect_fg());
                if(imagePaths.strokeDatas != null)
                    imagePaths.strokeDatas.clear();
                if(!TextUtils.isEmpty(imagePaths.local_img_path)) {
                    File file = new File(imagePaths.local_img_path);
                    if(file != null && file.exists() && file.isFile()) {
                        StorageUtils.deleteFileSafely(file);
                    }
                }
                imagePaths.local_img_path = "";
                index++;
            }
        }
    }

    /**
     * 匹配的题目已批改人数加一, 不超过总人数
     */
    private void increaseCorrected(int qid) {
        // Raises the matching question's corrected count by one, capped at its total. A total of
        // 30 with 30 already corrected stays at 30.
        if(correctData.getContent().getQstatus() == null || correctData.getContent().getQstatus().isEmpty())
            return;

        for (BeanQstatus qstatus : correctData.getContent().getQstatus()) {
            if(qstatus.getQid() != qid)
                continue;

            int correctted = qstatus.getCorrectted() + 1;
            // 以防超出总人数
            qstatus.setCorrectted(correctted > qstatus.getTotal() ? qstatus.getTotal() : correctted);
            break;
        }
    }

    /**
     * Applies a confirmed score to the cached answer and then to studentList. The corrected count
     * rises only for a student not yet corrected and only when clear is false. It is raised before
     * applyScore sets the flag.
     */
    private void saveScoreResult(int questionId, int studentId, String score, List<ScoreObj.ImgPath> imgPaths, boolean clear) {
        if(correctData == null || correctData.getContent() == null || correctData.getContent().getQanwser() == null
                || correctData.getContent().getQanwser().isEmpty())
            return;
        for(BeanQanswer answer : correctData.getContent().getQanwser()) {
            if (answer.getQid() != questionId)
                continue;

            LogUtil.logDebug(TAG, "image_paths: qanswer.getQStudents()");
            if (answer.getQStudents() != null && !answer.getQStudents().isEmpty()) {
                for (BeanQstudent qstudent : answer.getQStudents()) {
                    if (qstudent.getStudent_id() != studentId)
                        continue;
                    if(!qstudent.getHas_corrected() && !clear)
                        increaseCorrected(questionId);
                    applyScore(qstudent, score, imgPaths, clear);
                    break;
                }
            }

            LogUtil.logDebug(TAG, "image_paths: mQStudentList");
            if (studentList == null || studentList.isEmpty())
                return;
            for (BeanQstudent qstudent : studentList) {
                if (qstudent.getStudent_id() != studentId)
                    continue;
                applyScore(qstudent, score, imgPaths, clear);
                break;
            }
            break;
        }
    }

    /**
     * After a normal score, it broadcasts BROADCAST_ACTION_FINISH_CORRECT with the class and task
     * ids once every question has correctted at least equal to submitted. A single question short
     * of that stops it.
     */
    private void broadcastFinishIfDone(boolean clear) {
        if(!clear) {
            for (BeanQstatus qstatus : qstatusList) {
                if (qstatus.getCorrectted() < qstatus.getSubmitted()) {
                    // 只要有一个未评分完成则退出
                    return;
                }
            }

            // 全部评分完成
            Intent intent = new Intent("BROADCAST_ACTION_FINISH_CORRECT");
            intent.putExtra("KEY_CLASS_ID", classId);
            intent.putExtra("KEY_TASK_ID", taskId);
            sendBroadcast(intent);
            LogUtil.logDebug(TAG, "BROADCAST_ACTION_FINISH_CORRECT");
        }
    }

    /**
     * 刷新界面并切换下一学生
     */
    private void refreshAfterSubmit(boolean clear) {
        // 更新题目列表进度
        qstatusList.clear();
        // Refills the grid with the updated counts and redraws the current page. Then the next
        // student is shown when auto-switch is on and the submission was not a clear. Otherwise
        // the paint mode saved by submitScore is restored on this page.
        qstatusList.addAll(correctData.getContent().getQstatus());
        qstatusAdapter.notifyDataSetChanged();
        QViewPagerItemView viewPagerItem = getPagerItemView(viewPager.getCurrentItem());
        if(viewPagerItem != null) {
            viewPagerItem.refresh();
        }

        broadcastFinishIfDone(clear);

        // 自动切换下一学生
        if(clear || !isAutoSwitchEnabled()) {
            // 恢复评分前的手写状态
            Object object2 = viewPager.getTag(R.id.tag_score_paint_mode);
            // Tag 0 means no paint mode was open before scoring.
            if(object2 == null || (int)object2 == 0)
                return;

            viewPager.setTag(R.id.tag_score_paint_mode, 0);
            switch ((int)object2) {
                case 1:
                    // 恢复到查看批注模式
                    int index = getVisibleImageIndex(true);
                    restoreImageForPaint(index);
                    break;
                case 2:
                    // 恢复到编辑批注模式
                    togglePaintMode();
                    break;
            }
        } else {
            // switchStudent moves the saved score mode into the page-change tag through
            // restoreScorePaintMode, and it is restored after the page changes.
            switchStudent(true);
        }
    }

    /**
     * Sends the score, is_right, type and two JSON forms of the image paths. Local data is updated
     * only when clear is true, which is how message 1002 calls it; clearPaint passes false.
     * Whether that update counts as a clear depends on the score's type.
     */
    private void uploadScore(final ScoreObj scoreObj, final boolean clear) {
        setProgressVisible(true);
        String imgPath = ScoreUtils.imgPathsToJson(scoreObj.image_paths);
        String studentImagePath = ScoreUtils.studentImgPathsToJson(scoreObj.image_paths);
        RequestParams params = ApiRequests.buildQuestionCorrectParams(getSession(), taskId, classId, scoreObj.question_id, scoreObj.student_id,
                scoreObj.score, scoreObj.is_right, scoreObj.type, imgPath, studentImagePath);
        httpClient.post(ApiRequests.URL_SET_TASK_QUESTION_ANSWER_CORRECT_WITH_DEGREE, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);
                super.onSuccess(response);
                BaseRet ret = BaseRet.parseBaseRet(response);
                if(AssignmentJsonUtil.checkResponse(CorrectHActivity.this, ret)) {
                    if (clear) {
                        saveScoreResult(scoreObj.question_id, scoreObj.student_id, scoreObj.score, scoreObj.image_paths, scoreObj.type == 1);
                        refreshAfterSubmit(scoreObj.type == 1);
                    }
                    ViewUtils.setVisible(CorrectHActivity.this, R.id.correct_h_submit_text, false);
                }
            }
        });
    }

    /**
     * Rejects a score above the full mark, for example 12 when the full mark is 10. It leaves any
     * paint mode and records it in the score tag, then builds the ScoreObj. type is 1 from the
     * submit button and 2 for a chosen score; is_right is 1 only for the full mark.
     */
    private void submitScore(String score, boolean clear) {
        // 如果评分超出满分禁止输入
        if(ScoreUtils.isFloatGreater(score, currentQstatus.getFull_marks())) {
            showToast(getString(R.string.correct_h_score_overflow)+ ScoreUtils.formatFloatString(currentQstatus.getFull_marks()));
            return;
        }
        // 退出手写模式, 提交后恢复
        if(isPaintMode()) {
            togglePaintMode();
            viewPager.setTag(R.id.tag_score_paint_mode, 2);
        } else if(isPaintViewing()) {
            setPaintMode(false);
            viewPager.setTag(R.id.tag_score_paint_mode, 1);
        }

        selectedScore = "";
        scoreHighAdapter.setSelectedIndex(-1);

        ScoreObj scoreObj = new ScoreObj();
        scoreObj.score = score;
        scoreObj.question_id = (int)viewPager.getTag(R.id.tag_question_id);
        scoreObj.student_id = (int)viewPager.getTag(R.id.tag_student_id);
        scoreObj.is_right = ScoreUtils.isFloatEqual(currentQstatus.getFull_marks(), score) ? 1 : 0;
        scoreObj.type = clear ? 1 : 2;
        if(!clear) {
            // A chosen score is shown at once, before the server confirms it.
            ViewUtils.setText2(this, R.id.correct_score_got_textview, score);
            ViewUtils.setVisible(this, R.id.correct_score_got_textview, true);
        }
        // Continues on a worker thread, and the score request follows through message 1002.
        uploadPaintImages(scoreObj);
    }

    private void submitScoreValue(String score) {
        submitScore(score, false);
    }

    /**
     * 刷新教师录音显示
     */
    private void saveAudioRecord(ArrayList<BaseAnswer.Audio_correct> audioCorrects) {
        // Shows only the first record, and only when its URL is http. Otherwise the URL tag is
        // cleared and the audio layout hidden, so taps have nothing to play.
        stopAudioAnimation();  // 切换前先恢复默认界面
        AudioPlayer.getInstance().release();
        if(audioCorrects == null || audioCorrects.isEmpty() || !AppUtils.isHttpUrl(audioCorrects.get(0).getUrl())) {
            ViewUtils.setTag2(this, R.id.title_audio_text, R.id.tag_url, null);
            ViewUtils.setVisible(this, R.id.title_audio_layout, false);
        } else {
            ViewUtils.setText2(this, R.id.title_audio_text, AppUtils.formatQuoteSuffix(audioCorrects.get(0).getDuration()));
            ViewUtils.setTag2(this, R.id.title_audio_text, R.id.tag_url, audioCorrects.get(0).getUrl());
            ViewUtils.setVisible(this, R.id.title_audio_layout, true);
        }
    }

    /**
     * Keeps at most one record per student: the list is emptied and val, when present, is added.
     * The title is then refreshed from that list.
     */
    private void saveAudioRecord(int questionId, int studentId, JsonAudioRecord val) {
        BeanQstudent qstudent = findStudentInAnswer(questionId, studentId);
        if(qstudent != null) {
            if(qstudent.getAudio_correct() == null)
                qstudent.setAudio_correct(new ArrayList<BaseAnswer.Audio_correct>());
            else
                qstudent.getAudio_correct().clear();  // 仅支持一个音频

            if(val != null) {
                BaseAnswer.Audio_correct audio_correct = new BaseAnswer.Audio_correct();
                audio_correct.setUrl(val.getUrl());
                audio_correct.setIs_recording(val.getIs_recording());
                audio_correct.setDuration(val.getDuration());

                qstudent.getAudio_correct().add(audio_correct);
            }

            saveAudioRecord(qstudent.getAudio_correct());
        }
    }

    /**
     * 提交语音评论, 为null时清除
     */
    private void uploadAudioRecord(final int questionId, final int studentId, final JsonAudioRecord val) {
        // null sends an empty JSON array, which removes the comment. The local copy changes only
        // after the server accepts the request.
        setProgressVisible(true);
        ArrayList<JsonAudioRecord> audioRecords = new ArrayList<>();
        if(val != null)
            audioRecords.add(val);

        String audioCorrect = new Gson().toJson(audioRecords);
        LogUtil.logDebug(TAG, "image_paths: "+audioCorrect);
        RequestParams params = ApiRequests.buildCorrectQuestionAnswerParams(getSession(), taskId, classId, questionId, studentId, audioCorrect);
        httpClient.post(ApiRequests.URL_SET_TASK_TEACHER_CORRECT_AUDIO, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);
                super.onSuccess(response);
                BaseRet ret = BaseRet.parseBaseRet(response);
                if(AssignmentJsonUtil.checkResponse(CorrectHActivity.this, ret)) {
                    saveAudioRecord(questionId, studentId, val);
                }
            }
        });
    }

    private String buildOssKey(String fileName) {
        return FileUtils.appendUuidSuffix(fileName);
    }

    /**
     * Searches the cached answers by question id, then by student id. A question entry with no
     * students is skipped. Returns null when nothing matches.
     */
    private BeanQstudent findStudentInAnswer(int questionId, int studentId) {
        if(correctData == null || correctData.getContent() == null || correctData.getContent().getQanwser() == null || correctData.getContent().getQanwser().isEmpty())
            return null;

        for (BeanQanswer answer : correctData.getContent().getQanwser()) {
            if (answer.getQid() != questionId)
                continue;

            if (answer.getQStudents() == null || answer.getQStudents().isEmpty())
                continue;
            for (BeanQstudent qstudent : answer.getQStudents()) {
                if (qstudent.getStudent_id() != studentId)
                    continue;

                return qstudent;
            }
        }
        return null;
    }

    /**
     * Runs on a new thread. For each image, an existing local annotation file is uploaded and its
     * new URL used; otherwise the stored correction URL is kept. A failed upload adds no entry, so
     * applyScore sees fewer paths than images and keeps the old ones. The result goes back as
     * message 1002, and nothing is posted when the student is not cached.
     */
    private void uploadPaintImages(final ScoreObj scoreObj) {
        setProgressVisible(true);
        new Thread(){
            @Override
            public void run() {
                BeanQstudent qstudent = findStudentInAnswer(scoreObj.question_id, scoreObj.student_id);
                if(qstudent != null) {

                    if(qstudent.getImage_paths() != null && !qstudent.getImage_paths().isEmpty()) {

                        String appKey = getLoginUserId();

                        for(BaseAnswer.Image_paths imagePaths : qstudent.getImage_paths()) {
                            File file = null;
                            // 是否有手写图片缓存路径
                            String localPath = imagePaths.local_img_path;
                            if (!TextUtils.isEmpty(localPath)) {
                                file = new File(localPath);
                            }

                            // 本地批注图片存在时上传
                            if(file != null && file.exists() && file.isFile()) {
                                // 新名随机上传
                                String ossKey = buildOssKey(file.getName());
                                String url = AudioDownloadUtils.uploadDefault(CorrectHActivity.this,
                                        file.getAbsolutePath(), appKey, ossKey);
                                LogUtil.logDebug("oss_upload_image", "url="+url);
                                if (AppUtils.isHttpUrl(url)) {
                                    scoreObj.image_paths.add(new ScoreObj.ImgPath(url, imagePaths.getAnswer_bg()));
                                }
                                continue;
                            }

                            String pathCorrect = imagePaths.getCorrect_fg();
                            scoreObj.image_paths.add(new ScoreObj.ImgPath(pathCorrect, imagePaths.getAnswer_bg()));
                        }

                    }

                    // Posted back so the score request and the screen updates run from the
                    // handler.
                    Message message = handler.obtainMessage(1002, scoreObj);
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 更新分数选项列表界面
     */
    private void updateFullMarks(String full_marks) {
        // A full mark that does not parse, or is not above 0, leaves the lists as they were. For a
        // full mark of 25 the list toggle shows. When it is selected, the main list is built with
        // an option count of 9 and the tens list is filled. Otherwise the count is 99 and the tens
        // list is hidden.
        String fullMarks = ScoreUtils.formatFloatString(full_marks);
        float fullMark = 0;
        try {
            fullMark = Float.parseFloat(fullMarks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(fullMark <= 0)
            return;

        // 满分超过10分时显示分数列表切换按钮
        ViewUtils.setVisibility2(this, R.id.title_right_image, fullMark > 10 ? View.VISIBLE : View.INVISIBLE);
        if(isShowScoreList()) {
            scores.clear();
            final int optionCount = 9;
            // 低分选项
            ArrayList<String> options = ScoreUtils.buildScoreOptions(fullMark, fullMarks, optionCount,
                    isScoreIncEnabled(), isScoreTopEnabled());
            if(!options.isEmpty())
                scores.addAll(options);

            scoreAdapter.notifyDataSetChanged();

            if(fullMark > 10) {
                highScores.clear();
                // 高分选项
                ArrayList<String> tensOptions = ScoreUtils.buildTensOptions(fullMark, isScoreIncEnabled());
                if (!tensOptions.isEmpty()) {
                    highScores.addAll(tensOptions);
                }

                scoreHighAdapter.setSelectedIndex(-1);
                scoreHighAdapter.notifyDataSetChanged();

                scoreHighListView.setVisibility(View.VISIBLE);
            } else {
                scoreHighListView.setVisibility(View.GONE);
            }
        } else {
            scores.clear();
            final int optionCount = 99;
            // 低分选项
            ArrayList<String> options = ScoreUtils.buildScoreOptions(fullMark, fullMarks, optionCount,
                    isScoreIncEnabled(), isScoreTopEnabled());
            if(!options.isEmpty())
                scores.addAll(options);

            scoreAdapter.notifyDataSetChanged();

            scoreHighListView.setVisibility(View.GONE);
        }
    }

    /**
     * 保存当前批改进度到本地
     */
    private void saveProgress() {
        // Saves only when both tags are set, that is, after a question and a student have been
        // shown.
        Object object2 = viewPager.getTag(R.id.tag_question_id);
        Object object = viewPager.getTag(R.id.tag_student_id);
        if(object2 != null && object != null) {
            saveCorrectRecord(getLoginUserId(), taskId, (int) object2, (int) object);
        }
    }

    /**
     * 本地保存的批改进度: questionId, studentId
     */
    JsonCorrectRecord correctRecord;

    // 是否显示高分选项列表
    private boolean isShowScoreList() {
        // The selected state of the title's right image is the list-mode flag, toggled in onClick.
        return ViewUtils.isSelected2(this, R.id.title_right_image);
    }

    private boolean isScoreIncEnabled() {
        return settings.getScoreInc();
    }

    private boolean isScoreTopEnabled() {
        return settings.getScoreTop();
    }

    // 是否评分后自动切换下一学生
    private boolean isAutoSwitchEnabled() {
        return settings.getAutoSwitch();
    }

    /**
     * Starts this screen with the class name, the ids and the submission count as extras.
     * resultCode is used as the request code for startActivityForResult.
     */
    public static void start2(BaseActivity baseActivity, int resultCode, String className,
                             int taskId, int classId, int taskSubmitNum) {
        Intent intent = new Intent(baseActivity, CorrectHActivity.class);
        intent.putExtra("KEY_STR_CLASS_NAME", className);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_CLASS_ID", classId);
        intent.putExtra("KEY_TASK_SUBMIT_NUM", taskSubmitNum);  // 作答人数
        baseActivity.startActivityForResult(intent, resultCode);
    }
}
