/*
 * Runs a privacy-agreement gate on Android: showPrivacyPolicy either reports acceptance at once,
 * when the feature switch is off or consent is already stored, or overlays a notice dialog that
 * lists agreement links. The agree and disagree buttons on that dialog decide the outcome. The
 * agreement list comes from the SDK config, or from app string resources when the config gives
 * none, and is loaded once when the singleton is built. Acceptance is stored in shared preferences
 * so later calls skip the dialog. showPrivacyByType opens one agreement page by list index and
 * answers over JSON-RPC.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.norrovia.base.listener.PrivacyPolicyListener;
import cn.norrovia.utils.ULSharedPrefs;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Built lazily as a singleton, so every caller of getInstance shares all state below, including
 * the views and the disagree count.
 */
public class AgreementManager {
    private static final String TAG = "ULAgreement";
    private static AgreementManager instance = null;
    private Activity activity;

    private FrameLayout rootLayout;
    private FrameLayout contentLayout;
    private View noticeView;
    private View secondNoticeView;

    /**
     * Each entry is a JSON object with "name" and "url". The field stays null when the agreement
     * switch was off at load time, because loadAgreementConfig returns before assigning it.
     */
    private JsonArray agreementList;
    /**
     * Counts disagree taps across dialogs and is reset to 0 only on agree. Its parity decides
     * whether a tap opens the second dialog or rejects.
     */
    private int disagreeCount = 0;

    /**
     * Set on every showPrivacyPolicy call and never cleared, so the latest caller's listener
     * replaces the previous one. It is notified ahead of both lists.
     */
    private PrivacyPolicyListener privacyListener;
    /**
     * Notified on every outcome and kept until removed or cleared.
     */
    private List<PrivacyPolicyListener> listeners = new ArrayList<>();
    /**
     * Notified after the persistent listeners and then emptied, so each registration hears at most
     * one outcome.
     */
    private List<PrivacyPolicyListener> secondaryListeners = new ArrayList<>();

    /**
     * When false, a single disagree tap rejects without showing the second dialog.
     */
    private boolean secondDialogEnabled = true;

    /**
     * Preference file shared by isPrivacyAgreed and savePrivacyAgreed; the key inside it is
     * "isAgreePrivacyPolicy".
     */
    private static final String PREFS_NAME = "ul_privacy_policy_sp";

    /**
     * The first call builds the instance and so runs loadAgreementConfig, which means the SDK
     * config must be available before that call.
     */
    public static AgreementManager getInstance() {
        if (null == instance) {
            instance = new AgreementManager();
        }
        return instance;
    }

    private AgreementManager() {
        loadAgreementConfig();
    }

    // ==================== Public Methods ====================

    public void addListener(PrivacyPolicyListener listener) {
        if (listener == null) {
            ULLog.e(TAG, "PrivacyPolicyListener instance is null");
            return;
        }
        listeners.add(listener);
    }

    public void addSecondaryListener(PrivacyPolicyListener listener) {
        if (listener == null) {
            ULLog.e(TAG, "PrivacyPolicyListener instance is null");
            return;
        }
        secondaryListeners.add(listener);
    }

