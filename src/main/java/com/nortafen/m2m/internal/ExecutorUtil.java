/*
 * Runs Runnables and action handlers on one shared pool of three core threads, either at once or
 * after a delay in seconds, and limits certain network task types to one running instance each.
 * Before scheduling, a task of a single-instance type is checked against a map keyed by its
 * class's simple name. It is dropped if the recorded task still reports active; otherwise it is
 * recorded and submitted. Entries are not removed when a task ends; an inactive entry is cleared
 * only when the next check for that name finds it. Action handlers go through invokeAll, which
 * blocks the caller until each has finished.
 */
package com.nortafen.m2m.internal;

import android.content.Context;

import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyExitNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Central location to schedule commonly executed Tasks.
 */
public class ExecutorUtil {
    private static String TAG = "inmarket." + ExecutorUtil.class.getSimpleName();
    /**
     * Shared by both executeTask overloads and the action handler methods, so delayed tasks,
     * immediate tasks and handlers all compete for the same three core threads.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
    /**
     * Guarded by its own monitor; holds at most one task per simple class name, and only tasks of
     * the single-instance types.
     */
    private static Map<String, NetworkTask> activeNetworkTasks = new HashMap<String, NetworkTask>();

    /**
     * Returns false for exactly eight task types, which are limited to one running instance each.
     * instanceof also matches their subclasses, but the slot is keyed by the concrete class's
     * simple name, so a subclass gets its own slot.
     */
    public static boolean mayMultipleInstancesExecuteSimultaneously(Runnable task) {
        return !(task instanceof AdvertiserDecisionNetTask)
                && !(task instanceof GetLocationsNetTask)
                && !(task instanceof IBeaconNotifyNetTask)
                && !(task instanceof IBeaconNotifyWildNetTask)
                && !(task instanceof LocationNotifyNetTask)
                && !(task instanceof LocationNotifyExitNetTask)
                && !(task instanceof PublisherInitNetTask)
                && !(task instanceof IBeaconNotifyExitNetTask);
    }

