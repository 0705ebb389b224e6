/*
 * Checks that the step sync and map upload services start from their broadcast receivers through
 * JobScheduler. They then read steps from, or write files to, a simulated watch whose address is
 * saved in MwPref. startByBroadcast sends the broadcast and waits for the job to be queued. It
 * then checks the job names the expected service, cancels it and creates the service directly.
 * Results are polled with Watch.idleUntil under a time limit.
 */
package com.miviria.divestory.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miviria.divestory.utils.consts.Consts;
import com.miviria.divestory.utils.prefs.MwPref;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.watch.Watch;

/** Step sync and map upload, started by their broadcasts, against a saved watch of the step model. */
@RunWith(RobolectricTestRunner.class)
public class WatchServicesTest {
    private Application app;
    private Watch watch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        watch = new Watch(app, "MW3 Watch");
        // The watch's address is saved as the address to connect to, so the services reach this
        // watch.
        new MwPref(app).tempConnectAddress(Watch.ADDRESS);
    }

    /** The broadcast reaches the receiver, which enqueues the job; the system's part runs it. */
    private void startByBroadcast(Class<?> receiver, Class<? extends Service> service) {
        app.sendBroadcast(new Intent(app, receiver));
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Waits up to 5000 ms for the receiver to queue its job.
        Watch.idleUntil(() -> !js.getAllPendingJobs().isEmpty(), 5000);
        assertEquals(service.getName(), js.getAllPendingJobs().get(0).getService().getClassName());
        // The queued job is dropped and the service is created by hand, so the service runs once,
        // under the test's control.
        js.cancelAll();
        Robolectric.buildService(service).create();
    }

    @Test
    public void stepSyncReadsTheWatchSteps() {
        watch.stepTime = 1700000000L;
        watch.steps = 8123;
        startByBroadcast(WakefulBroadcastReceiverSteps.class, SyncStepService.class);
        // The key is the date of stepTime in format type 10, and jsonObjectFitness maps that key
        // to the day's step count.
        String day = Consts.getDateFormatWithType(watch.stepTime, 10);
        Watch.idleUntil(() -> Consts.jsonObjectFitness.optInt(day) == 8123, 5000);
    }

    @Test
    public void mapUploadSendsTheTrackFile() throws Exception {
        byte[] map = new byte[1234];
        // Bytes of i × 7, truncated to a byte, give a non-uniform pattern, so a reordered or
        // shortened upload fails assertArrayEquals.
        for (int i = 0; i < map.length; i++) map[i] = (byte) (i * 7);
        try (FileOutputStream out = new FileOutputStream(Consts.getFile(app, "route.zip"))) {
            out.write(map);
        }
        // The upload reads its file name from osmZipName, and the watch then stores it as
        // "TRACKS/route", without the .zip.
        Consts.osmZipName = "route.zip";
        startByBroadcast(WakefulBroadcastReceiverOsm.class, UploadOsmMapService.class);
        // The watch advertises only after the service has started.
        watch.advertise();
        Watch.idleUntil(() -> watch.files.containsKey("TRACKS/route"), 10000);
        assertArrayEquals(map, watch.files.get("TRACKS/route"));
        Watch.idleUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "PREF_UPLOAD_GPX_DONE".equals(i.getAction())), 5000);
    }

    @Test
    public void watchServicesGiveTheJobSchedulerTheirJobEngine() {
        for (Class<? extends Service> s : List.of(SyncStepService.class, UploadOsmMapService.class, OtaService.class, SyncEpoService.class)) {
            IBinder binder = Robolectric.buildService(s).create().get().onBind(new Intent());
            // Every service must hand back a binder that answers for the job service interface, or
            // JobScheduler cannot drive it.
            assertNotNull(binder.queryLocalInterface("android.app.job.IJobService"));
        }
    }
}
