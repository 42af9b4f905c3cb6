/*
 * Describes one configuration field of a device model: its label, key name, type string, required
 * flag, default value, an optional forPort, an extendedOption flag and a list of selectable
 * values. The four-, five-, and six-argument constructors chain from the four-argument one, and
 * each adds one field. The eight-argument constructor sets every field directly instead of
 * chaining.
 */
package ru.raldenor.client.android.v3.record.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigField {

    public String label;
    public String name;
    public String type;
    public Boolean required = false;
    public String defaultValue;

    public String forPort;

    public Boolean extendedOption;
    public List<SelectValueRecord> optionList;

    /**
     * Base of the constructor chain. required replaces its false default, so passing null leaves
     * it null. extendedOption, forPort and optionList stay null here.
     */
    public ConfigField(String label, String name, String type, Boolean required) {
        this.label = label;
        this.name = name;
        this.type = type;
        this.required = required;
    }

    public ConfigField(String label, String name, String type, Boolean required, String defaultValue) {
        this(label, name, type, required);
        this.defaultValue = defaultValue;
    }

    /**
     * This overload and the next one differ only in the type of the sixth parameter, List or
     * String. A bare null in that position is therefore ambiguous and needs a cast.
     */
    public ConfigField(String label, String name, String type, Boolean required, String defaultValue, List<SelectValueRecord> optionList) {
        this(label, name, type, required, defaultValue);
        this.optionList = optionList;
    }

    public ConfigField(String label, String name, String type, Boolean required, String defaultValue, String forPort) {
        this(label, name, type, required, defaultValue);
        this.forPort = forPort;
    }

    /**
     * Assigns every field itself rather than chaining, so changes made to the four-argument
     * constructor do not reach this one.
     */
    public ConfigField(String label, String name, String type, Boolean required, String defaultValue, String forPort, Boolean extendedOption, List<SelectValueRecord> optionList) {
        this.label = label;
        this.name = name;
        this.type = type;
        this.required = required;
        this.defaultValue = defaultValue;
        this.forPort = forPort;
        this.extendedOption = extendedOption;
        this.optionList = optionList;
    }

}
