// Stand-in for the game server's API (Bukkit/Paper), written for the console host in stubs/consolehost.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<RepeatingTask> tasks = new ArrayList<>();
    private long currentTick;

    private static final class RepeatingTask {
        final Runnable task;
        final long period;
        long nextTick;

        RepeatingTask(Runnable task, long nextTick, long period) {
            this.task = task;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    /** Runs the task after delay ticks, then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Unlike Bukkit, no BukkitTask is returned, so a task here cannot be cancelled.
        tasks.add(new RepeatingTask(task, currentTick + delay, period));
    }

    /** One server tick: runs every task that is due. The console host calls this every 50 ms. */
    public void tick() {
        currentTick++;
        for (RepeatingTask task : tasks) {
            if (currentTick >= task.nextTick) {
                task.nextTick = currentTick + task.period;
                task.task.run();
            }
        }
    }
}
