// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/**
 * Paper's ReloadableRegistrarEvent also has cause(), telling an initial load from a reload; this
 * stub has no cause().
 */
public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
