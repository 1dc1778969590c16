/*
 * Runs the app's main screen: six bottom pages, of which teachers see correcting, arrangement,
 * statistics and profile, and students see tasks, discovery, statistics and profile. The selected
 * bottom tab and the selected arrangement sub-tab are each marked only by being the disabled
 * TextView, so several methods read view state instead of a field. Server data arrives through
 * httpClient posts whose callbacks check the parsed bean and then refill lists that adapters
 * already hold. Each filter has a committed copy that is saved and drives loading, and a working
 * copy that the filter panel edits; confirm commits the working copy and back discards it.
 */
package com.talverio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.SubjectAdapter;
import com.talverio.adapter.SubjectAdapter.SubjectItem;
import com.talverio.adapter.SubjectNameAdapter;
import com.talverio.adapter.TaskListAdapter;
import com.talverio.adapter.TeacherClassesAdapter;
import com.talverio.adapter.TeacherUnitAdapter;
import com.talverio.adapter.TeacherUnitAdapter.UnitItem;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanAccountInfo;
import com.talverio.bean.BeanArrangementParam;
import com.talverio.bean.BeanExpandTask;
import com.talverio.bean.BeanNewCount;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.BeanSubject;
import com.talverio.bean.BeanTask;
import com.talverio.bean.BeanTeacherClasses;
import com.talverio.bean.BeanTeacherTask;
import com.talverio.bean.JsonCorrectSettings;
import com.talverio.bean.JsonStudentFilter;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.JsonTeacherFilterUnit;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.UserInfo;
import com.talverio.bluetooth.BluetoothLeManager;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.ActivityMessenger;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.CameraKeys;
import com.talverio.util.CommonUtils;
import com.talverio.util.FilterLayoutHelper;
import com.talverio.util.FlagChecker;
import com.talverio.util.ImageHelper;
import com.talverio.util.LogUtil;
import com.talverio.util.LoginHelper;
import com.talverio.util.PerfLog;
import com.talverio.util.PrefsHelper;
import com.talverio.util.SelectionHelper;
import com.talverio.util.SmartPenUtil;
import com.talverio.util.StorageUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.widget.CircleNetworkImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lifecycle hooks from BaseActivity build the screen. initData looks up the views that
 * initListeners and initOthers then use, so those two must run after it. The fields below hold the
 * views, adapters, backing lists and filter state shared by the hooks, the request callbacks and
 * the listeners.
 */
public class MainActivity extends BaseActivity
{
	private static final String tag = MainActivity.class.getSimpleName();
	private ListView taskListView;
	private PullToRefreshLayout homeRefreshLayout;
	private PullableListView correctingListView;
	private PullToRefreshLayout correctingRefreshLayout;
	/**
	 * Pages for the six bottom tabs, indexed 0 to 5 in step with tabTexts; selectBottomTab shows
	 * only the page whose index matches the chosen tab.
	 */
	private View[] pageViews;
	/**
	 * Bottom tab labels. The one with enabled set to false is the selected tab, which is how
	 * updateRefreshState, onClick and onBackPressed find the current page.
	 */
	private TextView[] tabTexts;
	private TextView[] arrangementTabs;
	private GridView subjectGridView;
	private GridView statusGridView;
	private List<BeanSubject.Subject> subjects;
	private SubjectNameAdapter subjectAdapter;
	/**
	 * Choices for the home page status picker. Each entry's code is stored as the tag of the
	 * status title and sent as the task list type.
	 */
	private List<SubjectItem> statusItems;
	private SubjectAdapter statusAdapter;
	private GridView correctingClassGrid;
	private GridView correctingStatusGridView;
	private ScrollView scrollView;
	private CircleNetworkImage avatarView;
	private ListView arrangementListView;
	/**
	 * Units for slot 1. The adapter built in initOthers keeps this same list, so callbacks clear
	 * and refill it in place rather than replacing it.
	 */
	private List<UnitItem> arrangementItems;
	private TeacherUnitAdapter arrangementAdapter;
	private ListView checkListView;
	/**
	 * Units for slot 2, shared by arrangement tabs 1 and 2. Its multi-select adapter and
	 * submitArrangement both read the selected flags set on these items.
	 */
	private List<UnitItem> checkItems;
	private TeacherUnitAdapter checkAdapter;
	private ListView extListView;
	/**
	 * Units for slot 3, the last arrangement tab, kept in place for its adapter in the same way as
	 * the other two lists.
	 */
	private List<UnitItem> extItems;
	private TeacherUnitAdapter extAdapter;
	private View emptyView;
	private ImageView actionButton;
	/**
	 * True for 2500 ms after the first back press on the main pages; a second press inside that
	 * window lets the activity close.
	 */
	private boolean exitPending = false;
	/**
	 * Raw screen Y of the last touch event on the action button; each move shifts the button by
	 * the change since this value.
	 */
	private float lastY;
	/**
	 * Raw Y where the current touch on the action button started, used on release to tell a tap
	 * from a drag.
	 */
	private float startY;
	private ImageLoader imageLoader;
	private RequestQueue requestQueue;
	/**
	 * Set for teachers in initOthers. The first arrangement tab opened from a saved filter also
	 * refetches that filter from the server with save on, then clears this flag.
	 */
	private boolean firstLoad = false;
	/**
	 * Paging info from the last successful task list response; HomeRefreshListener.onLoadMore
	 * compares its page index with the total page count.
	 */
	private BeanPaging paging;
	private UserInfo userInfo;
	private List<BeanTask.Tasks> tasks;
	private TaskListAdapter taskAdapter;
	/**
	 * Teacher class list behind classAdapter. It stays null until the first successful load, which
	 * adopts the response list; later loads clear and refill it.
	 */
	private ArrayList<BeanTeacherClasses.TeacherClass> teacherClasses;
	private TeacherClassesAdapter classAdapter;
	/**
	 * Six filters in two roles. arrangementFilter, checkFilter and extFilter are the committed
	 * filters for slots 1, 2 and 3; they are saved and drive unit loading. classFilter,
	 * statusFilter and correctingFilter are the working copies for the same slots; the filter
	 * panel edits them and the confirm button copies them back.
	 */
	private JsonTeacherFilter arrangementFilter;
	private JsonTeacherFilter classFilter;
	private JsonTeacherFilter checkFilter;
	private JsonTeacherFilter statusFilter;
	private JsonTeacherFilter extFilter;
	private JsonTeacherFilter correctingFilter;
	/**
	 * studentFilter is the committed discovery filter and studentFilterDraft is the working copy
	 * edited in the filter panel, with the same commit and discard rules as the teacher filters.
	 */
	private JsonStudentFilter studentFilter, studentFilterDraft;
	/**
	 * Index into the two-entry gender array for the gender dialog that is open.
	 */
	private int genderChoice;
	/**
	 * Date the birthday picker opens on, with the month zero-based as Calendar and
	 * DatePickerDialog use it. It starts at today and is replaced by a stored birthday that
	 * parses.
	 */
	private int birthYear, birthMonth, birthDay;
	private ArrayList<String> selectedPaths;
	/**
	 * Location of the cropped avatar, set each time cropAvatar starts the crop screen.
	 */
	private Uri cropUri;

	@Override
	protected void initView()
	{
		setContentView(R.layout.activity_launcher);
	}

	@Override
	protected boolean isFullScreen()
	{
		// Sets the status bar colour as a side effect each time it is asked, then reports
		// full-screen mode.
		AppUtils.setStatusBarColor2(this, R.color.main_home_top_color);
		return true;
	}

	@Override
	protected void initData()
	{
		// This array order defines the tab indices 0 to 5 used by selectBottomTab, onClick and
		// updateRefreshState, so pageViews and tabTexts must stay in the same order.
		pageViews = new View[6];
		pageViews[0] = findViewById(R.id.main_home_layout);
		pageViews[1] = findViewById(R.id.main_discovery_layout);
		pageViews[2] = findViewById(R.id.main_correcting_layout);
		pageViews[3] = findViewById(R.id.main_arrangement_layout);
		pageViews[4] = findViewById(R.id.main_statistics_layout);
		pageViews[5] = findViewById(R.id.main_user_info_layout);
		tabTexts = new TextView[6];
		tabTexts[0] = (TextView) findViewById(R.id.btm_task_text);
		tabTexts[1] = (TextView) findViewById(R.id.btm_discovery_text);
		tabTexts[2] = (TextView) findViewById(R.id.btm_correcting_text);
		tabTexts[3] = (TextView) findViewById(R.id.btm_arrangement_text);
		tabTexts[4] = (TextView) findViewById(R.id.btm_statistics_text);
		tabTexts[5] = (TextView) findViewById(R.id.btm_my_text);
		subjectGridView = (GridView) findViewById(R.id.main_home_subject_gridview);
		statusGridView = (GridView) findViewById(R.id.main_home_status_gridview);

		taskListView = (PullableListView) findViewById(R.id.task_listview);
		homeRefreshLayout = (PullToRefreshLayout) findViewById(R.id.home_refresh_view);
		correctingListView = (PullableListView) findViewById(R.id.correcting_listview);
		correctingRefreshLayout = (PullToRefreshLayout) findViewById(R.id.correcting_refresh_view);
		avatarView = (CircleNetworkImage) findViewById(R.id.user_info_avatar);
		// The type tags "1" to "4" follow tab order. Tab 0 starts disabled, so getSelectedArrangementTab
		// returns 0 until another arrangement tab is picked.
		arrangementTabs = new TextView[4];
		arrangementTabs[0] = (TextView) findViewById(R.id.main_arrangement_tbcj);
		arrangementTabs[1] = (TextView) findViewById(R.id.main_arrangement_kszj);
		arrangementTabs[2] = (TextView) findViewById(R.id.main_arrangement_gjzj);
		arrangementTabs[3] = (TextView) findViewById(R.id.main_arrangement_tzzy);
		arrangementTabs[0].setTag(R.id.tag_teacher_arrangement_type, "1");
		arrangementTabs[1].setTag(R.id.tag_teacher_arrangement_type, "2");
		arrangementTabs[2].setTag(R.id.tag_teacher_arrangement_type, "3");
		arrangementTabs[3].setTag(R.id.tag_teacher_arrangement_type, "4");
		arrangementTabs[0].setEnabled(false);
		correctingClassGrid = (GridView) findViewById(R.id.main_correcting_class_gridview);
		correctingStatusGridView = (GridView) findViewById(R.id.main_correcting_status_gridview);
		scrollView = (ScrollView) findViewById(R.id.user_info_scrollview);

		arrangementListView = (ListView) findViewById(R.id.main_arrangement_listview);
		checkListView = (ListView) findViewById(R.id.main_arrangement_check_listview);
		extListView = (ListView) findViewById(R.id.main_arrangement_ext_listview);
		actionButton = (ImageView) findViewById(R.id.main_arrangement_action);

		emptyView = findViewById(R.id.main_arrangement_task_empty_view);
		// One empty view is shared by all three arrangement lists, so selectArrangementTab clears
		// it on every tab switch.
		arrangementListView.setEmptyView(emptyView);
		checkListView.setEmptyView(emptyView);
		extListView.setEmptyView(emptyView);

		ViewUtils.setVisible(this, R.id.bottom_layout, true);
		// Smart pen rows appear only on devices with Bluetooth LE; initOthers hides them again for
		// teachers in any case.
		boolean hasBle = hasBluetoothLe();
		ViewUtils.setVisible(this, R.id.user_info_smart_pen_layout, hasBle);
		ViewUtils.setVisible(this, R.id.user_info_smart_pen_image1, hasBle);
		ViewUtils.setVisible(this, R.id.user_info_smart_pen_image2, hasBle);

		findViewById(R.id.task_empty_view).setBackgroundResource(R.color.task_data_empty_bg);
	}

	@Override
	protected void initListeners()
	{
		homeRefreshLayout.setOnRefreshListener(new HomeRefreshListener());
		correctingRefreshLayout.setOnRefreshListener(new CorrectingRefreshListener());
		// One listener serves every list and grid here and branches on the parent view's id.
		taskListView.setOnItemClickListener(itemClickListener);
		subjectGridView.setOnItemClickListener(itemClickListener);
		statusGridView.setOnItemClickListener(itemClickListener);
		arrangementListView.setOnItemClickListener(itemClickListener);
		checkListView.setOnItemClickListener(itemClickListener);
		extListView.setOnItemClickListener(itemClickListener);
		// The action button uses touchListener rather than a click listener, because a tap has to
		// be told apart from a drag.
		actionButton.setOnTouchListener(touchListener);
		// Only teachers listen for finished corrections; onDestroy unregisters under the same
		// isNotStudent test.
		if (isNotStudent())
		{
			registerReceiver(finishCorrectReceiver, createFinishCorrectFilter());
		}
	}

