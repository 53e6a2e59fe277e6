/*
 * Runs the tracker's normal reporting flow once against a report server whose port comes from the
 * report.port system property. It puts the device on Wi-Fi, gets the tracker singleton and sets
 * its context, and reports an app, an event, a widget, a video play, a music play and a batch of
 * two events. It then asks for a send and sleeps while the tracker's own thread delivers them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.letv.tracker.msg.sender.AppSender;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.agnes.App;
import com.letv.tracker2.agnes.Batch;
import com.letv.tracker2.agnes.Event;
import com.letv.tracker2.agnes.MusicPlay;
import com.letv.tracker2.agnes.VideoPlay;
import com.letv.tracker2.agnes.Widget;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.HwType;
import com.letv.tracker2.enums.PlayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The library's example, run under Robolectric by stubs/run-example.sh against the stand-ins:
 * an app that reports one of each kind and asks for a send. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void reportOfEachKind() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the device is on Wi-Fi, as a host would have it
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(true);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Integer.getInteger yields null when report.port is not set.
        AppSender.setReportPort(Integer.getInteger("report.port"));

        // No reset here, unlike TrackerHost.start, so this is whichever tracker the process built
        // first.
        Agnes agnes = Agnes.getInstance(HwType.PHONE_COMMON, Area.CN);
        agnes.setContext(context);

        App app = agnes.getApp("example.app");
        // The version is set and run() called before the app is reported, so both are in place for
        // that report.
        app.getVersion().setVersion("1.0.0");
        app.run();
        app.addProp("screen", "home");
        agnes.report(app);

        Event event = app.createEvent("example_click");
        event.addProp("button", "play");
        agnes.report(event);

        Widget widget = app.createWidget("example_widget");
        widget.addProp("tab", "music");
        agnes.report(widget);

        VideoPlay video = app.createVideoPlay();
        video.setVideoId("example_video");
        video.setVideoLength(600);
        video.setType(PlayType.VOD);
        // The video is launched, and below the song started, before each is reported.
        video.launch();
        agnes.report(video);

        MusicPlay music = app.createMusicPlay();
        music.setSongId("example_song");
        music.startPlay();
        agnes.report(music);

        Batch batch = new Batch();
        batch.addEvent(app.createEvent("example_batch_1"));
        batch.addEvent(app.createEvent("example_batch_2"));
        agnes.report(batch);

        agnes.sendMessage();
        // the tracker sends from its own thread, pausing after each message
        Thread.sleep(15000);
    }
}
