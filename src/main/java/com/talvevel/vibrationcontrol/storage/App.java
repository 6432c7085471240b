package com.talvevel.vibrationcontrol.storage;

/**
 * An installed app: its package name and the label shown to the user.
 */
public class App implements Comparable<App> {

    private final String id;

    private final String name;

    /**
     * Constructor
     * @param id package name
     * @param name label
     */
    public App(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Ordered by label, ignoring case, then by package name
     */
    @Override
    public int compareTo(App other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        return result != 0 ? result : id.compareTo(other.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