    /**
     * Removes the listener from both lists. A listener that is in neither list is ignored.
     */
    public void removeListener(PrivacyPolicyListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        if (secondaryListeners.contains(listener)) {
            secondaryListeners.remove(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
        secondaryListeners.clear();
    }

    /**
     * Reads the stored consent flag and returns false when nothing has been saved.
     */
    public boolean isPrivacyAgreed(Context context) {
        return ULSharedPrefs.getInstance().getBoolean(context, PREFS_NAME, "isAgreePrivacyPolicy", false);
    }

    /**
     * Stores the activity and listener for the button handlers. It then either notifies acceptance
     * synchronously on the calling thread or builds the dialog on the UI thread, so callers may
     * receive onAccepted before this method returns.
     */
    public void showPrivacyPolicy(final Activity activity, PrivacyPolicyListener listener) {
        this.activity = activity;
        this.privacyListener = listener;

        // Any switch value other than "1" skips the dialog and reports acceptance. A missing key
        // defaults to "1", which keeps the dialog on.
        if (!ULUtils.getJsonString(ULConfig.getConfig(), "s_sdk_agreement_switch", "1").equals("1")) {
            ULLog.i(TAG, "agreement disabled");
            notifyPrivacyAccepted();
            return;
        }

        if (isPrivacyAgreed(this.activity)) {
            notifyPrivacyAccepted();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createDialogViews();

                    // createDialogViews has just inflated a fresh notice, so this container gets
                    // exactly one TextView per agreement entry.
                    LinearLayout linearLayout = noticeView.findViewById(ULResource.getId(AgreementManager.this.activity, "ul_agreement_list_view"));
                    for (int i = 0; i < agreementList.size(); i++) {
                        // Create agreement items
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder("《");
                        TextView tv = new TextView(AgreementManager.this.activity);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        JsonObject agreementItem = agreementList.get(i).asObject();
                        String name = ULUtils.getJsonString(agreementItem, "name", "");
                        // A configured name that contains one of these keywords is replaced by a
                        // fixed display title. The checks run in this order, so the first match
                        // wins; any other name is shown as given.
                        if (name.contains("儿童")) {
                            name = "儿童个人信息保护规则及监护人须知";
                        } else if (name.contains("隐私") || name.contains("政策")) {
                            name = "隐私政策";
                        } else if (name.contains("用户") || name.contains("协议")) {
                            name = "用户协议";
                        }
                        final String agreementName = name;
                        final String agreementUrl = ULUtils.getJsonString(agreementItem, "url", "");

                        // The span set below runs from index 0 to the end, covering both brackets,
                        // so a tap anywhere on the title opens the page.
                        stringBuilder.append(agreementName).append("》");
                        int end = stringBuilder.length();
                        ClickableSpan clickSpan = new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                // Skips the launch while the web activity is visible, so repeated
                                // taps do not stack pages.
                                if (!ULWebActivity.isVisible()) {
                                    Intent intent = new Intent(AgreementManager.this.activity, ULWebActivity.class);
                                    intent.putExtra("name", agreementName);
                                    intent.putExtra("url", agreementUrl);
                                    AgreementManager.this.activity.startActivity(intent);
                                }
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                ds.setColor(0xff96bdff);
                            }
                        };
                        stringBuilder.setSpan(clickSpan, 0, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // A ClickableSpan receives taps only when its TextView uses
                        // LinkMovementMethod.
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(stringBuilder);
                        tv.setTextSize(12);
                        linearLayout.addView(tv, params);
                    }

                    // Setup buttons
                    Button btnAgree = noticeView.findViewById(ULResource.getId(AgreementManager.this.activity, "ul_agreement_btn_agree"));
                    btnAgree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Consent is saved before any listener runs, so a listener that calls
                            // isPrivacyAgreed already sees true. The overlay views are detached
                            // before notification.
                            savePrivacyAgreed(AgreementManager.this.activity, true);
                            removeDialogViews();
                            notifyPrivacyAccepted();
                            disagreeCount = 0;
                        }
                    });

