package com.mivorio.dev661033.app1068312;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * What the audio screens' tests share: a server on 127.0.0.1 as the HTTP proxy, which answers a
 * stream's status page (7.html) with statusPage and any other address (the placeholder playlist
 * files) with pls; a bound AudioService; the screen opened from the dashboard; and pump(), which
 * runs the services the screen starts, as Android would.
 */
abstract class ScreenTestSupport<A extends Activity> {
    static final String P = "com.mivorio.dev661033.app1068312.";

    final Application app = RuntimeEnvironment.getApplication();
    /** The started services' intents that pump() does not run. */
    final List<Intent> otherServices = new ArrayList<Intent>();
    private final List<ActivityController<A>> opened = new ArrayList<ActivityController<A>>();
    private final Class<A> type;
    private final Class<? extends IntentService> manager;
    private final int item;
    volatile String pls;
    volatile String statusPage;
    volatile int statusRequests;
    volatile int playlistRequests;
    /** How far the main looper's clock moves at each step of pump(). */
    long idleMillis;
    /** Whether pump() runs SetRingtoneService too, rather than keeping its intents. */
    boolean runsSetRingtoneService;
    HttpServer server;
    AudioService service;
    A screen;

    /** The screen's type, its playlist manager and the screen's item on the dashboard. */
    ScreenTestSupport(Class<A> type, Class<? extends IntentService> manager, int item) {
        this.type = type;
        this.manager = manager;
        this.item = item;
    }

    /** Starts the server as the proxy and binds a new AudioService. */
    void serveAndBind() throws IOException {
        server = TestServer.proxy(path -> {
            boolean status = path.endsWith("/7.html");
            statusRequests += status ? 1 : 0;
            playlistRequests += status ? 0 : 1;
            return (status ? statusPage : pls).getBytes(StandardCharsets.UTF_8);
        });
        bind();
    }

    void bind() {
        Intent bind = new Intent(app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
    }

    @After
    public void closeScreensAndServer() {
        closeScreens();
        TestServer.stop(server);
        DataSource.reset();
    }

    /** Destroys the screens: their receivers leave the (process-wide) broadcast manager only then. */
    void closeScreens() {
        for (ActivityController<A> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Taps the screen's item on the dashboard, starts the activity it asks for and runs what it started. */
    A open() {
        start(fromDashboard(item));
        pump();
        return screen;
    }

    A start(Intent intent) {
        opened.add(Robolectric.buildActivity(type, intent).setup());
        return screen = opened.get(opened.size() - 1).get();
    }

    /** Taps the item on the dashboard and gives the intent of the activity it starts. */
    static Intent fromDashboard(int item) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        laidOut(dashboard, R.id.dashboard_list).getChildAt(item).performClick();
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** Lays a list out on a tall screen, so that each of its rows has a view. */
    static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    /** Runs the services the screen started: the player and its manager; others are kept. */
    void pump() {
        idleMainLooper(idleMillis, TimeUnit.MILLISECONDS);
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idleMainLooper(idleMillis, TimeUnit.MILLISECONDS)) {
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else if (target.equals(manager.getName())) {
                Robolectric.buildIntentService(manager, next).create().handleIntent();
            } else if (runsSetRingtoneService && target.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, next).create().handleIntent();
            } else {
                otherServices.add(next);
            }
        }
    }

    List<String> rows() {
        RecyclerView list = laidOut(screen, R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tapRow(int position) {
        laidOut(screen, R.id.recycler).getChildAt(position).performClick();
        pump();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    /**
     * Recreates the screen, as at a rotation, while the info of a row still loads and before the
     * playlist is back, and shows the progress dialog again as Android does (Robolectric keeps none).
     */
    void recreateWhileTrackInfoLoads(int position) {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(6, position);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = opened.get(opened.size() - 1).recreate().get();
        screen.showDialog(3);
        pump();
    }

    /** A view of the track-info dialog, which is showing. */
    View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /** A text of the track-info dialog, or null while that line is hidden. */
    String trackInfo(int id) {
        TextView view = (TextView) dialogView(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
