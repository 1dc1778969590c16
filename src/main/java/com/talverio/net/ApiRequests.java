/*
 * Collects the endpoint URLs for the account and ANAService web services, a few request codes, and
 * static helpers that either send a request through Volley or build a RequestParams map for
 * callers to send. The three login and user-info calls each build a JSONObject body, queue a
 * JsonObjectRequest through NetworkInit.addRequest, and report the outcome to a ResponseCallback.
 * Transport errors go through VolleyErrorListener, which shows a toast and then reports failure.
 * The many build* methods share one shape: start with a session key, add stringified fields, and
 * pass the map through appendXStr before returning it.
 */
package com.talverio.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.talverio.bean.BeanAccountInfo;
import com.talverio.bean.LoginXstr;
import com.talverio.bean.ResponseBean;
import com.talverio.util.DateFormatUtils;
import com.talverio.util.DebugFlags;
import com.talverio.util.FeatureFlags;
import com.talverio.util.LoginHelper;
import com.talverio.util.MacAddressUtil;
import com.talverio.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no per-instance state; the URL strings are fixed
 * once, during class initialization, from the debug and test-mode flags.
 */
public class ApiRequests {

    /**
     * Picked from DebugFlags.debugEnabled when the class is initialized; changing the flag later
     * does not rebuild this value or any URL derived from it.
     */
    public static final String defaultHost = DebugFlags.debugEnabled ? "http://api-staging.example" : "http://api.example";
    /**
     * Read only when FeatureFlags.isTestMode() is true at class load, when it becomes the base for
     * every endpoint below.
     */
    private static final String alternateHost = DebugFlags.debugEnabled
            ? "http://api-staging.example"
            : "http://api.example";
    // 测试模式下使用备用地址
    public static final String baseUrl = FeatureFlags.isTestMode() ? alternateHost : defaultHost;

