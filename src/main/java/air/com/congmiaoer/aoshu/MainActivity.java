/*
 * Hosts the Unity player and bridges Unity calls to the WeChat login and pay helpers, sending
 * every result back to the Unity object "Start" through UnitySendMessage. On creation it launches
 * WXEntryActivity, which creates the static IWXAPI used by the install check and login, and which
 * also starts WXPayEntryActivity, whose own api the pay call needs. Those calls therefore only
 * work after that launch has run.
 */
package air.com.congmiaoer.aoshu;

import air.com.congmiaoer.aoshu.wxapi.WXEntryActivity;
import air.com.congmiaoer.aoshu.wxapi.WXPayEntryActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class MainActivity extends UnityPlayerActivity
{
    public Context unityContext;
    public Activity unityActivity;
    public static final String TAG = "MainActivity";
    public static IWXAPI api;
    private static MainActivity Instance;
    private Intent wxintent;
    private Intent wxpayintent;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // wxintent starts null on a fresh instance, so this always launches WXEntryActivity here;
        // it is what sets up the WeChat api used below.
        if(wxintent==null)
        {
            wxintent = new Intent(this,WXEntryActivity.class);
            startActivity(wxintent);
            Log.i("tag", "启动WXEntryActivity模块");

        }

    }

    /**
     * Lazily builds one shared instance and copies Unity's current activity and its base context
     * into it. Later calls return the same object without refreshing those fields, and
     * UnityPlayer.currentActivity must be non-null on the first call or getBaseContext throws.
     */
    public static MainActivity GetInstance() {
        if (Instance == null) {
            Instance = new MainActivity();

            Instance.unityActivity = UnityPlayer.currentActivity;
            Instance.unityContext = Instance.unityActivity.getBaseContext();

        }
        return Instance;
    }

    /**
     * Unity receives "0" when WeChat is installed and "1" when it is not.
     */
    public void OnWeiXinInstall() {
        if (WXEntryActivity.WeiXinInstall())
        {
            Log.i("tag", "微信已经安装");
            UnityPlayer.UnitySendMessage("Start", "IsWeiXinInstall","0");
            return;
        }
        else
        {
            Log.i("tag", "微信未安装");
            UnityPlayer.UnitySendMessage("Start", "IsWeiXinInstall","1");
        }
    }

    public void GetFreeDiskSpace()
    {
        try {
            File dataDir = Environment.getDataDirectory();
            StatFs sf = new StatFs(dataDir.getPath());
            // Integer division truncates to whole GiB, e.g. 3,500,000,000 bytes / 1024^3 ≈ 3.26 is
            // sent as "3", and anything under 1 GiB is sent as "0".
            long availableGigabytes = sf.getAvailableBytes()/1024/1024/1024;
            UnityPlayer.UnitySendMessage("Start","ReturnPhoneFreeDiskSpace",String.valueOf(availableGigabytes));
        }catch (Throwable throwable)
        {
            // A failure also reports "0", so Unity cannot tell it apart from less than 1 GiB free.
            UnityPlayer.UnitySendMessage("Start","ReturnPhoneFreeDiskSpace",String.valueOf(0));
        }

    }

    /**
     * payInfo must be the JSON order parsed by WXPayEntryActivity.OnWXPayClick, and the outcome
     * arrives later through WXPayEntryActivity.onResp.
     */
    public void OnWeiXinPayClick(String payInfo) {
        WXPayEntryActivity.OnWXPayClick(payInfo);
    }

    /**
     * The outcome arrives later in WXEntryActivity.onResp as GetWXToken or GetWXTokenFail.
     */
    public void OnWeiXinLoginClick() {
        WXEntryActivity.OnClickWeChatLogin();
    }
}
