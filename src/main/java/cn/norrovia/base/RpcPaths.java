/*
 * Holds only route constants, with no methods or state, and every value starts with "/c/" followed
 * by a name. Because each constant is a compile-time String, Java inlines its value into the
 * classes that use it, so a changed value reaches only code compiled against the new version.
 */
package cn.norrovia.base;

/**
 * Route strings for JSON-RPC messages. AgreementManager, for one, sends SHOW_PRIVACY_RESULT
 * through NorroViaManager.JsonRpcCall. Routes are compared as exact strings, so case and spelling are
 * part of each route. Most request routes have a matching *_RESULT route for the reply.
 */
public class RpcPaths {

    /**
     * The value starts with a capital letter, and it is a different route from EXIT_GAME below.
     */
    public static final String EXIST = "/c/Exist";
    public static final String EXIT_GAME = "/c/exitGame";
    public static final String AUTH_QUIT = "/c/authQuit";
    /**
     * The reply to this request is CHANNEL_ID_RESULT, whose name does not follow the
     * request-name-plus-Result pattern.
     */
    public static final String GET_CHANNEL_ID = "/c/getChannelId";
    /**
     * Its request, GET_USER_INFO_MSG, is declared further down; the order of declarations carries
     * no meaning.
     */
    public static final String GET_USER_INFO_MSG_RESULT = "/c/getUserInfoMsgResult";
    public static final String CHANNEL_ID_RESULT = "/c/channelIdResult";

    /**
     * The reply route, USER_LOGIN_RESULT, is declared further down next to the web-view routes.
     */
    public static final String USER_LOGIN = "/c/userLogin";
    public static final String USER_IS_LOGIN = "/c/userIsLogin";
    public static final String USER_IS_LOGIN_RESULT = "/c/userIsLoginResult";
    /**
     * Payment outcomes have three separate routes in addition to this general result route.
     */
    public static final String PAY_RESULT = "/c/payResult";
    public static final String PAYMENT_SUCCESS = "/c/paymentSuccess";
    public static final String PAYMENT_ERROR = "/c/paymentError";
    public static final String PAYMENT_CANCEL = "/c/paymentCancel";

    /**
     * The value writes "user" in lower case with no capital; only the string, not the constant
     * name, takes part in matching.
     */
    public static final String GET_USERINFO = "/c/getuserInfo";
    public static final String USER_INFO_RESULT = "/c/userInfoResult";
    public static final String SET_VERSION = "/c/setVersion";
    public static final String RETURN_MAIN_SCENE = "/c/returnMainScene";

    /**
     * Uses a capital "O", like OPEN_ABOUT, OPEN_BBS and OPEN_WEB, while the other open routes use
     * lower-case "open".
     */
    public static final String OPEN_LOGIN = "/c/OpenLogin";
    public static final String LOGIN = "/c/login";
    public static final String LOGIN_RESULT = "/c/loginResult";
    public static final String IS_LOGIN_RESULT = "/c/isLoginResult";
    public static final String LOGIN_CANCEL = "/c/loginCancel";
    public static final String LOGIN_LOGOUT = "/c/loginLogout";

    public static final String ONLINE_DATA = "/c/onlineData";

    /**
     * Request and reply pair for ad state; the reply appends "Result" to the request name.
     */
    public static final String GET_ADV_STATE = "/c/getAdvState";
    public static final String GET_ADV_STATE_RESULT = "/c/getAdvStateResult";

    public static final String LEVEL_UP = "/c/levelUp";
    public static final String SET_CHAR_INFO = "/c/setCharInfo";
    /**
     * The reply route just below is the one AgreementManager sends when it opens an agreement
     * page.
     */
    public static final String SHOW_PRIVACY = "/c/showPrivacy";
    /**
     * Payload sent by AgreementManager: "code", "msg", "type" and "userData".
     */
    public static final String SHOW_PRIVACY_RESULT = "/c/showPrivacyResult";
    public static final String RESULT_POINT = "/c/resultPoint";

    public static final String OPEN_ABOUT = "/c/OpenAbout";
    public static final String OPEN_BBS = "/c/OpenBBS";
    public static final String OPEN_WEB = "/c/OpenWeb";
    public static final String GAME_ABOUT = "/c/gameAbout";
    public static final String GAME_HELP = "/c/gameHelp";

