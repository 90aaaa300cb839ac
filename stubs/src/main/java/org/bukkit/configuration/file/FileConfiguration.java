// Stand-in for the Paper server API: a flat YAML file of settings, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final File file;
    /**
     * The map is flat: a dotted key such as a.b is a single key, not a nested section as in
     * Bukkit.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Reads the file where it exists. */
    public FileConfiguration(File file) {
        this.file = file;
        if (file.exists()) try (Reader in = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> loaded = new Yaml().load(in);
            if (loaded != null) values.putAll(loaded);
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    /** The value's text, or def when the key is absent. */
    public String getString(String path, String def) { Object value = values.get(path); return value == null ? def : value.toString(); }
    public void set(String path, Object value) { values.put(path, value); }
    public void save() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath())) { new Yaml(options).dump(values, out); }
        catch (IOException error) { throw new UncheckedIOException(error); }
    }
}
