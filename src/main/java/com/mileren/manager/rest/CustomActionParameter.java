package com.mileren.manager.rest;

/**
 * A plugin method parameter: the name of its path or query parameter ("body" for the request
 * body) and its @DefaultValue (null if none).
 */
public class CustomActionParameter {

    private final String name;
    private String defaultValue;

    public CustomActionParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