    /**
     * Another request and reply pair formed by appending "Result".
     */
    public static final String CHECK_TIME_CHANGE = "/c/checkTimeChange";
    public static final String CHECK_TIME_CHANGE_RESULT = "/c/checkTimeChangeResult";

    public static final String COP_INFO_RESULT = "/c/copInfoResult";

    public static final String CHANNEL_INFO_RESULT = "/c/channelInfoResult";

    public static final String OPEN_URL_WITH_BROWSER = "/c/openUrlWithBrowser";
    public static final String OPEN_URL_WITH_BROWSER_RESULT = "/c/openUrlWithBrowserResult";

    /**
     * Puts "result" before the name instead of appending "Result", as RESULT_CONSUME,
     * RESULT_ADD_ADV and RESULT_GET_CDKEY do further down.
     */
    public static final String RESULT_USE_CDKEY = "/c/resultUseCdkey";

    /**
     * The four rank routes from here on each pair a request with a reply that appends "Result".
     */
    public static final String MODIFY_SCORE_BY_ARRAY = "/c/modifyScoreByArray";
    public static final String MODIFY_SCORE_BY_ARRAY_RESULT = "/c/modifyScoreByArrayResult";

    public static final String GET_USER_NUM_IN_RANK = "/c/getUserNumInRank";
    public static final String GET_USER_NUM_IN_RANK_RESULT = "/c/getUserNumInRankResult";

    public static final String GET_USER_INFO_LIST_BY_RANK_ID = "/c/getUserInfoListByRankId";
    public static final String GET_USER_INFO_LIST_BY_RANK_ID_RESULT = "/c/getUserInfoListByRankIdResult";

    public static final String GET_USER_INFO_BY_ID_IN_RANK = "/c/getUserInfoByIdInRank";
    public static final String GET_USER_INFO_BY_ID_IN_RANK_RESULT = "/c/getUserInfoByIdInRankResult";

    public static final String REPORT_USER_INFO_IN_RANK = "/c/reportUserInfoInRank";
    public static final String REPORT_USER_INFO_IN_RANK_RESULT = "/c/reportUserInfoInRankResult";

    /**
     * qq群相关
     */
    public static final String GET_QQ_GROUP_NUM = "/c/getQqGroupNum";
    /**
     * Reply to GET_QQ_GROUP_NUM; JOIN_QQ_GROUP below follows the same pattern.
     */
    public static final String GET_QQ_GROUP_NUM_RESULT = "/c/getQqGroupNumResult";

    public static final String JOIN_QQ_GROUP = "/c/joinQqGroup";
    public static final String JOIN_QQ_GROUP_RESULT = "/c/joinQqGroupResult";

    public static final String REWARD_ADV_RESULT = "/c/rewardAdvResult";
    public static final String RESULT_CONSUME = "/c/resultConsume";
    public static final String RESULT_ADD_ADV = "/c/resultAddAdv";
    /**
     * Its request, GET_CDKEY, is declared further down.
     */
    public static final String RESULT_GET_CDKEY = "/c/resultGetCdkey";

    public static final String GET_BASE_CHANNEL_INFO = "/c/getBaseChannelInfo";
    public static final String GET_BASE_CHANNEL_INFO_RESULT = "/c/getBaseChannelInfoResult";

    public static final String GET_USER_INFO_MSG = "/c/getUserInfoMsg";

    public static final String LOGIN_SUCCESS = "/c/loginSuccess";

    public static final String GET_CDKEY = "/c/getCdkey";
    public static final String USE_CDKEY = "/c/useCdkey";

    public static final String WIPE_ACCOUNT = "/c/wipeAccount";
    public static final String WIPE_ACCOUNT_RESULT = "/c/wipeAccountResult";

    public static final String JUMP_NEW_GUIDE = "/c/jumpNewGuide";
    public static final String JUMP_LEISURE_SUBJECT = "/c/jumpLeisureSubject";
    public static final String JUMP_LEISURE_SUBJECT_RESULT = "/c/jumpLeisureSubjectResult";
    public static final String PAUSE_SOUND = "/c/pauseSound";
    public static final String RESUME_SOUND = "/c/resumeSound";
    /**
     * Holds the same string as EXIT_GAME, so both constants name one route.
     */
    public static final String EXIT_GAME_2 = "/c/exitGame";
    public static final String PAUSE_GAME = "/c/pauseGame";
    public static final String END_STAGE = "/c/endStage";
    public static final String END_GAME = "/c/endGame";