    // URLs
    public static String URL_GET_USER_INFO = baseUrl + "/ZZNAccount.asmx/getuserinfo";
    /**
     * Each endpoint below is baseUrl plus a service path, computed once during static
     * initialization. The fields are public and not final, so reassigning one elsewhere changes
     * only that field, not baseUrl or the others.
     */
    public static String URL_ACCOUNT_LOGIN = baseUrl + "/ZZNAccount.asmx/Accountlogin";
    public static String URL_GEC_LOGIN = baseUrl + "/ZZNAccount.asmx/geclogin";
    public static String URL_LOGOUT = baseUrl + "/ZZNAccount.asmx/logout";
    public static String URL_GET_APP_VERSION = baseUrl + "/ZZNAccount.asmx/getappversion";
    public static String URL_GET_SUBJECT_LIST = baseUrl + "/ANAService.asmx/GetZZNSubjectList";
    public static String URL_GET_TASK_LIST = baseUrl + "/ANAService.asmx/GetZZNTaskList";
    public static String URL_GET_TASK_LIST_NEW_COUNT = baseUrl + "/ANAService.asmx/GetZZNTaskListNewCount";
    public static String URL_GET_TASK_PAPER = baseUrl + "/ANAService.asmx/GetZZNTaskPaper";
    public static String URL_SUBMIT_TASK_PAPER_ANSWER_DTK = baseUrl + "/ANAService.asmx/SubmitZZnTaskPaperAnswer8DTK";
    public static String URL_SUBMIT_TASK_PAPER_ANSWERS_ONLINE = baseUrl + "/ANAService.asmx/SubmitZZNTaskPaperAnswers8Online";
    public static String URL_SET_ACCOUNT_INFO = baseUrl + "/ANAService.asmx/SetZZNAccountInfo";
    public static String URL_GET_TEACHER_CLASSES = baseUrl + "/ANAService.asmx/GetZZNTeacherClasses";
    public static String URL_GET_TEACHER_CLASSES_ASSIGNMENT_LIST = baseUrl + "/ANAService.asmx/GetZZNTeacherClassesAssignmentList";
    public static String URL_GET_TEACHER_TASK_CORRECT_INFO_BRIEF = baseUrl + "/ANAService.asmx/GetZZNTeacherTaskCorrectInfoBrief";
    public static String URL_GET_TEACHER_VIEW_OBJECTIVE_QUESTION = baseUrl + "/ANAService.asmx/GetZZNTeacherViewObjectiveQuestion";
    public static String URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION = baseUrl + "/ANAService.asmx/GetZZNTeacherCorrectSubjectiveQuestion";
    public static String URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION_STUDENT_ANSWERS = baseUrl + "/ANAService.asmx/GetZZNTeacherCorrectSubjectiveQuestionStudentAnswers";
    public static String URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION_STUDENT_ANSWERS_ALL = baseUrl + "/ANAService.asmx/GetZZNTeacherCorrectSubjectiveQuestionStudentAnswersAll_4AZ";
    public static String URL_SET_TEACHER_CORRECT_SUBJECTIVE_QUESTION_STUDENT_ANSWERS = baseUrl + "/ANAService.asmx/SetZZNTeacherCorrectSubjectiveQuestionStudentAnswers";
    public static String URL_SET_TEACHER_ASSIGNMENT_CANCELLED = baseUrl + "/ANAService.asmx/SetZZNTeacherAssignmentCancelled";
    public static String URL_GET_TEACHER_RESOURCE_PAPER_FILTER = baseUrl + "/ANAService.asmx/GetZZNTeacherResourcePaperFilter";
    public static String URL_GET_TEACHER_RESOURCE_PAPER_FILTER_UNIT = baseUrl + "/ANAService.asmx/GetZZNTeacherResourcePaperFilterUnit";
    public static String URL_GET_TEACHER_RESOURCE_PAPER = baseUrl + "/ANAService.asmx/GetZZNTeacherResourcePaper";
    public static String URL_GET_TEACHER_QUICK_PAPER_FILTER = baseUrl + "/ANAService.asmx/GetZZNTeacherQuickPaperFilter";
    public static String URL_GET_TEACHER_QUICK_PAPER_FILTER_UNIT = baseUrl + "/ANAService.asmx/GetZZNTeacherQuickPaperFilterUnit";
    public static String URL_GET_TEACHER_QUICK_PAPER_FILTER_QUESTION_TYPE = baseUrl + "/ANAService.asmx/GetZZNTeacherQuickPaperFilterQuestionType";
    public static String URL_UPDATE_TEACHER_QUICK_PAPER = baseUrl + "/ANAService.asmx/UpadteZZNTeacherQuickPaper";
    public static String URL_GET_TEACHER_SENIOR_PAPER_FILTER = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperFilter";
    public static String URL_GET_TEACHER_SENIOR_PAPER_FILTER_UNIT = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperFilterUnit";
    public static String URL_GET_TEACHER_SENIOR_PAPER_FILTER_QUESTION_TYPE = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperFilterQuestionType";
    public static String URL_GET_TEACHER_CLASS_STUDENT = baseUrl + "/ANAService.asmx/GetZZNTeacherClassStudent";
    public static String URL_GET_TEACHER_STUDENT_TASK_PAPER = baseUrl + "/ANAService.asmx/GetZZNTeacherStudentTaskPaper";
    public static String URL_SET_TEACHER_RELEASE_ASSIGNMENT = baseUrl + "/ANAService.asmx/SetZZNTeacherReleaseAssignment";
    public static String URL_CREATE_AND_VIEW_TEACHER_QUICK_PAPER = baseUrl + "/ANAService.asmx/CreateAndViewZZNTeacherQuickPaper";
    public static String URL_GET_TEACHER_SENIOR_PAPER_FRAME = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperFrame";
    public static String URL_GET_TEACHER_SENIOR_PAPER_QUESTIONS = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperQuestions";
    public static String URL_GET_TEACHER_SENIOR_PAPER_FRAME_22 = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperFrame22";
    public static String URL_GET_TEACHER_SENIOR_PAPER_QUESTIONS_22 = baseUrl + "/ANAService.asmx/GetZZNTeacherSeniorPaperQuestions22";
    public static String URL_UPDATE_TEACHER_SENIOR_PAPER = baseUrl + "/ANAService.asmx/UpadteZZNTeacherSeniorPaper";
    public static String URL_CREATE_AND_VIEW_TEACHER_SENIOR_PAPER = baseUrl + "/ANAService.asmx/CreateAndViewZZNTeacherSeniorPaper";
    public static String URL_GET_TEACHER_CHANGE_QUESTION = baseUrl + "/ANAService.asmx/GetZZNTeacherChangeQuestion";
    public static String URL_GET_TEACHER_CONVERT_PAPER_TO_QUESTION_LIST = baseUrl + "/ANAService.asmx/GetZZNTeacherConvertPaper2QuestionList";
    public static String URL_GET_TEACHER_CONVERT_PAPER_TO_QUESTION_LIST_22 = baseUrl + "/ANAService.asmx/GetZZNTeacherConvertPaper2QuestionList22";
    public static String URL_GET_TEACHER_TASK_CORRECT_INFO_BRIEF_STUDENT_SCORE_LIST = baseUrl + "/ANAService.asmx/GetZZNTeacherTaskCorrectInfoBrief_StudentScoreList";
    public static String URL_GET_STUDENT_TRAINING_HOMEPAGE_FILTER = baseUrl + "/ANAService.asmx/GetZZNStudentTrainingHomepageFilter";
    public static String URL_GET_STUDENT_SYNC_TRAINING_FILTER = baseUrl + "/ANAService.asmx/GetZZNStudentSyncTrainingFilter";
    public static String URL_GET_STUDENT_SYNC_TRAINING_FILTER_UNIT = baseUrl + "/ANAService.asmx/GetZZNStudentSyncTrainingFilterUnit";
    public static String URL_CREATE_STUDENT_SYNC_TRAINING_PAPER = baseUrl + "/ANAService.asmx/CreateZZNStudentSyncTrainingPaper";
    public static String URL_SUBMIT_STUDENT_SYNC_TRAINING_PAPER = baseUrl + "/ANAService.asmx/SubmitZZNStudentSyncTrainingPaper";
    public static String URL_GET_TEACHER_WRONG_QUESTION_LIST = baseUrl + "/ANAService.asmx/GetZZNTeacherWrongQuestionList";
    public static String URL_GET_TEACHER_WRONG_QUESTION_LIST_22 = baseUrl + "/ANAService.asmx/GetZZNTeacherWrongQuestionList22";
    public static String URL_GET_TEACHER_WRONG_QUESTION_LIST_FILTER = baseUrl + "/ANAService.asmx/GetZZNTeacherWrongQuestionListFilter";
    public static String URL_GET_STUDENT_WRONG_QUESTION_LIST_FILTER = baseUrl + "/ANAService.asmx/GetZZNStudentWrongQuestionListFilter";
    public static String URL_GET_STUDENT_WRONG_QUESTION_LIST_FILTER_UNIT = baseUrl + "/ANAService.asmx/GetZZNStudentWrongQuestionListFilterUnit";
    public static String URL_GET_STUDENT_WRONG_QUESTION_LIST = baseUrl + "/ANAService.asmx/GetZZNStudentWrongQuestionList";
    public static String URL_GET_STUDENT_WRONG_QUESTION_LIST_22 = baseUrl + "/ANAService.asmx/GetZZNStudentWrongQuestionList22";
    public static String URL_CREATE_STUDENT_WRONG_QUESTION_PAPER = baseUrl + "/ANAService.asmx/CreateZZNStudentWrongQuestionPaper";
    public static String URL_SUBMIT_STUDENT_WRONG_QUESTION_PAPER = baseUrl + "/ANAService.asmx/SubmitZZNStudentWrongQuestionPaper";
    public static String URL_CREATE_AND_PREVIEW_TEACHER_QUICK_PAPER = baseUrl + "/ANAService.asmx/CreateAndPreviewZZNTeacherQuickPaper";
    public static String URL_GET_TEACHER_CANDIDATE_QUESTIONS = baseUrl + "/ANAService.asmx/GetZZNTeacherCandidateQuestions";
    public static String URL_UPDATE_TEACHER_CANDIDATE_QUESTIONS = baseUrl + "/ANAService.asmx/UpdateZZNTeacherCandidateQuestions";
    public static String URL_GET_EXPAND_TASK_CONTENT = baseUrl + "/ANAService.asmx/GetZZNExpandTaskContent";
    public static String URL_SET_EXPAND_TASK_CONTENT = baseUrl + "/ANAService.asmx/SetZZNExpandTaskContent";
    public static String URL_GET_TEACHER_EXPAND_TASK_FILTER = baseUrl + "/ANAService.asmx/GetZZNTeacherExpandTaskFilter";
    public static String URL_GET_TEACHER_EXPAND_TASK_FILTER_UNIT = baseUrl + "/ANAService.asmx/GetZZNTeacherExpandTaskFilterUnit";
    public static String URL_GET_TEACHER_CORRECT_EXPAND_TASK = baseUrl + "/ANAService.asmx/GetZZNTeacherCorrectExpandTask";
    public static String URL_GET_TEACHER_CORRECT_EXPAND_TASK_STUDENT_ANSWERS = baseUrl + "/ANAService.asmx/GetZZNTeacherCorrectExpandTaskStudentAnswers";
    public static String URL_SET_TEACHER_CORRECT_EXPAND_TASK_STUDENT_ANSWERS = baseUrl + "/ANAService.asmx/SetZZNTeacherCorrectExpandTaskStudentAnswers";
    public static String URL_SUBMIT_TASK_PAPER_ANSWER_DTK_WITH_PREVIEW_PARSE_INFO = baseUrl + "/ANAService.asmx/SubmitZZnTaskPaperAnswer8DTK_WithPreviewParseInfo";
    public static String URL_GET_TEACHER_QUICK_PAPER_FILTER_ALT = baseUrl + "/ANAService.asmx/GetZZNTeacherQuickPaperFilter";
    public static String URL_GET_TEACHER_ASSIGNMENT_RESOURCE_TYPES = baseUrl + "/ANAService.asmx/GetZZNTeacherAssignmentResourceTypes";
    public static String URL_GET_TEACHER_ASSIGNMENT_RESOURCE_LIST = baseUrl + "/ANAService.asmx/GetZZNTeacherAssignmentResourceList";
    public static String URL_GET_TEACHER_RESOURCE_PAPER_FILTER_SCOPE_WITH_LESSON_TYPE = baseUrl + "/ANAService.asmx/GetZZNTeacherResourcePaperFilterScopeWithLessonType";
    public static String URL_GET_TEACHER_RESOURCE_PAPER_WITH_LESSON_TYPE = baseUrl + "/ANAService.asmx/GetZZNTeacherResourcePaperWithLessonType";
    public static String URL_GET_TEACHER_CLASS_STUDENT_WITH_TASK_TYPE_LESSON_TYPE = baseUrl + "/ANAService.asmx/GetZZNTeacherClassStudentWithTaskTypeLessonType";
    public static String URL_SET_TEACHER_RELEASE_ASSIGNMENT_2 = baseUrl + "/ANAService.asmx/SetZZNTeacherReleaseAssignment2";
    public static String URL_CREATE_TEACHER_EXPAND_TASK_2 = baseUrl + "/ANAService.asmx/CreateZZNTeacherExpandTask2";
    public static String URL_GET_STUDENT_TASK_INFO_BRIEF = baseUrl + "/ANAService.asmx/GetZZNStudentTaskInfoBrief";
    public static String URL_GET_STUDENT_VIEW_OBJECTIVE_QUESTION = baseUrl + "/ANAService.asmx/GetZZNStudentViewObjectiveQuestion";
    public static String URL_GET_STUDENT_CORRECT_SUBJECTIVE_QUESTION = baseUrl + "/ANAService.asmx/GetZZNStudentCorrectSubjectiveQuestion";
    public static String URL_GET_STUDENT_CORRECT_SUBJECTIVE_QUESTION_ANSWERS = baseUrl + "/ANAService.asmx/GetZZNStudentCorrectSubjectiveQuestiontAnswers";
    public static String URL_SET_STUDENT_CORRECT_SUBJECTIVE_QUESTION_ANSWERS = baseUrl + "/ANAService.asmx/SetZZNStudentCorrectSubjectiveQuestionAnswers";
    public static String URL_GET_TASK_QUESTION_STATUS = baseUrl + "/ANAService.asmx/GetTaskQuestionStatus";
    public static String URL_GET_TASK_STUDENT_SUBMIT_AND_TEACHER_CORRECT = baseUrl + "/ANAService.asmx/GetTaskStudentSubmitAndTeacherCorrect";
    public static String URL_SET_TASK_QUESTION_ANSWER_CORRECT = baseUrl + "/ANAService.asmx/SetTaskQuestionAnswerCorrect";
    public static String URL_SET_TASK_TEACHER_CORRECT_AUDIO = baseUrl + "/ANAService.asmx/SetTaskTeacherCorrectAudio";
    public static String URL_GET_TASK_STUDENTS_STATUS = baseUrl + "/ANAService.asmx/GetTaskStudentsStatus";
    public static String URL_GET_TASK_STUDENT_QUESTIONS = baseUrl + "/ANAService.asmx/GetTaskStudentQuestions";
    public static String URL_SUBMIT_TASK_PAPER_ANSWERS_ONLINE_2 = baseUrl + "/ANAService.asmx/SubmitZZNTaskPaperAnswers8Online2";
    public static String URL_GET_TASK_STUDENT_SELF_MARKING_STATUS = baseUrl + "/ANAService.asmx/GetTaskStudentSelfMarkingStatus";
    public static String URL_SET_TASK_QUESTION_ANSWER_CORRECT_WITH_DEGREE = baseUrl + "/ANAService.asmx/SetTaskQuestionAnswerCorrectWithDegree";
    public static String URL_GET_STUDENT_HANDING_TASK_APP = baseUrl + "/ANAService.asmx/GetStudentHandingTask_App";
    public static String URL_SUBMIT_TASK_PAPER_ANSWERS_NEW = baseUrl + "/ANAService.asmx/SubmitZZNTaskPaperAnswers_New";
    public static String URL_GET_TASK_LIST_APP = baseUrl + "/ANAService.asmx/GetZZNTaskList_App";
    /**
     * Unlike the other endpoints, this one is not built from baseUrl and does not follow the debug
     * or test flags. It ends with an empty session= query value, so callers append the session
     * token directly.
     */
    public static String URL_STATISTICS_VIEW = "http://stats-staging.example/Home/GotoView?module=statics&device=sunclass&session=";
    /**
     * Ends with url= so the caller appends the page address to preview. The host switches on
     * DebugFlags.debugEnabled only, not on test mode.
     */
    public static String URL_PREVIEW = DebugFlags.debugEnabled ? "http://web-staging.example/UserControls/ucPreview.htm?url="
            : "http://web.example/UserControls/ucPreview.htm?url=";

