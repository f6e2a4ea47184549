// Stand-in for the suite panel's service, as ControlBridge calls it by reflection. Not the panel.
package net.lorletix.control.api;

public interface SuiteControl {

    boolean installed(String pluginId);

    String versionOf(String pluginId);

    boolean updateAvailable(String pluginId);
}
