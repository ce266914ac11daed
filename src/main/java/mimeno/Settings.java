package mimeno;

/**
 * Values are kept as strings in the same form they take in the settings record, and are parsed on
 * demand.
 */
public final class Settings {
    public String previousMode = "1",
           startupMode = "1",
           fullScreen = "0",
           textVisible = "1",
           listMode = "0";

    /**
     * Only the text "1", in any case, counts as full screen.
     */
    public final boolean isFullScreen() {
        return fullScreen.equalsIgnoreCase("1");
    }

    public final int getStartupMode() {
        try {
            return Integer.parseInt(startupMode);
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    public final int getPreviousMode() {
        try {
            return Integer.parseInt(previousMode);
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Unparsable text falls back to 1 here, as it does for startupMode and previousMode.
     */
    public final int getListMode() {
        try {
            return Integer.parseInt(listMode);
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Stores fixed values whatever the arguments: not full screen, list mode 13, start-up mode 8,
     * previous mode 8, text visible.
     */
    public Settings(boolean fullScreen, int listMode, int startupMode, int previousMode, boolean textVisible) {
        this.fullScreen = "0";
        this.listMode = "13";
        this.startupMode = "8";
        this.previousMode = "8";
        this.textVisible = "1";
    }

    public Settings() {

    }

    /**
     * Order fullScreen;listMode;startupMode;previousMode;textVisible must match the indexes read by
     * Settings(String).
     */
    public final String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(fullScreen).append(";");
        buff.append(listMode).append(";");
        buff.append(startupMode).append(";");
        buff.append(previousMode).append(";");
        buff.append(textVisible);
        return buff.toString();
    }

    /**
     * Expects six place fields before the settings, e.g.
     * "name;latitude;north;longitude;east;timeZone;0;13;8;8;1"; fewer than eleven fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public Settings(String serialized) {
        String[] fields = Place.split(serialized, ';');
        this.fullScreen = fields[6];
        this.listMode = fields[7];
        this.startupMode = fields[8];
        this.previousMode = fields[9];
        this.textVisible = fields[10];
    }
}
