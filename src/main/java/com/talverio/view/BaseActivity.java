/*
 * Abstract Activity base that fixes the startup order for its subclasses: onCreate resets the
 * resource configuration, lets the subclass set its layout, binds the shared title and progress
 * views, and builds an HTTP client with an optional proxy read from a config file. It then calls
 * the data, listener and extra hooks in that order. Most helpers read and write one private
 * SharedPreferences file named PREFERENCES, and the user-scoped keys and folders use the userid
 * parsed from the stored user-info JSON. Network results arrive through responseCallback and UI
 * requests through handler, and both lead into abstract hooks. Permission callbacks are kept by
 * request code so the system result can run the matching Runnable.
 */
package com.talverio.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.talverio.R;
import com.talverio.bean.BeanConfig;
import com.talverio.bean.JsonCorrectRecord;
import com.talverio.bean.JsonCorrectSettings;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.UserInfo;
import com.talverio.bluetooth.BluetoothLeManager;
import com.talverio.net.ApiRequests;
import com.talverio.util.AppUtils;
import com.talverio.util.LoginHelper;
import com.talverio.util.StorageUtils;
import com.talverio.util.ToastUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 基础活动功能类
 */
public abstract class BaseActivity extends Activity {
	// 本地存储目录
	protected static final File baseDir = new File(StorageUtils.ROOT_DIR);
	/**
	 * Each field only holds a path, and none of these directories is created here; getUserDir and
	 * getUserDataDir create per-user subfolders of userDir and userDataDir when they are needed.
	 */
	protected static final File appDir = new File(StorageUtils.IMAGE_DIR);
	protected static final File userDir = new File(StorageUtils.DATA_DIR);
	protected static final File userDataDir = new File(StorageUtils.DOWNLOAD_DIR);
	protected static final File configDir = new File(StorageUtils.CONFIG_DIR);
	protected static final File logDir = new File(StorageUtils.CACHE_DIR);
	protected static final File tempDir = new File(StorageUtils.CRASH_DIR);
	protected static final File cacheDir = new File(StorageUtils.RESOURCE_DIR);

	/**
	 * The title and progress views are looked up by id in initTitleViews, so they stay null for a
	 * layout without those ids, and the helpers that use them need those ids to be present.
	 */
	protected TextView titleMainText;											// 标题文本
	protected TextView titleLeftText;											// 标题左按钮文本
	protected TextView titleRightText;											// 标题右按钮文本

	/**
	 * Built once per activity in initHttpClient, before initData runs, so subclasses can use it
	 * from initData onward.
	 */
	protected AsyncHttpClient httpClient;										// HTTP连接池客户端
	protected View progressLayout;												// 过渡视图层
	protected TextView progressText;											// 过渡视图层的文本框

	protected final int modeFirst = 1;
	protected final int modeSecond = 2;
	protected final int modeThird = 3;

	// 是否已经恢复
	protected boolean resumed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the configuration is reset before initView so the layout inflates
		// with default values, the title and progress views are looked up only after initView has
		// set the content view, and the HTTP client exists before initData, initListeners and
		// initOthers run.
		super.onCreate(savedInstanceState);
		
		// 恢复默认配置
		resetConfiguration();

		// 初始化视图
		initView();
		initViews();
		
