// Stand-in for the suite hub's registry, as SuiteBridge calls it by reflection: keeps what was announced.
package net.lorletix.essentials.api.suite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SuiteRegistry {

    private final List<PluginInfo> announced = new CopyOnWriteArrayList<>();

    public void announce(PluginInfo info) {
        announced.removeIf(known -> known.id().equals(info.id()));
        announced.add(info);
    }

    public List<PluginInfo> announced() {
        return announced;
    }

    /** What a plugin of the suite says about itself. */
    public record PluginInfo(String id, String displayName, String version, int apiVersion) {

        public static Builder builder(String id) {
            return new Builder(id);
        }

        public static final class Builder {
            private final String id;
            private String displayName;
            private String version;
            private int apiVersion;

            private Builder(String id) {
                this.id = id;
                this.displayName = id;
            }

            public Builder displayName(String value) {
                this.displayName = value;
                return this;
            }

            public Builder version(String value) {
                this.version = value;
                return this;
            }

            public Builder apiVersion(int value) {
                this.apiVersion = value;
                return this;
            }

            public PluginInfo build() {
                return new PluginInfo(id, displayName, version, apiVersion);
            }
        }
    }
}
