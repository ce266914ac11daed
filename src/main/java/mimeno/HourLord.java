package mimeno;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A planetary hour or a special period (Rahu, Gulika, Yamakantaka) with the planet that rules it,
 * and the home of the planets' names, texts and pictures.
 */
public final class HourLord {

    /**
     * The order in which the hours follow each other. Index 3 starts Sunday, 6 Monday, 2 Tuesday,
     * 5 Wednesday, 1 Thursday, 4 Friday and 0 Saturday.
     */
    public static final String[] HOUR_ORDER = {"Saturn", "Jupiter", "Mars", "Sun", "Venus", "Mercury", "Moon"};

    public static final String[] SPECIAL_NAMES = {"Rahu", "Gulika", "YamaG"};

    private static final String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Pairs of a lowercase name and its description.
     */
    private static final String[][] DESCRIPTIONS = {
        {"sun", "The Sun stands for the self, vitality, authority and the father. Its hour suits meeting superiors and officials, seeking favour and recognition, and matters of health."},
        {"moon", "The Moon stands for the mind, feelings, the mother and the public. Its hour suits home and family matters, journeys, especially over water, and dealings with the public."},
        {"mars", "Mars stands for energy, courage, strife and property. Its hour suits physical work, sport, surgery and bold action, but quarrels and hasty acts are best avoided."},
        {"mercury", "Mercury stands for the intellect, speech, trade and learning. Its hour suits study, writing, letters, bargaining, accounts and short journeys."},
        {"jupiter", "Jupiter stands for wisdom, wealth, teachers and children. Its hour suits learning, worship, lending and investing, and starting anything meant to grow."},
        {"venus", "Venus stands for love, beauty, the arts and comfort. Its hour suits friendship and marriage, music and the arts, and buying clothes, jewels or perfume."},
        {"saturn", "Saturn stands for discipline, labour, age and delay. Its hour suits patient and lasting work, repairs and dealings with land, but is poor for new beginnings."},
        {"rahu", "Rahu kaal is the eighth of the day or night ruled by Rahu, the Moon's north node. Work begun in it is held to meet obstacles, so it is avoided for new ventures."},
        {"gulika", "Gulika kaal is the eighth of the day or night ruled by Gulika, the son of Saturn. What is done in it is held to repeat, so it suits only what should happen again."},
        {"yamag", "Yamakantaka, or Yamaganda, is the eighth of the day or night ruled by Yama, the lord of death. It is held unfavourable for starting work and for journeys."}
    };

    private final String name;
    private long start;
    private long end;
    private boolean daytime;

    public HourLord(String name, long start, long end, boolean daytime) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.daytime = daytime;
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setDaytime(boolean daytime) {
        this.daytime = daytime;
    }

    public boolean isDay() {
        return daytime;
    }

    /**
     * The planet that rules a weekday, 0 for Sunday (Sun) to 6 for Saturday (Saturn): the first hour
     * of each day is three places further along HOUR_ORDER than the day before. The flag is not
     * used.
     */
    public static String nameForIndex(int dayIndex, boolean flag) {
        return HOUR_ORDER[(3 * dayIndex + 3) % 7];
    }

    /**
     * A short description of a planet or special period, found in any letter case; an unknown name
     * gives an empty text.
     */
    public static String describe(String name) {
        for (int i = 0; i < DESCRIPTIONS.length; i++) {
            if (DESCRIPTIONS[i][0].equalsIgnoreCase(name)) {
                return DESCRIPTIONS[i][1];
            }
        }
        return "";
    }

