package fr.belmerix.gind.launcher;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's configuration: Dropwizard's, with the properties map of the YAML.
 */
public class Configuration extends io.dropwizard.core.Configuration {
    @JsonProperty
    private Map<String, String> properties = new HashMap<>();

    public Map<String, String> getProperties() {
        return properties;
    }
}
