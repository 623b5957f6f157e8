/*
 * Builds the addresses of a single backend. Three-digit interface codes name the operations of one
 * generic endpoint, and getUrl wraps a code into that endpoint's path. The other constants are
 * fixed page, image, heartbeat and payment-callback addresses on the same server. Every address is
 * derived from SERVER when the class is first initialized, so the changyou.server property must be
 * set before any of these constants is read.
 */
package com.welranex.changyou.http;

public class HttpUrlUtil {

    /**
     * Interface codes are zero-padded three-digit strings passed to getUrl; the list is not in
     * numeric order, and some numbers between 000 and 067 have no constant here.
     */
    public static final String INFACED_ID_BEAT = "000"; //心跳
    public static final String INFACED_ID_LOGIN = "001";
    public static final String INFACED_ID_REGISTER = "002";
    public static final String INFACED_ID_VALIDATE_CODE = "003";
    public static final String INFACED_ID_MODIFT_PASSWORD = "004";
    public static final String INFACED_ID_MODIFY_PROFILE = "005";
    public static final String INFACED_ID_BUILD_QR = "006";
    public static final String INFACED_ID_PAY_TO_COACH = "007";
    public static final String INFACED_ID_RECHARGE = "008";
    public static final String INFACED_ID_QUERY_BALANCE = "009";
    public static final String INFACED_ID_QUERY_GROUP_TYPE = "010";
    public static final String INFACED_ID_INVITE_BY_GROUPOWNER = "011"; //群主邀请好友
    public static final String INFACED_ID_BUILD_GROUP_BY_COACH = "012"; //教练创建群
    public static final String INFACED_ID_MODIFY_GROUP_ROFILE = "013"; //修改群资料
    public static final String INFACED_ID_CONFIRM_ADDED_GROUP = "014"; //确认入群
    public static final String INFACED_ID_GAIN_CASH = "015";    //余额提现
    public static final String INFACED_ID_COACH_IDENTIFY = "016";   //教练资料认证
    public static final String INFACED_ID_MODIFY_PAY_PASSWORD = "017";   //修改支付密码
    public static final String INFACED_ID_RETRIEVE_PASSWORD = "020";   //找回登录密码
    public static final String INFACED_ID_SERIAL_NUMBER = "021";   // 获取用户流水
    public static final String INFACED_ID_VALIDATE_CODE_PASSWORD = "019";   //找回支付密码
    public static final String INFACED_ID_QUERY_ALL_GROUPS="023"; //查询用户已加入的所有群
    public static final String INFACED_ID_MODIFY_MAIN_GROUP="025";  //modifyMainGroup
    public static final String INFACED_ID_QUERY_GROUPS="028"; //查询群结构及群成员列表
    public static final String INFACED_ID_EDIT_GROUP_USER="029";    //管理群用户接口
    public static final String INFACED_ID_JION_OUT_GROUP="030"; //退出群
    public static final String INFACED_ID_APPLY_JION_GROUP="031";   //申请入群
    public static final String INFACED_ID_QUERY_CONSUME_RECORD="034";   //获取消费记录
    public static final String INFACED_ID_QUERY_GROUPS_DESC="035";  //根据群号查询群资料
    public static final String INFACED_ID_QUERY_MSG="036";  //查询系统消息offline_message
    public static final String INFACED_ID_MSG_PROCESS="038";   //处理系统消息
    public static final String INFACED_ID_DETECT_UPDATE="039";   //检测更新
    public static final String INFACED_ID_USER_DESC="040";   //根据用户Id查询用户资料
    public static final String INFACED_ID_DISBAND_GROUP="042";   //解散群
    public static final String INFACED_ID_COACH_IDENTIFY_RECORD="043";   //查询教练认证记录
    public static final String INFACED_ID_LOGIN_OUT="044";   //退出登录
    public static final String INFACED_ID_IS_IN_GROUP="045";   //判断用户是否在群内
    public static final String INFACED_ID_NEARBY_MEMBER="046";   //查询附近会员
    public static final String INFACED_ID_ADD_FRIEND="047";   //添加好友
    public static final String INFACED_ID_DELETE_FRIEND="048";   //删除好友
    public static final String INFACED_ID_IS_FRIEND="050";   //判断两个用户是否是好友关系
    public static final String INFACED_ID_KILL_GOODS="053";   //查询秒杀商品
    public static final String INFACED_ID_KILL_JOIN="054";   //秒杀加入队列
    public static final String INFACED_ID_KILL_PAY="055"; //秒杀支付完成后调用确认接口
    public static final String INFACED_ID_CONFIRM_ORDER="056"; //确认收货
    public static final String INFACED_ID_MY_ORDER="060";   //我的订单
    public static final String INFACED_ID_NOTICE_GOODS="062"; //我的商品贩卖
    public static final String INFACED_ID_NOTICE_CANCEL="063"; //我的商品取消
    public static final String INFACED_ID_SYNC_MSG="066";   //同步消息
    public static final String INFACED_ID_KILL_DESC="065"; //秒杀详情
    public static final String INFACED_ID_CHAT_INFO="067"; //获取聊天信息
    public static final String INFACED_ID_USER_ADDRESS="059"; //获取地址信息


    /** The backend's address; the system property changyou.server points it at another server. */
    public static final String SERVER = System.getProperty("changyou.server", "http://203.0.113.10:8088");
    /**
     * Prefix and suffix placed around an interface code; SERVER is joined in once at class
     * initialization, so changing the property afterwards does not change these values.
     */
    public static final String URL_PRE = SERVER + "/cy/httpitface/free/";
    /**
     * Ends with '?' so query parameters can be appended directly; the same holds for the page
     * addresses below that end in '?'.
     */
    public static final String URL_END = "/request.htm?";
    public static final String CALLBACK_ALIPAY_URL = SERVER + "/cy/onlinepay/free/alipay/callback.htm";

    /**
     * Joined with a server-relative path: an image path "upload/a.png" becomes SERVER +
     * "/cy/upload/a.png"; ConsumeRecordActivity builds its row images this way.
     */
    public static final String URL_IMG_PRE = SERVER + "/cy/";
    /**
     * Heartbeat address; it has its own path rather than going through getUrl.
     */
    public static final String URL_BEAD = SERVER + "/cy/heart/free/beat.htm?";
    public static final String URL_GOODS_DESC = SERVER + "/cy/mobile/free/skdetail.htm?";
    public static final String URL_ORDER_DESC = SERVER + "/cy/mobile/free/toOrderDetail.htm?";
    public static final String URL_ADDRESS = SERVER + "/cy/mobile/free/toAddressList.htm?";
    public static final String URL_ADDRESS_BUILD = SERVER + "/cy/mobile/free/toAddAddress.htm?";
    public static final String URL_GROUP_ACTY = SERVER + "/cy/activity/toActivityList.htm?";
    public static final String URL_BUILD_ACTY = SERVER + "/cy/activity/createActivity.htm?";
    public static final String URL_MY_ACTY = SERVER + "/cy/activity/toMyActivity.htm?";


    /**
     * Wraps an interface code in the generic endpoint path: getUrl(INFACED_ID_QUERY_BALANCE)
     * yields SERVER + "/cy/httpitface/free/009/request.htm?". The code is inserted unchecked, so a
     * null argument becomes the text "null".
     */
    public static final String getUrl(String interfaceId) {
        return URL_PRE + interfaceId + URL_END;
    }

}
