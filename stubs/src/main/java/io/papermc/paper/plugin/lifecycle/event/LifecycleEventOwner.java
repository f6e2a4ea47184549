// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {
    PluginMeta getPluginMeta();
}
