/*
 * Tests each job the app does for the game, from launch to the game's reply, which the stub
 * UnityPlayer logs under tag "Unity". Each test resets the statics, launches through StartApp, and
 * fakes the WeChat side either by installing a package the SDK accepts or by sending responses
 * through the SDK's own channel. Started activities are never delivered to WeChat: Robolectric
 * records them, and the tests pop each intent to read its extras or to build the target activity.
 */
package air.com.congmiaoer.aoshu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import air.com.congmiaoer.aoshu.wxapi.WXEntryActivity;
import air.com.congmiaoer.aoshu.wxapi.WXPayEntryActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

// Each job through the app as the launcher starts it; the WeChat app is played here alone.
@RunWith(RobolectricTestRunner.class)
public class WeChatJobsTest
{
    /**
     * The started-activity queue and the installed packages live on this Application's shadows, so
     * every test reads and writes them through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Statics outlive a test in Robolectric's sandbox: each test starts as a fresh process would.
    @Before
    public void freshProcess() throws Exception
    {
        // getDeclaredField reaches the private statics, and getField finds the public api fields.
        // The reset only works while these are non-final statics.
        for (Field field : new Field[] {WXEntryActivity.class.getDeclaredField("MainIntent"), WXEntryActivity.class.getDeclaredField("wxpayintent"),
                WXEntryActivity.class.getField("api"), WXPayEntryActivity.class.getField("api"), MainActivity.class.getDeclaredField("Instance")})
        {
            field.setAccessible(true);
            // A null receiver sets the static field; setAccessible above is what lets the private
            // ones be written.
            field.set(null, null);
        }
    }

    @Test
    public void launchStartsBothWeChatEntriesAndHandsTheGameItsActivity()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toEntry = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, toEntry).setup().get();
        assertNotNull(WXEntryActivity.api);
        assertTrue(entry.isFinishing());
        // The order of these two pops is the order in which the entry started them. The pay entry
        // is never built here, so its api stays unset.
        assertEquals(WXPayEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // This checks that the singleton holds the first MainActivity built, not a later instance.
        assertSame(main, MainActivity.GetInstance().unityActivity);
    }

    @Test
    public void gameIsToldWhetherWeChatIsInstalled() throws Exception
    {
        StartApp.launch();
        MainActivity.GetInstance().OnWeiXinInstall();
        installWeChat();
        MainActivity.GetInstance().OnWeiXinInstall();
        // The expected order is 1 before WeChat is installed and 0 after, so this app reports 0
        // for an installed WeChat.
        assertEquals(List.of("Start.IsWeiXinInstall(1)", "Start.IsWeiXinInstall(0)"), toGame());
    }

    @Test
    public void gameIsToldTheAvailableSpaceInWholeGigabytes() throws Exception
    {
        // 4096-byte blocks: 2,000,000 free, of which just under 4 GiB available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3_000_000, 2_000_000, 4 * 262_144 - 1);
        // Worked number: 1,048,575 available blocks × 4096 = 4,294,963,200 bytes, just under 2^32,
        // so the game must get 3. The 2,000,000 free blocks, about 7.6 GiB, must not be what is
        // reported.
        StartApp.launch();
        MainActivity.GetInstance().GetFreeDiskSpace();
        assertEquals(List.of("Start.ReturnPhoneFreeDiskSpace(3)"), toGame());
    }

    @Test
    public void loginAsksWeChatForTheUsersInfo() throws Exception
    {
        StartApp.launch();
        installWeChat();
        MainActivity.GetInstance().OnWeiXinLoginClick();
        // The SDK sends the login request as an activity start to WeChat, so its fields show up as
        // extras on the next recorded intent.
        Bundle request = shadowOf(app).getNextStartedActivity().getExtras();
        assertEquals("snsapi_userinfo", request.getString("_wxapi_sendauth_req_scope"));
        assertEquals("wechat_sdk_xb_live_state", request.getString("_wxapi_sendauth_req_state"));
    }

    @Test
    public void weChatsLoginAnswerGivesTheGameTheCodeOrWhyNot() throws Exception
    {
        StartApp.launch();
        installWeChat();
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL,
                BaseResp.ErrCode.ERR_SENT_FAILED})
        {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = errCode;
            // ERR_OK is 0, so the expected "code0" shows that only a successful answer passes its
            // code to the game unchanged.
            resp.code = "code" + errCode;
            answer(resp, WXEntryActivity.class);
        }
        // Each error code must produce its own failure text, in the order the answers were sent.
        assertEquals(List.of("Start.GetWXToken(code0)", "Start.GetWXTokenFail(发送请求被拒绝)", "Start.GetWXTokenFail(用户取消)",
                "Start.GetWXTokenFail(登录失败)"), toGame());
        // No answer may start another activity; the entry must handle each response itself.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void payRequestCarriesThePayInfoOrTellsTheGameItFailed() throws Exception
    {
        StartApp.launch();
        installWeChat();
        String[] keys = {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "packagevalue", "sign"};
        JSONObject payInfo = new JSONObject();
        for (String key : keys)
            payInfo.put(key, key + "-value");
        MainActivity.GetInstance().OnWeiXinPayClick(payInfo.toString());
        Bundle request = shadowOf(app).getNextStartedActivity().getExtras();
        for (String key : keys)
            assertEquals(key + "-value", request.getString("_wxapi_payreq_" + key));

        // An empty string is not valid JSON, so the game must get the pay-failure message instead
        // of a request.
        MainActivity.GetInstance().OnWeiXinPayClick("");
        assertEquals(List.of("Start.GetWXPayFail(异常错误，请联系客服！)"), toGame());
    }

    @Test
    public void weChatsPayAnswerTellsTheGameTheOutcome() throws Exception
    {
        StartApp.launch();
        installWeChat();
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_USER_CANCEL,
                BaseResp.ErrCode.ERR_SENT_FAILED})
        {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            answer(resp, WXPayEntryActivity.class);
        }
        String loaded = "Start.WXPayLoad(成功拉起支付页面)";
        // Every pay answer must first tell the game that the pay page loaded, then give the
        // outcome for its error code.
        assertEquals(List.of(loaded, "Start.PaySuccessMessege(支付成功！)", loaded, "Start.PayFailMessege(数据错误！)",
                loaded, "Start.PayFailMessege(支付失败，如果有疑问请联系客服！)", loaded, "Start.PayFailMessege(支付失败！)"), toGame());
    }

    private static List<String> toGame()
    {
        // These are the messages of the current test, in send order.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // A WeChat app signed as the SDK expects, with an entry for pay requests.
    private void installWeChat() throws Exception
    {
        // Reads the signature the SDK checks against, so the fake package carries exactly the
        // value it expects.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    // WeChat's answer, sent through the SDK's own channel as the WeChat app sends it.
    private void answer(BaseResp resp, Class<? extends Activity> entry)
    {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // In Robolectric this only records the start, so the intent is popped and the entry is
        // built from it below.
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(entry, intent).setup();
    }
}