    /**
     * It is important that this method is synchronized so that the check
     * for whether a Task is running happen in one atomic step with
     * the execution of the Task since a Task may be able to
     * run as a singleton.  If getting and executing are not an atomic
     * operation, there is a window in which we could erroneously
     * schedule 2 instances of our Singleton.
     */
    public static synchronized void executeTask(final Runnable task) {
        synchronized (activeNetworkTasks) {
            if (!mayMultipleInstancesExecuteSimultaneously(task)) {
                // isNetworkTaskActive takes the same class and map monitors; Java monitors are
                // reentrant, so calling it while holding them does not block.
                if (isNetworkTaskActive(task.getClass())) {
                    Log.w(TAG, String.format("M2M A %s NetworkTask is already running", task.getClass().getSimpleName()));
                    return;
                } else {
                    // The task is recorded before it runs, so a second call made before it starts
                    // is already refused.
                    activeNetworkTasks.put(task.getClass().getSimpleName(), (NetworkTask) task);
                }
            }
            if (Log.isLoggable(TAG, Log.VERBOSE))
                Log.v(TAG, "M2M Scheduling " + task.getClass().getSimpleName() + " for execution immediately");
            executor.execute(new Runnable() {
                public void run() {
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "M2M Task " + task.getClass().getSimpleName() + " kicking-off");
                    try {
                        task.run();
                    } catch (Exception e) {
                        Log.e(TAG, "M2M Task Uncaught exception", e);
                        // With execute, the rethrown exception leaves the worker and goes to that
                        // thread's uncaught exception handler; the log line above is the record
                        // that names the task.
                        throw new RuntimeException(e);
                    }
                    if (Log.isLoggable(ExecutorUtil.TAG, Log.VERBOSE))
                        Log.v(TAG, "M2M Task " + task.getClass().getSimpleName() + " complete");
                }
            });
        }
    }

    /**
     * Returns true only while a task recorded under the same simple name reports isActive(). An
     * entry that no longer does is removed here, freeing the slot so the calling executeTask
     * records its own task.
     */
    public static synchronized boolean isNetworkTaskActive(Class clazz){
        synchronized(activeNetworkTasks){
            String simpleName = clazz.getSimpleName();
            NetworkTask currentTask = activeNetworkTasks.get(simpleName);
            if (currentTask != null) {
                if (currentTask.isActive()) {
                    return true;
                } else {
                    activeNetworkTasks.remove(simpleName);
                    return false;
                }
            }
            return false;
        }

    }

    /**
     * The single-instance slot is taken when the task is scheduled, not when the delay ends.
     * Synchronized like executeTask(Runnable), so both take the class monitor before the map's.
     */
    public static synchronized void executeTask(final Runnable task, int delaySeconds) {
        synchronized (activeNetworkTasks) {
            if (!mayMultipleInstancesExecuteSimultaneously(task)) {
                if (isNetworkTaskActive(task.getClass())) {
                    Log.w(TAG, String.format("A %s NetworkTask is already running", task.getClass().getSimpleName()));
                    return;
                } else {
                    activeNetworkTasks.put(task.getClass().getSimpleName(), (NetworkTask) task);
                }
            }
            if (Log.isLoggable(TAG, Log.VERBOSE))
                Log.v(TAG, "M2M Scheduling " + task.getClass().getSimpleName() + " for execution in " + delaySeconds + " seconds");
            executor.schedule(new Runnable() {
                public void run() {
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "M2M Scheduled Task " + task.getClass().getSimpleName() + " kicking-off");
                    try {
                        task.run();
                    } catch (Exception e) {
                        Log.e(TAG, "M2M Scheduled Task " + task.getClass().getSimpleName() + " Uncaught exception", e);
                        // Here the exception does not reach a thread handler: schedule wraps the
                        // runnable, so the exception is stored in the returned ScheduledFuture,
                        // which is discarded.
                        throw new RuntimeException(e);
                    }
                    if (Log.isLoggable(ExecutorUtil.TAG, Log.VERBOSE))
                        Log.v(TAG, "M2M Scheduled Task " + task.getClass().getSimpleName() + " complete");
                }
            }, delaySeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Each task goes through executeTask on its own, so the single-instance check applies in turn,
     * including against earlier tasks from the same collection.
     */
    public static void executeTasks(Collection<Runnable> tasks) {
        for (Runnable task : tasks) executeTask(task);
    }

    /**
     * Wraps the Android context in a new ActionHandlerContext and runs the stored deferred
     * handlers with it.
     */
    public static void executeDeferredActionHandlersSynchronous(Context context) throws InterruptedException {
        Log.v(TAG, "entering executeDeferredActionHandlers(Context context)");
        ActionHandlerContext ahContext = new ActionHandlerContext();
        ahContext.androidContext(context);
        executeDeferredActionHandlersSynchronous(ahContext);
    }

    public static void executeDeferredActionHandlersSynchronous(ActionHandlerContext ahContext) throws InterruptedException {
        Log.v(TAG, "entering executeDeferredActionHandlers(ActionHandlerContext ahContext)");
        // The list is read before the stored handlers are cleared, and is then run from this local
        // reference.
        List<ActionHandler> handlers = State.singleton().getDeferredActionHandlers();
        State.singleton().clearDeferredActionHandlers();
        executeActionHandlersSynchronous(ahContext, handlers);
    }

    public static void executeActionHandlersSynchronous(ActionHandlerContext context, List<ActionHandler> handlers) throws InterruptedException {
        Log.v(TAG, "entering executeActionHandlers(ActionHandlerContext context, List<ActionHandler> handlers)");
        for (ActionHandler handler : handlers) {
            Log.v(TAG, "executeActionHandlers() - executing a " + handler.getClass().getCanonicalName());
            // Every handler gets the context before any is submitted, since invokeAll may start
            // several at once.
            handler.setContext(context);
        }

        // Blocks until each handler has finished. Results and exceptions stay in the returned
        // futures, which are ignored. An interrupt while waiting cancels unfinished handlers and
        // throws InterruptedException to the caller.
        executor.invokeAll(handlers);
    }
}