    public static final String SHOW_POINT_DEBUG_INFO = "/c/showPointDebugInfo";
    public static final String OPEN_PAY = "/c/openPay";

    /**
     * "Hxsdk" and "CL" are written in this exact mix of cases, and the reply route copies them.
     */
    public static final String SHOW_HXSDK_CL_DIALOG = "/c/showHxsdkCLDialog";
    public static final String SHOW_HXSDK_CL_DIALOG_RESULT = "/c/showHxsdkCLDialogResult";

    public static final String COVER_LOCAL_STORAGE = "/c/coverLocalStorage";
    public static final String CLEAN_UP_GAME_ARCHIVE = "/c/cleanUpGameArchive";

    public static final String EXCHANGE_GIFT = "/c/exchangeGift";
    public static final String GIFT_SHOW_RESULT = "/c/giftShowResult";


    public static final String OPEN_MEMBER_CENTER = "/c/openMemberCenter";
    public static final String OPEN_PLATFORM = "/c/openPlatform";
    public static final String PUSH_REWARDS = "/c/pushRewards";

    // 广告 查询广告、开启广告、关闭广告、关闭全部广告、广告回调
    public static final String OPEN_ADV = "/c/openAdv";
    /**
     * Reply to OPEN_ADV; CLOSE_ADV and CLOSE_ALL_ADV_BY_TYPE below follow the same pairing.
     */
    public static final String OPEN_ADV_RESULT = "/c/openAdvResult";

    /**
     * Native-ad replies. The close and click requests appear further down, and no request constant
     * for opening a native ad is declared here.
     */
    public static final String OPEN_NATIVE_ADV_RESULT = "/c/openNativeAdvResult";
    public static final String CLOSE_NATIVE_ADV_RESULT = "/c/closeNativeAdvResult";
    public static final String CLICK_NATIVE_ADV_RESULT = "/c/clickNativeAdvResult";

    public static final String SDK_CLOSE_ADV_RESULT = "/c/sdkCloseAdvResult";

    public static final String CLOSE_ADV = "/c/closeAdv";
    public static final String CLOSE_ADV_RESULT = "/c/closeAdvResult";

    public static final String CLOSE_ALL_ADV_BY_TYPE = "/c/closeAllAdvByType";
    public static final String CLOSE_ALL_ADV_BY_TYPE_RESULT = "/c/closeAllAdvByTypeResult";

    public static final String CLICK_ADV_RESULT = "/c/clickAdvResult";

    public static final String CLOSE_NATIVE_ADV = "/c/closeNativeAdv";
    public static final String CLICK_NATIVE_ADV = "/c/clickNativeAdv";

    /**
     * 云存储
     */
    public static final String GET_USER_CLOUD_STORAGE = "/c/getUserCloudStorage";
    /**
     * The cloud-storage get and set routes each pair a request with a reply that appends "Result".
     */
    public static final String GET_USER_CLOUD_STORAGE_RESULT = "/c/getUserCloudStorageResult";
    public static final String SET_USER_CLOUD_STORAGE = "/c/setUserCloudStorage";
    public static final String SET_USER_CLOUD_STORAGE_RESULT = "/c/setUserCloudStorageResult";

    /**
     * vivo游戏中心
     */
    public static final String OPEN_VIVO_GAME_CENTER = "/c/openVivoGameCenter";
    /**
     * UPDATE_VIVO_GAME_CENTER_MODE just below has no reply constant.
     */
    public static final String OPEN_VIVO_GAME_CENTER_RESULT = "/c/openVivoGameCenterResult";
    public static final String UPDATE_VIVO_GAME_CENTER_MODE = "/c/updateVivoGameCenterMode";

    // 分享
    public static final String OPEN_SHARE = "/c/openShare";
    /**
     * Reply to OPEN_SHARE; it is named "shareResult" rather than after the request.
     */
    public static final String SHARE_RESULT = "/c/shareResult";

    public static final String CHECK_DEBUG_WHITE_USER_RESULT = "/c/checkDebugWhiteUserResult";

    /**
     * Holds the same string as USE_CDKEY, so both constants name one route.
     */
    public static final String USE_CDKEY_2 = "/c/useCdkey"; // 兑换码
    public static final String USER_LOGIN_RESULT = "/c/userLoginResult";

    public static final String UL_WEB_VIEW = "/c/ulWebView";
    public static final String UL_WEB_VIEW_RESULT = "/c/ulWebViewResult";