		// The translucent status bar is applied only on KitKat and later, and only when the
		// subclass reports that it is not full screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isFullScreen()) {
			// 设置透明状态栏
			AppUtils.setTransparentStatusBar(this);
		}

		// 初始化标题相关视图
		initTitleViews();
		
		// 初始化网络请求连接池客户端
		initHttpClient();

		// 初始化数据
		initData();

		// 初始化基本观察器
		initListeners();
		
		// 初始化其它事项
		initOthers();
	}

	/**
	 * 初始化视图
	 */
	protected abstract void initView();
	
    /**
     * Decides in onCreate whether the transparent status bar is applied; a true result skips it.
     */
    protected abstract boolean isFullScreen();

	/**
	 * Optional second view hook, called right after initView and before the title views are bound;
	 * the default does nothing.
	 */
	protected void initViews() {}

	@Override
	protected void onResume() {
		// resumed is true only between onResume and onPause, so subclasses can tell whether the
		// activity is in the foreground.
		resumed = true;
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		resumed = false;
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are taken over only for a logged-in user: the subclass hook runs and true is
		// returned, so the key counts as consumed. When no user is logged in, and for every other
		// key, the default Activity handling decides the result.
		boolean result = true;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// 只有登录后才允许进行操作
				if (LoginHelper.getLoggedIn()) {
					onVolumeDown();
				}
				else {
					result = super.onKeyDown(keyCode, event);
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				// 只有登录后才允许进行操作
				if (LoginHelper.getLoggedIn()) {
					onVolumeUp();
				}
				else {
					result = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * 锁定状态判断
	 */
	protected boolean isLocked() {
        // 只有登录后才允许进行操作
		return !LoginHelper.getLoggedIn();
	}

	/**
	 * Hook for the volume-up key, reached from onKeyDown only while a user is logged in; the
	 * default does nothing, but the key is still consumed.
	 */
	protected void onVolumeUp() {
		
	}

	/**
	 * Volume-down counterpart of onVolumeUp, with the same login rule and the same consumed
	 * result.
	 */
	protected void onVolumeDown() {
		
	}

	/**
	 * Must run after initView, because findViewById searches the content view that initView sets.
	 */
	private void initTitleViews() {
		titleMainText = (TextView) findViewById(R.id.title_main_text);
		
		titleLeftText = (TextView) findViewById(R.id.title_left_text);
        
        titleRightText = (TextView) findViewById(R.id.title_right_text);

        // 过渡视图层
        progressLayout = findViewById(R.id.layout_progress);
        // 过渡视图层文本框
        progressText = (TextView) findViewById(R.id.progress_text);
    }

	/**
	 * 初始化网络请求连接池客户端
	 */
	private void initHttpClient() {
		// 创建连接池
		httpClient = new AsyncHttpClient(80, 443);
		
		// 加载代理服务器配置
		File proxyFile = new File(configDir, "proxy.txt");
		// The client is built with 80 and 443 as its HTTP and HTTPS ports. A proxy is set only
		// when configDir holds a proxy.txt whose JSON parses to a BeanConfig with a non-empty
		// hostname and a non-zero port; a parse failure is printed and leaves the client without a
		// proxy.
		if (proxyFile != null && proxyFile.exists() && proxyFile.isFile()) {
			String configText = StorageUtils.readFileText(proxyFile);
			if (!TextUtils.isEmpty(configText)) {
				BeanConfig config = null;
				try {
					config = new Gson().fromJson(configText, BeanConfig.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (config != null && !TextUtils.isEmpty(config.hostname) && config.port != 0) {
					httpClient.setProxy(config.hostname, config.port);
				}
			}
		}
	}

	/**
	 * 数据初始化
	 */
	protected abstract void initData();
	
	/**
	 * 观察器初始化
	 */
	protected abstract void initListeners();
	
	/**
	 * 其它数据业务初始化
	 */
    protected void initOthers() {}

    /**
     * 滚动页面
     */
	protected void scrollPage(boolean isForward, View refreshView, PullToRefreshLayout refreshLayout) {
        // Pages a ListView or ScrollView one screen forward or back and ignores other view types.
        // For a ListView, a forward move at the bottom edge asks refreshLayout to load more, and a
        // backward move at the top edge asks it to refresh, when a layout is given.
        if (refreshView instanceof ListView) {
            ListView listView = (ListView)refreshView;
            if (isForward) {
                if (listView.canScrollVertically(1)) {
                    // Selecting the last visible position scrolls that row to the top, so the next
                    // page starts with the row that was at the bottom.
                    listView.setSelection(listView.getLastVisiblePosition());
                }
                else {
                    if (refreshLayout != null) {
                        refreshLayout.autoLoad();
                    }
                }
            }
            else {
                if (listView.canScrollVertically(-1)) {
                    // The backward move scrolls up by the list's measured height, about one
                    // screen, with a duration of 0.
                    listView.smoothScrollBy(-listView.getMeasuredHeight(), 0);
                }
                else {
                    if (refreshLayout != null) {
                        refreshLayout.autoRefresh();
                    }
                }
            }
        }
        else if (refreshView instanceof ScrollView) {
            // A ScrollView only pages within its own content, and its edges never trigger the
            // refresh layout.
            ScrollView scrollView = (ScrollView)refreshView;
            if (isForward) {
                if (scrollView.canScrollVertically(1)) {
                    scrollView.pageScroll(View.FOCUS_DOWN);
                }
            }
            else {
                if (scrollView.canScrollVertically(-1)) {
                    scrollView.pageScroll(View.FOCUS_UP);
                }
            }
        }

	}

	/**
	 * 显示提示信息
	 */
	public void showToast(int resid) {
		ToastUtil.show(getApplicationContext(), resid, Toast.LENGTH_SHORT);
	}
	
	public void showToast(String info) {
		ToastUtil.show(getApplicationContext(), info, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 设置进度对话框的显示状态
	 */
	protected void setProgressVisible(boolean visible) {
		// The text is cleared on both show and hide, so a message from showProgress or from
		// message 902 does not carry over to the next display.
		progressText.setText("");
		progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 显示进度对话框，并指定要显示的文本信息
	 */
	protected void showProgress(String message) {
		// Unlike setProgressVisible, this keeps the given text until setProgressVisible clears it
		// or message 902 replaces it.
		progressText.setText(message);
		progressLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 判断进度对话框是否正在显示
	 */
	protected boolean isProgressShowing() {
		return progressLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * 设置标题文本
	 */
	protected void setTitleText(Object content) {
		// An Integer is used as a string resource id and a String as literal text; any other type,
		// including null, leaves the title unchanged.
		if (content instanceof Integer) {
			titleMainText.setText(((Integer) content).intValue());
		} else if (content instanceof String) {
			titleMainText.setText((String) content);
		}
	}

	/**
	 * 保存用户信息到配置文件
	 */
	protected void saveUserInfo(String content) {
		// All preference helpers share the private file PREFERENCES and use commit, which writes
		// synchronously on the calling thread before it returns.
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("KEY_USERINFO", content);
				// 立即保存数据
				editor.commit();
			}
		}
	}

	/**
	 * 获取用户信息
	 */
	protected String getUserInfoJson() {
		// Returns an empty string when no user info has been saved, and the user-scoped helpers
		// below treat that as no logged-in user.
		String content = "";

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			content = shared.getString("KEY_USERINFO", "");
		}

		return content;
	}

    /**
     * 获取当前登录用户ID
     */
    public String getLoginUserId() {
        // The stored JSON is parsed on every call, and an empty string is returned when no info is
        // saved or the parsed UserInfo has no userid.
        String content = getUserInfoJson();
        if (!TextUtils.isEmpty(content)) {
            UserInfo userInfo = new Gson().fromJson(content, UserInfo.class);
            if (userInfo != null && !TextUtils.isEmpty(userInfo.userid)) {
                return userInfo.userid;
            }
        }

        return "";
    }

	/**
	 * 保存登录信息到配置文件
	 */
	protected void saveLoginInfo(String username, String password,
			String session, String role, int region) {
		// The five login values are written through one editor and one commit, so they are stored
		// together.
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("KEY_USERNAME", username);
				editor.putString("KEY_PASSWORD", password);
				editor.putString("KEY_SESSION", session);
				editor.putString("KEY_ROLE", role);
				editor.putInt("KEY_REGION", region);
				// 立即保存数据
				editor.commit();
			}
		}
	}

	/**
	 * 获取登录用户名
	 */
	protected String getUsername() {
		String content = "";

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			content = shared.getString("KEY_USERNAME", "");
		}

		return content;
	}

	/**
	 * 获取登录密码
	 */
	protected String getPassword() {
		String content = "";

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			content = shared.getString("KEY_PASSWORD", "");
		}

		return content;
	}

	/**
	 * 获取Session
	 */
	protected String getSession() {
		String content = "";

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			content = shared.getString("KEY_SESSION", "");
		}

		return content;
	}

	/**
	 * 保存Session
	 */
	protected void saveSession(String session) {
		// Replaces only the session value and leaves the other values written by saveLoginInfo as
		// they are.
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("KEY_SESSION", session);
				// 立即保存数据
				editor.commit();
			}
		}
	}
	
	/**
	 * 获取当前登录用户角色
	 */
	protected String getRole() {
		String content = "";

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			content = shared.getString("KEY_ROLE", "");
		}

		return content;
	}

	/**
	 * 保存用户角色
	 */
	protected void saveRole(String role) {
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("KEY_ROLE", role);
				// 立即保存数据
				editor.commit();
			}
		}
	}
	
	/**
	 * 获取当前地区
	 */
	protected int getRegion() {
		// The region is 1 when none has been saved by saveLoginInfo.
		int region = 1;

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			region = shared.getInt("KEY_REGION", 1);
		}

		return region;
	}

	/**
	 * 获取当前人教版本
	 */
	protected String getRegionPep() {
		// The value is the text local when nothing has been saved by saveRegionPep.
		String regionPep = "local";

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			regionPep = shared.getString("KEY_REGION_PEP", "local");
		}

		return regionPep;
	}

	/**
	 * 保存当前地区人教版本
	 */
	protected void saveRegionPep(String regionPep) {
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("KEY_REGION_PEP", regionPep);
				// 立即保存数据
				editor.commit();
			}
		}
	}

	/**
	 * 获取密码保存状态
	 */
	protected boolean isRememberPassword() {
		// False until setRememberPassword stores true.
		boolean remember = false;

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			remember = shared.getBoolean("KEY_REM_PWD", false);
		}

		return remember;
	}

	/**
	 * 保存密码保存状态
	 */
	protected void setRememberPassword(boolean remember) {
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putBoolean("KEY_REM_PWD", remember);
				// 立即保存数据
				editor.commit();
			}
		}
	}

    /**
     * 获取信息提示状态
     */
    protected String getHintPage() {
        // Empty until saveHintPage stores a value; callers decide the format of the string.
        String hintPage = "";

        SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
        if (shared != null) {
            hintPage = shared.getString("KEY_HINT_PAGE", "");
        }

        return hintPage;
    }

	/**
	 * 保存信息提示状态
	 */
	protected void saveHintPage(String hint) {
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("KEY_HINT_PAGE", hint);
				// 立即保存数据
				editor.commit();
			}
		}
	}

	/**
	 * 获取指定的试题批改记录
	 */
	protected JsonCorrectRecord findCorrectRecord(String userId, int taskId) {
		// Scans all stored records in order for the first one with the same task id and user id,
		// and returns null when nothing is stored or nothing matches.
		JsonCorrectRecord record = null;

		ArrayList<JsonCorrectRecord> records = getCorrectRecords();
		if (records != null && !records.isEmpty()) {
			for (JsonCorrectRecord item : records) {
				if (item.getTaskId() == taskId && item.getUserId().equals(userId)) {
					record = item;
					break;
				}
			}
		}

		return record;
	}

	/**
	 * 保存试题批改记录摘要信息
	 */
	protected void saveCorrectRecord(String userId, int taskId, int questionId, int studentId) {
		// Works as an upsert over the whole stored list: a record with the same task id and user
		// id gets its question and student ids replaced, otherwise a new record is appended, and
		// then the full list is rewritten. For example, with one stored record for user u1 and
		// task 5, saving u1 and task 5 updates it in place, while saving u2 and task 5 appends a
		// second record.
		boolean matched = false;
		ArrayList<JsonCorrectRecord> records = getCorrectRecords();
		if (records != null && !records.isEmpty()) {
			for (JsonCorrectRecord item : records) {
				if (item.getTaskId() == taskId && item.getUserId().equals(userId)) {
					item.setQuestionId(questionId);
					item.setStudentId(studentId);
					matched = true;
					break;
				}
			}
		}
		else {
			// A missing or empty stored list is replaced by a new one, so the append below has a
			// list to add to.
			records = new ArrayList<>();
		}
		// 没有匹配项时，添加新条目
		if (!matched) {
			JsonCorrectRecord record = new JsonCorrectRecord();
			record.setUserId(userId);
			record.setTaskId(taskId);
			record.setQuestionId(questionId);
			record.setStudentId(studentId);
			records.add(record);
		}

		saveCorrectRecords(records);
	}

	/**
	 * 将所有批改记录保存到配置文件
	 */
	private void saveCorrectRecords(ArrayList<JsonCorrectRecord> records) {
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				// A null or empty list is stored as an empty string, which getCorrectRecords reads
				// back as null rather than as an empty list.
				String content = "";
				if (records != null && !records.isEmpty()) {
					content = new Gson().toJson(records);
				}
				editor.putString("KEY_CORRECT_RECORDS", content);
				// 立即保存数据
				editor.commit();
			}
		}
	}

	/**
	 * 从配置文件中获取所有批改记录信息
	 */
	private ArrayList<JsonCorrectRecord> getCorrectRecords() {
		ArrayList<JsonCorrectRecord> records = null;
		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			String content = shared.getString("KEY_CORRECT_RECORDS", "");
			if (!TextUtils.isEmpty(content)) {
				// The TypeToken keeps the generic element type, so Gson builds JsonCorrectRecord
				// objects instead of generic maps.
				Type type = new TypeToken<ArrayList<JsonCorrectRecord>>(){}.getType();
				records = new Gson().fromJson(content, type);
			}
		}

		return records;
	}

	/**
	 * 从配置文件中读取试题批改过程的设置
	 */
	protected JsonCorrectSettings getCorrectSettings() {
		// With nothing stored, the first call creates settings with all four flags set to true and
		// saves them, so later calls read the same defaults back. Stored JSON that fails to parse
		// is printed and null is returned.
		JsonCorrectSettings settings = null;

		SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
		if (shared != null) {
			String content = shared.getString("KEY_CORRECT_SETTING", "");
			if (TextUtils.isEmpty(content)) {
				settings = new JsonCorrectSettings();
				settings.setAutoSwitch(true);
				settings.setQuestionMode(true);
				settings.setScoreInc(true);
				settings.setScoreTop(true);
				// 第一次调用时，保存默认配置
				SharedPreferences.Editor editor = shared.edit();
				if (editor != null) {
					editor.putString("KEY_CORRECT_SETTING", new Gson().toJson(settings));
					// 立即保存数据
					editor.commit();
				}
			}
			else {
				try {
					settings = new Gson().fromJson(content, JsonCorrectSettings.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return settings;
	}

	/**
	 * 将试题批改过程的设置保存到配置文件中
	 */
	protected void saveCorrectSettings(JsonCorrectSettings settings) {
		// A null argument is ignored and the stored settings stay unchanged.
		if (settings != null) {
			SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
			if (shared != null) {
				SharedPreferences.Editor editor = shared.edit();
				if (editor != null) {
					editor.putString("KEY_CORRECT_SETTING", new Gson().toJson(settings));
					// 立即保存数据
					editor.commit();
				}
			}
		}
	}

	/**
	 * 判断当前登录用户是否不是学生
	 */
	protected boolean isNotStudent() {
		// Compares the stored role with the student role string resource, so an empty or missing
		// role counts as not a student.
		boolean result = true;

		String role = getRole();
		result = !getString(R.string.user_role_student).equals(role);

		return result;
	}
	
	// 所有位置共用同一个键前缀
	private String getTeacherFilterKey(int position) {
		String result = "KEY_TEACHER_FILTER_";
		return result;
	}

	/**
	 * 读取资源过滤条件设置
	 */
	protected String getTeacherFilter(int position) {
		// There are three outcomes: an empty string when no user info is stored, null when the
		// info has no userid, and otherwise the value under the per-user key. For a userid of 42
		// the key is KEY_TEACHER_FILTER_42, whatever the position.
		String content = "";
		String userInfo = getUserInfoJson();
		if (!TextUtils.isEmpty(userInfo)) {
			UserInfo fullInfo = new Gson().fromJson(userInfo, UserInfo.class);
			if (fullInfo != null && !TextUtils.isEmpty(fullInfo.userid)) {
				String key = getTeacherFilterKey(position) + fullInfo.userid;
				SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				if (shared != null) {
					content = shared.getString(key, "");
				}
			}
			else {
				return null;
			}
		}

		return content;
	}

	/**
	 * 保存资源过滤条件设置
	 */
	protected void saveTeacherFilter(String content, int position) {
		// Does nothing when no user info is stored or it has no userid, so a filter is only saved
		// under a user's own key.
		String userInfo = getUserInfoJson();
		if (!TextUtils.isEmpty(userInfo)) {
			UserInfo fullInfo = new Gson().fromJson(userInfo, UserInfo.class);
			if (fullInfo != null && !TextUtils.isEmpty(fullInfo.userid)) {
				String key = getTeacherFilterKey(position) + fullInfo.userid;
				SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				if (shared != null) {
					SharedPreferences.Editor editor = shared
							.edit();
					if (editor != null) {
						editor.putString(key, content);
						// 立即保存数据
						editor.commit();
					}
				}
			}
		}
	}
	
	/**
	 * 读取学生过滤条件设置
	 */
	protected String getStudentFilter() {
		// Same three outcomes as getTeacherFilter, with the key KEY_STUDENT_FILTER_ followed by
		// the userid.
		String content = "";
		String userInfo = getUserInfoJson();
		if (!TextUtils.isEmpty(userInfo)) {
			UserInfo fullInfo = new Gson().fromJson(userInfo, UserInfo.class);
			if (fullInfo != null && !TextUtils.isEmpty(fullInfo.userid)) {
				String key = "KEY_STUDENT_FILTER_" + fullInfo.userid;
				SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				if (shared != null) {
					content = shared.getString(key, "");
				}
			}
			else {
				return null;
			}
		}

		return content;
	}

	/**
	 * 保存学生过滤条件设置
	 */
	protected void saveStudentFilter(String content) {
		// Skipped without notice when there is no stored userid, as in saveTeacherFilter.
		String userInfo = getUserInfoJson();
		if (!TextUtils.isEmpty(userInfo)) {
			UserInfo fullInfo = new Gson().fromJson(userInfo, UserInfo.class);
			if (fullInfo != null && !TextUtils.isEmpty(fullInfo.userid)) {
				String key = "KEY_STUDENT_FILTER_" + fullInfo.userid;
				SharedPreferences shared = getSharedPreferences("PREFERENCES", MODE_PRIVATE);
				if (shared != null) {
					SharedPreferences.Editor editor = shared
							.edit();
					if (editor != null) {
						editor.putString(key, content);
						// 立即保存数据
						editor.commit();
					}
				}
			}
		}
	}

	/**
	 * 在用户目录下生成新的文件路径，指定扩展名
	 */
	protected String createFilePath(int questionId, String extension) {
		// Only builds a path and creates no file. The name is the question id, an underscore, a
		// random UUID, a dot and the extension, placed in the per-user directory; for question 12
		// and jpg this gives 12_<uuid>.jpg. The local userDir hides the static field of the same
		// name, and null is returned when no userid is stored.
		String result = null;

		File userDir = getUserDir();
		if (userDir != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(String.valueOf(questionId)).append("_").append(UUID.randomUUID().toString()).append(".").append(extension);
			File targetFile = new File(userDir, builder.toString());
			result = targetFile.getAbsolutePath();
		}

		return result;
	}

	/**
	 * 在用户目录下生成新的png文件路径
	 */
	protected String createPngPath(int id) {
		// Uses the same naming as createFilePath with a fixed png extension, so two calls with the
		// same id still give different paths.
		String result = null;

		File userDir = getUserDir();
		if (userDir != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(String.valueOf(id)).append("_").append(UUID.randomUUID().toString()).append(".png");
			File targetFile = new File(userDir, builder.toString());
			result = targetFile.getAbsolutePath();
		}

		return result;
	}

	protected boolean isDefaultEnabled() {
		return true;
	}
	
	/**
	 * 将资源配置恢复为默认值
	 */
	private void resetConfiguration() {
		// Replaces the configuration of this activity's resources with Configuration defaults, and
		// runs before any layout is inflated.
		Resources resources = getResources();
		if (resources != null) {
			Configuration config = new Configuration();
			config.setToDefaults();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

    /**
     * 获取用户目录
     */
    protected File getUserDir() {
        // Resolves to userDir plus the stored userid and creates the folder when it is missing. It
        // returns null when no user info or userid is stored, and createFilePath and createPngPath
        // pass that on as a null path.
        File result = null;
        String userInfo = getUserInfoJson();
        if (!TextUtils.isEmpty(userInfo)) {
            UserInfo fullInfo = new Gson().fromJson(userInfo, UserInfo.class);
            if (fullInfo != null && !TextUtils.isEmpty(fullInfo.userid)) {
                result = new File(userDir, fullInfo.userid);
                if (!result.exists()) {
                    result.mkdirs();
                }
            }
        }

        return result;
    }

    /**
     * 获取供本地保存的用户目录
     */
    protected File getUserDataDir() {
        // Same rule as getUserDir, but based on userDataDir.
        File result = null;
        String userInfo = getUserInfoJson();
        if (!TextUtils.isEmpty(userInfo)) {
            UserInfo fullInfo = new Gson().fromJson(userInfo, UserInfo.class);
            if (fullInfo != null && !TextUtils.isEmpty(fullInfo.userid)) {
                result = new File(userDataDir, fullInfo.userid);
                if (!result.exists()) {
                    result.mkdirs();
                }
            }
        }

        return result;
    }

    /**
     * 网络请求响应回调
     */
    protected ApiRequests.ResponseCallback responseCallback = new ApiRequests.ResponseCallback() {
        // Both callbacks pass on to the abstract hooks. Only a failure also hides the progress
        // layer, after the subclass hook has run, so after a success the subclass decides when to
        // hide it.
        @Override
        public void onSuccess(int responseMode, ResponseBean response) {
            BaseActivity.this.onRequestSuccess(responseMode, response);
        }

        @Override
        public void onFailure(int responseMode, ResponseBean response) {
            BaseActivity.this.onRequestFailure(responseMode, response);

            // 关闭等待框以解除当前activity的等待提示状态
            setProgressVisible(false);
        }
    };

    /**
     * 网络请求成功响应
     */
    protected abstract void onRequestSuccess(int mode, ResponseBean response);

    /**
     * 处理定制消息
     */
    protected abstract boolean handleCustomMessage(Message msg);

    /**
     * 是否通过 handler 处理消息：每个页面都有 handler，所以为 true
     */
    protected boolean useMessageHandler() {
        return true;
    }

    /**
     * 网络请求失败响应
     */
    protected abstract void onRequestFailure(int mode, ResponseBean response);

    /**
     * 处理进度对话框显示尝试
     */
    protected boolean handleProgressMessage(Message msg) {
        // Handles three reserved what codes and returns false for any other, so the handler can
        // pass the message on. 900 sets progress visibility from a Boolean obj, 901 shows a toast
        // from a String obj or else from arg1 as a resource id, and 902 replaces the progress
        // text, or clears it when obj is not a String.
        boolean result = true;
        switch (msg.what) {
        case 900:
            if (msg.obj instanceof Boolean) {
                setProgressVisible(((Boolean)msg.obj).booleanValue());
            }
            break;
        case 901:
            if (msg.obj instanceof String) {
                showToast((String)msg.obj);
            }
            else {
                showToast(msg.arg1);
            }
            break;
        case 902:
            if (msg.obj instanceof String) {
                progressText.setText((String)msg.obj);
            }
            else {
                progressText.setText("");
            }
            break;
            default:
        		result = false;
                break;
        }
        return result;
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the activity and runs
     * messages there. Each message goes first to handleProgressMessage, then to
     * handleCustomMessage, and reaches the base Handler only when both return false.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (handleProgressMessage(msg) || handleCustomMessage(msg)) {

            }
            else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * 加载服务器配置
     */
    protected void loadServerConfig() {
        // 读取本地配置
        File configFile = new File(configDir, "config.txt");
        // Reads config.txt from configDir and passes its URL header to ApiRequests.logMessage only
        // when the JSON parses and AppUtils.isHttpUrl accepts the header. A missing file, empty
        // text or parse failure leads to no call.
        if (configFile != null && configFile.exists() && configFile.isFile()) {
            String configText = StorageUtils.readFileText(configFile);
            if (!TextUtils.isEmpty(configText)) {
                BeanConfig config = null;
                try {
                    config = new Gson().fromJson(configText, BeanConfig.class);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (config != null && AppUtils.isHttpUrl(config.getUrlHeader())) {
                    ApiRequests.logMessage(config.getUrlHeader());
                }
            }
        }
    }


    /**
     * 以网络数据错误结束当前页面
     */
    protected void finishWithNetError() {
        // Returns the launching intent as the result with KEY_STR_NET_DATA_ERR set to true and
        // RESULT_OK, so the caller learns of the error from the extra and not from the result
        // code.
        Intent intent = getIntent();
        intent.putExtra("KEY_STR_NET_DATA_ERR", true);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Callbacks are keyed by request code and stay in the maps after they run; a later request
     * with the same code replaces the stored allowed Runnable.
     */
    private Map<Integer, Runnable> allowableRunnables = new HashMap<>();
    private Map<Integer, Runnable> deniedRunnables = new HashMap<>();
    /**
     * The allowed Runnable is required. When every permission is already granted, or below Android
     * M, it runs at once on the calling thread and no dialog is shown. A null denied Runnable
     * leaves any earlier one for the same code in place.
     */
    protected void requestPermission(int requestCode, @NonNull String[] permissions, Runnable runnable, Runnable negativeRunnable) {
        if (runnable == null) {
            throw new IllegalArgumentException("allowableRunnable == null");
        }

        allowableRunnables.put(requestCode, runnable);
        if (negativeRunnable != null) {
            deniedRunnables.put(requestCode, negativeRunnable);
        }

        boolean goOn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String item : permissions) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), item)
                        != PackageManager.PERMISSION_GRANTED) {
                    goOn = true;
                    break;
                }
            }
            if (goOn) {
                // The system answers later through onRequestPermissionsResult with this same
                // request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            else {
                runnable.run();
            }
        }
        else {
            runnable.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single entry that is not granted selects the denied callback; otherwise the allowed
        // callback stored for this request code runs. A code with no stored callback does nothing.
        boolean grantAllowed = true;
        if (grantResults != null && grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    grantAllowed = false;
                    break;
                }
            }
        }

        if (grantAllowed) {
            if (allowableRunnables != null && !allowableRunnables.isEmpty()) {
                Runnable runnable = allowableRunnables.get(requestCode);
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
        else {
            if (deniedRunnables != null && !deniedRunnables.isEmpty()) {
                Runnable runnable = deniedRunnables.get(requestCode);
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    protected boolean hasPermissions(String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array gives true.
        boolean hasAll = false;
        for (String item : permissions) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), item)
                    != PackageManager.PERMISSION_GRANTED) {
                return hasAll;
            }
        }
        hasAll = true;

        return hasAll;
    }

    /**
     * 判断设备是否支持蓝牙低功耗
     */
    protected boolean hasBluetoothLe() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 判断手机蓝牙是否已打开
     */
    protected boolean isBluetoothEnabled() {
        // The default adapter is queried only when the device reports the BLE feature, so a device
        // without it always gets false.
        boolean enabled = false;
        if (hasBluetoothLe()) {
            enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        }

        return enabled;
    }

    /**
     * Returns whatever BluetoothLeManager.getInstance supplies; this activity keeps no reference
     * of its own.
     */
    protected BluetoothLeManager getHelper() {
        return BluetoothLeManager.getInstance();
    }

}