	@Override
	protected void initOthers()
	{
		loadServerConfig();
		requestQueue = Volley.newRequestQueue(this);
		// Avatar images load through this queue with an in-memory LRU cache; showUserInfo swaps in
		// a new loader when the avatar is a web link.
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
		ImageHelper imageHelper = ImageHelper.getInstance();
		if (imageHelper != null)
		{
			imageHelper.setCacheDir(appDir.getAbsolutePath());
		}
		// These extras come from start3. KEY_STR_CODE is the version code compared in
		// checkAppVersion, and session mode hides the sign-out and version rows further down.
		Intent intent = getIntent();
		boolean sessionMode = false;
		if (intent != null)
		{
			int code = intent.getIntExtra("KEY_STR_CODE", 0);
			String data = intent.getStringExtra("KEY_STR_DATA");
			sessionMode = intent.getBooleanExtra("KEY_STR_SESSION_MODE", false);
			checkAppVersion(code, data);
		}
		initHttpClient();
		if (isNotStudent())
		{
			// Teachers start with the class title tagged 0 and labelled as all classes.
			ViewUtils.setTag2(this, R.id.main_correcting_title_class, R.id.tag_class_id, 0);
			ViewUtils.setTextRes(this, R.id.main_correcting_title_class, R.string.class_all);
			ViewUtils.setVisible(this, R.id.main_arrangement_tzzy_sepline, true);
			ViewUtils.setVisible(this, R.id.main_arrangement_tzzy, true);
			ViewUtils.setVisible(this, R.id.stusent_statistics, false);
			ViewUtils.setVisible(this, R.id.user_info_smart_pen_layout, false);
			ViewUtils.setVisible(this, R.id.user_info_smart_pen_image1, false);
			ViewUtils.setVisible(this, R.id.user_info_smart_pen_image2, false);
		} else
		{
			// Students start with subject tag 0, which getSelectedSubjectIds turns into an empty
			// id list, and with the first status item as the chosen status.
			ViewUtils.setTag2(this, R.id.main_task_title_subject, R.id.tag_subject_id, 0);
			ViewUtils.setTextRes(this, R.id.main_task_title_subject, R.string.subject_all);
			initStatusItems();
			SubjectItem item = statusItems.get(0);
			ViewUtils.setTag2(this, R.id.main_task_title_status, R.id.tag_status_id, item.getCode());
			ViewUtils.setText2(this, R.id.main_task_title_status, item.getName());
			// The hint page stays up until its confirm button stores the current camera key, so it
			// shows whenever the stored key differs.
			if (CameraKeys.isNotCameraKey(getHintPage()))
			{
				ViewUtils.setVisible(this, R.id.layout_hint_page, true);
			}
			ViewUtils.setVisible(this, R.id.stusent_statistics, false);
		}
		String userInfoJson = getUserInfoJson();
		// The picker date defaults to today, so the birthday dialog has a valid start even without
		// a stored birthday that parses.
		Calendar calendar = Calendar.getInstance();
		this.birthYear = calendar.get(Calendar.YEAR);
		this.birthMonth = calendar.get(Calendar.MONTH);
		this.birthDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Cached profile JSON is shown at once; a later updateAccountInfo replaces it with server
		// data.
		if (!TextUtils.isEmpty(userInfoJson))
		{
			UserInfo userInfo = UserInfo.parseUserInfo(userInfoJson);
			if (userInfo != null)
			{
				showUserInfo(userInfo);
			}
		}

		ViewUtils.setVisible(this, R.id.task_bg_image_earth, true);
		ViewUtils.setVisible(this, R.id.user_info_signout_layout, !sessionMode);
		ViewUtils.setVisible(this, R.id.user_info_version_layout, !sessionMode);

		if (ApiRequests.isMockEnabled())
		{
			// In mock mode the profile page shows the server base address, taken as the part of
			// the user info URL before the account service path. If that path is absent, the text
			// keeps its laid-out state.
			int index = ApiRequests.URL_GET_USER_INFO.indexOf("/ZZNAccount.asmx/");
			if (index != -1)
			{
				ViewUtils.setText2(this, R.id.user_info_url_text, ApiRequests.URL_GET_USER_INFO.substring(0, index));
				ViewUtils.setVisible(this, R.id.user_info_url_text, true);
			}
		} else
		{
			ViewUtils.setVisible(this, R.id.user_info_url_text, false);
		}
		arrangementItems = new ArrayList<>();
		// All three adapters share arrangementItemListener and hold the list objects created here,
		// which is why later loads clear and addAll instead of reassigning.
		arrangementAdapter = new TeacherUnitAdapter(this, arrangementItems, arrangementItemListener);
		arrangementListView.setAdapter(arrangementAdapter);

		checkItems = new ArrayList<>();
		checkAdapter = new TeacherUnitAdapter(this, checkItems, arrangementItemListener);
		// Only the slot 2 adapter lets several units be picked, which matches submitArrangement
		// collecting every selected unit.
		checkAdapter.setMultiSelect(true);
		checkListView.setAdapter(checkAdapter);

		extItems = new ArrayList<>();
		extAdapter = new TeacherUnitAdapter(this, extItems, arrangementItemListener);
		extListView.setAdapter(extAdapter);

		if (hasBluetoothLe())
		{
			// With FlagChecker enabled, the pen is reported by broadcasts; otherwise
			// BluetoothLeManager is driven from here. onResume, onPause and onDestroy branch on
			// the same flag, so registrations only pair up while it gives the same answer.
			if (FlagChecker.isEnabled())
			{
				registerReceiver(penStateReceiver, SmartPenUtil.buildSmartPenIntentFilter(false));
			} else
			{
				BluetoothLeManager.getInstance().init(this);
			}
		}
		if (isNotStudent())
		{
			// Teachers land on the correcting page while their classes load; firstLoad makes the
			// first arrangement visit refresh its saved filter from the server.
			firstLoad = true;
			tabTexts[0].setVisibility(View.GONE);
			tabTexts[1].setVisibility(View.GONE);
			tabTexts[2].setVisibility(View.VISIBLE);
			tabTexts[3].setVisibility(View.VISIBLE);
			tabTexts[4].setText(R.string.main_btm_statistics);
			tabTexts[4].setVisibility(View.VISIBLE);

			selectBottomTab(2, true);
			loadTeacherClasses();
		} else
		{
			tabTexts[0].setVisibility(View.VISIBLE);
			tabTexts[1].setVisibility(View.VISIBLE);
			tabTexts[2].setVisibility(View.GONE);
			tabTexts[3].setVisibility(View.GONE);
			tabTexts[4].setText(R.string.main_btm_statistics_student);
			tabTexts[4].setVisibility(View.VISIBLE);

			// Students land on the task page. isFirst skips the page's own task load, because
			// loadSubjects(true) requests page 1 once the subjects arrive.
			selectBottomTab(0, true);
			loadSubjects(true);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the Volley queue so pending image requests end with the screen.
		requestQueue.stop();

		// Teardown follows the same FlagChecker branch as initOthers. The catch covers
		// unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
		// registered.
		if (this.hasBluetoothLe())
		{
			try
			{
				if (FlagChecker.isEnabled())
				{
					unregisterReceiver(penStateReceiver);
				} else
				{
					getHelper().release(MainActivity.this);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (isNotStudent())
		{
			try
			{
				unregisterReceiver(finishCorrectReceiver);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Logout is recorded on every destroy, including the one after the sign-out dialog
		// finishes the screen.
		LoginHelper.recordLogout(getApplicationContext());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.hasBluetoothLe())
		{
			// With FlagChecker enabled, the pen state is requested by broadcast and the answer
			// arrives in penStateReceiver. Otherwise gattReceiver is registered here, unregistered
			// in onPause, and the status row is filled from the helper's current connection.
			if (FlagChecker.isEnabled())
			{
				SmartPenUtil.sendSmartPenQuery(this);
			} else
			{
				registerReceiver(gattReceiver, createGattFilter());
				if (MainActivity.this.isFinishing())
				{
					Log.i(tag, "---onPause---");
					getHelper().disconnect();
					getHelper().release(MainActivity.this);
				}
				penConnected = getHelper().isConnected();
				if (penConnected)
				{
					ViewUtils.setText2(MainActivity.this, R.id.user_info_smart_pen_status,
							getHelper().getConnectedDevice());
				} else
				{
					ViewUtils.setTextRes(MainActivity.this, R.id.user_info_smart_pen_status,
							R.string.user_info_smart_pen_disconnect);
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (this.hasBluetoothLe())
		{
			// Only the branch without FlagChecker registered gattReceiver in onResume, so only
			// that branch unregisters it here.
			if (!FlagChecker.isEnabled())
			{
				try
				{
					unregisterReceiver(gattReceiver);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onVolumeUp()
	{
		// Volume keys scroll the current page: volume up passes false and volume down passes true
		// to updateRefreshState.
		updateRefreshState(false);
	}

	@Override
	protected void onVolumeDown()
	{
		updateRefreshState(true);
	}

	/**
	 * up:false down:true
	 */
	private void updateRefreshState(boolean state)
	{
		// index of the selected (disabled) bottom tab, or the tab count if none is selected
		int index = tabTexts.length;
		for (int i = 0; i < tabTexts.length; i++)
		{
			if (tabTexts[i].isEnabled())
			{
				continue;
			}
			index = i;
			break;
		}
		// Only the task page and the profile page scroll; any other page, or no disabled tab, does
		// nothing.
		switch (index)
		{
		case 0:
			// On the task page, scrolling is skipped while the hint page or either picker overlay
			// is showing, so the keys don't move the list hidden behind it.
			if (ViewUtils.isVisible(this, R.id.layout_hint_page))
			{
				break;
			} else if (ViewUtils.isVisible(this, R.id.main_home_subject_layout))
			{
				break;
			} else if (ViewUtils.isVisible(this, R.id.main_home_status_layout))
			{
				break;
			}
			scrollPage(state, taskListView, homeRefreshLayout);
			break;
		case 5:
			scrollPage(state, scrollView, null);
			break;
		default:
			break;
		}
	}

	private void initHttpClient()
	{
	}

	// 1 when the first arrangement tab is selected, 3 when the last one is, otherwise 2
	private int getArrangementSlot()
	{
		// Example: with tab 2 selected, tabs 0 and 3 are both enabled, so the last branch gives 2,
		// the same slot as tab 1. The two tabs therefore share checkFilter and checkItems.
		int value = 1;
		if (!arrangementTabs[0].isEnabled())
		{
			value = 1;
		} else if (!arrangementTabs[3].isEnabled())
		{
			value = 3;
		} else
		{
			value = 2;
		}
		return value;
	}

	private void selectArrangementTab(int index)
	{
		// Indices outside 0 to 3 are ignored and leave the current tab as it was.
		if(index < 0 || index >= 4){
			return;
		}
		for (int i = 0; i < 4; i++)
		{
			if (index == i)
			{
				arrangementTabs[i].setEnabled(false);
			} else
			{
				arrangementTabs[i].setEnabled(true);
			}
		}
		emptyView.setVisibility(View.GONE);
		switch (index)
		{
		case 0:
			// Tab 0. With no units loaded yet, the slot 1 filter stored by saveTeacherFilter is
			// read. With units already loaded, the panel is only redrawn from the committed filter
			// and the cached list is shown. The action button is hidden, because slot 1 units open
			// a screen instead of being submitted.
			ViewUtils.setVisible(this, R.id.main_arrangement_action, false);
			if (arrangementItems.isEmpty())
			{
				String properties = getTeacherFilter(1);
				arrangementFilter = JsonTeacherFilter.parse(properties);
				String filterJson = TextFormatUtils.toFilterJson(arrangementFilter);
				// When the saved copy yields no filter JSON, the server default is fetched with
				// save on. When it arrives it is committed, its info is shown and its units are
				// loaded.
				if (TextUtils.isEmpty(filterJson))
				{
					loadTeacherFilter("", true);
				} else
				{
					// Otherwise the saved filter is shown and its units loaded now. On the first
					// visit the filter is also refetched with save on, which commits the server
					// copy and loads units a second time.
					if (firstLoad)
					{
						loadTeacherFilter(filterJson, true);
						firstLoad = false;
					}
					updateArrangementInfo(filterJson);
					applyTeacherFilter(arrangementFilter, properties, 1);
					loadTeacherFilterUnits(filterJson);
				}
			} else
			{
				updateArrangementInfo(TextFormatUtils.toFilterJson(arrangementFilter));
				applyTeacherFilter(arrangementFilter, new Gson().toJson(arrangementFilter), 1);
				arrangementListView.setVisibility(View.VISIBLE);
				checkListView.setVisibility(View.GONE);
				extListView.setVisibility(View.GONE);
			}
			break;
		case 1:
		case 2:
			// Tabs 1 and 2 share slot 2. The action button, which submits the selected units, is
			// shown only for them.
			ViewUtils.setVisible(this, R.id.main_arrangement_action, true);
			if (checkItems.isEmpty())
			{
				String properties = getTeacherFilter(2);
				checkFilter = JsonTeacherFilter.parse(properties);
				String filterJson = TextFormatUtils.toFilterJson(checkFilter);
				if (TextUtils.isEmpty(filterJson))
				{
					loadCheckFilter("", true);
				} else
				{
					if (firstLoad)
					{
						loadCheckFilter(filterJson, true);
						firstLoad = false;
					}
					updateArrangementInfo(filterJson);
					applyTeacherFilter(checkFilter, properties, 2);
					loadCheckFilterUnits(filterJson);
				}
			} else
			{
				updateArrangementInfo(TextFormatUtils.toFilterJson(checkFilter));
				applyTeacherFilter(checkFilter, new Gson().toJson(checkFilter), 2);
				checkListView.setVisibility(View.VISIBLE);
				arrangementListView.setVisibility(View.GONE);
				extListView.setVisibility(View.GONE);
			}
			break;
		case 3:
			ViewUtils.setVisible(this, R.id.main_arrangement_action, false);
			// Tab 3 follows the same steps as tab 0, using slot 3's filter, list and loaders.
			if (extItems.isEmpty())
			{
				String properties = getTeacherFilter(3);
				extFilter = JsonTeacherFilter.parse(properties);
				String filterJson = TextFormatUtils.toFilterJson(extFilter);
				if (TextUtils.isEmpty(filterJson))
				{
					loadExtFilter("", true);
				} else
				{
					if (firstLoad)
					{
						loadExtFilter(filterJson, true);
						firstLoad = false;
					}
					updateArrangementInfo(filterJson);
					applyTeacherFilter(extFilter, properties, 3);
					loadExtFilterUnits(filterJson);
				}
			} else
			{
				updateArrangementInfo(TextFormatUtils.toFilterJson(extFilter));
				applyTeacherFilter(extFilter, new Gson().toJson(extFilter), 3);
				extListView.setVisibility(View.VISIBLE);
				arrangementListView.setVisibility(View.GONE);
				checkListView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	// index of the selected arrangement tab, 0 if none
	private int getSelectedArrangementTab()
	{
		// Unlike getArrangementSlot, this returns the raw tab index 0..3, so tabs 1 and 2 stay
		// distinct here.
		for (int i = 0; i < 4; i++)
		{
			if (!arrangementTabs[i].isEnabled())
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Status codes are task status values sent as text. The to-do entry joins two codes with a
	 * comma so both are listed together.
	 */
	private void initStatusItems()
	{
		statusItems = new ArrayList<>();
		statusItems.add(new SubjectItem(getString(R.string.status_all), ""));
		statusItems.add(new SubjectItem(getString(R.string.status_tobedone), "1,5"));
		statusItems.add(new SubjectItem(getString(R.string.status_correcting), "2"));
		statusItems.add(new SubjectItem(getString(R.string.status_corrected), "3"));
		statusItems.add(new SubjectItem(getString(R.string.status_expire), "4"));
		statusItems.add(new SubjectItem(getString(R.string.status_correct_self), "6"));

		statusAdapter = new SubjectAdapter(this, statusItems, R.layout.subject_item_layout);
		statusGridView.setAdapter(statusAdapter);
	}

	/**
	 * A scanned value that is not an http link is shown as text.
	 */
	private void handleResultUrl(String value)
	{
		showToast(value);
	}

	private void reloadTasks()
	{
		// Reloads page 1 with base task id 0 under the current subject and status.
		loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
	}

	@Override
	protected void onRequestSuccess(int requestId, ResponseBean response)
	{
		switch (requestId)
		{
		default:
			break;
		}
	}

	@Override
	protected void onRequestFailure(int requestId, ResponseBean response)
	{
	}

	private BeanExpandTask.ExpandFiles convertPaperResource(BeanTask.PaperResource resource)
	{
		// Builds an attachment entry from a paper resource by copying its id, download URL, size
		// and name.
		BeanExpandTask.ExpandFiles files = new BeanExpandTask.ExpandFiles();
		files.setId(resource.getId());
		String url = resource.getUrl_download();
		files.setUrl(url);
		files.setSize(resource.getSize());
		files.setName(resource.getName());
		// 获取实际文件后缀
		files.setExtend("");
		// The extension starts empty. It becomes the text after the last match of the character
		// searched for, but only when that text is not empty, so a URL ending in that character
		// keeps the empty extension.
		if (!TextUtils.isEmpty(url) && url.contains("."))
		{
			int index = url.lastIndexOf(46);
			if (index >= 0)
			{
				String extend = url.substring(index + 1);
				if (!TextUtils.isEmpty(extend))
				{
					files.setExtend(extend);
				}
			}
		}
		return files;
	}

	private List<BeanExpandTask.ExpandFiles> getTaskFiles(BeanTask.Tasks task)
	{
		// Returns a new list, never null: attached files first, then paper resources converted in
		// order. A task with neither gives an empty list.
		List<BeanExpandTask.ExpandFiles> files = new ArrayList<>();
		if (task.getAttach_files() != null && !task.getAttach_files().isEmpty())
		{
			files.addAll(task.getAttach_files());
		}
		if (task.getPaper_resource() != null && !task.getPaper_resource().isEmpty())
		{
			for (BeanTask.PaperResource resource : task.getPaper_resource())
			{
				BeanExpandTask.ExpandFiles item = convertPaperResource(resource);
				files.add(item);
			}
		}
		return files;
	}

	private void handleArrangementItemClick(int position)
	{
		// Toggles a unit in the list for the current slot. Only units whose type the adapter
		// accepts flip their checked flag; every unit whose type equals the clicked unit's id then
		// takes the new flag as its visibility. SelectionHelper normalises the list before it is
		// redrawn. Tabs 1 and 2 both land in the slot 2 branch.
		switch (getArrangementSlot())
		{
			case 1:
			{
				boolean isChecked;
				UnitItem entity = AppUtils.getItem(arrangementItems, position);
				// A position outside the list gives null from AppUtils.getItem, so stray clicks
				// change nothing.
				if (entity != null)
				{
					if (arrangementAdapter.isValidType(entity.getType()))
					{
						isChecked = !entity.isChecked();
						entity.setChecked(isChecked);
						for (UnitItem item : arrangementItems)
						{
							if (item.getType() == entity.getId())
							{
								item.setVisible(isChecked);
							}
						}
					}
					SelectionHelper.normalizeUnitStates(arrangementItems);
					arrangementAdapter.notifyDataSetChanged();
				}
			}
				break;
			case 2:
			{
				boolean isChecked;
				UnitItem entity = AppUtils.getItem(checkItems, position);
				if (entity != null)
				{
					if (checkAdapter.isValidType(entity.getType()))
					{
						isChecked = !entity.isChecked();
						entity.setChecked(isChecked);
						for (UnitItem item : checkItems)
						{
							if (item.getType() == entity.getId())
							{
								item.setVisible(isChecked);
							}
						}
					}
					SelectionHelper.normalizeUnitStates(checkItems);
					checkAdapter.notifyDataSetChanged();
				}
			}
				break;
			case 3:
			{
				boolean isChecked;
				UnitItem entity = AppUtils.getItem(extItems, position);
				if (entity != null)
				{
					if (extAdapter.isValidType(entity.getType()))
					{
						isChecked = !entity.isChecked();
						entity.setChecked(isChecked);
						for (UnitItem item : extItems)
						{
							if (item.getType() == entity.getId())
							{
								item.setVisible(isChecked);
							}
						}
					}
					SelectionHelper.normalizeUnitStates(extItems);
					extAdapter.notifyDataSetChanged();
				}
			}
				break;
		}
	}

	@Override
	protected boolean handleCustomMessage(Message msg)
	{
		// Handler messages posted by this screen: 1002 from onActivityResult with the picked image
		// Uri, 1003 from uploadAvatar with the uploaded path, 1004 to 1006 from the version check
		// started in startUpdate, and 1011 from a tap on the action button. Returning false leaves
		// other codes unhandled here.
		switch (msg.what)
		{
		case 1001:
			return true;
		case 1002:
			if (msg.obj != null)
			{
				cropAvatar((Uri) msg.obj);
			}
			return true;
		case 1003:
			// Only a web link counts as a successful upload. The avatar shows the placeholder link
			// until updateAccountInfo succeeds and showUserInfo loads the stored address.
			if (AppUtils.isHttpUrl((String) msg.obj))
			{
				avatarView.setImageUrl("http://", imageLoader);
				updateAvatarUrl((String) msg.obj);
			} else
			{
				showToast(R.string.err_ali_upload_image_fail);
				setProgressVisible(false);
			}
			return true;
		case 1004:
			finish();
			return true;
		case 1005:
			return true;
		case 1006:
			// Message 1006 carries the newest version code in arg1 and its data in obj, the same
			// pair that initOthers reads from the intent.
			checkAppVersion(msg.arg1, (String) msg.obj);
			return true;
		case 1011:
			submitArrangement();
			return true;
		default:
			return false;
		}
	}

	private void clearCache()
	{
		// Progress shows while a background thread deletes the user, user data, log and cache
		// directories and recreates only the log and cache directories. It then posts message 900
		// with Boolean.FALSE to the handler.
		setProgressVisible(true);
		new Thread()
		{
			@Override
			public void run()
			{
				StorageUtils.deleteFileOrDir(getUserDir());
				StorageUtils.deleteFileOrDir(getUserDataDir());
				StorageUtils.deleteFileOrDir(logDir);
				StorageUtils.ensureDir(logDir);
				StorageUtils.deleteFileOrDir(cacheDir);
				StorageUtils.ensureDir(cacheDir);
				Message msg = handler.obtainMessage(900, Boolean.FALSE);
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void showClearCacheDialog()
	{
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.user_info_dlg_msg_clear);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				clearCache();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showLogoutDialog()
	{
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.user_info_dlg_msg_logout);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				// Confirming opens the login screen and finishes this one; onDestroy then records
				// the logout.
				LoginActivity.start(MainActivity.this);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void selectBottomTab(int index, boolean isFirst)
	{
		// The index must be 0 to 5; anything else leaves the current page.
		if(index < 0 || index >= 6){
			return;
		}
		// Shows only the chosen page and disables its tab, which marks it as selected. The title
		// bar and the student filter title are hidden first, and only the pages that use them turn
		// them on again.
		for (int i = 0; i < tabTexts.length; i++)
		{
			int arrangementVisible = i == index ? View.VISIBLE : View.GONE;
			pageViews[i].setVisibility(arrangementVisible);
			tabTexts[i].setEnabled(!(i == index));
		}
		ViewUtils.setVisible(this, R.id.title_layout, false);
		ViewUtils.setVisible(this, R.id.main_student_filter_title_layout, false);
		switch (index)
		{
		case 0:
			AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
			taskListView.requestFocus();
			// isFirst is true only when initOthers opens the page, where tasks are already on
			// their way. Later visits load page 1 only when no tasks are held.
			if (!isFirst)
			{
				if (tasks == null || tasks.isEmpty())
				{
					loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
				}
			}
			break;
		case 1:
			AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
			ViewUtils.setVisible(this, R.id.main_student_filter_title_layout, true);
			// With a saved student filter, the stats are refreshed from it and the panel is built
			// at once. Without one, the server default is fetched with save on, which stores and
			// shows it.
			String filterJson = getStudentFilter();
			if (TextUtils.isEmpty(filterJson))
			{
				loadStudentFilter("", true);
			} else
			{
				studentFilter = JsonStudentFilter.parse(filterJson);
				loadStudentFilterOnly(TextFormatUtils.toStudentFilterJson(studentFilter));
				applyStudentFilter(studentFilter, new Gson().toJson(studentFilter));
			}
			break;
		case 2:
			AppUtils.setStatusBarColor2(this, R.color.main_home_top_color);
			break;
		case 3:
			setTitleText(Integer.valueOf(R.string.main_btm_arrangement));
			// Reopening the arrangement page reselects its current tab (tab 0 on the first visit),
			// so the list and the filter panel are redrawn for that tab.
			int method = getSelectedArrangementTab();
			selectArrangementTab(method);
			break;
		case 4:
			AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
			ViewUtils.setVisible(this, R.id.title_layout, true);
			if (isNotStudent())
			{
				setTitleText(Integer.valueOf(R.string.main_btm_statistics));
			} else
			{
				setTitleText(Integer.valueOf(R.string.main_btm_statistics_student));
			}
			break;
		case 5:
			AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
			scrollView.requestFocus();
			break;
		}
	}

	private String getGenderText(boolean isMale)
	{
		int resId = isMale ? R.string.user_info_is_male : R.string.user_info_is_female;
		return getString(resId);
	}

	private UserInfo convertAccountInfo(BeanAccountInfo accountInfo)
	{
		// Copies the profile fields from the response's ret_map; the login name comes from its
		// account field.
		UserInfo info = new UserInfo();
		info.loginname = accountInfo.getRet_map().account;
		info.realname = accountInfo.getRet_map().real_name;
		info.avatar = accountInfo.getRet_map().avatar;
		info.ismale = accountInfo.getRet_map().is_male;
		info.birthdate = accountInfo.getRet_map().birthday;
		info.school = accountInfo.getRet_map().school;
		info.period = accountInfo.getRet_map().period;
		info.grade = accountInfo.getRet_map().grade;
		info.email = accountInfo.getRet_map().email;
		return info;
	}

	private void showUserInfo(UserInfo userInfo)
	{
		// The info is stored before drawing, and the default image covers a missing or failed
		// avatar.
		this.userInfo = userInfo;
		avatarView.setBorderColor(Color.TRANSPARENT);
		avatarView.setDefaultImageResId(R.drawable.headportrait);
		if (this.userInfo != null)
		{
			// A web avatar gets a new ImageLoader with its own cache; anything else is given the
			// bare placeholder link.
			if (AppUtils.isHttpUrl(this.userInfo.avatar))
			{
				imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
				avatarView.setImageUrl(this.userInfo.avatar, imageLoader);
			} else
			{
				avatarView.setImageUrl("http://", imageLoader);
			}
			ViewUtils.setText2(this, R.id.user_info_name, this.userInfo.realname);
			ViewUtils.setText2(this, R.id.user_info_loginname, this.userInfo.loginname);
			String role = getRole();
			ViewUtils.setText2(this, R.id.user_info_role, role);
			ViewUtils.setText2(this, R.id.user_info_school, this.userInfo.school);
			ViewUtils.setText2(this, R.id.user_info_male_text, getGenderText(this.userInfo.ismale));
			ViewUtils.setText2(this, R.id.user_info_birthday_text, this.userInfo.birthdate);
			// The birthday seeds the date picker only when CommonUtils.parseDate returns a date;
			// otherwise the previous picker date stays.
			int[] dates = CommonUtils.parseDate(this.userInfo.birthdate);
			if (dates != null)
			{
				birthYear = dates[0];
				birthMonth = dates[1];
				birthDay = dates[2];
			}
			ViewUtils.setText2(this, R.id.user_info_school_text, this.userInfo.school);
			ViewUtils.setText2(this, R.id.user_info_period_text, this.userInfo.period);
			ViewUtils.setText2(this, R.id.user_info_grade_text, this.userInfo.grade);
		}
	}

	private void checkAppVersion(int version, String url)
	{
		// 获取当前应用信息
		int versionCode = 0;
		String versionName = "";
		try
		{
			// If the package lookup fails, the code stays 0 and the name stays empty, so any
			// positive server code counts as newer.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex)
		{
			ex.printStackTrace();
		}
		// 当前应用版本
		String currentVersion = getString(R.string.user_info_version_current) + " " + versionName;
		ViewUtils.setText2(this, R.id.user_info_current_version, currentVersion);
		// Example: installed code 12 and server code 13 show the new-version label. A missing
		// intent extra gives 0, which never exceeds an installed code of 0 or more.
		boolean newVersion = versionCode < version;
		if (newVersion)
		{
			ViewUtils.setTextRes(this, R.id.user_info_version, R.string.user_info_version_new);
		} else
		{
			ViewUtils.setTextRes(this, R.id.user_info_version, R.string.user_info_version_normal);
		}
	}

	private int getFirstTaskId()
	{
		// Returns the id of the first held task, or 0 when none are held. It is the base id for
		// load-more pages and for the new-count check.
		if (taskAdapter != null && tasks != null && !tasks.isEmpty())
		{
			return tasks.get(0).getId();
		}
		return 0;
	}

	private void setSubjects(List<BeanSubject.Subject> subjects)
	{
		// Prepends an all-subjects entry with id 0 to the list it is given, which changes the
		// caller's list. The first call adopts that list for the adapter; later calls copy it into
		// the adapter's list. A null or empty response leaves the old subjects in place.
		if (subjects != null && !subjects.isEmpty())
		{
			BeanSubject.Subject item = new BeanSubject.Subject();
			item.setId(0);
			item.setName(getString(R.string.subject_all));
			subjects.add(0, item);
			if (subjectAdapter == null)
			{
				this.subjects = subjects;
				subjectAdapter = new SubjectNameAdapter(this, this.subjects, R.layout.subject_item_layout);
				subjectGridView.setAdapter(subjectAdapter);
			} else
			{
				if (this.subjects != null && !this.subjects.isEmpty())
				{
					this.subjects.clear();
				}
				this.subjects.addAll(subjects);
				subjectAdapter.notifyDataSetChanged();
			}
		}
	}

	private ArrayList<Integer> getSelectedSubjectIds()
	{
		// The subject tag must already be set, as initOthers does for students. Tag 0 yields an
		// empty list and any other id a list holding just that id; for example, tag 4 gives [4].
		ArrayList<Integer> ids = new ArrayList<>();
		Integer selected = (Integer) ViewUtils.getTag2(this, R.id.main_task_title_subject,
				R.id.tag_subject_id);
		if (selected != 0)
		{
			ids.add(selected);
		}
		return ids;
	}

	private String getSelectedStatus()
	{
		// Returns the status code stored as the status title's tag by initOthers or by a status
		// pick.
		String status = (String) ViewUtils.getTag2(this, R.id.main_task_title_status, R.id.tag_status_id);
		return status;
	}

	private void submitArrangement()
	{
		// Collects the ids of units selected in the slot 2 list; with none selected, it only shows
		// a toast.
		List<Integer> idList = new ArrayList<>();
		if (checkItems != null && !checkItems.isEmpty())
		{
			for (UnitItem item : checkItems)
			{
				if (item.getSelected())
				{
					idList.add(item.getId());
				}
			}
		}
		if (idList.isEmpty())
		{
			showToast(R.string.arrangement_select_check_list_empty);
		} else
		{
			// The request JSON is the committed slot 2 filter with the selected unit ids added.
			// The scope JSON stays empty when the filter has no scope items.
			String json = TextFormatUtils.toFilterJsonWithUnits(checkFilter, idList);
			List<JsonTeacherFilter.Items> scopeItems = FilterLayoutHelper.getScopeItems(checkFilter);
			String scopeJson = "";
			if (scopeItems != null && !scopeItems.isEmpty())
			{
				scopeJson = new Gson().toJson(scopeItems);
			}
			// Tab 1 goes to question type selection and tab 2 to the paper screen.
			// onActivityResult handles both request codes 19 and 20 by reopening the correcting
			// page and reloading classes.
			if (getSelectedArrangementTab() == 1)
			{
				TeacherQuestionTypeActivity.startTypeSelection(this, 19,
						json, getString(R.string.main_arrangement_kszj));
			} else
			{
				TeacherSeniorPaperActivity.startWithData(this, 20, json, scopeJson);
			}
		}
	}

	private void loadSubjects(final boolean reloadTasks)
	{
		// Loads the subject list. With reloadTasks set, page 1 of tasks is requested only after
		// the subjects are stored, so the new task adapter receives them.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildSessionParams(getSession());
		httpClient.post(ApiRequests.URL_GET_SUBJECT_LIST, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BeanSubject bean = BeanSubject.parseBeanSubject(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					setSubjects(bean.getSubject());
					if (reloadTasks)
					{
						loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
					}
				}
			}
		});
	}

	private int getTaskItemLayout()
	{
		return R.layout.task_item;
	}

	private void loadTasks(final ArrayList<Integer> subjectIds, final int pageIndex,
			final int baseTaskId, String type)
	{
		// Loads one page of 10 tasks. Page 1 replaces the held list and builds a new adapter;
		// later pages append to the list and redraw. The empty view is hidden while loading and
		// shown only when page 1 comes back empty.
		ViewUtils.setVisible(this, R.id.task_empty_view, false);
		RequestParams params = ApiRequests.buildTaskListParams(getSession(), subjectIds, type, pageIndex,
				10, baseTaskId);
		setProgressVisible(true);
		String url = ApiRequests.URL_GET_TASK_LIST_APP;
		httpClient.post(url, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
				// Page 1 reports to refreshFinish, later pages to loadmoreFinish: 1 on failure and 0 on
				// success.
				if (pageIndex == 1)
				{
					homeRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				} else
				{
					homeRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BeanTask bean = BeanTask.parseBeanTask(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (bean.getRet_map() != null)
					{
						if (bean.getRet_map().getTasks() == null
								|| bean.getRet_map().getTasks().isEmpty())
						{
							if (pageIndex == 1)
							{
								ViewUtils.setVisible(MainActivity.this, R.id.task_empty_view, true);
							}
						} else
						{
							if (pageIndex == 1)
							{
								// Page 1 takes the response list itself and builds a new adapter,
								// dropping the old list.
								tasks = bean.getRet_map().getTasks();
								taskAdapter = new TaskListAdapter(MainActivity.this, tasks, subjects,
										getTaskItemLayout(), isDefaultEnabled(),
										bean.getRet_map().getToday(), bean.getRet_map().getYesterday(),
										bean.getRet_map().getOthers());
								taskAdapter.setListener(taskItemListener);
								taskListView.setAdapter(taskAdapter);
							} else
							{
								if (tasks != null)
								{
									// Later pages add to the held list, which is the list the
									// adapter shows.
									tasks.addAll(bean.getRet_map().getTasks());
								} else
								{
									tasks = bean.getRet_map().getTasks();
								}
								if (taskAdapter == null)
								{
									taskAdapter = new TaskListAdapter(MainActivity.this, tasks, subjects,
											getTaskItemLayout(), isDefaultEnabled(),
											bean.getRet_map().getToday(), bean.getRet_map().getYesterday(),
											bean.getRet_map().getOthers());
									taskAdapter.setListener(taskItemListener);
									taskListView.setAdapter(taskAdapter);
								} else
								{
									taskAdapter.notifyDataSetChanged();
								}
							}
						}
						// Paging is kept from every checked response that has a ret_map, even when
						// the page was empty.
						paging = bean.getRet_map().getPaging();
					}
					if (pageIndex == 1)
					{
						homeRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					} else
					{
						homeRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					}
				} else
				{
					if (pageIndex == 1)
					{
						homeRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					} else
					{
						homeRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
					}
				}
				// After a load-more page, the new-count badge is refreshed against the first task
				// id. After page 1 it is hidden, since the list is then current.
				if (pageIndex > 1)
				{
					loadNewCount(getSelectedSubjectIds(), getFirstTaskId(), getSelectedStatus());
				} else
				{
					showNewCount("", 0);
				}
			}
		});
	}

	private void loadNewCount(final ArrayList<Integer> subjectIds, int baseTaskId, String type)
	{
		RequestParams params = ApiRequests.buildTaskIdListParams(getSession(), subjectIds, type,
				baseTaskId);
		// In mock mode the progress display is given the request URL; otherwise the plain progress
		// is shown.
		if (ApiRequests.isMockEnabled())
		{
			showProgress(ApiRequests.URL_GET_TASK_LIST_NEW_COUNT);
		} else
		{
			setProgressVisible(true);
		}
		httpClient.post(ApiRequests.URL_GET_TASK_LIST_NEW_COUNT, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BeanNewCount bean = BeanNewCount.parseBeanAccountInfo(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					// The response message and count feed showNewCount, which shows the badge only
					// for a positive count.
					showNewCount(bean.getRet_map().getMsg(), bean.getRet_map().getCount());
				}
			}
		});
	}

	private void loadTeacherClasses()
	{
		// Loads the teacher's classes into the correcting list. The first success adopts the
		// response list and creates the adapter; later successes clear and refill the same list.
		// An empty result shows the empty view instead.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildSessionOnlyParams(getSession());
		httpClient.post(ApiRequests.URL_GET_TEACHER_CLASSES, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BeanTeacherClasses bean = BeanTeacherClasses.parseBeanTeacherClasses(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (bean.getRet_map() != null && !bean.getRet_map().isEmpty())
					{
						if (teacherClasses != null)
						{
							if (!teacherClasses.isEmpty())
							{
								teacherClasses.clear();
							}
							teacherClasses.addAll(bean.getRet_map());
							classAdapter.notifyDataSetChanged();
						} else
						{
							// This cast requires the parsed list to be an ArrayList.
							teacherClasses = (ArrayList<BeanTeacherClasses.TeacherClass>) bean.getRet_map();
							classAdapter = new TeacherClassesAdapter(MainActivity.this,
									teacherClasses);
							classAdapter.setOnItemClickListener(teacherClassListener);
							correctingListView.setAdapter(classAdapter);
						}
						ViewUtils.setVisible(MainActivity.this, R.id.correcting_empty_view, false);
					} else
					{
						ViewUtils.setVisible(MainActivity.this, R.id.correcting_empty_view, true);
					}
				}
			}
		});
	}

	private void handleTeacherTaskClick(BeanTeacherTask item, String className, int classId,
			boolean submit)
	{
		// Routes a tap on one of a class's tasks. For status 1 or 5, the button cancels the task
		// when cancelling is allowed, and the row opens correcting. Status 4 does nothing. For
		// other statuses, the button opens a correct screen unless the paper type is 5, and the
		// row opens correcting. Example: status 2 with paper type 5 and submit set skips the
		// correct screen and falls through to openCorrecting.
		switch (item.getStatus())
		{
		case 1:
		case 5:
			if (submit)
			{
				if (item.getCancel_able())
				{
					cancelTeacherTask(item);
				}
			} else
			{
				openCorrecting(className, classId, item);
			}
			break;
		case 4:
			break;
		default:
			if (submit)
			{
				if (item.getPtidx() != 5)
				{
					// CorrectHSActivity is used only when settings exist with question mode off;
					// otherwise, including when settings are null, CorrectHActivity starts.
					JsonCorrectSettings settings = getCorrectSettings();
					if (settings != null && !settings.getQuestionMode())
					{
						CorrectHSActivity.start2(this, 0, className, item.getAidx(), classId,
								item.getSubmitted_num());
					} else
					{
						CorrectHActivity.start2(this, 0, className, item.getAidx(), classId,
								item.getSubmitted_num());
					}
					break;
				}
			}
			openCorrecting(className, classId, item);
			break;
		}
	}

	private void openCorrecting(String className, int classId, BeanTeacherTask item)
	{
		// Paper type 5 marks the task as fixed, and any status other than 2 counts as corrected.
		// Example: status 3 with paper type 1 gives fixed false and corrected true.
		boolean fixed = 5 == item.getPtidx();
		boolean corrected = 2 != item.getStatus();
		TeacherCorrectingActivity.start(this, 16, className,
				item.getAidx(), classId, item.getName(), fixed, corrected);
	}

	private void showNewCount(String timestamp, int count)
	{
		// A positive count shows the timestamp and the number, capped as 99+ from 100 up; for
		// example, 120 shows 99+. A count of zero or less makes both INVISIBLE, so they keep their
		// space in the title row.
		if (count > 0)
		{
			ViewUtils.setText2(this, R.id.main_task_title_new, timestamp);
			String number = count <= 99 ? String.valueOf(count) : "99+";
			ViewUtils.setText2(this, R.id.main_task_title_nuw_number, number);
			ViewUtils.setVisible(this, R.id.main_task_title_new, true);
			ViewUtils.setVisible(this, R.id.main_task_title_nuw_number, true);
		} else
		{
			ViewUtils.setVisibility2(this, R.id.main_task_title_new, View.INVISIBLE);
			ViewUtils.setVisibility2(this, R.id.main_task_title_nuw_number, View.INVISIBLE);
		}
	}

	/**
	 * Crops the picked image to a square avatar.
	 */
	private void cropAvatar(Uri uri)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		// From Android N on, a file Uri can't be passed to another app in an intent. The path is
		// therefore wrapped by the app's FileProvider, and read permission is granted with the
		// intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			// 对目标应用临时授权该Uri所代表的文件
			uri = FileProvider.getUriForFile(this,
					"com.talverio.fileprovider", new File(uri.getPath()));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪区域的宽高
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		// The crop output always goes to the same file, which onActivityResult reads back for
		// request 5, so the parent directory is created first.
		File file = new File(StorageUtils.IMAGE_DIR, "avatar_small.jpg");
		if (!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
		}
		cropUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 5);
	}

	private void uploadAvatar(final File file)
	{
		// Uploads on a worker thread and posts message 1003 with the returned path.
		// handleCustomMessage treats anything other than a web link as a failed upload.
		setProgressVisible(true);
		new Thread()
		{
			@Override
			public void run()
			{
				String ownerId = getLoginUserId();
				String path = AudioDownloadUtils.uploadDefault(MainActivity.this,
						file.getAbsolutePath(), ownerId, file.getName());
				Message msg = handler.obtainMessage(1003, path);
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void updateAvatarUrl(String avatarUrl)
	{
		// Each of these setters passes its own type code and fills only the field it changes,
		// leaving the rest empty or false.
		updateAccountInfo(16, "", "", avatarUrl, false, "", "", "", "", "", "");
	}

	private void updateGender(String genderText)
	{
		String male = getString(R.string.user_info_is_male);
		// Any text other than the male label, including the female label, is sent as not male.
		boolean isMale = genderText.equals(male);
		updateAccountInfo(2, "", "", "", isMale, "", "", "", "", "", "");
	}

	private void updateBirthday(String dateText)
	{
		updateAccountInfo(4, "", "", "", false, dateText, "", "", "", "", "");
	}

	private void updateArrangementInfo(String properties)
	{
		// Parses the filter JSON into the header fields. A parse error is printed and leaves the
		// header unchanged. Term and edition are joined with a space.
		BeanArrangementParam param = null;
		try
		{
			param = new Gson().fromJson(properties, BeanArrangementParam.class);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (param != null)
		{
			ViewUtils.setText2(this, R.id.main_arrangement_info_subject, param.getSubject());
			String term = TextFormatUtils.joinWithSpace(param.getTerm(), param.getEdition());
			ViewUtils.setText2(this, R.id.main_arrangement_info_term_edition, term);
		}
	}

	private void applyTeacherFilter(JsonTeacherFilter entity, String properties, int type)
	{
		// Fills the filter panel from the entity's groups and rebuilds the slot's working filter
		// from the JSON text, so panel edits go to that copy. Slot 1 fills classFilter, slot 2
		// statusFilter and slot 3 correctingFilter; other types do nothing. When the panel can't
		// be filled, the saved filter for that slot is cleared.
		if (entity != null)
		{
			LinearLayout parent = (LinearLayout) findViewById(R.id.teacher_unit_filter_layout);
			switch (type)
			{
			case 1:
				classFilter = JsonTeacherFilter.parse(properties);
				if (!FilterLayoutHelper.fillFilterLayout(this, parent, entity.getGroup(),
						filterClickListener, 1))
				{
					saveTeacherFilter("", 1);
				}
				break;
			case 2:
				statusFilter = JsonTeacherFilter.parse(properties);
				if (!FilterLayoutHelper.fillFilterLayout(this, parent, entity.getGroup(),
						filterClickListener, 2))
				{
					saveTeacherFilter("", 2);
				}
				break;
			case 3:
				correctingFilter = JsonTeacherFilter.parse(properties);
				if (!FilterLayoutHelper.fillFilterLayout(this, parent, entity.getGroup(),
						filterClickListener, 3))
				{
					saveTeacherFilter("", 3);
				}
				break;
			}
		}
	}

	private void applyStudentFilter(JsonStudentFilter entity, String properties)
	{
		// The student version rebuilds studentFilterDraft and fills the panel from the student
		// filters under group type 11. A failed fill clears the saved student filter.
		if (entity != null)
		{
			LinearLayout parent = (LinearLayout) findViewById(R.id.teacher_unit_filter_layout);
			studentFilterDraft = JsonStudentFilter.parse(properties);
			if (!FilterLayoutHelper.fillSubjectFilterLayout(this, parent,
					entity.getStudentInfo().getFilters(), filterClickListener, 11))
			{
				saveStudentFilter("");
			}
		}
	}

	private void updateAccountInfo(int type, String term, String edition, String avatarUrl,
			boolean isMale, String birth, String school, String period, String grade, String email,
			String lastName)
	{
		setProgressVisible(true);
		// The account JSON carries every field, and type tells the server which one to apply. The
		// returned account is converted and redrawn.
		String json = ApiRequests.buildAccountInfoJson(term, edition, avatarUrl, isMale, birth, school,
				period, grade, email, lastName);
		RequestParams params = ApiRequests.buildSetAccountInfoParams(getSession(), type, json);
		httpClient.post(ApiRequests.URL_SET_ACCOUNT_INFO, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BeanAccountInfo bean = BeanAccountInfo.parseBeanAccountInfo(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					UserInfo info = convertAccountInfo(bean);
					showUserInfo(info);
				}
			}
		});
	}

	private void cancelTeacherTask(final BeanTeacherTask item)
	{
		// On success the task is only marked as canceled locally; the class list is not reloaded.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildCancelTaskParams(getSession(),
				item.getAidx());
		httpClient.post(ApiRequests.URL_SET_TEACHER_ASSIGNMENT_CANCELLED, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BaseRet bean = BaseRet.parseBaseRet(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					markTaskCanceled(item);
				}
			}
		});
	}

	private void loadTeacherFilter(String properties, final boolean save)
	{
		// Fetches the slot 1 filter. With save set, as on first load, the response becomes
		// arrangementFilter, is saved, heads the info and has its units loaded. Without save, as
		// after a panel click, only the panel is rebuilt from the narrowed response. A response
		// that yields no filter JSON changes nothing.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildParamsTB(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_TEACHER_RESOURCE_PAPER_FILTER, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonTeacherFilter bean = JsonTeacherFilter.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					String json = TextFormatUtils.toFilterJson(bean);
					if (!TextUtils.isEmpty(json))
					{
						if (save)
						{
							arrangementFilter = bean;
							saveTeacherFilter(new Gson().toJson(arrangementFilter), 1);
							updateArrangementInfo(json);
							loadTeacherFilterUnits(json);
						}
						applyTeacherFilter(bean, new Gson().toJson(bean), 1);
					}
				}
			}
		});
	}

	private void loadTeacherFilterUnits(String properties)
	{
		// Refills arrangementItems in place from the slot 1 units and shows that list alone.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildParamsTC(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_TEACHER_RESOURCE_PAPER_FILTER_UNIT, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonTeacherFilterUnit bean = JsonTeacherFilterUnit.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (!arrangementItems.isEmpty())
					{
						arrangementItems.clear();
					}
					List<UnitItem> items = SelectionHelper.buildUnitList(bean);
					if (items != null && !items.isEmpty())
					{
						arrangementItems.addAll(items);
					}
					arrangementAdapter.notifyDataSetChanged();
					arrangementListView.setVisibility(View.VISIBLE);
					checkListView.setVisibility(View.GONE);
					extListView.setVisibility(View.GONE);
				}
			}
		});
	}

	private void loadCheckFilter(String properties, final boolean save)
	{
		// Same flow as loadTeacherFilter for slot 2, committing into checkFilter and loading units
		// into checkItems.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildParamsTD(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_TEACHER_QUICK_PAPER_FILTER, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonTeacherFilter bean = JsonTeacherFilter.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					String json = TextFormatUtils.toFilterJson(bean);
					if (!TextUtils.isEmpty(json))
					{
						if (save)
						{
							checkFilter = bean;
							saveTeacherFilter(new Gson().toJson(checkFilter), 2);
							updateArrangementInfo(json);
							loadCheckFilterUnits(json);
						}
						applyTeacherFilter(bean, new Gson().toJson(bean), 2);
					}
				}
			}
		});
	}

	private void loadCheckFilterUnits(String properties)
	{
		// Refills checkItems in place and shows the slot 2 list alone.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildParamsTE(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_TEACHER_QUICK_PAPER_FILTER_UNIT, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonTeacherFilterUnit bean = JsonTeacherFilterUnit.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (!checkItems.isEmpty())
					{
						checkItems.clear();
					}
					List<UnitItem> items = SelectionHelper.buildUnitList(bean);
					if (items != null && !items.isEmpty())
					{
						checkItems.addAll(items);
					}
					checkAdapter.notifyDataSetChanged();
					checkListView.setVisibility(View.VISIBLE);
					arrangementListView.setVisibility(View.GONE);
					extListView.setVisibility(View.GONE);
				}
			}
		});
	}

	private void loadExtFilter(String properties, final boolean save)
	{
		// Same flow for slot 3, committing into extFilter and loading units into extItems.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildParamsTG(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_TEACHER_EXPAND_TASK_FILTER, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonTeacherFilter bean = JsonTeacherFilter.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					String json = TextFormatUtils.toFilterJson(bean);
					if (!TextUtils.isEmpty(json))
					{
						if (save)
						{
							extFilter = bean;
							saveTeacherFilter(new Gson().toJson(extFilter), 3);
							updateArrangementInfo(json);
							loadExtFilterUnits(json);
						}
						applyTeacherFilter(bean, new Gson().toJson(bean), 3);
					}
				}
			}
		});
	}

	private void loadExtFilterUnits(String properties)
	{
		// Refills extItems in place and shows the slot 3 list alone.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildJsonParamsTH(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_TEACHER_EXPAND_TASK_FILTER_UNIT, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonTeacherFilterUnit bean = JsonTeacherFilterUnit.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (!extItems.isEmpty())
					{
						extItems.clear();
					}
					List<UnitItem> items = SelectionHelper.buildUnitList(bean);
					if (items != null && !items.isEmpty())
					{
						extItems.addAll(items);
					}
					extAdapter.notifyDataSetChanged();
					extListView.setVisibility(View.VISIBLE);
					arrangementListView.setVisibility(View.GONE);
					checkListView.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showStudentStats(JsonStudentFilter entity)
	{
		// Shows today's and the total question counts, each with the unit label, and titles the
		// page with the names chosen under the period and subject keys. A null filter or missing
		// student info leaves the page as it is.
		if (entity != null && entity.getStudentInfo() != null)
		{
			String extraTitle = getString(R.string.discovery_title_question_unit);
			int color = Color.BLACK;
			SpannableStringBuilder today = TextFormatUtils.buildNumberLabelSpan(this,
					entity.getStudentInfo().getQuestion_count_today(), extraTitle, color);
			SpannableStringBuilder total = TextFormatUtils.buildNumberLabelSpan(this,
					entity.getStudentInfo().getQuestion_count_all(), extraTitle, color);

			ViewUtils.setSpannableText(this, R.id.discovery_trainning_today_text, today);
			ViewUtils.setSpannableText(this, R.id.discovery_trainning_total_text, total);
			String text = TextFormatUtils.joinStudentFilterNamesByKeys(entity, "period", "subject");
			ViewUtils.setText2(this, R.id.main_student_filter_title_text, text);
		}
	}

	private void loadStudentFilter(String properties, final boolean save)
	{
		// With save set, the response becomes studentFilter, is saved and has its stats shown; the
		// panel is rebuilt either way.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildJsonParamsTK(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_STUDENT_TRAINING_HOMEPAGE_FILTER, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonStudentFilter bean = JsonStudentFilter.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (save)
					{
						studentFilter = bean;
						saveStudentFilter(new Gson().toJson(studentFilter));
						showStudentStats(bean);
					}
					applyStudentFilter(bean, new Gson().toJson(bean));
				}
			}
		});
	}

	private void loadStudentFilterOnly(String properties)
	{
		// Refreshes only the stats from the given filter JSON and leaves the stored and working
		// filters alone.
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildJsonParamsTK(getSession(), properties);
		httpClient.post(ApiRequests.URL_GET_STUDENT_TRAINING_HOMEPAGE_FILTER, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				setProgressVisible(false);
			}

			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				setProgressVisible(false);
				JsonStudentFilter bean = JsonStudentFilter.parse(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					showStudentStats(bean);
				}
			}
		});
	}

	private void markTaskCanceled(BeanTeacherTask item)
	{
		// Status 4 is the status that handleTeacherTaskClick ignores, so a canceled task takes no
		// further taps.
		item.setStatus(4);
		item.setStatus_name(getString(R.string.main_teacher_task_canceled));
		classAdapter.notifyDataSetChanged();
	}

	private void showGenderDialog(String text)
	{
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
		builder.setTitle(R.string.user_info_male_pick_title);
		builder.setCancelable(true);
		// Preselects index 1 only when the current text equals the second entry of a two-entry
		// array, and index 0 otherwise. Confirm sends the chosen entry's text to updateGender.
		this.genderChoice = 0;
		final String[] names = getResources().getStringArray(R.array.user_info_male_pick);
		if (!TextUtils.isEmpty(text) && names != null && names.length == 2)
		{
			if (text.equals(names[1]))
			{
				genderChoice = 1;
			}
		}
		builder.setSingleChoiceItems(names, genderChoice, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				genderChoice = which;
			}
		});
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				updateGender(names[genderChoice]);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showBirthdayPicker()
	{
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				android.R.style.Theme_Holo_Light_Panel, dateSetListener, birthYear, birthMonth,
				birthDay);
		datePickerDialog.show();
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// The picked date becomes the next start date before it is formatted and sent.
			birthYear = year;
			birthMonth = monthOfYear;
			birthDay = dayOfMonth;
			String date = CommonUtils.formatDate(birthYear, birthMonth, birthDay);
			updateBirthday(date);
		}
	};

	private void openMarket()
	{
		try
		{
			// 通过market地址启动
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e)
		{
			// Starting the market fails with an exception when no app handles the link; the
			// failure only shows a toast.
			this.showToast(R.string.user_info_market_start_fail);
			e.printStackTrace();
		}
	}

	private void startUpdate()
	{
		ActivityMessenger messenger = ActivityMessenger.getInstance();
		// Any check in progress is cancelled first, and the version check reports back with
		// messages 1004, 1005 and 1006.
		ActivityMessenger.setManualCheck(true);
		if (ActivityMessenger.isManualCheck())
		{
			messenger.cancel();
			messenger.checkVersion(this, handler, 1004, 1005, 1006);
		}
	}

	private void moveActionButton(int offsetY)
	{
		// Keeps the button inside its parent. Example: parent height 1000, button height 100 and a
		// target y of 950 give 900; a negative target gives 0.
		int parentHeight = ((View) actionButton.getParent()).getHeight();
		int actionHeight = actionButton.getHeight();
		int y = (int) actionButton.getY() + offsetY;
		if (y < 0)
		{
			y = 0;
		} else if (y + actionHeight > parentHeight)
		{
			y = parentHeight - actionHeight;
		}
		actionButton.setY(y);
	}

	/**
	 * Click handler for the layout's views, dispatched on the view id.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.title_left_text:
		case R.id.layout_teacher_unit_filter:
		{
			// The title back text and the filter overlay both go through onBackPressed, which
			// closes the panel and discards working edits.
			onBackPressed();
		}
		break;
		case R.id.main_student_filter_title_text:
		{
			ViewUtils.setVisible(this, R.id.layout_teacher_unit_filter, true);
		}
		break;
		case R.id.btm_task_text:
			selectBottomTab(0, false);
			break;
		case R.id.btm_discovery_text:
			selectBottomTab(1, false);
			break;
		case R.id.btm_correcting_text:
			selectBottomTab(2, false);
			break;
		case R.id.btm_arrangement_text:
			selectBottomTab(3, false);
			break;
		case R.id.btm_statistics_text:
			selectBottomTab(4, false);
			break;
		case R.id.btm_my_text:
			selectBottomTab(5, false);
			break;
		case R.id.hint_page_confirm_btn:
		{
			saveHintPage(CameraKeys.getCameraKey());
			ViewUtils.setVisible(this, R.id.layout_hint_page, false);
		}
			break;
		case R.id.main_arrangement_tbcj:
			selectArrangementTab(0);
			break;
		case R.id.main_arrangement_kszj:
			selectArrangementTab(1);
			break;
		case R.id.main_arrangement_gjzj:
			selectArrangementTab(2);
			break;
		case R.id.main_arrangement_tzzy:
			selectArrangementTab(3);
			break;
		case R.id.main_arrangement_info_layout:
			ViewUtils.setVisible(this, R.id.layout_teacher_unit_filter, true);
			break;
		case R.id.main_arrangement_action:
			submitArrangement();
			break;
		case R.id.main_correcting_title_class:
		case R.id.main_correcting_class_layout:
			toggleClassLayout();
			break;
		case R.id.main_correcting_title_status:
		case R.id.main_correcting_status_layout:
			toggleCorrectingStatusLayout();
			break;
		case R.id.discovery_trainning_action:
		{
			if (studentFilter != null)
			{
				StudentTrainningActivity.start(this, 22,
						TextFormatUtils.toStudentFilterJson(studentFilter));
			}
		}
			break;
		case R.id.main_task_title_nuw_number:
		case R.id.main_task_title_new:
			// Tapping the new-task badge closes any open picker, then reloads page 1.
			if (ViewUtils.isVisible(this, R.id.main_home_subject_layout))
			{
				toggleSubjectLayout();
			}
			if (ViewUtils.isVisible(this, R.id.main_home_status_layout))
			{
				toggleStatusLayout();
			}
			loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
			break;
		case R.id.main_task_title_subject:
		case R.id.main_home_subject_layout:
			toggleSubjectLayout();
			break;
		case R.id.main_task_title_status:
		case R.id.main_home_status_layout:
			toggleStatusLayout();
			break;
		case R.id.teacher_wrong_question:
		{
			if (isNotStudent())
			{
				TeacherWrongPaperActivity.start(this, 23, -1, "");
			} else
			{
				StudentWrongPaperActivity.start(this, 0,
						TextFormatUtils.findStudentFilterName(studentFilter, "period"),
						TextFormatUtils.findStudentFilterName(studentFilter, "subject"));
			}
		}
			break;
		case R.id.stusent_statistics:
			// The statistics page URL has the session appended directly to its end.
			WebActivity.start(this, getString(R.string.student_statistics_title), ApiRequests.URL_STATISTICS_VIEW + getSession());
			break;
		case R.id.user_info_image_ext:
		case R.id.user_info_avatar:
			startActivityForResult(new Intent(this, me.nereo.multi_image_selector.MultiImageSelectorActivity.class).putExtra("select_count_mode", 0), 2);
			break;
		case R.id.user_info_male_layout:
		{
			String gender = ViewUtils.getText2(this, R.id.user_info_male_text);
			showGenderDialog(gender);
		}
		break;
		case R.id.user_info_birthday_layout:
			showBirthdayPicker();
			break;
		case R.id.user_info_rating_layout:
			openMarket();
			break;
		case R.id.user_info_smart_pen_layout:
			if (FlagChecker.isEnabled())
			{
				SmartPenUtil.launchSmartPenActivity(this);
			}else{
				SelectBLEDeviceActivity.start(this, 24);
			}
			break;
		case R.id.user_info_version_layout:
			startUpdate();
			break;
		case R.id.user_info_clear_layout:
			showClearCacheDialog();
			break;
		case R.id.user_info_signout_layout:
			showLogoutDialog();
			break;
		case R.id.teacher_unit_filter_confirm:
		{
			// On the arrangement page, confirm commits the working filter for the current slot,
			// saves it and reloads its units. It also empties the other two slots' lists so they
			// reload from their saved filters when next opened. On discovery, or on statistics for
			// students, it commits the student draft and reloads with save on.
			if (!tabTexts[3].isEnabled())
			{
				switch (getArrangementSlot())
				{
				case 1:
				{
					if (classFilter != null)
					{
						// A working copy is null until the panel has been filled for that slot,
						// and until then confirm commits nothing.
						arrangementFilter = AppUtils.convertBean(classFilter, JsonTeacherFilter.class);
						String json = TextFormatUtils.toFilterJson(arrangementFilter);
						saveTeacherFilter(new Gson().toJson(arrangementFilter), 1);
						updateArrangementInfo(json);
						loadTeacherFilterUnits(json);
						if (!checkItems.isEmpty())
						{
							checkItems.clear();
						}
						if (!extItems.isEmpty())
						{
							extItems.clear();
						}
					}
				}
					break;
				case 2:
				{
					if (statusFilter != null)
					{
						checkFilter = AppUtils.convertBean(statusFilter, JsonTeacherFilter.class);
						String json = TextFormatUtils.toFilterJson(checkFilter);
						saveTeacherFilter(new Gson().toJson(checkFilter), 2);
						updateArrangementInfo(json);
						loadCheckFilterUnits(json);
						if (!arrangementItems.isEmpty())
						{
							arrangementItems.clear();
						}
						if (!extItems.isEmpty())
						{
							extItems.clear();
						}
					}
				}
					break;
				case 3:
				{
					if (correctingFilter != null)
					{
						extFilter = AppUtils.convertBean(correctingFilter, JsonTeacherFilter.class);
						String json = TextFormatUtils.toFilterJson(extFilter);
						saveTeacherFilter(new Gson().toJson(extFilter), 3);
						updateArrangementInfo(json);
						loadExtFilterUnits(json);
						if (!arrangementItems.isEmpty())
						{
							arrangementItems.clear();
						}
						if (!checkItems.isEmpty())
						{
							checkItems.clear();
						}
					}
				}
					break;
				}
			} else if (!tabTexts[1].isEnabled())
			{
				if (studentFilterDraft != null)
				{
					studentFilter = AppUtils.convertBean(studentFilterDraft, JsonStudentFilter.class);
					String json = TextFormatUtils.toStudentFilterJson(studentFilter);
					saveStudentFilter(new Gson().toJson(studentFilter));
					loadStudentFilter(json, true);
				}
			} else if (!tabTexts[4].isEnabled() && !isNotStudent())
			{
				if (studentFilterDraft != null)
				{
					studentFilter = AppUtils.convertBean(studentFilterDraft, JsonStudentFilter.class);
					String json = TextFormatUtils.toStudentFilterJson(studentFilter);
					saveStudentFilter(new Gson().toJson(studentFilter));
					loadStudentFilter(json, true);
				}
			}
		}
			// The panel closes in every case, whether or not anything was committed.
			ViewUtils.setVisible(this, R.id.layout_teacher_unit_filter, false);
			break;
		}
	}

	private void toggleSubjectLayout()
	{
		// The title's selected state tracks whether its picker is open. Opening one picker closes
		// the other and hides the separator line; closing shows the line again.
		if (ViewUtils.isSelected2(this, R.id.main_task_title_subject))
		{
			ViewUtils.setVisible(this, R.id.main_home_subject_layout, false);
			ViewUtils.setSelected3(this, R.id.main_task_title_subject,
					false);
			ViewUtils.setVisible(this, R.id.main_task_title_sepline, true);
		} else
		{
			ViewUtils.setVisible(this, R.id.main_home_subject_layout, true);
			ViewUtils.setSelected3(this, R.id.main_task_title_subject,
					true);
			ViewUtils.setVisible(this, R.id.main_home_status_layout, false);
			ViewUtils.setSelected3(this, R.id.main_task_title_status,
					false);
			ViewUtils.setVisibility2(this, R.id.main_task_title_sepline, View.INVISIBLE);
		}
	}

	private void toggleStatusLayout()
	{
		if (ViewUtils.isSelected2(this, R.id.main_task_title_status))
		{
			ViewUtils.setVisible(this, R.id.main_home_status_layout, false);
			ViewUtils.setSelected3(this, R.id.main_task_title_status,
					false);
			ViewUtils.setVisible(this, R.id.main_task_title_sepline, true);

		} else
		{
			ViewUtils.setVisible(this, R.id.main_home_status_layout, true);
			ViewUtils.setSelected3(this, R.id.main_task_title_status,
					true);
			ViewUtils.setVisible(this, R.id.main_home_subject_layout, false);
			ViewUtils.setSelected3(this, R.id.main_task_title_subject,
					false);
			ViewUtils.setVisibility2(this, R.id.main_task_title_sepline, View.INVISIBLE);
		}
	}

	private void toggleClassLayout()
	{
		// Same open and close rule for the correcting page's class and status pickers, without a
		// separator.
		if (ViewUtils.isSelected2(this, R.id.main_correcting_title_class))
		{
			ViewUtils.setVisible(this, R.id.main_correcting_class_layout, false);
			ViewUtils.setSelected3(this, R.id.main_correcting_title_class,
					false);
		} else
		{
			ViewUtils.setVisible(this, R.id.main_correcting_class_layout, true);
			ViewUtils.setSelected3(this, R.id.main_correcting_title_class,
					true);
			ViewUtils.setVisible(this, R.id.main_correcting_status_layout, false);
			ViewUtils.setSelected3(this, R.id.main_correcting_title_status,
					false);
		}
	}

	private void toggleCorrectingStatusLayout()
	{
		if (ViewUtils.isSelected2(this, R.id.main_correcting_title_status))
		{
			ViewUtils.setVisible(this, R.id.main_correcting_status_layout, false);
			ViewUtils.setSelected3(this, R.id.main_correcting_title_status, false);

		} else
		{
			ViewUtils.setVisible(this, R.id.main_correcting_status_layout, true);
			ViewUtils.setSelected3(this, R.id.main_correcting_title_status, true);
			ViewUtils.setVisible(this, R.id.main_correcting_class_layout, false);
			ViewUtils.setSelected3(this, R.id.main_correcting_title_class, false);
		}
	}

	private ItemClickListener taskItemListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			// Adapter-level task tap: status 6 opens the self-correction screen with request 7,
			// and any other status opens the submit screen with the task as JSON and request 3.
			BeanTask.Tasks item = AppUtils.getItem(tasks, position, BeanTask.Tasks.class);
			if (item != null)
			{
				if (item.getStatus() == 6)
				{
					CorrectHSActivity.startSingle(MainActivity.this, 7, item.getId());
				} else
				{
					SubmitActivity.start4(MainActivity.this, 3, new Gson().toJson(item));
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			switch (parent.getId())
			{
			case R.id.task_listview:
			{
				BeanTask.Tasks item = AppUtils.getItem(tasks, position);
				if (item != null)
				{
					// A task that is being handled only shows a notice, which replaces any notice
					// still open. Confirming the notice reloads the task list.
					if (item.getIs_handing())
					{
						if (taskDialog != null && taskDialog.isShowing())
						{
							taskDialog.dismiss();
						}
						String hint = getString(R.string.main_task_in_handling);
						taskDialog = AppUtils.createConfirmDialog(MainActivity.this, R.string.hint,
								new SpannableStringBuilder(hint), true, dialogCallback);
						taskDialog.show();
					} else
					{
						// # 作业状态 - 1待做 2批改中 3批改完毕 4过期 5课后补做 6学生自己订正
						int status = item.getStatus();
						int ptidx = item.getPtidx();
						// Paper type 5 tasks pick a screen by status, and statuses outside 1 to 5
						// do nothing. Other tasks open the question screen with request 4 and a
						// requirement listing the task's files.
						if (5 == ptidx)
						{
							switch (status)
							{
							case 1:
							case 5:
								StudentAdditionalReviewActivity.start(MainActivity.this,
										6, item.getId(), item.getName(), true, "");
								break;
							case 2:
							case 3:
								StudentAdditionalEditActivity.launch(MainActivity.this, 0, item.getId(),
										item.getName(), false, "");
								break;
							case 4:
								StudentAdditionalReviewActivity.start(MainActivity.this,
										6, item.getId(), item.getName(), false,
										"");
								break;
							}
						} else
						{
							BeanExpandTask.Requirement requirement = new BeanExpandTask.Requirement();
							requirement.setFiles(getTaskFiles(item));
							String paperJson = new Gson().toJson(requirement);
							QuestionActivity.start(MainActivity.this, 4,
									item.getId(), item.getPaper_id(), -1, paperJson);
						}
					}
				}
			}
				break;
			case R.id.main_home_subject_gridview:
			{
				BeanSubject.Subject item = AppUtils.getItem(subjects, position);
				if (item != null)
				{
					Object subjectId = ViewUtils.getTag2(MainActivity.this, R.id.main_task_title_subject,
							R.id.tag_subject_id);
					// Picking the subject already chosen only closes the picker. Picking a new one
					// updates the title and tag, empties the list and loads page 1 for that
					// subject.
					if (subjectId != null && ((Integer) subjectId).intValue() == item.getId())
					{
						toggleSubjectLayout();
					} else
					{
						ViewUtils.setText2(MainActivity.this, R.id.main_task_title_subject,
								item.getName());
						ViewUtils.setTag2(MainActivity.this, R.id.main_task_title_subject,
								R.id.tag_subject_id, item.getId());
						toggleSubjectLayout();
						if (taskAdapter != null && tasks != null && !tasks.isEmpty())
						{
							tasks.clear();
							taskAdapter.notifyDataSetChanged();
						}
						ViewUtils.setVisible(MainActivity.this, R.id.task_empty_view, false);
						loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
					}
				}
			}
				break;
			case R.id.main_home_status_gridview:
			{
				SubjectItem item = AppUtils.getItem(statusItems, position);
				if (item != null)
				{
					Object statusId = ViewUtils.getTag2(MainActivity.this, R.id.main_task_title_status, R.id.tag_status_id);
					// Same rule for statuses, compared by code string.
					if (statusId != null && ((String) statusId).equals(item.getCode()))
					{
						toggleStatusLayout();
					} else
					{
						ViewUtils.setText2(MainActivity.this, R.id.main_task_title_status, item.getName());
						ViewUtils.setTag2(MainActivity.this, R.id.main_task_title_status, R.id.tag_status_id, item.getCode());
						toggleStatusLayout();
						if (taskAdapter != null && tasks != null && !tasks.isEmpty())
						{
							tasks.clear();
							taskAdapter.notifyDataSetChanged();
						}
						ViewUtils.setVisible(MainActivity.this, R.id.task_empty_view, false);
						loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
					}
				}
			}
				break;
			case R.id.main_arrangement_listview:
				// All three arrangement lists go through handleArrangementItemClick, which works
				// on the current slot rather than on the list that was clicked.
				handleArrangementItemClick(position);
				break;
			case R.id.main_arrangement_check_listview:
				handleArrangementItemClick(position);
				break;
			case R.id.main_arrangement_ext_listview:
				handleArrangementItemClick(position);
				break;
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		// Back is handled in this order: the hint page swallows it, the filter panel closes unless
		// progress is shown, an open picker closes, and only then does the double-press exit
		// apply.
		if (ViewUtils.isVisible(this, R.id.layout_hint_page))
		{
			return;
		}
		if (ViewUtils.isVisible(this, R.id.layout_teacher_unit_filter))
		{
			if (ViewUtils.isVisible(this, R.id.layout_progress))
			{
				return;
			}
			ViewUtils.setVisible(this, R.id.layout_teacher_unit_filter, false);
			// Closing without confirm rebuilds the panel from the committed filter, which discards
			// the working edits.
			if (!tabTexts[3].isEnabled())
			{
				switch (getArrangementSlot())
				{
				case 1:
					applyTeacherFilter(arrangementFilter, new Gson().toJson(arrangementFilter), 1);
					break;
				case 2:
					applyTeacherFilter(checkFilter, new Gson().toJson(checkFilter), 2);
					break;
				case 3:
					applyTeacherFilter(extFilter, new Gson().toJson(extFilter), 3);
					break;
				}
			} else if (!tabTexts[1].isEnabled())
			{
				applyStudentFilter(studentFilter, new Gson().toJson(studentFilter));
			}
			return;
		}
		if (ViewUtils.isVisible(this, R.id.main_home_subject_layout))
		{
			toggleSubjectLayout();
			return;
		}
		if (ViewUtils.isVisible(this, R.id.main_home_status_layout))
		{
			toggleStatusLayout();
			return;
		}
		// Example: a press at 0 ms shows the hint; another press before 2500 ms closes the screen,
		// while one after that shows the hint again.
		if (!exitPending)
		{
			exitPending = true;
			showToast(R.string.exit_app_hint);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					exitPending = false;
				}
			}, 2500);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes: 1 returns a text result, 2 is the image picker, 3, 4, 6 and 7 are task
		// screens, 5 is the crop, 18 to 21 and 23 are teacher flows, 22 is training and 24 is the
		// pen device picker.
		switch (requestCode)
		{
		case 1:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				String value = data.getStringExtra("result");
				if (AppUtils.hasText(value))
				{
					if (AppUtils.isHttpUrl(value))
					{
						WebActivity.start(this, "", value);
					} else
					{
						handleResultUrl(value);
					}
				}
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// Only the first picked path is used. If that file exists, it is posted as a Uri
				// in message 1002, which starts the crop.
				selectedPaths = data.getStringArrayListExtra("select_result");
				if (selectedPaths != null && !selectedPaths.isEmpty())
				{
					String path = selectedPaths.get(0);
					if (!TextUtils.isEmpty(path))
					{
						File file = new File(path);
						if (file != null && file.exists() && file.isFile())
						{
							Uri uri = Uri.fromFile(file);
							if (uri != null)
							{
								Message msg = handler.obtainMessage(1002, uri);
								handler.sendMessage(msg);
							}
						}
					}
				}
				StringBuilder sb = new StringBuilder();
				for (String path : selectedPaths)
				{
					sb.append(path).append("\n");
				}
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				reloadTasks();
			}
			break;
		case 4:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// A network data error flag reloads page 1; otherwise the list reloads and a
				// performance record is logged and reported.
				if (data.getBooleanExtra("KEY_STR_NET_DATA_ERR", false))
				{
					loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
				} else
				{
					reloadTasks();
					PerfLog.record();
					PerfLog.report(this);
				}
			}
			break;
		case 5:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// The crop wrote to the fixed file set in cropAvatar, so that file is read instead
				// of the returned data.
				File file = new File(StorageUtils.IMAGE_DIR, "avatar_small.jpg");
				if (file != null && file.exists() && file.isFile())
				{
					uploadAvatar(file);
				}
			}
			break;
		case 6:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				if (data.getBooleanExtra("KEY_STR_NET_DATA_ERR", false))
				{
					loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
				} else
				{
					reloadTasks();
				}
			}
			break;
		case 7:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				loadTasks(getSelectedSubjectIds(), 1, 0, getSelectedStatus());
			}
			break;
		case 18:
		case 19:
		case 20:
		case 21:
			if (resultCode == Activity.RESULT_OK)
			{
				// A finished teacher flow returns to the correcting page and reloads the classes
				// into an emptied list.
				selectBottomTab(2, false);
				if (classAdapter != null && teacherClasses != null && !teacherClasses.isEmpty())
				{
					teacherClasses.clear();
					classAdapter.notifyDataSetChanged();
				}
				loadTeacherClasses();
			}
			break;
		case 22:
		{
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// Training can return a new filter, which is stored, shown and used for the panel.
				// It can also return a submit flag, which refreshes the stats from the current
				// filter.
				String filterJson = data.getStringExtra("KEY_TRAINING_FILTER");
				if (!TextUtils.isEmpty(filterJson))
				{
					studentFilter = JsonStudentFilter.parse(filterJson);
					saveStudentFilter(new Gson().toJson(studentFilter));
					showStudentStats(studentFilter);
					applyStudentFilter(studentFilter, new Gson().toJson(studentFilter));
				}
				if (data.getBooleanExtra("KEY_TRAINING_SUBMIT", false))
				{
					loadStudentFilterOnly(TextFormatUtils.toStudentFilterJson(studentFilter));
				}
			}
		}
			break;
		case 23:
			if (resultCode == Activity.RESULT_OK)
			{
				selectBottomTab(2, false);
				if (classAdapter != null && teacherClasses != null && !teacherClasses.isEmpty())
				{
					teacherClasses.clear();
					classAdapter.notifyDataSetChanged();
				}
				loadTeacherClasses();
			}
			break;
		case 24:
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// A picked device with both an address and a name is connected through the helper;
				// otherwise the status row shows disconnected.
				String device = data.getStringExtra("android.bluetooth.device.extra.DEVICE");
				String deviceName = data.getStringExtra("android.bluetooth.device.extra.NAME");
				if (!TextUtils.isEmpty(device) && !TextUtils.isEmpty(deviceName))
				{
					try
					{
						getHelper().connect(device, deviceName);
					} catch (Exception e)
					{
						Log.i("", "connect-----" + e.toString());
					}

				} else
				{
					ViewUtils.setTextRes(MainActivity.this, R.id.user_info_smart_pen_status,
							R.string.user_info_smart_pen_disconnect);
					penConnected = false;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Home list pulls. onRefresh calls refreshFinish(SUCCEED) at once, empties the list, and reloads
	 * subjects then page 1. onLoadMore loads the next page while page_index < total_pages (for
	 * example, page 2 of 3 loads 3). Otherwise it calls loadmoreFinish(2) and re-checks the
	 * new-task count.
	 */
	private class HomeRefreshListener implements PullToRefreshLayout.OnRefreshListener
	{
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
		{
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
			if (taskAdapter != null && tasks != null && !tasks.isEmpty())
			{
				tasks.clear();
				taskAdapter.notifyDataSetChanged();
			}
			loadSubjects(true);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
		{
			if (paging != null && paging.getPage_index() < paging.getTotal_pages())
			{
				loadTasks(getSelectedSubjectIds(), paging.getPage_index() + 1, getFirstTaskId(), getSelectedStatus());
			} else
			{
				pullToRefreshLayout.loadmoreFinish(2);
				// 检查是否有新数据
				loadNewCount(getSelectedSubjectIds(), getFirstTaskId(), getSelectedStatus());
			}
		}
	}

	/**
	 * Correcting list pulls. onRefresh reloads the class list. onLoadMore only calls
	 * loadmoreFinish(SUCCEED), since classes are not paged.
	 */
	private class CorrectingRefreshListener implements PullToRefreshLayout.OnRefreshListener
	{
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
		{
			// Refresh is reported as done before the class load starts; the list is then emptied
			// and the empty view hidden until the new result decides it.
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
			if (classAdapter != null && teacherClasses != null && !teacherClasses.isEmpty())
			{
				teacherClasses.clear();
				classAdapter.notifyDataSetChanged();
			}
			ViewUtils.setVisible(MainActivity.this, R.id.correcting_empty_view, false);
			loadTeacherClasses();
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
		{
			pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
		}
	}

	/**
	 * The single notice dialog for tasks being handled; a new notice dismisses the old one first.
	 */
	private AlertDialog taskDialog = null;
	private AppUtils.OnConfirmListener dialogCallback = new AppUtils.OnConfirmListener()
	{
		@Override
		public void onConfirm(boolean confirm)
		{
			if (confirm)
			{
				reloadTasks();
			}
		}
	};

	private ItemClickListener arrangementItemListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			// Keyed by the raw tab index rather than the slot, unlike handleArrangementItemClick,
			// so tabs 1 and 2 share a case by listing both. Tab 0 opens the resource paper screen
			// with request 18. Tabs 1 and 2 flip the unit's selection and, for accepted types,
			// pass the change through SelectionHelper. Tab 3 opens the publish screen with request
			// 21.
			switch (getSelectedArrangementTab())
			{
			case 0:
			{
				UnitItem item = AppUtils.getItem(arrangementItems, position);
				if (item != null)
				{
					List<Integer> idList = new ArrayList<>();
					idList.add(item.getId());
					// The filter JSON is built without unit ids; the unit id is passed as its own
					// argument.
					String json = TextFormatUtils.toFilterJsonWithUnits(arrangementFilter, null);
					List<JsonTeacherFilter.Items> scopeItems = FilterLayoutHelper.getScopeItems(arrangementFilter);
					String scopeJson = "";
					if (scopeItems != null && !scopeItems.isEmpty())
					{
						scopeJson = new Gson().toJson(scopeItems);
					}
					TeacherResourcePaperActivity.start(MainActivity.this, 18,
							item.getName(), item.getId(), new Gson().toJson(arrangementFilter),
							json, scopeJson);
				}
			}
				break;
			case 1:
			case 2:
			{
				UnitItem item = AppUtils.getItem(checkItems, position);
				if (item != null)
				{
					boolean isChecked = !item.getSelected();
					item.setSelected(isChecked);
					if (checkAdapter.isValidType(item.getType()))
					{
						SelectionHelper.updateUnitSelection(checkItems, item.getId(), isChecked);
					}
					checkAdapter.notifyDataSetChanged();
				}
			}
				break;
			case 3:
			{
				UnitItem item = AppUtils.getItem(extItems, position);
				if (item != null)
				{
					List<Integer> idList = new ArrayList<>();
					idList.add(item.getId());
					String json = TextFormatUtils.toFilterJsonWithUnits(extFilter, null);
					List<JsonTeacherFilter.Items> scopeItems = FilterLayoutHelper.getScopeItems(extFilter);
					String scopeJson = "";
					if (scopeItems != null && !scopeItems.isEmpty())
					{
						scopeJson = new Gson().toJson(scopeItems);
					}
					TeacherPublishActivity.startWithTitle(MainActivity.this, 21,
							item.getName(), item.getId(), json, scopeJson);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private TeacherClassesAdapter.OnItemClickListener teacherClassListener = new TeacherClassesAdapter.OnItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			// The tapped view's id picks the action: detail opens the class's wrong-paper screen,
			// the first or second task row or button handles that task, and the all-tasks row
			// lists every task. A button sets submit and a row does not; for example, tapping
			// teacher_class_task_btn2 on a class with two tasks handles the task at index 1 with
			// submit true.
			BeanTeacherClasses.TeacherClass item = AppUtils.getItem(teacherClasses, position,
					BeanTeacherClasses.TeacherClass.class);
			if (item != null)
			{
				switch (view.getId())
				{
				case R.id.teacher_class_detail:
					TeacherWrongPaperActivity.start(MainActivity.this, 23,
							item.getClass_id(), item.getClass_name());
					break;
				case R.id.teacher_class_task_layout1:
				case R.id.teacher_class_task_btn1:
					if (item.getTeacherTask() != null && item.getTeacherTask().size() >= 1)
					{
						BeanTeacherTask task = item.getTeacherTask().get(0);
						if (task != null)
						{
							boolean submit = view.getId() == R.id.teacher_class_task_btn1;
							handleTeacherTaskClick(task, item.getClass_name(), item.getClass_id(),
									submit);
						}
					}
					break;
				case R.id.teacher_class_task_layout2:
				case R.id.teacher_class_task_btn2:
					if (item.getTeacherTask() != null && item.getTeacherTask().size() >= 2)
					{
						BeanTeacherTask task = item.getTeacherTask().get(1);
						if (task != null)
						{
							boolean submit = view.getId() == R.id.teacher_class_task_btn2;
							handleTeacherTaskClick(task, item.getClass_name(), item.getClass_id(),
									submit);
						}
					}
					break;
				case R.id.teacher_class_task_all_layout:
					TeacherClassTask.start(MainActivity.this, 15,
							item.getClass_id(), item.getClass_name());
					break;
				}
			}
		}
	};

	private View.OnClickListener filterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Each option carries its group type (1 to 3 for the teacher slots, 11 for students)
			// and its group key. The clicked option, matched by name, becomes the only selected
			// one in that working group. The narrowed filter is then fetched with save off, so
			// only the panel redraws.
			int groupType = (Integer) view.getTag(R.id.tag_quick_filter);
			String groupKey = (String) view.getTag(R.id.tag_unit_key_str);
			String groupText = ((TextView) view).getText().toString();
			switch (groupType)
			{
			case 1:
				if (classFilter != null && classFilter.getGroup() != null
						&& !classFilter.getGroup().isEmpty())
				{
					for (JsonTeacherFilter.Group item : classFilter.getGroup())
					{
						if (groupKey.equals(item.getKey_str()))
						{
							if (item.getItems() != null && !item.getItems().isEmpty())
							{
								for (JsonTeacherFilter.Items child : item.getItems())
								{
									child.setSelected(groupText.equals(child.getName()));
								}
							}
							break;
						}
					}
				}
				String classProperties = TextFormatUtils.toScopeFilterJson(classFilter);
				loadTeacherFilter(classProperties, false);
				break;
			case 2:
				if (statusFilter != null && statusFilter.getGroup() != null
						&& !statusFilter.getGroup().isEmpty())
				{
					for (JsonTeacherFilter.Group item : statusFilter.getGroup())
					{
						if (groupKey.equals(item.getKey_str()))
						{
							if (item.getItems() != null && !item.getItems().isEmpty())
							{
								for (JsonTeacherFilter.Items child : item.getItems())
								{
									child.setSelected(groupText.equals(child.getName()));
								}
							}
							break;
						}
					}
				}
				String statusProperties = TextFormatUtils.toScopeFilterJson(statusFilter);
				loadCheckFilter(statusProperties, false);
				break;
			case 3:
				if (correctingFilter != null && correctingFilter.getGroup() != null
						&& !correctingFilter.getGroup().isEmpty())
				{
					for (JsonTeacherFilter.Group item : correctingFilter.getGroup())
					{
						if (groupKey.equals(item.getKey_str()))
						{
							if (item.getItems() != null && !item.getItems().isEmpty())
							{
								for (JsonTeacherFilter.Items child : item.getItems())
								{
									child.setSelected(groupText.equals(child.getName()));
								}
							}
							break;
						}
					}
				}
				String correctingProperties = TextFormatUtils.toScopeFilterJson(correctingFilter);
				loadExtFilter(correctingProperties, false);
				break;
			case 11:
				if (studentFilterDraft != null && studentFilterDraft.getStudentInfo() != null
						&& studentFilterDraft.getStudentInfo().getFilters() != null
						&& !studentFilterDraft.getStudentInfo().getFilters().isEmpty())
				{
					for (JsonTeacherFilter.Group item : studentFilterDraft.getStudentInfo().getFilters())
					{
						if (groupKey.equals(item.getKey_str()))
						{
							if (item.getItems() != null && !item.getItems().isEmpty())
							{
								for (JsonTeacherFilter.Items child : item.getItems())
								{
									child.setSelected(groupText.equals(child.getName()));
								}
							}
							break;
						}
					}
				}
				String studentProperties = TextFormatUtils.toStudentFilterJson(studentFilterDraft);
				loadStudentFilter(studentProperties, false);
				break;
			}
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// A release within 2 px of the press is a tap, posted as message 1011 after any
			// pending one is removed, so it submits once. A larger travel is a drag that ends with
			// one last move. Example: press at y 500 and release at 501 submits.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				startY = event.getRawY();
				lastY = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				LogUtil.logError("", "mStartY=" + startY + "  y=" + event.getRawY());
				if (Math.abs(event.getRawY() - startY) > 2)
				{
					moveActionButton((int) (event.getRawY() - lastY));
					lastY = event.getRawY();
				} else
				{
					handler.removeMessages(1011);
					handler.sendEmptyMessage(1011);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				moveActionButton((int) (event.getRawY() - lastY));
				lastY = event.getRawY();
				break;
			}
			return true;
		}
	};

	/**
	 * Whether the pen was last seen as connected, kept by the path without FlagChecker.
	 */
	boolean penConnected = false;

	private static IntentFilter createGattFilter()
	{
		// Actions for the path without FlagChecker, registered in onResume and removed in onPause.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// On connect, the status row shows the stored pen address; on disconnect, it shows the
			// disconnected text.
			if ("ACTION_GATT_CONNECTED".equals(action))
			{
				penConnected = true;
				PrefsHelper.getString(MainActivity.this, "SMART_PEN_CONNECTED_NAME");
				String mac = PrefsHelper.getString(MainActivity.this, "SMART_PEN_CONNECTED_MAC");
				ViewUtils.setText2(MainActivity.this, R.id.user_info_smart_pen_status, mac);
			} else if ("ACTION_GATT_DISCONNECTED".equals(action))
			{
				Log.i(tag, "BroadcastReceiver ACTION_GATT_DISCONNECTED");
				ViewUtils.setTextRes(MainActivity.this, R.id.user_info_smart_pen_status,
						R.string.user_info_smart_pen_disconnect);
				penConnected = false;
			}
		}
	};

	private BroadcastReceiver penStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts for the FlagChecker path. A query answer carries state and address, and
			// connect and disconnect events update the same status row. An empty address leaves
			// the row unchanged.
			if (SmartPenUtil.isSmartPenQueryCallbackAction(action))
			{
				if (intent.getBooleanExtra("state", false))
				{
					String address = intent.getStringExtra("address");
					if (!TextUtils.isEmpty(address))
					{
						ViewUtils.setText2(MainActivity.this, R.id.user_info_smart_pen_status, address);
					}
				} else
				{
					ViewUtils.setTextRes(MainActivity.this, R.id.user_info_smart_pen_status,
							R.string.user_info_smart_pen_disconnect);
				}
			} else if (SmartPenUtil.isGattConnectedAction(action))
			{
				String address = intent.getStringExtra("bleDeviceAddress");
				if (!TextUtils.isEmpty(address))
				{
					ViewUtils.setText2(MainActivity.this, R.id.user_info_smart_pen_status, address);
				}
			} else if (SmartPenUtil.isGattDisconnectedAction(action))
			{
				ViewUtils.setTextRes(MainActivity.this, R.id.user_info_smart_pen_status,
						R.string.user_info_smart_pen_disconnect);
			}
		}
	};

	private IntentFilter createFinishCorrectFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROADCAST_ACTION_FINISH_CORRECT");
		return filter;
	}

	private final BroadcastReceiver finishCorrectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Finds the position of the finished correction's class in the held list by class id.
			// Example: classes with ids 7 and 9 and class id 9 give position 1. With no match the
			// position equals the size, and nothing is refreshed.
			if ("BROADCAST_ACTION_FINISH_CORRECT".equals(action))
			{
				int tempTaskId = intent.getIntExtra("KEY_TASK_ID", -1);
				int tempClassId = intent.getIntExtra("KEY_CLASS_ID", -1);
				// A missing id, read as -1, or no loaded classes ends the handling.
				if (tempTaskId == -1 || tempClassId == -1
						|| teacherClasses == null || teacherClasses.isEmpty())
				{
					return;
				}
				int position = 0;
				for (BeanTeacherClasses.TeacherClass temp : teacherClasses)
				{
					if (temp.getClass_id() == tempClassId)
					{
						if (temp.getTeacherTask() != null && !temp.getTeacherTask().isEmpty())
						{
							for (BeanTeacherTask task : temp.getTeacherTask())
							{
								if (task.getAidx() == tempTaskId)
								{
									break;
								}
							}
						}
						break;
					}
					position ++;
				}
				if (position < teacherClasses.size())
				{
					refreshTeacherTaskStatus(tempTaskId, tempClassId, position);
				}
			}
		}
	};

	private BeanTeacherTask findTeacherTask(List<BeanTeacherClasses.TeacherClass> classes,
			int tempTaskId, int tempClassId)
	{
		// Returns the task with the given id inside the first class with the given id, or null.
		// The search stops at that class even if another class shares the id.
		for (BeanTeacherClasses.TeacherClass temp : classes)
		{
			if (temp.getClass_id() == tempClassId)
			{
				if (temp.getTeacherTask() != null && !temp.getTeacherTask().isEmpty())
				{
					for (BeanTeacherTask task : temp.getTeacherTask())
					{
						if (task.getAidx() == tempTaskId)
						{
							return task;
						}
					}
				}
				break;
			}
		}
		return null;
	}


	private void refreshTeacherTaskStatus(final int tempTaskId, final int tempClassId, final int position)
	{
		// Refetches all classes. When the task's status in the response differs from the held one,
		// the status and its name are copied into the held task and its row is refreshed.
		RequestParams params = ApiRequests.buildSessionOnlyParams(getSession());
		httpClient.post(ApiRequests.URL_GET_TEACHER_CLASSES, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable error, String content)
			{
				setProgressVisible(false);
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);
				BeanTeacherClasses bean = BeanTeacherClasses.parseBeanTeacherClasses(response);
				if (AssignmentJsonUtil.checkResponse(MainActivity.this, bean))
				{
					if (bean.getRet_map() != null && !bean.getRet_map().isEmpty())
					{
						BeanTeacherTask temp = findTeacherTask(bean.getRet_map(), tempTaskId, tempClassId);
						if (temp != null)
						{
							BeanTeacherTask task = findTeacherTask(teacherClasses, tempTaskId, tempClassId);
							if (task != null)
							{
								if(task.getStatus() != temp.getStatus()){
									task.setStatus(temp.getStatus());
									task.setStatus_name(temp.getStatus_name());
									refreshCorrectingItem(position);
								}
							}
						}
					}
				}
			}
		});
	}

	private void refreshCorrectingItem(int position)
	{
		// Converts the adapter position to a child index by subtracting the first visible
		// position; for example, first visible 3 and position 5 give child 2. Rows above the
		// screen are skipped.
		int offset = correctingListView.getFirstVisiblePosition();
		if (position - offset >= 0)
		{
			View view = correctingListView.getChildAt(position - offset);
			classAdapter.onItemClick(view, position);
		}
	}

	public static void start3(BaseActivity from, int requestCode, int code, String data,
			boolean sessionMode)
	{
		// These extras are read back in initOthers: the version code and data for checkAppVersion,
		// and the session mode flag.
		Intent intent = new Intent(from, MainActivity.class);
		intent.putExtra("KEY_STR_CODE", code);
		intent.putExtra("KEY_STR_DATA", data);
		intent.putExtra("KEY_STR_SESSION_MODE", sessionMode);
		from.startActivityForResult(intent, requestCode);
	}
}