    // mock data is disabled
    public static boolean isMockEnabled() {
        // Constant false, so any branch guarded by this call always takes the real network path.
        return false;
    }

    /**
     * Codes handed back through ResponseCallback, so one callback shared by several calls can tell
     * which login or user-info request answered.
     */
    public static final int REQUEST_LOGIN_WITH_ACCOUNT = 1001;
    public static final int REQUEST_LOGIN_WITH_GEC = 1002;
    public static final int REQUEST_GET_USER_INFO = 1004;
    /**
     * Reported by VolleyErrorListener for every transport error. A callback can therefore tell a
     * Volley failure (code 1000, null bean) from a server-side failure (the call's own code, with
     * the bean whenever parsing succeeded).
     */
    private static final int REQUEST_FAIL = 1000;

    // Shared network/session helpers
    public static RequestParams getSessionParams(String session) {
        // Gives the same map as buildSessionParams, buildSessionRequestParams and
        // buildSessionOnlyParams: a single session key, passed through appendXStr.
        RequestParams params = new RequestParams();
        params.put("session", session);
        return appendXStr(params);
    }

    public static void logMessage(String message) {
    }

    /**
     * Returns true as soon as any network listed by ConnectivityManager.getAllNetworkInfo is in
     * the CONNECTED state. A null context, a missing connectivity service or a null array all give
     * false. The check does not test whether that network can reach the API host.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
                if (networkInfo != null) {
                    for (int i = 0; i < networkInfo.length; i++) {
                        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static void showToast(Context context, String message) {
        // Every user-facing message from VolleyErrorListener passes through here; the third
        // argument is forwarded to ToastUtil.show as is.
        ToastUtil.show(context, message, 0);
    }

    /**
     * Receives outcomes from loginWithAccount, loginGec and fetchUserInfo. onSuccess always gets a
     * non-null bean whose retcode is not "-1". onFailure gets the call's own code with the bean on
     * a "-1" retcode, the call's code with null when the body can't be parsed, or REQUEST_FAIL
     * with null for a Volley error.
     */
    public interface ResponseCallback {
        void onSuccess(int requestCode, ResponseBean responseBean);

