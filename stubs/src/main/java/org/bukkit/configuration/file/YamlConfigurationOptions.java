// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions: header and copyDefaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {
    private List<String> header = new ArrayList<>();

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The header lines: an empty line is written as "#", a null one as a blank line. */
    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? new ArrayList<>() : new ArrayList<>(value);
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        return setHeader(value == null ? null : List.of(value.split("\n", -1)));
    }
}
