/*
 * Builds the advanced settings screen: agreement links, personal-info list links, permission
 * management, account wipe, identity-info editing and a UID label. onCreate sets the layout, then
 * runs initData and then initViews, and that order matters because initViews reads the user id and
 * the hide flag that initData fills in. Which buttons show is decided from config values, client
 * params and an event-bus reply. Immersive mode is applied again on resume and whenever the window
 * regains focus. On destroy an event is posted so the identity dialog is closed too.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norrovia.module.sdk.ULAdvancedSetting;
import cn.norrovia.utils.ULPermissions;
import cn.norrovia.utils.ULResource;
import cn.norrovia.utils.ULUserId;
import cn.norrovia.utils.ULUtils;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import ul.event.bus.ULEventBus;

public class ULAdvancedSettingActivity extends Activity {
    private static final String TAG = "ULAdvancedSettingActivity";
    private ImageView m_btnQuit;
    private Button m_btnIdentityCheckModifyInfo;
    private Button m_btnPrivacyPolicy;
    private Button m_btnUserAgreement;
    private Button m_btnChildrenPrivacyGuide;
    private Button m_btnPersonalInfoCollectionList;
    private Button m_btnSharedPersonalInfoList;
    private Button m_btnPermissionManagement;
    private Button m_btnWipeAccount;
    private TextView m_textUid;
    private String m_userId;

    /**
     * 当前渠道是否需要隐藏系统功能（权限管理、注销账号）
     */
    private boolean m_isHideSystemFunction = false;

    /**
     * Prefers the channel user id and falls back to ULUserId only when that is empty. The hide
     * flag is set when cop_channel_id equals any entry of the client-params array. For example,
     * channel "A" with list ["B","A"] sets it on the second entry. The loop does not break, and
     * the flag is only ever set to true.
     */
    private void initData() {
        m_userId = NorroViaManager.getChannelUserId();
        if (TextUtils.isEmpty(m_userId)) {
            m_userId = ULUserId.get(this);
        }
        String channelId = ULUtils.getConfigString("cop_channel_id", "");
        JsonArray cfgList =
                ULUtils.getJsonArray(ULUtils.getClientParams(), "a_sdk_common_hide_system_function_cop_channel_ids", null);
        if (cfgList != null) {
            for (int i = 0, size = cfgList.size(); i < size; i++) {
                String itemChannelId = ULUtils.asString(cfgList.get(i), "");
                if (TextUtils.equals(channelId, itemChannelId)) {
                    m_isHideSystemFunction = true;
                }
            }
        }
    }

    /**
     * Views are found by resource name through ULResource rather than by R constants, so the
     * layout must define every one of these names.
     */
    private void initViews() {
        m_btnQuit = findViewById(ULResource.getId(this, "ul_advanced_setting_btn_quit"));
        m_btnIdentityCheckModifyInfo =
                findViewById(ULResource.getId(this, "ul_advanced_setting_identity_check_modify_info"));
        m_btnPrivacyPolicy = findViewById(ULResource.getId(this, "ul_advanced_setting_privacy_policy"));
        m_btnUserAgreement = findViewById(ULResource.getId(this, "ul_advanced_setting_user_agreement"));
        m_btnChildrenPrivacyGuide = findViewById(ULResource.getId(this, "ul_advanced_setting_children_privacy_protection_guide"));
        m_btnPersonalInfoCollectionList = findViewById(ULResource.getId(this, "ul_advanced_setting_personal_info_collection_list"));
        m_btnSharedPersonalInfoList = findViewById(ULResource.getId(this, "ul_advanced_setting_shared_personal_info_list"));
        m_btnPermissionManagement = findViewById(ULResource.getId(this, "ul_advanced_setting_permission_management"));
        m_btnWipeAccount = findViewById(ULResource.getId(this, "ul_advanced_setting_wipe_account"));
        m_textUid = findViewById(ULResource.getId(this, "ul_advanced_setting_uid"));

        m_btnIdentityCheckModifyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ULEventBus.getInstance().postEvent("eventShowIdentityDialog", true);
            }
        });

        // The identity button stays visible only when posting eventJudgeIdentityCheckInit returns
        // true.
        if (!ULEventBus.getInstance().postEvent("eventJudgeIdentityCheckInit", null)) {
            m_btnIdentityCheckModifyInfo.setVisibility(View.GONE);
        }

        m_btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        m_btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject privacyObj = new JsonObject();
                // The three agreement buttons send AgreementManager the same object shape and
                // differ only in type: "0" here, "1" for the user agreement and "2" for the
                // children guide, each with an empty useData.
                privacyObj.add("type", "0");
                privacyObj.add("useData", "");
                AgreementManager.getInstance().showPrivacyByType(ULAdvancedSettingActivity.this, privacyObj);
            }
        });

        m_btnUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject privacyObj = new JsonObject();
                privacyObj.add("type", "1");
                privacyObj.add("useData", "");
                AgreementManager.getInstance().showPrivacyByType(ULAdvancedSettingActivity.this, privacyObj);
            }
        });

        m_btnChildrenPrivacyGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonObject privacyObj = new JsonObject();
                privacyObj.add("type", "2");
                privacyObj.add("useData", "");
                AgreementManager.getInstance().showPrivacyByType(ULAdvancedSettingActivity.this, privacyObj);
            }
        });

        // Both list buttons start hidden and become visible only when their config entry holds a
        // non-empty url.
        m_btnPersonalInfoCollectionList.setVisibility(View.GONE);
        m_btnSharedPersonalInfoList.setVisibility(View.GONE);
        //个人信息收集
        JsonObject personalData = ULUtils.getConfigJsonObject("o_sdk_personal_info_collection_list", null);
        ULLog.info(TAG, "collectionList:" + personalData);
        // The expected shape is {"list":{"name":..,"url":..},"shared_list":{"name":..,"url":..}}.
        // A missing or empty object leaves both buttons hidden.
        if (personalData != null && personalData.size() > 0) {
            JsonObject collectionObj = ULUtils.getJsonObject(personalData, "list", null);
            ULLog.info(TAG, "list:" + collectionObj);
            if (collectionObj != null) {
                // These are final so the click listener can capture them. The click opens
                // ULWebActivity with "name" and "url" as extras.
                final String name = ULUtils.getString(collectionObj, "name", "");
                final String url = ULUtils.getString(collectionObj, "url", "");
                if (!TextUtils.isEmpty(url)) {
                    m_btnPersonalInfoCollectionList.setVisibility(View.VISIBLE);
                    m_btnPersonalInfoCollectionList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(ULAdvancedSettingActivity.this, ULWebActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                }
            }
            // Handled apart from "list", so either button can appear without the other.
            JsonObject sharedObj = ULUtils.getJsonObject(personalData, "shared_list", null);
            ULLog.info(TAG, "sharedList:" + sharedObj);
            if (sharedObj != null) {
                final String name = ULUtils.getString(sharedObj, "name", "");
                final String url = ULUtils.getString(sharedObj, "url", "");
                if (!TextUtils.isEmpty(url)) {
                    m_btnSharedPersonalInfoList.setVisibility(View.VISIBLE);
                    m_btnSharedPersonalInfoList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(ULAdvancedSettingActivity.this, ULWebActivity.class);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        //权限管理
        m_btnPermissionManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ULPermissions.openPermissionManagement(ULAdvancedSettingActivity.this);
            }
        });

        //注销账号
        m_btnWipeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ULAdvancedSetting.wipeAccount(ULAdvancedSettingActivity.this);
            }
        });

        // The listeners above stay attached, and this only hides the buttons for the matched
        // channels.
        if (m_isHideSystemFunction) {
            m_btnPermissionManagement.setVisibility(View.GONE);
            m_btnWipeAccount.setVisibility(View.GONE);
        }

        // 显示user-id
        if (TextUtils.isEmpty(m_userId)) {
            // INVISIBLE rather than GONE, so the label still keeps its space in the layout.
            m_textUid.setVisibility(View.INVISIBLE);
        } else {
            m_textUid.setText("UID:" + m_userId);
        }

        // 协议开关，控制协议相关按钮的显示
        String agreementSwitch = ULUtils.getString(ULConfig.getConfig(), "s_sdk_agreement_switch", "1");
        if (!agreementSwitch.equals("1")) {
            m_btnPrivacyPolicy.setVisibility(View.GONE);
            m_btnUserAgreement.setVisibility(View.GONE);
            m_btnChildrenPrivacyGuide.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ULResource.getLayoutId(this, "ul_activity_advanced_setting"));
        // Applied after setContentView, because the content view must already exist.
        ULUtils.applyImmersiveMode(this);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted after super.onDestroy, so an identity dialog opened from this screen does not
        // outlive it.
        ULEventBus.getInstance().postEvent("eventCloseIdentityDialog", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ULUtils.applyImmersiveMode(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Only on gaining focus, because returning from a dialog or another window can undo
            // immersive mode.
            ULUtils.applyImmersiveMode(this);
        }
    }
}
