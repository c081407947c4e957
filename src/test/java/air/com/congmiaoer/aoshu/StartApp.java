/*
 * Drives the app as a device would, with launch shared by the other tests. It builds MainActivity
 * through its full lifecycle, then drains every activity start the app recorded. Starts aimed at
 * MainActivity reach the running instance as a new intent, and any other target is built fresh
 * with its intent. The start test sizes the data directory from the real working disk, launches,
 * then calls the game-facing methods on the MainActivity singleton in order.
 */
package air.com.congmiaoer.aoshu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

// The start (README): plays the host that launches the app, then the game's scripts that call MainActivity.
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    // Launches MainActivity as the launcher does, then each activity that the app asks for.
    public static void launch() throws Exception
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each call pops one recorded intent, so activities built inside the loop may add starts
        // and the loop still runs until none are left.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            // The intent must name an explicit component; a null component throws here.
            Class<?> target = Class.forName(next.getComponent().getClassName());
            if (target == MainActivity.class)
                main.newIntent(next); // singleTask: the running game takes it
            else
                Robolectric.buildActivity(target.asSubclass(Activity.class), next).setup();
        }
    }

    @Test
    public void start() throws Exception
    {
        // Echoes every log, including the messages the game receives under tag "Unity", to the
        // console.
        ShadowLog.stream = System.out;
        File disk = new File(".");
        // ShadowStatFs counts 4096-byte blocks, so bytes are divided by 4096; the int cast
        // overflows past 2^31 blocks, about 8 TiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        launch();

        MainActivity game = MainActivity.GetInstance();
        game.OnWeiXinInstall();
        game.GetFreeDiskSpace();
        game.OnWeiXinLoginClick();
        game.OnWeiXinPayClick("{\"appid\":\"WECHAT_APP_ID_PLACEHOLDER\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx2016\","
                + "\"noncestr\":\"5K8264ILTKCH16CQ\",\"timestamp\":\"1481791342\",\"packagevalue\":\"Sign=WXPay\",\"sign\":\"C380BEC2\"}");
    }
}
