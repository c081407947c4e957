/*
 * Receives WeChat SDK payment callbacks and holds its own static IWXAPI for sending pay requests.
 * onCreate builds the api, hands the launching intent to it and finishes. It is first started from
 * WXEntryActivity.onCreate, which makes api available before OnWXPayClick runs. OnWXPayClick turns
 * a JSON order from Unity into a PayReq and sends it. The SDK's reply comes back through
 * handleIntent to onResp, which maps the error code to a success or failure message for the Unity
 * object "Start".
 */
package air.com.congmiaoer.aoshu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static BaseResp resp;
    public static final String TAG = WXPayEntryActivity.class.getSimpleName();
    public static IWXAPI api;						// 微信API
    public static String code;
    private static WXPayEntryActivity Instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //微信

        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER");
        api.handleIntent(this.getIntent(), this);

        finish();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent first so getIntent matches what the api is handling.
        api.handleIntent(intent, this);
        Log.e(TAG, "API注册handleIntent");
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e(TAG, "接收到微信支付数据");
        // Sent on every callback, before the result is examined.
        UnityPlayer.UnitySendMessage("Start", "WXPayLoad", "成功拉起支付页面");
        // The switch reads the static, so a null argument reuses the previous response, and throws
        // if there has never been one.
        if (resp != null) {
            WXPayEntryActivity.resp = resp;
        }

        // Only ERR_OK reports success; cancel, communication error and all other codes go to
        // PayFailMessege with different texts.
        switch (WXPayEntryActivity.resp.errCode) {
            case BaseResp.ErrCode.ERR_COMM:
                UnityPlayer.UnitySendMessage("Start", "PayFailMessege", "数据错误！");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                UnityPlayer.UnitySendMessage("Start", "PayFailMessege", "支付失败，如果有疑问请联系客服！");
                break;
            case BaseResp.ErrCode.ERR_OK:
                UnityPlayer.UnitySendMessage("Start", "PaySuccessMessege", "支付成功！");
                break;
            default:
                UnityPlayer.UnitySendMessage("Start", "PayFailMessege", "支付失败！");
                break;
        }
        finish();
    }

    //微信支付请求
    public static void OnWXPayClick(String payInfo) {
        Log.e("payInfo","payInfo："+payInfo);
        // Malformed JSON or a missing key throws JSONException, which is caught below and reported
        // as GetWXPayFail; an unset api lands there as well.
        try {
            JSONObject json = new JSONObject(payInfo);

            PayReq req = new PayReq();
            // All seven lowercase keys are required, and getString coerces non-string values, e.g.
            // a numeric timestamp 12345 becomes "12345".
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("packagevalue");
            req.sign = json.getString("sign");
            // extData is fixed here, not taken from payInfo.
            req.extData = "app data";
            api.sendReq(req);
        } catch (Exception e) {
            Log.e("PAY_GET", "异常：" + e.getMessage());
            UnityPlayer.UnitySendMessage("Start", "GetWXPayFail", "异常错误，请联系客服！");
        }

    }
}
