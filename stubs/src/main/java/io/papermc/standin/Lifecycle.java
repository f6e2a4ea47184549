// Stand-in server part: a plugin's lifecycle handlers (Paper's LifecycleEventManager), fired by StandInServer.
package io.papermc.standin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class Lifecycle implements LifecycleEventManager<Plugin> {
    private final List<Map.Entry<LifecycleEventType<?, ?, ?>, LifecycleEventHandler<?>>> handlers = new CopyOnWriteArrayList<>();

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
                                                                LifecycleEventHandler<? super E> eventHandler) {
        // Handlers stay in registration order, and nothing here lets a handler set a priority,
        // whereas Paper orders the handlers of a prioritizable event type by their configured
        // priority.
        handlers.add(Map.entry(eventType, eventHandler));
    }

    /** Runs every handler registered for {@code type}; one that throws is logged and the rest still run. */
    @SuppressWarnings("unchecked")
    public void fire(LifecycleEventType<?, ?, ?> type, LifecycleEvent event, Plugin owner) {
        for (Map.Entry<LifecycleEventType<?, ?, ?>, LifecycleEventHandler<?>> entry : handlers) {
            if (entry.getKey() != type) {
                continue;
            }
            try {
                ((LifecycleEventHandler<LifecycleEvent>) entry.getValue()).run(event);
            } catch (Throwable failure) {
                owner.getLogger().log(Level.SEVERE, "Lifecycle handler for " + type.name() + " failed", failure);
            }
        }
    }
}
