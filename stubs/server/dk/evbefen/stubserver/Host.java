/*
 * Stand-in for the part of the Android system that Robolectric leaves to its caller: it starts the
 * activities and services the app asks for, runs the upload job the app enqueues in the job
 * scheduler, and waits while the app's worker threads finish. Used by the tests and by StartApp.
 */
package dk.evbefen.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Started intents that name no class of the app (a browser, the camera, ...). */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    /** A new process: JobIntentService caches its enqueuer (with the job scheduler of the app it
     *  first saw) in a static map, which outlives a test in Robolectric's shared class loader;
     *  so does FileProvider's. */
    public Host() {
        try {
            java.lang.reflect.Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            // FileProvider likewise caches its paths, with the external cache folder of that app
            java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as a launcher does: the manifest's launcher intent. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
            Activity top = current();
            if (top != null) {
                activities.get(activities.size() - 1).pause().stop();
            }
            activities.add(controller.setup());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The newest activity that is not finishing, resumed again when the ones above it finished. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (!c.get().isFinishing()) {
                if (i < activities.size() - 1) {
                    for (ActivityController<? extends Activity> gone : activities.subList(i + 1, activities.size())) {
                        gone.pause().stop().destroy();
                    }
                    activities.subList(i + 1, activities.size()).clear();
                    c.restart().resume();
                }
                return c.get();
            }
        }
        return null;
    }

    /** Does one round of the system's work: posted work, started services and activities, queued jobs. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        Intent activity;
        while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
            if (activity.getComponent() != null && activity.getComponent().getPackageName().equals(app.getPackageName())) {
                start(activity);
            } else {
                outside.add(activity);
            }
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            runJob(job.getService().getClassName());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The instance of a service that the app started, or null when it started none. */
    public <T extends Service> T service(Class<T> c) {
        ServiceController<? extends Service> controller = services.get(c);
        return controller == null ? null : c.cast(controller.get());
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(c);
            if (controller == null) {
                controller = Robolectric.buildService(c, intent).create();
                services.put(c, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A queued JobIntentService: the system's job thread calls its onHandleWork. */
    private void runJob(String className) {
        try {
            JobIntentService job = Robolectric.buildService(Class.forName(className).asSubclass(JobIntentService.class)).create().get();
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            Thread t = new Thread(() -> {
                try {
                    work.invoke(job, new Intent());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            t.start();
            while (t.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                t.join(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does the system's work until the condition holds; false when it did not within the time. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Waits until the current activity is of the given class, and returns it. */
    public <T extends Activity> T waitFor(Class<T> c, long millis) {
        if (!until(() -> c.isInstance(current()), millis)) {
            throw new AssertionError("expected " + c.getSimpleName() + " but " + current() + " is up");
        }
        return c.cast(current());
    }
}
