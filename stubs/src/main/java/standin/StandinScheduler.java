// Part of the stand-in Paper server (host) for running and testing ServerBounties; not the real server.
package standin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Ticks run only when asked (the runner's tick line). A task is due once the current tick reaches
 * its tick; runTask is due at once. Synchronous tasks run on the thread that drives the server,
 * asynchronous ones on a pool. settle() runs what is due and waits until every worker thread is idle.
 */
final class StandinScheduler implements BukkitScheduler {

    private final StandinServer server;
    private final Object lock = new Object();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final AtomicInteger threads = new AtomicInteger(1);
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Thread - " + threads.getAndIncrement());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    long currentTick() {
        return currentTick;
    }

    private final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long due, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        void execute() {
            try {
                runnable.run();
            } catch (Throwable e) {
                server.error("Task #" + id + " for " + plugin.getName() + " generated an exception", e);
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (plugin == null || runnable == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        synchronized (lock) {
            Task task = new Task(plugin, runnable, currentTick + Math.max(0, delay), period, async);
            tasks.add(task);
            return task;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (lock) {
            tasks.removeIf(t -> {
                if (t.id != taskId) return false;
                t.cancelled = true;
                return true;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            tasks.removeIf(t -> {
                if (t.plugin != plugin) return false;
                t.cancelled = true;
                return true;
            });
        }
    }

    /** Advances the clock one tick at a time, settling after each tick that has something due. */
    void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            if (hasDue()) settle();
        }
        settle();
    }

    private boolean hasDue() {
        synchronized (lock) {
            return tasks.stream().anyMatch(t -> t.due <= currentTick);
        }
    }

    /** Runs every due task, repeating tasks again a period later; true if any ran. */
    private boolean runDue() {
        boolean ran = false;
        while (true) {
            Task next;
            synchronized (lock) {
                next = tasks.stream().filter(t -> t.due <= currentTick)
                        .min(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id))
                        .orElse(null);
                if (next == null) break;
                if (next.period > 0) {
                    next.due += next.period;
                } else {
                    tasks.remove(next);
                }
            }
            if (!next.plugin.isEnabled()) {
                next.cancelled = true;
                synchronized (lock) {
                    tasks.remove(next);
                }
                continue;
            }
            ran = true;
            if (next.async) {
                Task task = next;
                synchronized (running) {
                    running.add(asyncPool.submit(task::execute));
                }
            } else {
                next.execute();
            }
        }
        return ran;
    }

    /** Runs what is due and waits for the work it starts, until nothing is left to run or wait for. */
    void settle() {
        int quiet = 0;
        while (quiet < 3) {
            boolean ran = runDue();
            boolean idle = workersIdle();
            if (ran || !idle) {
                quiet = 0;
            } else {
                quiet++;
            }
            if (!ran) {
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Idle when the scheduler's own async tasks are done, the common pool is quiescent, every
     * thread pool behind a live worker thread (such as a plugin's database executor) has no task
     * running or queued, and no thread runs a CompletableFuture async task.
     */
    private boolean workersIdle() {
        synchronized (running) {
            running.removeIf(Future::isDone);
            if (!running.isEmpty()) return false;
        }
        if (!ForkJoinPool.commonPool().isQuiescent()) return false;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (busy(e.getKey(), e.getValue())) return false;
        }
        return true;
    }

    private static boolean busy(Thread thread, StackTraceElement[] stack) {
        if (thread == Thread.currentThread()) return false;
        ThreadGroup group = thread.getThreadGroup();
        if (group == null || group.getParent() == null || "InnocuousThreadGroup".equals(group.getName())) {
            return false;
        }
        ThreadPoolExecutor pool = PoolOfThread.of(thread);
        if (pool != null) {
            // A scheduled pool's queue always holds its next delayed task: only running work counts.
            return pool.getActiveCount() > 0
                    || (!(pool instanceof ScheduledThreadPoolExecutor) && !pool.getQueue().isEmpty());
        }
        if (stack.length == 0) {
            return thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.NEW;
        }
        boolean poolWorker = false;
        boolean waitingForWork = false;
        for (StackTraceElement frame : stack) {
            String cls = frame.getClassName();
            String method = frame.getMethodName();
            if (cls.startsWith("java.util.concurrent.CompletableFuture$Async")) return true;
            if (cls.equals("java.util.concurrent.ThreadPoolExecutor")) {
                if (method.equals("runWorker")) poolWorker = true;
                if (method.equals("getTask")) waitingForWork = true;
            }
        }
        return poolWorker && !waitingForWork;
    }

    /**
     * The ThreadPoolExecutor a worker thread belongs to, found through the thread's task (needs
     * java.base/java.lang and java.util.concurrent opened to this code); null for other threads or
     * when they are not opened, in which case the stack is read instead.
     */
    private static final class PoolOfThread {
        private static final Field HOLDER;
        private static final Field TASK;
        private static final Field OUTER;

        static {
            Field holder = null;
            Field task = null;
            Field outer = null;
            try {
                holder = Thread.class.getDeclaredField("holder");
                holder.setAccessible(true);
                task = holder.getType().getDeclaredField("task");
                task.setAccessible(true);
                outer = Class.forName("java.util.concurrent.ThreadPoolExecutor$Worker").getDeclaredField("this$0");
                outer.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                holder = null;
            }
            HOLDER = holder;
            TASK = task;
            OUTER = outer;
        }

        static ThreadPoolExecutor of(Thread thread) {
            if (HOLDER == null) return null;
            try {
                Object task = TASK.get(HOLDER.get(thread));
                return task != null && OUTER.getDeclaringClass().isInstance(task) ? (ThreadPoolExecutor) OUTER.get(task) : null;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
    }

    void shutdown() {
        synchronized (lock) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        asyncPool.shutdownNow();
    }
}
