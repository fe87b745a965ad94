/*
 * Checks that MyFirebaseMessaging enqueues MyWorker only for a message carrying data, and that it
 * logs a notification body and a new token under the tag "Tongits Gold: ". WorkManager is set up
 * by the androidx.startup provider. Its static default instance is reset after the test so that a
 * later test can initialise it again.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingTest {
    @After
    public void resetWorkManager() throws Exception {
        WorkManagerImpl.setDelegate(null);
        // sDefaultInstance is private, so it is cleared through reflection.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void dataMessageRunsWorkerOnceAndNotificationOnlyIsLogged() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class);
        MyFirebaseMessaging service = Robolectric.setupService(MyFirebaseMessaging.class);
        Bundle notificationOnly = new Bundle();
        // gcm.n.e set to 1 marks the bundle as a notification, so the message carries a
        // notification with this body and no data.
        notificationOnly.putString("gcm.n.e", "1");
        notificationOnly.putString("gcm.n.body", "Daily bonus");
        service.onMessageReceived(new RemoteMessage(notificationOnly));
        WorkManager workManager = WorkManager.getInstance(service);
        // Work is looked up by the worker's class name, which WorkManager adds to each request as
        // a tag.
        assertTrue(workManager.getWorkInfosByTag(MyWorker.class.getName()).get().isEmpty());

        service.onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com").addData("a", "1").addData("b", "2").build());
        List<WorkInfo> work = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
        // The work runs on WorkManager's own threads, so the test polls up to 200 times, 25 ms
        // apart and idling the main looper each time, until the work finishes.
        for (int i = 0; i < 200 && !work.get(0).getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            work = workManager.getWorkInfosByTag(MyWorker.class.getName()).get();
        }
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());

        service.onNewToken("token-1");
        List<String> logs = ShadowLog.getLogsForTag("Tongits Gold: ").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logs.contains("Message Notification Body: Daily bonus"));
        assertTrue(logs.contains("Refreshed token: token-1"));
    }
}
