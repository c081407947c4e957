/*
 * Receives WeChat SDK login callbacks and owns the static IWXAPI used for login and the install
 * check. onCreate builds the api, passes the launching intent to it, and then starts MainActivity
 * and WXPayEntryActivity at most once per process before finishing itself. OnClickWeChatLogin
 * sends an auth request through that api. The SDK later delivers the reply via handleIntent to
 * onResp, which forwards the auth code or a failure reason to the Unity object "Start".
 */
package air.com.congmiaoer.aoshu.wxapi;

import air.com.congmiaoer.aoshu.MainActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    /**
     * Keeps the last non-null response in a static so it outlives this short-lived activity.
     */
    public static BaseResp resp;
    public static final String TAG = WXEntryActivity.class.getSimpleName();
    private static Intent MainIntent;
    private static Intent wxpayintent;
    public static IWXAPI api;						// 微信API

    /**
     * Auth code from the latest successful login, also passed to Unity.
     */
    public static String code;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //微信
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
        api.handleIntent(this.getIntent(), this);

        // The static intents persist for the process, so these launches happen only on the first
        // onCreate. Later SDK launches just handle their intent and finish.
        if(MainIntent==null)
        {
            Log.e(TAG, "新建MainActivity");
            MainIntent = new Intent(this, MainActivity.class);
            startActivity(MainIntent);
        }
        if(wxpayintent==null)
        {
            Log.e(TAG, "新建WXEntryActivity");
            wxpayintent = new Intent(this, WXPayEntryActivity.class);
            startActivity(wxpayintent);
        }
        // Finishing right after handling means this activity never stays on screen.
        finish();

    }

    /**
     * Runs when an existing instance receives a new SDK intent; setIntent keeps getIntent current
     * before the api dispatches it.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        api.handleIntent(intent, this);
        Log.e(TAG, "API注册handleIntent");
    }

    @Override
    public void onReq(BaseReq req) {
    }

    // 登录授权
    public static void OnClickWeChatLogin() {
        Log.e("warn",api.toString());

        // api is set only in onCreate, so this needs WXEntryActivity to have been created first,
        // or the api.toString() above throws.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_xb_live_state";
        api.sendReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e(TAG, "接收到微信数据");

        if (resp != null) {
            WXEntryActivity.resp = resp;
        }
        // Only the success branch casts to SendAuth.Resp and reads its code; the failure branches
        // send a reason text instead.
        switch (resp.errCode)
        {
            case BaseResp.ErrCode.ERR_OK:
                Log.e(TAG, "onResp: 成功");
                code = ((SendAuth.Resp) resp).code;
                Log.e(":", "auth code received");
                UnityPlayer.UnitySendMessage("Start", "GetWXToken", code);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.e(TAG, "onResp: 发送请求被拒绝");
                UnityPlayer.UnitySendMessage("Start", "GetWXTokenFail", "发送请求被拒绝");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.e(TAG, "onResp: 用户取消");
                UnityPlayer.UnitySendMessage("Start", "GetWXTokenFail", "用户取消");
                break;
            // Any other code, e.g. ERR_COMM or ERR_SENT_FAILED, gets the generic login-failed
            // text.
            default:
                UnityPlayer.UnitySendMessage("Start", "GetWXTokenFail", "登录失败");
                break;
        }
        finish();
    }




    //判断是否安装微信
    public static boolean WeiXinInstall() {
        // Throws NullPointerException if called before onCreate has set api.
        return api.isWXAppInstalled();
    }

}
