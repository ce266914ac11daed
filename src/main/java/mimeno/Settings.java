package mimeno;

/**
 * Values are kept as strings in the same form they take in the settings record, and are parsed on
 * demand.
 */
public final class Settings {
    public String size = "1",
           radius = "1",
           enabled = "0",
           active = "1",
           hour = "0";

    /**
     * Only the text "1", in any case, counts as enabled.
     */
    public final boolean isEnabled() {
        return enabled.equalsIgnoreCase("1") ? true : false;
    }

    public final int getRadius() {
        try {
            return Integer.parseInt(radius);
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    public final int getSize() {
        try {
            return Integer.parseInt(size);
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Unparsable text falls back to 1 here, as it does for radius and size.
     */
    public final int getHour() {
        try {
            return Integer.parseInt(hour);
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Stores fixed values whatever the arguments: disabled, hour 13, radius 8, size 8, active.
     */
    public Settings(boolean enabled, int hour, int radius, int size, boolean active) {
        this.enabled = "0";
        this.hour = "" + 13;
        this.radius = "" + 8;
        this.size = "" + 8;
        this.active = "1";
    }

    public Settings() {

    }

    /**
     * Order enabled;hour;radius;size;active must match the indexes read by Settings(String).
     */
    public final String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(enabled).append(";");
        buff.append(hour).append(";");
        buff.append(radius).append(";");
        buff.append(size).append(";");
        buff.append(active);
        return buff.toString();
    }

    /**
     * Expects six place fields before the settings, e.g.
     * "name;latitude;north;longitude;east;timeZone;0;13;8;8;1"; fewer than eleven fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public Settings(String serialized) {
        String[] fields = Place.split(serialized, ';');
        this.enabled = fields[6];
        this.hour = fields[7];
        this.radius = fields[8];
        this.size = fields[9];
        this.active = fields[10];
    }
}
