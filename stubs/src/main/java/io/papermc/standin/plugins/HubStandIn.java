// Stand-in for the suite hub plugin (loaded as "ShadowEssentials"): core() -> suite() -> the registry
// the other plugins announce themselves to. Not the hub.
package io.papermc.standin.plugins;

import net.lorletix.essentials.api.suite.SuiteRegistry;

import org.bukkit.plugin.java.JavaPlugin;

public final class HubStandIn extends JavaPlugin {

    private final Core core = new Core();

    public Core core() {
        return core;
    }

    public static final class Core {
        private final SuiteRegistry suite = new SuiteRegistry();

        public SuiteRegistry suite() {
            return suite;
        }
    }
}