    // 打开精品推荐
    public static final String OPEN_UL_MORE_GAME = "/c/openUlMoreGame";
    /**
     * The reply spells "UL" in capitals while the request uses "Ul". Exact matching treats these
     * as different texts, so each must be copied as written.
     */
    public static final String OPEN_UL_MORE_GAME_RESULT = "/c/openULMoreGameResult";

    public static final String OPEN_JUMP = "/c/openJump";
    public static final String OPEN_JUMP_RESULT = "/c/openJumpResult";

    /*
     * 跳转其他游戏
     */
    public static final String JUMP_OTHER_GAME = "/c/jumpOtherGame";
    public static final String JUMP_OTHER_GAME_RESULT = "/c/jumpOtherGameResult";
    // 跳转其他游戏领奖
    public static final String JUMP_OTHER_GAME_REWARD_RESULT = "/c/jumpOtherGameRewardResult";

    public static final String OPEN_ADVANCED_SETTING = "/c/openAdvancedSetting";
    public static final String OPEN_ADVANCED_SETTING_RESULT = "/c/openAdvancedSettingResult";

    public static final String MINIPLAY_BANHAO_LOGIN = "/c/miniplayBanhaoLogin";
    public static final String MINIPLAY_BANHAO_LOGIN_RESULT = "/c/miniplayBanhaoLoginResult";

    public static final String OPEN_MORE_GAME = "/c/openMoreGame";
    /**
     * 获取动态支付信息
     */
    public static final String GET_DYNAMIC_PAY_INFO = "/c/getDynamicPayInfo";
    public static final String GET_DYNAMIC_PAY_INFO_RESULT = "/c/getDynamicPayInfoResult";

    /**
     * 获取实名信息
     */
    public static final String CHECK_REAL_NAME = "/c/checkRealName";
    public static final String CHECK_REAL_NAME_RESULT = "/c/checkRealNameResult";
    /**
     * 调用打开权限设置
     */
    public static final String OPEN_PERMISSION_SETTING = "/c/openPermissionSetting";
    public static final String OPEN_PERMISSION_SETTING_RESULT = "/c/openPermissionSettingResult";

    /**
     * 调用拨打电话
     */
    public static final String CALL_PHONE = "/c/callPhone";

    public static final String OPEN_INVITE_COMMENT = "/c/openInviteComment";
    public static final String OPEN_INVITE_COMMENT_RESULT = "/c/openInviteCommentResult";
    /**
     * These two repeat the values of OPEN_INVITE_COMMENT and OPEN_INVITE_COMMENT_RESULT.
     */
    public static final String OPEN_INVITE_COMMENT_2 = "/c/openInviteComment";
    public static final String OPEN_INVITE_COMMENT_RESULT_2 = "/c/openInviteCommentResult";

    public static final String POST_MEGADATA = "/c/postMegadata";
    public static final String POST_MEGADATA_RESULT = "/c/postMegadataResult";

    /**
     * 检查网络状态
     */
    public static final String CHECK_NETWORK = "/c/checkNetwork";
    public static final String CHECK_NETWORK_RESULT = "/c/checkNetworkResult";

    /**
     * No reply constant is declared for this route.
     */
    public static final String MEGADATA_SERVER = "/c/megadataServer";

    public static final String CHANGE_PATCH_INFO = "/c/changePatchInfo";
    public static final String CHANGE_PATCH_INFO_RESULT = "/c/changePatchInfoResult";

    public static final String PRE_PAY_RESULT = "/c/prePayResult";

    public static final String MINI_GAME_TRACK_EVENT = "/c/miniGameTrackEvent";
    public static final String MINI_GAME_TRACK_EVENT_RESULT = "/c/miniGameTrackEventResult";
    /**
     * The value starts with a capital "L" and contains "UI" in capitals.
     */
    public static final String LOGIN_UI_INITED = "/c/LoginUIInited";
    public static final String LIFE_CYCLE = "/c/lifeCycle";
    /**
     * 保存图片到相册
     */
    public static final String SAVE_PIC_TO_GALLERY = "/c/savePicToGallery";
    public static final String SAVE_PIC_TO_GALLERY_RESULT = "/c/savePicToGalleryResult";

    /**
     * A failure route whose name has no "Result" suffix and no request constant declared here.
     */
    public static final String LOGIN_SDK_FAILED = "/c/loginSdkFailed";
}
