// Stand-in for Paper's per-entity scheduler: tasks run on the tick thread and retire (the `retired`
// callback runs instead) once the entity is no longer valid.
package io.papermc.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class StandInEntityScheduler implements EntityScheduler {
    private final Entity entity;

    public StandInEntityScheduler(Entity entity) {
        this.entity = entity;
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        if (!entity.isValid()) {
            return null;
        }
        return StandInServer.get().scheduler().tick(plugin, task, entity, retired, delay, period, StandInScheduler.Kind.ENTITY);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return schedule(plugin, task, retired, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (delayTicks < 1) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
        return schedule(plugin, task, retired, delayTicks, 0);
    }
}