    /**
     * "HH:MM" of the instant in the zone. The flag is not used: every caller asks for the 24-hour
     * clock.
     */
    public static String formatTime(long millis, TimeZone zone, boolean flag) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(new Date(millis));
        return formatHourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), flag);
    }

    public static String formatHourMinute(int hour, int minute, boolean flag) {
        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
     * The month counts as Calendar.MONTH does: formatDate(21, 5, 2026) is "21 Jun 2026".
     */
    public static String formatDate(int dayOfMonth, int month, int year) {
        return dayOfMonth + " " + MONTH_NAMES[month] + " " + year;
    }

    /**
     * Weekday and date of the instant in the zone, e.g. "Sunday, 21 Jun 2026".
     */
    public static String formatDay(long millis, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(new Date(millis));
        return dayName(calendar.get(Calendar.DAY_OF_WEEK), true) + ", "
                + formatDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }

    /**
     * The day counts as Calendar.DAY_OF_WEEK does, from 1 for Sunday: "Sunday", or "Sun" when not
     * full.
     */
    public static String dayName(int dayOfWeek, boolean full) {
        String day = DAY_NAMES[dayOfWeek - 1];
        return full ? day : day.substring(0, 3);
    }

    /**
     * "from 14:20" while the period lies ahead of now, and the range "14:20 - 15:50" once it has
     * begun. The dash tells MimeNoCanvas.updateInfoPanels that a period has begun.
     */
    public static String planetInfo(HourLord lord, Calendar now, boolean flag) {
        TimeZone zone = now.getTimeZone();
        if (now.getTime().getTime() < lord.start) {
            return "from " + formatTime(lord.start, zone, flag);
        }
        return formatTime(lord.start, zone, flag) + " - " + formatTime(lord.end, zone, flag);
    }

    /**
     * This lord's picture, or its small glyph.
     */
    public Image loadImage(boolean glyph) {
        return load("/" + name.toLowerCase() + (glyph ? "_glyph" : "") + ".png");
    }

    /**
     * The main screen's tiled backdrop.
     */
    public static Image backdrop() {
        return load("/backdrop.png");
    }

    public static Image dayBackdrop() {
        return load("/day_backdrop.png");
    }

    public static Image nightBackdrop() {
        return load("/night_backdrop.png");
    }

    /**
     * A key of the on-screen keypad.
     */
    public static Image tile() {
        return load("/tile.png");
    }

    /**
     * The wait screen's tiled backdrop.
     */
    public static Image backdropTile() {
        return load("/backdrop_tile.png");
    }

    private static Image load(String resource) {
        try {
            return Image.createImage(resource);
        } catch (IOException e) {
            throw new RuntimeException("Image " + resource + " cannot be loaded.");
        }
    }

    /**
     * A copy of the image resized to width by height, pixel by pixel, with its transparency.
     */
    public static Image scaleImage(Image image, int width, int height) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        image.getRGB(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sourceRow = (y * sourceHeight / height) * sourceWidth;
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = source[sourceRow + x * sourceWidth / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, true);
    }

    /**
     * One image for each period of the hours list: the glyph when showGlyph is set, and the name
     * when showNameInImage is set, on every image or, with currentOnlyName, only on the current
     * hour's and the nearby period's. Null where there is nothing to draw. Where the display gives
     * no image size, the images are two default font lines high and as wide.
     */
    public static Image[] buildImages(HourLord[] periods, int width, int height, HourLord current, HourLord nearby,
            boolean showGlyph, boolean showNameInImage, boolean currentOnlyName) {
        if (width <= 0 || height <= 0) {
            height = 2 * Font.getDefaultFont().getHeight();
            width = height;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Image[] images = new Image[periods.length];
        for (int i = 0; i < periods.length; i++) {
            HourLord lord = periods[i];
            boolean showName = showNameInImage && (!currentOnlyName || lord == current || lord == nearby);
            if (!showGlyph && !showName) {
                continue;
            }
            // Drawn on black, which Area.applyMask then makes transparent.
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            if (showGlyph) {
                g.drawImage(scaleImage(lord.loadImage(true), width, height), 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (showName) {
                g.setFont(font);
                g.setColor(0x000080);
                g.drawString(lord.getName(), width / 2, height, Graphics.HCENTER | Graphics.BOTTOM);
            }
            images[i] = Area.applyMask(image, 0xFF000000);
        }
        return images;
    }
}
