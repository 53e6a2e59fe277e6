/*
 * Checks each kind of report end to end. A test builds an object through Agnes, an App or one of
 * its children, calls agnes.report, and reads the protobuf the report server received.
 * await(since, kind, n) gives the frames of one kind after index since. The casts show which kind
 * is which: 3 environment, 4 app, 5 event, 6 video play, 7 music play, 8 widget, 9 batch. props
 * turns a property list into a map for lookup. Several kinds are also checked for the agnes_
 * fields, such as device id, network type and area.
 */
package com.letv.tracker2.agnes;

import static com.letv.tracker2.agnes.TrackerHost.await;
import static com.letv.tracker2.agnes.TrackerHost.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.letv.tracker.msg.proto.AppRequestProto.AppRequest;
import com.letv.tracker.msg.proto.BatchRequestProto.BatchRequest;
import com.letv.tracker.msg.proto.EnvironmentRequestProto.EnvironmentRequest;
import com.letv.tracker.msg.proto.EventRequestProto.EventRequest;
import com.letv.tracker.msg.proto.MusicPlayRequestProto.MusicPlayRequest;
import com.letv.tracker.msg.proto.PlayRequestProto.PlayRequest;
import com.letv.tracker.msg.proto.WidgetRequestProto.WidgetRequest;
import com.letv.tracker2.enums.AppStore;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.BufferCause;
import com.letv.tracker2.enums.EventResult;
import com.letv.tracker2.enums.MusicPlayMode;
import com.letv.tracker2.enums.NetworkModel;
import com.letv.tracker2.enums.Operation;
import com.letv.tracker2.enums.PlayStart;
import com.letv.tracker2.enums.PlayType;
import com.letv.tracker2.enums.StreamType;
import com.letv.tracker2.enums.TriggerSourceType;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each report job, from Agnes to the frame the report stand-in receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Frame count of the report server before this test's tracker started, so frames from earlier
     * tests are skipped.
     */
    private int since;
    private Agnes agnes;

    @Before
    public void startTracker() throws Exception {
        since = TrackerHost.report().frames().size();
        agnes = TrackerHost.start(Area.CN);
    }

    @Test
    public void appSessionArrivesWithActionsPropsAndAgnesFields() throws Exception {
        App app = agnes.getApp("demo.app");
        // getApp returns the same App for the same id, so settings made through either reference
        // reach the report.
        assertSame(app, agnes.getApp("demo.app"));
        // Actions go out in call order: run, ready, login, deactive. login puts its user both into
        // the action description and into the user id.
        app.run();
        app.ready();
        app.login("u1");
        app.deactive("home");
        app.addProp("screen", "home");
        // addStats keys get a stats_ prefix, so fps arrives as stats_fps.
        app.addStats("fps", "60");
        app.setChannel("ch1");
        app.setStartFrom("launcher");
        // Enum values arrive in lower case: OFFICIAL as "official", PUSH as "push".
        app.setAppStore(AppStore.OFFICIAL);
        app.setTriggerSource(TriggerSourceType.PUSH);
        app.getVersion().setVersion("1.2.3");
        agnes.report(app);

        AppRequest ar = (AppRequest) await(since, 4, 1).get(0).payload;
        assertEquals("demo.app", ar.getAppId());
        assertEquals("u1", ar.getUserId());
        assertEquals("official", ar.getAppStore());
        assertEquals("1.2.3", ar.getAppVersion().getVersion());
        assertEquals("phone", ar.getHardwareType());
        // The start id is expected to be a 32-character string.
        assertEquals(32, ar.getStartId().length());
        assertEquals("run", ar.getActions(0).getActionName());
        assertEquals("ready", ar.getActions(1).getActionName());
        assertEquals("login", ar.getActions(2).getActionName());
        assertEquals("u1", ar.getActions(2).getActionDes());
        assertEquals("home", ar.getActions(3).getActionDes());
        Map<String, String> p = props(ar.getPropsList());
        assertEquals("home", p.get("screen"));
        assertEquals("60", p.get("stats_fps"));
        assertEquals("ch1", p.get("channel"));
        assertEquals("launcher", p.get("startFrom"));
        assertEquals("push", p.get("agnes_triggersource"));
        // app_run_id equals the app's getRunId; event and play reports below carry the same value.
        assertEquals(app.getRunId(), p.get("app_run_id"));
        // agnes_fuuid, network type WIFI, area CN and domain come from the environment TrackerHost
        // sets up, not from anything set on the app.
        assertEquals("a1b2c3d4e5f60718", p.get("agnes_fuuid"));
        assertEquals("WIFI", p.get("agnes_networktype"));
        assertEquals("CN", p.get("agnes_area"));
        assertEquals("1", p.get("agnes_domain"));
        assertTrue(p.containsKey("send_time"));
    }

    @Test
    public void eventArrivesWithItsIdsResultAndProps() throws Exception {
        App app = agnes.getApp("demo.app");
        app.getVersion().setVersion("2.0");
        // The event is created under widget home, so its request carries both the app id and the
        // widget id.
        Event event = app.createWidget("home").createEvent("tap");
        event.setPushId("push1");
        event.setResult(EventResult.SUCCESS);
        event.setOperationMethod(Operation.CLICK);
        event.addProp("button", "ok");
        agnes.report(event);

        EventRequest er = (EventRequest) await(since, 5, 1).get(0).payload;
        assertEquals("tap", er.getEventId());
        assertEquals("demo.app", er.getAppId());
        assertEquals("home", er.getWidgetId());
        assertEquals("push1", er.getPushId());
        assertEquals("success", er.getResult());
        Map<String, String> p = props(er.getPropsList());
        assertEquals("ok", p.get("button"));
        // The operation enum goes out as the op prop, and app_version is copied from the app's
        // version, 2.0.
        assertEquals("click", p.get("op"));
        assertEquals("2.0", p.get("app_version"));
        assertEquals(app.getRunId(), p.get("app_run_id"));
    }

    @Test
    public void widgetArrivesWithItsProps() throws Exception {
        Widget widget = agnes.getApp("demo.app").createWidget("home");
        widget.addProp("tab", "2");
        agnes.report(widget);

        WidgetRequest wr = (WidgetRequest) await(since, 8, 1).get(0).payload;
        assertEquals("home", wr.getWidgetId());
        assertEquals("demo.app", wr.getAppId());
        assertEquals("2", props(wr.getPropsList()).get("tab"));
    }

    @Test
    public void videoPlayArrivesAndTheSecondReportSendsOnlyWhatChanged() throws Exception {
        VideoPlay play = agnes.getApp("demo.app").createVideoPlay();
        play.setVideoId("v1");
        play.setVideoLength(300);
        play.setType(PlayType.LIVE);
        play.setBitStream(StreamType.HD);
        play.setUrl("http://video.example/v1");
        play.setFrom("list");
        play.setStation("st1");
        play.setNetworkModel(NetworkModel.WIFI);
        play.addProp("genre", "news");
        play.launch();
        play.startPlay(PlayStart.AUTO);
        // The first report sends everything set so far: fields, both actions and props; the start
        // action holds PlayStart.AUTO as its first prop value, "auto".
        agnes.report(play);

        PlayRequest first = (PlayRequest) await(since, 6, 1).get(0).payload;
        assertEquals("v1", first.getVid());
        assertEquals(300, first.getLength());
        assertEquals("live", first.getType());
        assertEquals("hd", first.getStream());
        assertEquals("http://video.example/v1", first.getUrl());
        assertEquals("list", first.getFrom());
        assertEquals("launch", first.getActions(0).getActionName());
        assertEquals("auto", first.getActions(1).getPropsList().get(0).getValue());
        Map<String, String> p = props(first.getPropsList());
        // Station and network model go out as the props stationId and networkType, not as fields.
        assertEquals("st1", p.get("stationId"));
        assertEquals("wifi", p.get("networkType"));
        assertEquals("news", p.get("genre"));

        play.pause(10);
        // The second report of the same play keeps its play id but sends only what changed: from
        // is absent, only the pause action is sent and genre is dropped, while stationId is sent
        // again.
        agnes.report(play);
        PlayRequest second = (PlayRequest) await(since, 6, 2).get(1).payload;
        assertEquals(first.getPlayId(), second.getPlayId());
        assertFalse(second.hasFrom());
        assertEquals(1, second.getActionsCount());
        assertEquals("pause", second.getActions(0).getActionName());
        p = props(second.getPropsList());
        assertEquals("st1", p.get("stationId"));
        assertNull(p.get("genre"));
    }

    @Test
    public void musicPlayArrivesWithItsFieldsAndActions() throws Exception {
        MusicPlay music = agnes.getApp("demo.app").createMusicPlay();
        music.setSongId("s1");
        music.setAlbumId("a1");
        music.setMusicLength(200);
        music.setBitStream("320k");
        music.setFrom("radio");
        music.setStation("st2");
        music.setNetworkModel(NetworkModel.MOBILE);
        music.setPlayMode(MusicPlayMode.RANDOM);
        music.startPlay();
        // beginBuffer adds an action whose props hold the cause, "network"; the play mode goes out
        // as the playMode prop.
        music.beginBuffer(5, BufferCause.NETWORK);
        agnes.report(music);

        MusicPlayRequest mr = (MusicPlayRequest) await(since, 7, 1).get(0).payload;
        assertEquals("s1", mr.getSongId());
        assertEquals("a1", mr.getAlbumId());
        assertEquals(200, mr.getLength());
        assertEquals("320k", mr.getBitStream());
        assertEquals("radio", mr.getFrom());
        assertEquals("st2", mr.getStationId());
        assertEquals("mobile", mr.getNetwork());
        assertEquals("start_play", mr.getActions(0).getActionName());
        assertEquals("begin_buffer", mr.getActions(1).getActionName());
        assertEquals("network", props(mr.getActions(1).getPropsList()).get("cause"));
        assertEquals("random", props(mr.getPropsList()).get("playMode"));
    }

    @Test
    public void batchArrivesWithEveryEventAndTheDeviceIds() throws Exception {
        App app = agnes.getApp("demo.app");
        // The Batch is created directly, not through Agnes; its three events keep the order they
        // were added, so index 2 is e2.
        Batch batch = new Batch();
        for (int i = 0; i < 3; i++) {
            Event e = app.createEvent("e" + i);
            batch.addEvent(e);
        }
        agnes.report(batch);

        BatchRequest br = (BatchRequest) await(since, 9, 1).get(0).payload;
        assertEquals(3, br.getEventsCount());
        assertEquals("e2", br.getEvents(2).getEventId());
        // The device id sits on the batch props, while each event still gets its own agnes_area.
        assertEquals("a1b2c3d4e5f60718", props(br.getPropsList()).get("agnes_fuuid"));
        assertEquals("CN", props(br.getEvents(0).getPropsList()).get("agnes_area"));
    }

    @Test
    public void environmentArrivesFirstAndItsUpdateLater() throws Exception {
        // The first report brings an environment frame that describes the device.
        agnes.report(agnes.getApp("demo.app").createWidget("w"));
        EnvironmentRequest env = (EnvironmentRequest) await(since, 3, 1).get(0).payload;
        assertEquals("Android", env.getOsType());
        assertEquals("robolectric", env.getProductModel());
        assertEquals("WIFI", env.getNetworkType());
        assertEquals("15", env.getOsVersion().getVersion());
        assertEquals("ABX1234", env.getBuildVersion().getVersion());
        Map<String, String> p = props(env.getPropsList());
        // The default send condition 0 appears as agnes_sendcond, and app_info starts with the
        // package name.
        assertEquals("0", p.get("agnes_sendcond"));
        assertTrue(p.get("app_info").startsWith(TrackerHost.app().getPackageName()));

        // A value put into the update info goes out with reportEnv as a second environment frame
        // that carries only the update, so the product model is absent.
        agnes.getEnv().getUpdateInfo().put("launcher_theme", "dark");
        agnes.reportEnv();
        EnvironmentRequest update = (EnvironmentRequest) await(since, 3, 2).get(1).payload;
        assertEquals("dark", props(update.getPropsList()).get("launcher_theme"));
        assertFalse(update.hasProductModel());
    }

    @Test
    public void playSdkComesFromTheAppWithTheSmallestKeyAndReportsUnderIt() throws Exception {
        // No PlaySDK exists until an app does. Once b.app and a.app exist, the SDK uses a.app, the
        // smaller key in string order, and repeated calls return the same instance.
        assertNull(agnes.getPlaySDK());
        agnes.getApp("b.app");
        App first = agnes.getApp("a.app");
        PlaySDK sdk = agnes.getPlaySDK();
        assertSame(sdk, agnes.getPlaySDK());

        VideoPlay play = sdk.createVideoPlay();
        play.setVideoId("v9");
        agnes.report(play);
        PlayRequest pr = (PlayRequest) await(since, 6, 1).get(0).payload;
        // A play made through the SDK is reported under a.app and carries that app's run id.
        assertEquals("a.app", pr.getAppId());
        assertEquals(first.getRunId(), props(pr.getPropsList()).get("app_run_id"));
    }
}
