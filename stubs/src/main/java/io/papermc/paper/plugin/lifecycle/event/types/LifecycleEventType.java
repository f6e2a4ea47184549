// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/**
 * Only a name here; Paper's type also offers newHandler.
 */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, T extends LifecycleEventType<O, E, T>> {
    String name();

    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent>
            extends LifecycleEventType<O, E, Prioritizable<O, E>> {
    }
}
