/*
 * Exercises the heartbeat component b inside a Firebase ComponentRuntime whose user agent is fixed
 * to game-1.0. Heartbeats are recorded through e.a and read back through e.b, whose base64 text is
 * decoded and gunzipped into JSON; the once-a-day answer of f is also checked. Each runtime() call
 * initialises the default FirebaseApp, so the apps are cleared after every test to let the next
 * one initialise it again.
 */
package com.google.firebase.d;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    @After
    public void resetFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    private static ComponentRuntime runtime(boolean withConsumer) {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("game").build());
        List<Component<?>> components = new ArrayList<>(List.of(Component.of(context, Context.class),
                Component.of(app, FirebaseApp.class), Component.of((UserAgentPublisher) () -> "game-1.0", UserAgentPublisher.class), b.c()));
        // A registered c is needed because b stores heartbeats only while one exists; the second
        // test leaves it out and so records nothing.
        if (withConsumer) {
            components.add(Component.intoSet(new c() { }, c.class));
        }
        // Runnable::run as the executor runs the component's background work on the calling
        // thread.
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), components.toArray(new Component<?>[0]));
    }

    private static <T> T await(Task<T> task) throws InterruptedException {
        // Polls every 5 ms until the task is complete; getResult throws if the task failed, which
        // ends the test.
        while (!task.isComplete()) {
            Thread.sleep(5);
        }
        return task.getResult();
    }

    private static String payload(e heartBeats) throws Exception {
        byte[] gzip = Base64.decode(await(heartBeats.b()), 11);
        return new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void heartbeatsOfADayAreSentOnceAsGzipJsonAndEmptyTheStorage() throws Exception {
        e heartBeats = runtime(true).get(e.class);
        // Two recordings on the same day leave a single date, since g keeps a set of days per
        // agent.
        await(heartBeats.a());
        await(heartBeats.a());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals("{\"heartbeats\":[{\"agent\":\"game-1.0\",\"dates\":[\"" + today + "\"]}],\"version\":\"2\"}", payload(heartBeats));
        // Reading empties the storage, so a second read gives an empty heartbeats list.
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", payload(heartBeats));
    }

    @Test
    public void noConsumersRecordNothingAndGlobalIsGivenOnceADay() throws Exception {
        ComponentRuntime runtime = runtime(false);
        await(runtime.get(e.class).a());
        assertEquals("{\"heartbeats\":[],\"version\":\"2\"}", payload(runtime.get(e.class)));
        // The first query of the day gets GLOBAL and the second one on the same day gets NONE.
        assertEquals(f.a.GLOBAL, runtime.get(f.class).a("fire-iid"));
        assertEquals(f.a.NONE, runtime.get(f.class).a("fire-iid"));
    }
}