                    TextView btnDisagree = noticeView.findViewById(ULResource.getId(AgreementManager.this.activity, "ul_agreement_btn_disagree"));
                    btnDisagree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!secondDialogEnabled) {
                                removeDialogViews();
                                notifyPrivacyRejected();
                            } else {
                                // the first refusal opens the second dialog, the next one rejects
                                disagreeCount++;
                                // Trace: the first tap makes the count 1, which is odd, and swaps
                                // to the second dialog; the next tap makes it 2, which is even,
                                // and rejects. A rejection does not reset the count, so on the
                                // next dialog the first tap makes it 3 and again opens the second
                                // dialog.
                                if (disagreeCount % 2 == 0) {
                                    removeDialogViews();
                                    notifyPrivacyRejected();
                                } else {
                                    // The first notice is only set to GONE, not detached, so the
                                    // second dialog's buttons can show it again.
                                    hideNoticeDialog();
                                    setupSecondNoticeDialog();
                                }
                            }
                        }
                    });

                    // Added only after every handler is wired. It goes into the content frame that
                    // sits centered in the overlay.
                    contentLayout.addView(noticeView);
                }
            });
        }
    }

    /**
     * Unlike showPrivacyPolicy, this runs on the calling thread and opens one page directly. Each
     * early return reports code 0 with a reason, and a launch reports code 1.
     */
    public void showPrivacyByType(final Activity activity, JsonValue req) {
        String typeStr = ULUtils.getJsonString(req.asObject(), "type", "");

        if (!ULUtils.getJsonString(ULConfig.getConfig(), "s_sdk_agreement_switch", "1").equals("1")) {
            ULLog.i(TAG, "agreement disabled");
            reportShowPrivacyResult(0, "功能关闭", req);
            return;
        }

        // An empty or missing "type" is rejected before any list lookup.
        if ("".equals(typeStr)) {
            reportShowPrivacyResult(0, "type无效", req);
            return;
        }

        ULLog.i(TAG, "showPrivacy:type = " + typeStr);

        JsonObject agreementItem = null;
        // "type" is read as a zero-based index into agreementList; with the default list, "1"
        // selects the user-agreement entry. A non-numeric or out-of-range value throws, the
        // exception is swallowed, and agreementItem stays null for the lookups below.
        try {
            agreementItem = agreementList.get(Integer.valueOf(typeStr)).asObject();
        } catch (Exception e) {
            // ignore
        }
        String name = ULUtils.getJsonString(agreementItem, "name", "");
        String url = ULUtils.getJsonString(agreementItem, "url", "");

        // Only an empty url blocks the launch; an empty name still opens the page.
        if ("".equals(url)) {
            reportShowPrivacyResult(0, "无效数据无法显示", req);
            return;
        }

        Intent intent = new Intent(activity, ULWebActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        reportShowPrivacyResult(1, "success", req);
    }

    // ==================== Private Methods ====================

    private void savePrivacyAgreed(Context context, boolean agreed) {
        ULSharedPrefs.getInstance().putBoolean(context, PREFS_NAME, "isAgreePrivacyPolicy", agreed);
    }

    /**
     * Notifies the per-call listener, then the persistent listeners, then the secondary listeners.
     * Only the secondary list is emptied afterwards.
     */
    private void notifyPrivacyAccepted() {
        if (privacyListener != null) {
            privacyListener.onAccepted();
        }
        for (PrivacyPolicyListener listener : listeners) {
            listener.onAccepted();
        }
        for (PrivacyPolicyListener listener : secondaryListeners) {
            listener.onAccepted();
        }
        secondaryListeners.clear();
    }

    private void notifyPrivacyRejected() {
        if (privacyListener != null) {
            privacyListener.onRejected();
        }
        for (PrivacyPolicyListener listener : listeners) {
            listener.onRejected();
        }
        for (PrivacyPolicyListener listener : secondaryListeners) {
            listener.onRejected();
        }
        secondaryListeners.clear();
    }

    /**
     * The reply carries "code" (1 on success, 0 on failure) and "msg", and echoes the request's
     * own "type" and "userData" so the caller can match the reply to its request.
     */
    private void reportShowPrivacyResult(int state, String msg, JsonValue req) {
        String type = ULUtils.getJsonString(req.asObject(), "type", "");
        String userData = ULUtils.getJsonString(req.asObject(), "userData", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("code", state);
        jsonObject.add("msg", msg);
        jsonObject.add("type", type);
        jsonObject.add("userData", userData);
        NorroViaManager.JsonRpcCall(RpcPaths.SHOW_PRIVACY_RESULT, jsonObject);
    }

    /**
     * Runs once, from the constructor, so a later config change does not affect the list or the
     * second-dialog switch.
     */
    private void loadAgreementConfig() {
        if (!ULUtils.getJsonString(ULConfig.getConfig(), "s_sdk_agreement_switch", "1").equals("1")) {
            ULLog.i(TAG, "agreement disabled");
            return;
        }

        // A missing value defaults to "1", which keeps the second dialog on.
        secondDialogEnabled = ULUtils.getString("s_sdk_agreement_second_dialog_switch", "1").equals("1");

        agreementList = ULUtils.getJsonArray(ULConfig.getConfig(), "a_sdk_agreement_list", null);
        if (agreementList == null) {
            agreementList = new JsonArray();
        }

        // A missing or empty configured list falls back to three entries built from app string
        // resources.
        if (agreementList.size() == 0) {
            String privacyPolicyName = ULApplication.getSdkApplication().getString(
                    ULResource.getStringId(ULApplication.getSdkApplication(), "ul_ultralisk_privicy_policy_name"));
            String userAgreementName = ULApplication.getSdkApplication().getString(
                    ULResource.getStringId(ULApplication.getSdkApplication(), "ul_ultralisk_user_agreement_name"));
            String childProtectPolicyName = ULApplication.getSdkApplication().getString(
                    ULResource.getStringId(ULApplication.getSdkApplication(), "ul_ultralisk_child_protect_policy_name"));
            String privacyPolicyUrl = ULApplication.getSdkApplication().getString(
                    ULResource.getStringId(ULApplication.getSdkApplication(), "ul_ultralisk_privicy_policy_url"));
            String userAgreementUrl = ULApplication.getSdkApplication().getString(
                    ULResource.getStringId(ULApplication.getSdkApplication(), "ul_ultralisk_user_agreement_url"));
            String childProtectPolicyUrl = ULApplication.getSdkApplication().getString(
                    ULResource.getStringId(ULApplication.getSdkApplication(), "ul_ultralisk_child_protect_policy_url"));

            JsonObject privacyPolicy = new JsonObject();
            privacyPolicy.set("name", privacyPolicyName);
            privacyPolicy.set("url", privacyPolicyUrl);

            JsonObject userAgreement = new JsonObject();
            userAgreement.set("name", userAgreementName);
            userAgreement.set("url", userAgreementUrl);

            JsonObject childProtectPolicy = new JsonObject();
            childProtectPolicy.set("name", childProtectPolicyName);
            childProtectPolicy.set("url", childProtectPolicyUrl);

            // This order fixes the indices showPrivacyByType uses: 0 privacy policy, 1 user
            // agreement, 2 child-protection policy.
            agreementList.add(privacyPolicy);
            agreementList.add(userAgreement);
            agreementList.add(childProtectPolicy);
        }
    }

    /**
     * The root overlay and content frame are created once per activity and reused. Both dialog
     * views are inflated anew on every call, so earlier instances and their listeners are dropped.
     */
    private void createDialogViews() {
        // The overlay is rebuilt when the stored activity is not the one the overlay was created
        // for, because the old overlay sits in the other activity's content view.
        if (rootLayout == null || rootLayout.getContext() != activity) {
            // Cleared so the check below builds a new content frame inside the new overlay instead
            // of reusing the one in the old overlay.
            contentLayout = null;
            rootLayout = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            activity.addContentView(rootLayout, params);
        }

        if (contentLayout == null) {
            contentLayout = new FrameLayout(activity);
            int screenWidth = ULUtils.getScreenWidth(activity);
            int screenHeight = ULUtils.getScreenHeight(activity);
            // Uses the shorter screen side as the width, so in landscape the dialog keeps its
            // portrait width; on a 2400x1080 screen the frame is 1080 wide.
            if (screenWidth > screenHeight) {
                screenWidth = screenHeight;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            rootLayout.addView(contentLayout, params);
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        // Both views are inflated without a parent and are attached only when shown; the second
        // one is attached after a first disagree.
        noticeView = inflater.inflate(ULResource.getLayoutId(activity, "ul_agreement_notice_dialog_layout"), null, false);
        secondNoticeView = inflater.inflate(ULResource.getLayoutId(activity, "ul_agreement_second_notice_dialog_layout"), null, false);
    }

    /**
     * Detaches both dialogs but leaves rootLayout and contentLayout in the activity, where the
     * next createDialogViews reuses them.
     */
    private void removeDialogViews() {
        if (noticeView != null) {
            ViewGroup parent = (ViewGroup) noticeView.getParent();
            if (parent != null) {
                parent.removeView(noticeView);
            }
        }
        if (secondNoticeView != null) {
            ViewGroup parent = (ViewGroup) secondNoticeView.getParent();
            if (parent != null) {
                parent.removeView(secondNoticeView);
            }
        }
    }

    /**
     * bringToFront raises the notice above the second dialog when both are still attached to
     * contentLayout.
     */
    private void showNoticeDialog() {
        if (noticeView != null) {
            noticeView.setVisibility(View.VISIBLE);
            noticeView.bringToFront();
        }
    }

    private void hideNoticeDialog() {
        if (noticeView != null) {
            noticeView.setVisibility(View.GONE);
        }
    }

    private void showSecondNoticeDialog() {
        if (secondNoticeView != null) {
            secondNoticeView.setVisibility(View.VISIBLE);
            secondNoticeView.bringToFront();
        }
    }

    private void hideSecondNoticeDialog() {
        if (secondNoticeView != null) {
            secondNoticeView.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the second dialog's buttons and attaches it. Both buttons return to the first notice,
     * which keeps its own handlers, so the user can still agree or disagree there.
     */
    private void setupSecondNoticeDialog() {
        Button btnViewAgain = secondNoticeView.findViewById(ULResource.getId(activity, "ul_agreement_btn_view_again"));
        btnViewAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSecondNoticeDialog();
                showNoticeDialog();
            }
        });

        Button btnThinkAgain = secondNoticeView.findViewById(ULResource.getId(activity, "ul_agreement_btn_think_again"));
        btnThinkAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoticeDialog();
                hideSecondNoticeDialog();
            }
        });

        // Added after the first notice, so it draws on top. The count is odd at this point, so the
        // next disagree tap on the first notice rejects.
        contentLayout.addView(secondNoticeView);
    }
}