        void onFailure(int requestCode, ResponseBean responseBean);
    }

    // APIs
    private static String buildDeviceInfoJson(Context context) {
        // Builds the xStr device descriptor used at login: an app tag, the MAC from
        // MacAddressUtil, the OS name, an OS version string and the installed versionName,
        // serialized with Gson. The account and timestamp fields are not set here.
        String pkgName = context.getPackageName();
        // Stays empty if the package lookup fails, so a lookup failure yields an empty ver field
        // instead of aborting the login.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // device model and version
        String deviceModel = Build.MODEL;
        String deviceVersion = Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        // For example, model "Pixel 5", SDK "30" and release "11" give deviceVersion "30_11" and
        // deviceInfo "Pixel 5_30_11".
        String deviceInfo = deviceModel + "_" + deviceVersion;

        // mac address
        String macAddress = MacAddressUtil.readMacAddress();

        LoginXstr loginXstr = new LoginXstr();
        loginXstr.setApp("ZZN");
        loginXstr.setMac(macAddress);
        loginXstr.setOs("Android");
        loginXstr.setOsver(deviceInfo);
        loginXstr.setVer(appVersion);
        Gson gson = new Gson();
        return gson.toJson(loginXstr);
    }

    /**
     * Posts account, password and an xStr descriptor to the account login endpoint. The body
     * carries the password argument, while plainPassword is only handed to LoginHelper.recordLogin
     * after a successful reply; callers decide what each holds. If building the JSON body throws,
     * nothing is sent and the callback never fires, because the catch only prints the stack trace.
     */
    public static void loginWithAccount(
        final Context context,
        final String account,
        final String password,
        final ResponseCallback responseCallback,
        final String plainPassword) {
        try {
            final JSONObject params = new JSONObject();
            params.put("account", account);
            params.put("password", password);
            String xStr;
            // 尝试读取上次登录的 xstr，若有效在原值基础上更新 timestamp，否则构建新的设备信息
            LoginXstr lastLoginInfo = LoginHelper.getLoginInfo(context);
            // A stored record is reused only when it has a non-empty account and its device end
            // time is strictly after its start time. Equal times, a null record or a blank account
            // all fall through to a fresh descriptor from buildDeviceInfoJson.
            if (lastLoginInfo != null && !TextUtils.isEmpty(lastLoginInfo.getAccount())) {
                if (lastLoginInfo.getDeviceEndTime() > lastLoginInfo.getDeviceStartTime()) {
                    // Calls the setter on the object LoginHelper returned before serializing it.
                    // Only the timestamp is refreshed; every other stored field is sent as it was.
                    lastLoginInfo.setTimestamp(String.valueOf(DateFormatUtils.currentTimestamp()));
                    Gson gson = new Gson();
                    xStr = gson.toJson(lastLoginInfo);
                } else {
                    xStr = buildDeviceInfoJson(context);
                }
            } else {
                xStr = buildDeviceInfoJson(context);
            }
            // xStr is a JSON string stored as a string value inside the JSON body, not as a nested
            // object, so the server receives it escaped.
            params.put("xStr", xStr);

            JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, URL_ACCOUNT_LOGIN, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // ResponseBean.parseResponse decides whether the body is usable. A null
                        // result is reported as a failure with a null bean.
                        ResponseBean responseBean = ResponseBean.parseResponse(response);
                        if (responseBean != null) {
                            // Only the exact retcode string "-1" counts as failure. Any other
                            // value, including a null retcode or a different negative code, goes
                            // to onSuccess.
                            if ("-1".equals(responseBean.retcode)) {
                                responseCallback.onFailure(REQUEST_LOGIN_WITH_ACCOUNT, responseBean);
                            } else {
                                // Login is recorded before onSuccess runs, so the callback
                                // executes after recordLogin has returned for this account and
                                // plainPassword.
                                LoginHelper.recordLogin(context, account, plainPassword);
                                responseCallback.onSuccess(REQUEST_LOGIN_WITH_ACCOUNT, responseBean);
                            }
                        } else {
                            // A null second argument here means the reply could not be turned into
                            // a ResponseBean, so onFailure implementations must handle null.
                            responseCallback.onFailure(REQUEST_LOGIN_WITH_ACCOUNT, null);
                        }
                    }
                },
                new VolleyErrorListener(context, responseCallback));
            // The request is only queued here. The reply arrives later through the listeners
            // above, so this method returns before any callback runs.
            NetworkInit.addRequest(request, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow and retcode rule as loginWithAccount, but the body holds only account and
     * password: no xStr descriptor is sent and nothing is recorded through LoginHelper on success.
     */
    public static void loginGec(final Context context, String account, String password,
        final ResponseCallback responseCallback) {
        try {
            JSONObject params = new JSONObject();
            params.put("account", account);
            params.put("password", password);

            JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, URL_GEC_LOGIN, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseBean responseBean = ResponseBean.parseResponse(response);
                        if (responseBean != null) {
                            if ("-1".equals(responseBean.retcode)) {
                                responseCallback.onFailure(REQUEST_LOGIN_WITH_GEC, responseBean);
                            } else {
                                responseCallback.onSuccess(REQUEST_LOGIN_WITH_GEC, responseBean);
                            }
                        } else {
                            responseCallback.onFailure(REQUEST_LOGIN_WITH_GEC, null);
                        }
                    }
                },
                new VolleyErrorListener(context, responseCallback));
            NetworkInit.addRequest(request, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts only the session token and reports under REQUEST_GET_USER_INFO, using the same "-1"
     * failure rule and null-bean handling as the login calls.
     */
    public static void fetchUserInfo(final Context context, String session,
        final ResponseCallback responseCallback) {
        try {
            JSONObject params = new JSONObject();
            params.put("session", session);

            JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, URL_GET_USER_INFO, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseBean responseBean = ResponseBean.parseResponse(response);
                        if (responseBean != null) {
                            if ("-1".equals(responseBean.retcode)) {
                                responseCallback.onFailure(REQUEST_GET_USER_INFO, responseBean);
                            } else {
                                responseCallback.onSuccess(REQUEST_GET_USER_INFO, responseBean);
                            }
                        } else {
                            responseCallback.onFailure(REQUEST_GET_USER_INFO, null);
                        }
                    }
                },
                new VolleyErrorListener(context, responseCallback));
            NetworkInit.addRequest(request, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every builder returns its map through here. As written, it returns the same instance and
     * adds no fields, so the session key plus the builder's own fields make up the whole body.
     */
    private static RequestParams appendXStr(RequestParams params) {
        return params;
    }

    /**
     * The subject ids are joined with a comma after each one, so [3, 7] becomes "3,7," and a null
     * or empty list sends an empty string. statusIds goes in as given, and the page values are
     * sent as decimal text, e.g. 0 and 20 become "0" and "20".
     */
    public static RequestParams buildTaskListParams(String session,
        ArrayList<Integer> subjectIdList, String statusIds, int pageIndex, int pageSize, int taskId) {
        new ArrayList<Integer>();
        RequestParams params = new RequestParams();
        params.put("session", session);
        if (subjectIdList != null && !subjectIdList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer id : subjectIdList) sb.append(id).append(',');
            params.put("subject_ids", sb.toString());
        } else {
            params.put("subject_ids", "");
        }
        params.put("status_ids", statusIds);
        params.put("task_id", String.valueOf(taskId));
        params.put("page_index", String.valueOf(pageIndex));
        params.put("page_size", String.valueOf(pageSize));
        return appendXStr(params);
    }

    /**
     * Uses different key names (subject, type, index, count) from buildTaskListParams for a paged
     * query. The subject list is joined the same way, so [5] sends "5,". The type key is sent as
     * an empty string.
     */
    public static RequestParams buildSubjectTaskListParams(String session,
        ArrayList<Integer> subjectIdList, String type, int pageIndex, int pageSize, int taskId) {
        new ArrayList<Integer>();
        RequestParams params = new RequestParams();
        params.put("session", session);
        if (subjectIdList != null && !subjectIdList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer id : subjectIdList) sb.append(id).append(',');
            params.put("subject", sb.toString());
        } else {
            params.put("subject", "");
        }
        params.put("type", "");
        params.put("index", String.valueOf(pageIndex));
        params.put("count", String.valueOf(pageSize));
        return appendXStr(params);
    }

    /**
     * Uses the same subject and status encoding as buildTaskListParams but sends no page_index or
     * page_size, only the filter and the task id.
     */
    public static RequestParams buildTaskIdListParams(String session,
        ArrayList<Integer> subjectIdList, String statusIds, int taskId) {
        new ArrayList<Integer>();
        RequestParams params = new RequestParams();
        params.put("session", session);
        if (subjectIdList != null && !subjectIdList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer id : subjectIdList) sb.append(id).append(',');
            params.put("subject_ids", sb.toString());
        } else {
            params.put("subject_ids", "");
        }
        params.put("status_ids", statusIds);
        params.put("task_id", String.valueOf(taskId));
        return appendXStr(params);
    }

    /**
     * Smallest task-scoped body. buildTaskIdParamsTQ delegates here, while the TU, W and TF
     * variants repeat the same two keys in their own bodies.
     */
    public static RequestParams buildTaskIdParams(String session, int taskId) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("task_id", String.valueOf(taskId));
        return appendXStr(params);
    }

    /**
     * isPreview is sent as the text "true" or "false". imgJson is passed through unchanged, so the
     * caller must supply it already serialized.
     */
    public static RequestParams buildTaskPreviewImgParams(String session, int taskId, boolean isPreview, String imgJson) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("task_id", String.valueOf(taskId));
        params.put("is_preview", String.valueOf(isPreview));
        params.put("img_json", imgJson);
        return appendXStr(params);
    }

    // null or empty becomes ""
    private static String nullToEmpty(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Produces the userinfo JSON for buildSetAccountInfoParams. Every string field goes through
     * nullToEmpty, so Gson, which skips null fields by default, always writes all nine string
     * keys. is_male is a primitive and is always written.
     */
    public static String buildAccountInfoJson(String account, String realName, String avatar, boolean isMale,
        String birthday, String school, String term, String period, String grade, String email) {
        BeanAccountInfo.AccountInfo info = new BeanAccountInfo.AccountInfo();
        info.account = nullToEmpty(account);
        info.real_name = nullToEmpty(realName);
        info.avatar = nullToEmpty(avatar);
        info.is_male = isMale;
        info.birthday = nullToEmpty(birthday);
        info.school = nullToEmpty(school);
        info.term = nullToEmpty(term);
        info.period = nullToEmpty(period);
        info.grade = nullToEmpty(grade);
        info.email = nullToEmpty(email);
        return new Gson().toJson(info);
    }

    /**
     * userInfoJson goes through String.valueOf, so a null argument is sent as the four-letter text
     * "null" rather than being left out. columnType is sent as its decimal text.
     */
    public static RequestParams buildSetAccountInfoParams(String session, int columnType, String userInfoJson) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("column_type", String.valueOf(columnType));
        params.put("userinfo_json", String.valueOf(userInfoJson));
        return appendXStr(params);
    }

    public static RequestParams buildSessionParams(String session) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        return appendXStr(params);
    }

    /**
     * A single class id is sent under the class_ids key as decimal text, e.g. 12 becomes "12".
     * stateIds is passed through as given.
     */
    public static RequestParams buildClassAssignmentListParams(String session, int pageIndex, int pageSize,
        int classId, String stateIds) {
        new ArrayList<Integer>();
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("class_ids", String.valueOf(classId));
        params.put("state_ids", stateIds);
        params.put("page_index", String.valueOf(pageIndex));
        params.put("page_size", String.valueOf(pageSize));
        return appendXStr(params);
    }

    /**
     * buildTaskClassParamsTA, TT, TK and TL repeat this body instead of delegating to it, so a
     * change to these key names must be made in each of them too.
     */
    public static RequestParams buildTaskClassParams(String session, int taskId, int classId) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("task_id", String.valueOf(taskId));
        params.put("class_id", String.valueOf(classId));
        return appendXStr(params);
    }

    /**
     * Serves as the base for buildTaskClassQuestionParamsTA and buildTaskClassStudentParams, so
     * changing its keys changes both.
     */
    public static RequestParams buildTaskClassQuestionParams(String session, int taskId, int classId, int questionId) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("task_id", String.valueOf(taskId));
        params.put("class_id", String.valueOf(classId));
        params.put("question_id", String.valueOf(questionId));
        return appendXStr(params);
    }

    public static RequestParams buildTaskClassQuestionParamsTA(String session, int taskId, int classId, int questionId) {
        // Delegates directly, so the result matches buildTaskClassQuestionParams exactly.
        return buildTaskClassQuestionParams(session, taskId, classId, questionId);
    }

    public static RequestParams buildTaskClassStudentParams(String session, int taskId, int classId, int questionId, int studentId) {
        // student_id is added after buildTaskClassQuestionParams has already run the map through
        // appendXStr. Anything appendXStr added would come before student_id, and the map is not
        // passed through it a second time.
        RequestParams params = buildTaskClassQuestionParams(session, taskId, classId, questionId);
        params.put("student_id", String.valueOf(studentId));
        return params;
    }

    public static RequestParams buildCorrectContentParams(String session, int taskId, int classId,
        int studentId, String correctContent) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("task_id", String.valueOf(taskId));
        params.put("class_id", String.valueOf(classId));
        params.put("student_id", String.valueOf(studentId));
        // A null or empty correctContent is replaced by an empty string, so the correct_content
        // key is always present in the body.
        if (TextUtils.isEmpty(correctContent)) {
            params.put("correct_content", "");
        } else {
            params.put("correct_content", correctContent);
        }
        return appendXStr(params);
    }

    public static RequestParams buildCancelTaskParams(String session, int taskId) {
        RequestParams params = new RequestParams();
        params.put("session", session);
        params.put("task_id", String.valueOf(taskId));
        // Always sends the text "true"; this builder takes no flag, so it cannot send false.
        params.put("cancelled", String.valueOf(true));
        return appendXStr(params);
    }

    // session + params_json
    public static RequestParams buildParamsJsonParams(String session, String paramsJson) {
        // Unlike the builders that wrap the JSON in String.valueOf, this one passes paramsJson
        // through untouched, so how a null reaches the body depends on RequestParams.put.
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("params_json", paramsJson);
        return appendXStr(p);
    }

    /**
     * buildParamsTB through TF, and likewise TG and TP, are one-line delegates to
     * buildParamsJsonParams and produce identical maps.
     */
    public static RequestParams buildParamsTB(String session, String json) { return buildParamsJsonParams(session, json); }
    public static RequestParams buildParamsTC(String session, String json) { return buildParamsJsonParams(session, json); }
    public static RequestParams buildParamsTD(String session, String json) { return buildParamsJsonParams(session, json); }
    public static RequestParams buildParamsTE(String session, String json) { return buildParamsJsonParams(session, json); }
    public static RequestParams buildParamsTF(String session, String json) { return buildParamsJsonParams(session, json); }
    /**
     * Adds paging to the session and params_json pair. buildPagedParamsC, C2 and D delegate here;
     * for example, page 2 of size 15 sends "2" and "15".
     */
    public static RequestParams buildPagedParamsJson(String session, String json, int pageIndex, int pageSize) {
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("params_json", json);
        p.put("page_index", String.valueOf(pageIndex));
        p.put("page_size", String.valueOf(pageSize));
        return appendXStr(p);
    }

    public static RequestParams buildTaskStudentParams(String session, int taskId, int studentId) {
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("task_id", String.valueOf(taskId));
        p.put("student_id", String.valueOf(studentId));
        return appendXStr(p);
    }

    public static RequestParams buildSessionRequestParams(String session) {
        RequestParams p = new RequestParams();
        p.put("session", session);
        return appendXStr(p);
    }

    public static RequestParams buildPagedParamsC(String session, String json, int pageIndex, int pageSize) { return buildPagedParamsJson(session, json, pageIndex, pageSize); }
    public static RequestParams buildParamsTG(String session, String json) { return buildParamsJsonParams(session, json); }

    /**
     * ptidx is sent as decimal text alongside paper_id, the same pair of keys that
     * buildReleaseAssignmentParams sends.
     */
    public static RequestParams buildPaperPtidxParams(String session, int paperId, int ptidx) {
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("paper_id", String.valueOf(paperId));
        p.put("ptidx", String.valueOf(ptidx));
        return appendXStr(p);
    }

    /**
     * Identifies one question within a paper; no task or class id goes with it.
     */
    public static RequestParams buildPaperQuestionParams(String session, int paperId, int questionId) {
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("paper_id", String.valueOf(paperId));
        p.put("question_id", String.valueOf(questionId));
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassParamsTA(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        return appendXStr(p);
    }

    /**
     * String.valueOf turns a null jsonStr into the text "null", so the params_json key is always
     * present. TI, TK, TL, TO, TQ and TT have this same body.
     */
    public static RequestParams buildJsonParamsTH(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    public static RequestParams buildJsonParamsTI(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    public static RequestParams buildJsonParamsTJ(String s, String jsonStr) {
        // Delegates to buildJsonParamsTI, so it keeps the null-to-"null" conversion.
        return buildJsonParamsTI(s, jsonStr);
    }

    /**
     * Both ints are sent as decimal text under difficulty and unit_id; no task or paper id is
     * included.
     */
    public static RequestParams buildDifficultyUnitParams(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("difficulty", String.valueOf(i));
        p.put("unit_id", String.valueOf(i2));
        return appendXStr(p);
    }

    /**
     * Submits a paper attempt with duration, is_done and score stringified: a score of 90 becomes
     * "90.0", 85.5 becomes "85.5", and true becomes "true". A null or empty answersJson is
     * replaced by an empty string so the key is always sent.
     */
    public static RequestParams buildAnswerScoreParams(String s, int i, int i2, boolean b, double v, String answersJson) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("paper_id", String.valueOf(i));
        p.put("duration", String.valueOf(i2));
        p.put("is_done", String.valueOf(b));
        p.put("score", String.valueOf(v));
        if (TextUtils.isEmpty(answersJson)) {
            p.put("answers_json", "");
        } else {
            p.put("answers_json", answersJson);
        }
        return appendXStr(p);
    }

    public static RequestParams buildJsonParamsTK(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    public static RequestParams buildPagedParamsC2(String s, String json, int index, int count) {
        return buildPagedParamsJson(s, json, index, count);
    }

    public static RequestParams buildJsonParamsTL(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    public static RequestParams buildJsonParamsTM(String s, String jsonStr) {
        // Delegates to buildJsonParamsTL, so a null jsonStr is sent as the text "null".
        return buildJsonParamsTL(s, jsonStr);
    }

    public static RequestParams buildPagedParamsD(String s, String jsonStr, int index, int count) {
        return buildPagedParamsJson(s, jsonStr, index, count);
    }

    public static RequestParams buildAnswerImgParams(String s, int i, int i2, boolean b, double v,
        String answersJson, String imgJson) {
        // Has the same fields and answersJson rule as buildAnswerScoreParams, plus img_json, which
        // is passed through without any empty-string substitution.
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("paper_id", String.valueOf(i));
        p.put("duration", String.valueOf(i2));
        p.put("is_done", String.valueOf(b));
        p.put("score", String.valueOf(v));
        if (TextUtils.isEmpty(answersJson)) {
            p.put("answers_json", "");
        } else {
            p.put("answers_json", answersJson);
        }
        p.put("img_json", imgJson);
        return appendXStr(p);
    }

    /**
     * Delegates to buildJsonParamsTL rather than buildParamsJsonParams, so a null json becomes the
     * text "null".
     */
    public static RequestParams buildParamsTN(String s, String json) { return buildJsonParamsTL(s, json); }

    public static RequestParams buildJsonParamsTO(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    /**
     * Delegates to buildParamsJsonParams, so json is passed through without String.valueOf.
     */
    public static RequestParams buildParamsTP(String s, String json) { return buildParamsJsonParams(s, json); }

    public static RequestParams buildSessionOnlyParams(String s) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        return appendXStr(p);
    }

    public static RequestParams buildJsonParamsTQ(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    public static RequestParams buildTaskIdParamsTQ(String s, int i) { return buildTaskIdParams(s, i); }

    /**
     * text and fileJson are passed through exactly as given, so the caller supplies fileJson
     * already serialized.
     */
    public static RequestParams buildTaskTextFileParams(String s, int i, String text, String fileJson) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("text", text);
        p.put("file_json", fileJson);
        return appendXStr(p);
    }

    /**
     * Puts json directly, as buildParamsJsonParams does; buildParamsTS delegates here.
     */
    public static RequestParams buildParamsTR(String s, String json) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", json);
        return appendXStr(p);
    }

    public static RequestParams buildParamsTS(String s, String json) { return buildParamsTR(s, json); }

    public static RequestParams buildJsonParamsTT(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("params_json", String.valueOf(jsonStr));
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassParamsTT(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassStudentParamsTT(String s, int i, int i2, int i3) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        p.put("student_id", String.valueOf(i3));
        return appendXStr(p);
    }

    // 仅提交分数，批改内容与文件为空
    public static RequestParams buildCorrectAudioParamsTU(String session, int taskId, int classId, int studentId, String scoreGot) {
        // scoreGot is passed through as text with no numeric formatting, so the caller picks its
        // form, e.g. "8" or "8.5".
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("task_id", String.valueOf(taskId));
        p.put("class_id", String.valueOf(classId));
        p.put("student_id", String.valueOf(studentId));
        p.put("score_got", scoreGot);
        p.put("correct_content", "");
        p.put("file_json", "");
        return appendXStr(p);
    }

    public static RequestParams buildTaskIdParamsTU(String s, int i) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        return appendXStr(p);
    }

    public static RequestParams buildJsonParamsTU(String s, String jsonStr) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        // Puts jsonStr directly without String.valueOf, unlike the other buildJsonParamsT*
        // builders.
        p.put("params_json", jsonStr);
        return appendXStr(p);
    }

    /**
     * Carries the same four keys as buildPagedParamsJson but fills them itself, adding the paging
     * values before params_json.
     */
    public static RequestParams buildPagedParamsE(String s, String jsonStr, int index, int count) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("page_index", String.valueOf(index));
        p.put("page_size", String.valueOf(count));
        p.put("params_json", jsonStr);
        return appendXStr(p);
    }

    /**
     * Both type values are strings passed through as given; no task or paper id is sent.
     */
    public static RequestParams buildTaskPaperLessonTypeParams(String session, String taskPaperType, String lessonType) {
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("taskpaper_type", taskPaperType);
        p.put("lesson_type", lessonType);
        return appendXStr(p);
    }

    public static RequestParams buildReleaseAssignmentParams(String session, String name, int paperId, int ptidx,
        String beginDate, String endDate, String comment, String studentJson, int taskType, int checkType,
        int answerType, String resourceJson) {
        // The dates, name, comment and the two JSON strings are sent exactly as given, so the
        // caller must format the dates and serialize studentJson and resourceJson. The five int
        // fields are sent as decimal text.
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("name", name);
        p.put("paper_id", String.valueOf(paperId));
        p.put("ptidx", String.valueOf(ptidx));
        p.put("begin_date", beginDate);
        p.put("end_date", endDate);
        p.put("comment", comment);
        p.put("student_json", studentJson);
        p.put("task_type", String.valueOf(taskType));
        p.put("check_type", String.valueOf(checkType));
        p.put("answer_type", String.valueOf(answerType));
        p.put("resource_json", resourceJson);
        return appendXStr(p);
    }

    public static RequestParams buildTaskIdParamsW(String s, int i) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        return appendXStr(p);
    }

    /**
     * Sends task_id plus question_id. The TI and TJ variants repeat this body rather than
     * delegating, so key changes must be made in all three.
     */
    public static RequestParams buildTaskQuestionParams(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("question_id", String.valueOf(i2));
        return appendXStr(p);
    }

    public static RequestParams buildTaskQuestionParamsTI(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("question_id", String.valueOf(i2));
        return appendXStr(p);
    }

    public static RequestParams buildTaskQuestionParamsTJ(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("question_id", String.valueOf(i2));
        return appendXStr(p);
    }

    // the second id is not sent
    public static RequestParams buildTaskCorrectContentParams(String s, int i, int unusedId, String correctContent) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        if (TextUtils.isEmpty(correctContent)) {
            p.put("correct_content", "");
        } else {
            p.put("correct_content", correctContent);
        }
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassParamsTK(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassQuestionParamsTD(String s, int i, int i2, int i3) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        p.put("question_id", String.valueOf(i3));
        return appendXStr(p);
    }

    public static RequestParams buildCorrectQuestionAnswerParams(String session, int taskId, int classId,
        int questionId, int studentId, String correctContent) {
        // Unlike buildCorrectContentParams, correctContent is put as given with no empty-string
        // substitution, and question_id is included.
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("task_id", String.valueOf(taskId));
        p.put("class_id", String.valueOf(classId));
        p.put("question_id", String.valueOf(questionId));
        p.put("student_id", String.valueOf(studentId));
        p.put("correct_content", correctContent);
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassParamsTL(String s, int i, int i2) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        return appendXStr(p);
    }

    public static RequestParams buildTaskClassStudentParamsTE(String s, int i, int i2, int i3) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        p.put("class_id", String.valueOf(i2));
        p.put("student_id", String.valueOf(i3));
        return appendXStr(p);
    }

    public static RequestParams buildTaskAnswerMediaParams(String session, int taskId, int duration, boolean isDone,
        double score, String answersJson, String imgJson, String audioJson) {
        // Keyed by task_id rather than paper_id; otherwise it follows buildAnswerImgParams and
        // adds audio_json. Only answersJson gets the empty-string substitution, while img_json and
        // audio_json go in as given.
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("task_id", String.valueOf(taskId));
        p.put("duration", String.valueOf(duration));
        p.put("is_done", String.valueOf(isDone));
        p.put("score", String.valueOf(score));
        if (TextUtils.isEmpty(answersJson)) {
            p.put("answers_json", "");
        } else {
            p.put("answers_json", answersJson);
        }
        p.put("img_json", imgJson);
        p.put("audio_json", audioJson);
        return appendXStr(p);
    }

    public static RequestParams buildTaskIdParamsTF(String s, int i) {
        RequestParams p = new RequestParams();
        p.put("session", s);
        p.put("task_id", String.valueOf(i));
        return appendXStr(p);
    }

    public static RequestParams buildQuestionCorrectParams(String session, int taskId, int classId, int questionId,
        int studentId, String score, int isRight, int type, String imagePaths, String studentImagePaths) {
        // score is sent as the caller's text, while isRight and type are ints sent as decimal
        // text, e.g. isRight 1 sends "1". Both image-path strings go in unchanged.
        RequestParams p = new RequestParams();
        p.put("session", session);
        p.put("task_id", String.valueOf(taskId));
        p.put("class_id", String.valueOf(classId));
        p.put("question_id", String.valueOf(questionId));
        p.put("student_id", String.valueOf(studentId));
        p.put("is_right", String.valueOf(isRight));
        p.put("type", String.valueOf(type));
        p.put("score", score);
        p.put("image_paths", imagePaths);
        p.put("student_image_paths", studentImagePaths);
        return appendXStr(p);
    }

    /**
     * Shared error handler for the three request methods. It shows one toast chosen by the error's
     * class, then always calls onFailure with REQUEST_FAIL and a null bean, so no server body is
     * available on this path.
     */
    private static class VolleyErrorListener implements Response.ErrorListener {
        /**
         * Held until the queued request finishes, so a toast can be shown whenever the error
         * arrives.
         */
        private Context mContext;
        private ResponseCallback mResponseCallback;

        public VolleyErrorListener(Context mContext, ResponseCallback mResponseCallback) {
            this.mContext = mContext;
            this.mResponseCallback = mResponseCallback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The checks run top to bottom, and the first instanceof match picks the message. An
            // error matching none of the listed types gets the generic request-failed toast.
            if (error instanceof NetworkError) {
                showToast(mContext, "网络异常，请重试!");
            } else if (error instanceof ServerError) {
                showToast(mContext, "服务器异常，请重试!");
            } else if (error instanceof AuthFailureError) {
                showToast(mContext, "认证失败，请重试!");
            } else if (error instanceof ParseError) {
                showToast(mContext, "解析错误，请重试!");
            } else if (error instanceof NoConnectionError) {
                showToast(mContext, "无法连接服务器，请重试!");
            } else if (error instanceof TimeoutError) {
                showToast(mContext, "网络超时，请重试!");
            } else {
                showToast(mContext, "请求失败，请重试!");
            }
            // Runs after the toast on every branch and passes REQUEST_FAIL instead of the issuing
            // call's code, so a callback shared by several calls learns only that some request
            // failed.
            mResponseCallback.onFailure(REQUEST_FAIL, null);
        }
    }


}
