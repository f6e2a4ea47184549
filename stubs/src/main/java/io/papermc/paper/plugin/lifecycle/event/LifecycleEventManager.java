// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager: handler registration only.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/**
 * Only the two-argument registerEventHandler exists here, and it is abstract; in Paper it is a
 * default method that builds a handler with eventType.newHandler and passes it to an overload
 * taking a handler configuration, which this stub lacks.
 */
public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
                                                         LifecycleEventHandler<? super E> eventHandler);
}
