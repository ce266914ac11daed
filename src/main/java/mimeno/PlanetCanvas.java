/*
 * Draws an hour-lord screen made of layers: a tiled, scrolling background, one of two prebuilt
 * planet frames with optional text labels, top and bottom status bars, full-page help texts and an
 * on-screen keypad. setPlanets() builds the two frames, the labels and the touch areas. render()
 * draws one frame on demand when no animation runs; run(), on the animator thread, instead shifts
 * the background by a pixel and redraws the same layers about every 70 ms. Key and pointer
 * handlers mostly flip flags, which the next draw reads, and the consume* methods let callers poll
 * and clear request flags once. The painting flag keeps draws from overlapping, and paused
 * together with the animator's monitor suspends the thread while the canvas is hidden.
 */
package mimeno;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageRotator;
import unnamed.ImageWrapper;

public final class PlanetCanvas extends GameCanvas implements Runnable {

    private Font font;
    /**
     * True while the animator thread should be drawing; render() returns at once while it is set,
     * so only one of the two draw paths is active.
     */
    protected volatile boolean animating = false;
    /**
     * Set for the length of one draw by render() or run(); createBuffer() spins until it clears,
     * and run() skips a frame while it is set.
     */
    private volatile boolean painting = false;
    /**
     * Modes 1 and 2 use frames[0] and modes 4 and 8 use frames[1], with 2 and 8 adding labels;
     * drawFrame() draws nothing for 16.
     */
    private volatile int mode = 4;
    /**
     * Null until the first draw fetches it from getGraphics(); createBuffer() sets it back to null
     * so the next draw prepares the background and fetches it again.
     */
    private volatile Graphics screen;
    private volatile Graphics backgroundGraphics;
    /**
     * Cleared by setMode() the first time it is called with animation on and a mode other than 16,
     * so later calls only resume the thread.
     */
    protected boolean startPending = true;
    private Image[] frames;
    private Image background;
    private Image helpImage;
    private Image planetHelpImage;
    private Image keypadImage;
    // second slot at which the top and bottom bars are hidden again; 0 = hidden
    private int barsHideAt = 0;
    private int lastKey = 0;
    /**
     * Mode in use before the switch to 16; setSavedMode() never stores 16 here.
     */
    private int savedMode = 1;
    private int barHeight;

    /**
     * Index 0 to 11 of the highlighted keypad cell, in reading order 1 to 9, *, 0, #, so each row
     * holds three indices.
     */
    private int selectedKey = 0;
    /**
     * Current second modulo 9, from 0 to 8; it drives the footer line, the bar timeout and the
     * green channel of randomColor().
     */
    private int secondSlot = 0;
    /**
     * A value of 0 means no colour has been picked yet; drawBars() and getTextColor() both pick
     * one lazily and then keep it.
     */
    private int barColor = 0;
    private int textColor = 0;
    /**
     * Last pointer position, used by pointerDragged() to work out movement per event.
     */
    private int lastPointerX;
    private int lastPointerY;
    /**
     * Movement summed since the last press or the last triggered drag action; one is taken at 38
     * pixels in either direction.
     */
    private int dragX;
    private int dragY;
    /**
     * While true and animating, run() waits on the animator's monitor after finishing its current
     * frame.
     */
    private boolean paused = false;
    private boolean fullScreen = true;
    private boolean exiting = false;
    private boolean dayPlanetShown = false;
    private boolean hourPlanetShown = false;
    private boolean nextPlanetShown = false;
    private boolean helpShown = false;
    private boolean panelOpen = false;
    private boolean settingsRequested = false;
    private boolean dateChangeRequested = false;
    private boolean placeChangeRequested = false;
    private boolean dragging = false;
    private boolean keypadShown = false;
    private boolean keypadRequested = false;
    private boolean nextPlanetChanged = false;
    /**
     * Flipped on every press; pointerPressed() uses it to decide which press closes an open panel.
     */
    private boolean pointerToggle = false;
    private Calendar calendar;
    private Thread animator;
    private Area dayPlanetArea;
    private Area hourPlanetArea;
    private Area nextPlanetArea;
    private Area helpArea;
    private WrappedLabel helpLabel;
    private WrappedLabel planetHelpLabel;
    private WrappedLabel dayLabel;
    private WrappedLabel hourLabel;
    private WrappedLabel nextLabel;
    private WrappedLabel altNextLabel;
    private WrappedLabel[] keypadCells;
    private String placeName;
    private String[] footerLines;
    private String headerText;
    private HourLord dayLord;
    private HourLord hourLord;
    private HourLord nextLord;
    private HourLord altNextLord;
    /**
     * Lord whose help page is cached in planetHelpImage; the page is rebuilt whenever a different
     * lord is asked for.
     */
    private HourLord shownLord;
    private String placeholderText;

    public PlanetCanvas(String title, int modeOfDisplay, Calendar calendar, boolean play) {
        super(false);
        // Modes are 1, 2, 4, 8 and 16; anything else becomes 8. In mode 16 with play, animation is
        // marked on but paused, and startStopAnimation() starts no thread in that mode.
        if (modeOfDisplay != 1 && modeOfDisplay != 2 && modeOfDisplay != 4 && modeOfDisplay != 8 && modeOfDisplay != 16) {
            this.mode = 8;
        } else {
            this.mode = modeOfDisplay;
        }

        if (this.mode == 16 && play) {
            animating = true;
            paused = true;
        } else if (play) {
            animating = true;
        }

        this.calendar = calendar;
        // Any exception from setting the title is swallowed, so construction carries on without
        // one.
        try {
            super.setTitle(title);
        } catch (Exception ignored) {
        }
        // The bar height follows the canvas's current font; createBuffer() and the draw paths may
        // replace it later.
        this.barHeight = getGraphics().getFont().getHeight();
        this.footerLines = new String[3];

        font = Font.getDefaultFont();

        this.dragX = 0;
        this.dragY = 0;
        placeholderText = "nil";
    }


    /**
     * Clears paused and wakes the animator thread waiting in run(); with animation off or no
     * thread yet, this only has effect while animating is set.
     */
    protected final void showNotify() {
        if (animating) {
            paused = false;
            if (animator != null) {
                synchronized (animator) {
                    animator.notify();
                }
                return;
            }
        }
    }

    /**
     * Sets paused only while animation is on; run() finishes its current frame and then waits
     * until showNotify() or startStopAnimation() notifies it.
     */
    protected final void hideNotify() {
        if (animating) {
            paused = true;
        }
    }

    /**
     * Starts the animator thread when animation is wanted, nothing is exiting, the mode is not 16
     * and no thread exists. In every other case it clears paused and, if a thread exists, notifies
     * it, sets animating to false and joins it, so run() leaves its loop at one of its checks. The
     * finally block drops the reference even after an interrupted join, which lets a later call
     * start a new thread.
     */
    protected final void startStopAnimation() {
        if (animating && !exiting && mode != 16 && animator == null) {
            animator = new Thread(this, "AnimRun");
            animator.start();
            return;
        }
        if (paused) {
            paused = false;
        }

        if (animator != null) {
            synchronized (animator) {
                animator.notify();
            }
            animating = false;
            try {
                animator.join();
                return;
            } catch (InterruptedException problemJoining) {
                System.out.println("startStopAnimation(): InterruptedException occurred!");
                animator.interrupt();
                return;
            } finally {
                if (animator.isAlive()) {
                    System.out.println("Still alive!");
                }
                animator = null;
            }
        }
    }

    /**
     * Pauses animation, refreshes barHeight, and waits for any draw in progress before clearing
     * screen and keypadImage. The next draw then fetches new graphics, re-prepares the background
     * and rebuilds the keypad image. prepareBackground() only rebuilds when the size changed. The
     * returned image is blank and as large as the canvas.
     */
    protected final Image createBuffer() {
        if (animating) {
            hideNotify();
        }
        // Without a graphics object the height falls back to 10; render() and run() replace
        // exactly that value with the real font height once they fetch graphics.
        if (screen != null) {
            barHeight = screen.getFont().getHeight();
        } else if (barHeight == 0) {
            barHeight = 10;
        }

        // Busy-waits with yields until the draw in progress ends, so screen is not cleared while a
        // draw is using it.
        while (painting) {
            Thread.yield();
        }
        screen = null;
        keypadImage = null;

        return Image.createImage(getWidth(), getHeight());
    }

    /**
     * Remembers the previous mode when entering 16. Three cases follow: animation already started,
     * so it is just resumed; first start, where startPending is cleared only outside mode 16,
     * because startStopAnimation() starts no thread in that mode and a later call must try again;
     * no animation, so one frame is drawn at once.
     */
    public final void setMode(int modeOfDisplay) {
        if (modeOfDisplay == 16 && mode != 16) {
            savedMode = mode;
        }
        this.mode = modeOfDisplay;
        if (animating && !startPending) {
            showNotify();
        } else if (animating && startPending) {
            if (mode != 16) {
                startPending = false;
            }
            startStopAnimation();
        } else {
            render();
        }
    }

    /**
     * Mode 16 is never saved; asking for it stores 1 instead.
     */
    public final void setSavedMode(int modeOfDisplay) {
        if (modeOfDisplay == 16) {
            savedMode = 1;
            return;
        }
        this.savedMode = modeOfDisplay;
    }

    public final int getMode() {
        return mode;
    }

    public final int getSavedMode() {
        return savedMode;
    }

    public final boolean isExiting() {
        return exiting;
    }

    public final void stopAnimation() {
        animating = false;
        startStopAnimation();
    }

    /**
     * Closes the day-planet page and reports true only outside full-screen mode; in full screen
     * the page stays and false is returned. The same rule holds for the three methods below.
     */
    public final boolean consumeFirstPanel() {
        if (dayPlanetShown && !fullScreen) {
            dayPlanetShown = false;
            if (!fullScreen) {
                panelOpen = false;
            }
            return true;
        }
        return false;
    }

    public final boolean consumeSecondPanel() {
        if (hourPlanetShown && !fullScreen) {
            hourPlanetShown = false;
            if (!fullScreen) {
                panelOpen = false;
            }
            return true;
        }
        return false;
    }

    public final boolean consumeThirdPanel() {
        if (nextPlanetShown && !fullScreen) {
            nextPlanetShown = false;
            if (!fullScreen) {
                panelOpen = false;
            }
            return true;
        }
        return false;
    }

    public final boolean consumeHelpPanel() {
        if (helpShown && !fullScreen) {
            helpShown = false;
            if (!fullScreen) {
                panelOpen = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Reports a # press (settings request) once and clears it, so a second call returns false
     * until # is pressed again.
     */
    public final boolean consumeHashPressed() {
        boolean result = false;
        if (settingsRequested) {
            result = true;
            settingsRequested = false;
        }
        return result;
    }

    /**
     * Reports a 4 press (date change request) once and clears it.
     */
    public final boolean consumeDateChangeRequest() {
        boolean result = false;
        if (dateChangeRequested) {
            result = true;
            dateChangeRequested = false;
        }
        return result;
    }

    /**
     * Reports a 6 press (place change request) once and clears it.
     */
    public final boolean consumePlaceChangeRequest() {
        boolean result = false;
        if (placeChangeRequested) {
            result = true;
            placeChangeRequested = false;
        }
        return result;
    }

    /**
     * Example: second 47 gives slot 2. When the slot reaches the value stored in barsHideAt, the
     * bars are hidden by setting it back to 0.
     */
    private void updateSecondSlot() {
        secondSlot = calendar.get(Calendar.SECOND) % 9;
        if (barsHideAt == secondSlot) {
            barsHideAt = 0;
        }
    }

    /**
     * Picks the bar colour if needed, then the text colour. A colour from randomColor() is at
     * least 119 << 16, so it is always above 125 and text gets 10, a near-black blue, rather than
     * 250.
     */
    private int getTextColor() {
        if (barColor == 0) {
            barColor = randomColor();
        }

        if (textColor == 0) {
            if (barColor > 125) {
                textColor = 10;
            } else {
                textColor = 250;
            }
        }

        return textColor;
    }

    /**
     * Besides the platform full-screen mode, this flag gates the status bars, the help pages in
     * render() and run(), and the consume*Panel methods.
     */
    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        setFullScreenMode(fullScreen);
    }

    public final void setFrames(Image[] images) {
        this.frames = images;
    }

    /**
     * Swaps the frame while keeping the label setting: 1 and 4 show no labels, 2 and 8 show them.
     * Mode 16 and any other value stay as they are.
     */
    public final void flipModePair() {
        if (mode == 1) {
            this.mode = 4;
        } else if (mode == 4) {
            this.mode = 1;
        } else if (mode == 2) {
            this.mode = 8;
        } else if (mode == 8) {
            this.mode = 2;
        }
    }

    /**
     * Toggles the labels while keeping the frame: 1 and 2 both use frames[0], 4 and 8 use
     * frames[1]. Mode 16 is left unchanged.
     */
    public final void toggleLabels() {
        if (mode == 2) {
            this.mode = 1;
        } else if (mode == 8) {
            this.mode = 4;
        } else if (mode == 1) {
            this.mode = 2;
        } else if (mode == 4) {
            this.mode = 8;
        }
    }

    private void closePanels() {
        dayPlanetShown = false;
        hourPlanetShown = false;
        nextPlanetShown = false;
        helpShown = false;
        panelOpen = false;
    }

    /**
     * Direction keys move the keypad selection or act on the visible text, and the remaining keys
     * open panels or raise requests. A redraw follows when no animator is drawing, and then the
     * bars are shown again.
     */
    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        // Any digit, * or # hides the on-screen keypad, including the codes the keypad itself
        // sends through keyCodeFor().
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
            keypadShown = false;
        }
        lastKey = keyCode;

        // Each game action is ignored for the digit that maps to it on keypads (5, 2, 8, 4, 6), so
        // those digits reach the number-key branch below. FIRE on the keypad presses the selected
        // cell by calling this method again with its key code.
        if (action == FIRE && keyCode != KEY_NUM5) {
            if (keypadShown) {
                keyPressed(keyCodeFor(selectedKey));
            } else {
                closePanels();
            }
        } else if (action == UP && keyCode != KEY_NUM2) {
            // The keypad is three columns by four rows, so up and down move by 3 and wrap.
            // Example: up from index 1 ("2") gives -2, and adding 12 gives 10 ("0"); down from 10
            // gives 13, and subtracting 12 gives 1.
            if (keypadShown) {
                selectedKey -= 3;
                if (selectedKey < 0) {
                    selectedKey = 12 + selectedKey;
                }
            } else {
                scrollUp();
            }
        } else if (action == DOWN && keyCode != KEY_NUM8) {
            if (keypadShown) {
                selectedKey = selectedKey + 3;
                if (selectedKey > 11) {
                    selectedKey -= 12;
                }
            } else {
                scrollDown();
            }
        } else if (action == LEFT && keyCode != KEY_NUM4) {
            if (keypadShown) {
                // Left and right move through the indices in reading order, crossing rows, and
                // wrap between 0 and 11.
                selectedKey = selectedKey - 1;
                if (selectedKey < 0) {
                    selectedKey = 11;
                }
            } else {
                shrinkText();
            }
        } else if (action == RIGHT && keyCode != KEY_NUM6) {
            if (keypadShown) {
                selectedKey = selectedKey + 1;
                if (selectedKey > 11) {
                    selectedKey = 0;
                }
            } else {
                growText();
            }
        } else {
            // While a panel is open, any other key only closes it. Otherwise each key acts only
            // when no conflicting page is showing.
            if (panelOpen) {
                closePanels();
            } else if (keyCode == KEY_NUM1 && !helpShown && !hourPlanetShown && !nextPlanetShown) {
                dayPlanetShown = true;
                panelOpen = true;
            } else if (keyCode == KEY_NUM2 && !helpShown && !dayPlanetShown && !nextPlanetShown) {
                hourPlanetShown = true;
                panelOpen = true;
            } else if (keyCode == KEY_NUM3 && !hourPlanetShown && !dayPlanetShown && !helpShown) {
                nextPlanetShown = true;
                panelOpen = true;
            } else if (keyCode == KEY_NUM4 && !helpShown && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                dateChangeRequested = true;
            } else if (keyCode == KEY_NUM5) {
                // 5 toggles animation; startStopAnimation() then starts the thread or stops and
                // joins it, according to the new value.
                animating = !animating;
                startStopAnimation();
            } else if (keyCode == KEY_NUM6 && !helpShown && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                placeChangeRequested = true;
            } else if (keyCode == KEY_STAR && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                helpShown = true;
                panelOpen = true;
            } else if (keyCode == KEY_POUND && !helpShown && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                settingsRequested = true;
            } else if (keyCode == KEY_NUM7 && !helpShown && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                toggleLabels();
            } else if (keyCode == KEY_NUM8 && !helpShown && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                flipModePair();
            } else if (keyCode == KEY_NUM9 && !helpShown && !dayPlanetShown && !hourPlanetShown && !nextPlanetShown) {
                // 9 switches to mode 16 through setMode(), which first saves the current mode.
                setMode(16);
            } else if (keyCode == KEY_NUM0) {
                // 0 only marks the canvas as exiting; render() then draws nothing and run() leaves
                // its loop.
                exiting = true;
            }
        }

        // The animator redraws on its own, and render() returns at once while animating, so an
        // immediate draw is needed only without animation.
        if (mode != 16 && !animating) {
            render();
        }

        if (barsHideAt == 0 && action != LEFT && action != RIGHT) {
            // Bars stay up until secondSlot comes round to one slot before the current one, so
            // about eight seconds. Example: a key at second 14 gives slot 5 and barsHideAt 4; at
            // second 22 (22 % 9 = 4) updateSecondSlot sets it back to 0 and the bars go. Slot 0
            // wraps to 8, and slot 1 takes 8 too, since 0 means hidden.
            if (secondSlot <= 1) {
                barsHideAt = 8;
            } else {
                barsHideAt = secondSlot - 1;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        dragging = false;
    }

    /**
     * A held DOWN keeps moving the keypad selection, or sets dragging and scrolls, so on the main
     * screen scrollDown() can request the keypad.
     */
    protected final void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == DOWN && keyCode != KEY_NUM8) {
            if (keypadShown) {
                selectedKey = selectedKey + 3;
                if (selectedKey > 11) {
                    selectedKey -= 12;
                    return;
                }
            } else {
                dragging = true;
                scrollDown();
            }
        }
    }

    /**
     * Enlarges the text that is visible: the help page, the planet page, or all four main labels.
     * The page images are cached, so they are re-rendered at once for the height between the two
     * bars (320 - 2 * 16 = 288 for a 320 high canvas with 16-pixel bars). The main labels are
     * painted afresh each frame.
     */
    private void growText() {
        if (isShown()) {
            if (helpShown) {
                helpLabel.changeFontSize(1);
                helpImage = renderHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
            } else if (dayPlanetShown | hourPlanetShown | nextPlanetShown) {
                planetHelpLabel.changeFontSize(1);
                planetHelpImage = renderPlanetHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
            } else {
                dayLabel.changeFontSize(1);
                hourLabel.changeFontSize(1);
                nextLabel.changeFontSize(1);
                altNextLabel.changeFontSize(1);
            }
        }
    }

    /**
     * Mirror of growText(), with a size step of -1.
     */
    private void shrinkText() {
        if (isShown()) {
            if (helpShown) {
                helpLabel.changeFontSize(-1);
                helpImage = renderHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
            } else if (dayPlanetShown | hourPlanetShown | nextPlanetShown) {
                planetHelpLabel.changeFontSize(-1);
                planetHelpImage = renderPlanetHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
            } else {
                dayLabel.changeFontSize(-1);
                hourLabel.changeFontSize(-1);
                nextLabel.changeFontSize(-1);
                altNextLabel.changeFontSize(-1);
            }
        }
    }

    /**
     * Only the help and planet pages scroll; their cached images are re-rendered after the label
     * moves. On the main screen this does nothing.
     */
    private void scrollUp() {
        if (helpShown) {
            helpLabel.scrollUp();
            helpImage = renderHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
        } else if (dayPlanetShown | hourPlanetShown | nextPlanetShown) {
            planetHelpLabel.scrollUp();
            planetHelpImage = renderPlanetHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
        }
    }

    /**
     * On the main screen with no panel open, a downward drag or held DOWN raises keypadRequested
     * instead of scrolling; the next draw shows "Please wait..." and the draw after that shows the
     * keypad.
     */
    private void scrollDown() {
        if (helpShown) {
            helpLabel.scrollDown();
            helpImage = renderHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
        } else if (dayPlanetShown | hourPlanetShown | nextPlanetShown) {
            planetHelpLabel.scrollDown();
            planetHelpImage = renderPlanetHelp(getWidth(), getHeight() - (barHeight << 1), 0xff000000);
        } else if (!panelOpen & dragging) {
            // swiping down on the main screen brings up the on-screen keypad
            keypadRequested = true;
        }
    }

    /**
     * The sums grow with movement down and to the right. Example: a press at y 100 and a drag to y
     * 140 gives dragY 40, which is over 37, so scrollDown() runs and the sum restarts. At most one
     * action runs per event, and vertical movement is checked first.
     */
    protected final void pointerDragged(int x, int y) {
        int dX, dY;

        dragging = true;
        dX = lastPointerX - x;
        dY = lastPointerY - y;
        dragX -= dX;
        dragY -= dY;
        lastPointerX = x;
        lastPointerY = y;

        if (dragY > 37) {
            dragY = 0;
            scrollDown();
        } else if (dragY < -37) {
            dragY = 0;
            scrollUp();
        } else if (dragX > 37) {
            dragX = 0;
            growText();
        } else if (dragX < -37) {
            dragX = 0;
            shrinkText();
        }
    }

    /**
     * Touch toggles pages. Opening a page flips pointerToggle back, so the next press leaves it
     * open and the press after that closes it through pointerReleased(). Presses that come during
     * a drag only reset the sums and may show the bars.
     */
    protected final void pointerPressed(int x, int y) {
        lastPointerX = x;
        lastPointerY = y;
        pointerToggle = !pointerToggle;
        if (!dragging) {
            if (panelOpen && !keypadShown && !pointerToggle) {
                panelOpen = false;
                pointerReleased(x, y);
            } else if (!panelOpen && !keypadShown) {
                // The first area hit, in order day, hour, next, help, opens its page. The help
                // area is the bottom bar, so it responds only while the bars are drawn in full
                // screen.
                if (contains(x, y, dayPlanetArea)) {
                    dayPlanetShown = true;
                } else if (contains(x, y, hourPlanetArea)) {
                    hourPlanetShown = true;
                } else if (contains(x, y, nextPlanetArea)) {
                    nextPlanetShown = true;
                } else if (contains(x, y, helpArea) && fullScreen && barsHideAt > 0) {
                    helpShown = true;
                }

                if (dayPlanetShown | hourPlanetShown | nextPlanetShown | helpShown) {
                    pointerToggle = !pointerToggle;
                    panelOpen = true;
                }
            } else if (!panelOpen && keypadShown) {
                // The keypad hides before dispatching, and every cell containing the point gets
                // its key code. contains() includes both edges, so a point on a shared border
                // matches both neighbouring cells. A tap while only "Please wait..." shows finds
                // no cells yet and just hides the keypad.
                keypadShown = false;
                for (int i = 0; keypadCells != null && i < keypadCells.length; i++) {
                    if (contains(x, y, keypadCells[i])) {
                        keyPressed(keyCodeFor(i));
                    }
                }
            } else if (panelOpen && keypadShown) {
                // With the keypad up over an open page, a press hides the keypad and closes every
                // page.
                keypadShown = false;
                closePanels();
            }
        }

        // Any press that leaves no keypad showing brings the bars back, with the same timeout rule
        // as keyPressed().
        if (barsHideAt == 0 && !keypadShown) {
            if (secondSlot <= 1) {
                barsHideAt = 8;
            } else {
                barsHideAt = secondSlot - 1;
            }
        }

        dragY = 0;
        dragX = 0;
    }

    /**
     * With nothing open and no drag, a release clears every page flag. With a page, a drag or the
     * keypad active, it only ends the drag.
     */
    protected final void pointerReleased(int x, int y) {
        if (panelOpen || dragging || keypadShown) {
            dragging = false;
        } else {
            keypadShown = false;
            closePanels();
        }
    }

    /**
     * Bounds include both edges, so a rectangle of width w covers w + 1 columns.
     */
    private static boolean contains(int x, int y, Area r) {
        return x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height;
    }

    /**
     * Rebuilt only when the canvas size changes. The tile is repeated ceil(width / tile width)
     * times across and likewise down, so a partial last tile covers the edge: 240 wide with
     * 64-pixel tiles needs 3.75, so 4 columns. backgroundGraphics is kept for the scrolling in
     * run().
     */
    private synchronized void prepareBackground(int width, int height) {
        if (background == null || background.getWidth() != width || background.getHeight() != height) {
            Image tile = HourLord.backdrop();
            background = Image.createImage(width, height);

            double columns = (double) background.getWidth() / tile.getWidth();
            double rows = (double) background.getHeight() / tile.getHeight();

            backgroundGraphics = background.getGraphics();

            for (int i = 0; i < (int) Math.ceil(rows); i++) {
                for (int j = 0; j < (int) Math.ceil(columns); j++) {
                    backgroundGraphics.drawImage(tile, j * tile.getWidth(), i * tile.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Modes 2 and 8 add the day and hour labels plus the third label that matches their frame:
     * nextLabel for frames[0] and altNextLabel for frames[1], as setPlanets() draws them.
     */
    private synchronized void drawFrame() {
        switch (mode) {
            case 1:
                screen.drawImage(frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                screen.drawImage(frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                dayLabel.paint(screen);
                hourLabel.paint(screen);
                nextLabel.paint(screen);
                break;
            case 4:
                screen.drawImage(frames[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 8:
                screen.drawImage(frames[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                dayLabel.paint(screen);
                hourLabel.paint(screen);
                altNextLabel.paint(screen);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the top and bottom strips of barHeight with barColor, draws white separator lines
     * along their inner edges and leaves the colour set to black.
     */
    private synchronized void drawBars() {
        if (barColor == 0) {
            barColor = randomColor();
        }
        screen.setColor(barColor);
        screen.fillRect(0, 0, getWidth(), barHeight);
        screen.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);

        screen.setColor(255, 255, 255);
        screen.drawLine(0, barHeight, getWidth(), barHeight);
        screen.drawLine(0, getHeight() - barHeight, getWidth(), getHeight() - barHeight);

        screen.setColor(0, 0, 0);
    }

    /**
     * Drawn only while the bars are up in full screen. Header and footer texts are built lazily
     * and kept until setPlanets() clears them or updateTime() rewrites them.
     */
    private synchronized void drawStatus() {
        if (barsHideAt > 0 && fullScreen) {
            drawBars();
            screen.setColor(getTextColor());
            if (headerText == null) {
                headerText = placeName + ", " + HourLord.formatHourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false) + " Hrs.";
            }
            screen.drawString(headerText, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);

            if (footerLines[0] == null) {
                footerLines[0] = "Press * for Help";
            }
            if (footerLines[1] == null) {
                footerLines[1] = HourLord.dayName(calendar.get(Calendar.DAY_OF_WEEK), true);
            }
            if (footerLines[2] == null) {
                footerLines[2] = HourLord.formatDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
            }
            // the footer cycles through its three lines every three seconds
            String line;
            switch (secondSlot) {
                case 3:
                case 4:
                case 5:
                    line = footerLines[1];
                    break;
                case 6:
                case 7:
                case 8:
                    line = footerLines[2];
                    break;
                case 0:
                case 1:
                case 2:
                default:
                    line = footerLines[0];
                    break;
            }
            screen.drawString(line, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * The label and its image are built on first use and reused afterwards; growText(),
     * shrinkText() and the scroll methods re-render the image. In full screen the page sits below
     * the top bar, and the bars are drawn over it with the scroll arrows in the bottom bar.
     */
    private synchronized void drawHelp() {
        if (helpImage == null) {
            final int width = getWidth();
            final int height = getHeight() - 2 * barHeight;
            helpLabel = new WrappedLabel(0, 0, width, height, 1, 0, font, " Shortcuts:",
                    " =============== \n In touch screen you can swap downwards to get on screen keyboard. Keys:\n LEFT=Reduce text size \n RIGHT=Increase text size \n UP=Text scroll up \n DOWN=Text scroll down \n 1 = About day planet \n 2 = About hour planet \n 3 = About next/hindu planet \n 4 = Change date \n 5 = Toggle animation \n 6 = Change place \n 7 = Toggle text \n 8 = Toggle hindu planet \n 9 = Switch to list mode \n * = Help screen \n # = Settings \n 0 = Exit",
                    0xffccddff);
            helpLabel.setAlignment(Graphics.TOP | Graphics.LEFT);
            helpImage = renderHelp(width, height, 0xff000000);
        }
        screen.drawImage(helpImage, 0, fullScreen ? barHeight : 0, Graphics.TOP | Graphics.LEFT);
        if (fullScreen) {
            drawBars();
            screen.setColor(getTextColor());
            screen.drawString("Help", getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            drawScrollArrows(helpLabel.canScrollUp(), helpLabel.canScrollDown());
        }
    }

    /**
     * A new label is built only when the lord changes. render() clears shownLord whenever no
     * planet page is showing, so reopening a page rebuilds it with the label's initial font size
     * and scroll position.
     */
    private synchronized void drawPlanetHelp(HourLord lord) {
        if (shownLord == null || !shownLord.equals(lord)) {
            shownLord = lord;
            final int width = getWidth();
            final int height = getHeight() - 2 * barHeight;

            String planet = shownLord.getName();
            String description = HourLord.describe(planet);

            // "yamag" is shown under the full name in the page title; the lookup in describe()
            // still uses the short name.
            if (planet.equalsIgnoreCase("yamag")) {
                planet = "Yamakantaka";
            }

            planetHelpLabel = new WrappedLabel(0, 0, width, height, 1, 0, font, planet, "=============== \n" + description, 0xffccddff);
            planetHelpLabel.setAlignment(Graphics.TOP | Graphics.LEFT);
            planetHelpImage = renderPlanetHelp(width, height, 0xff000000);
        }
        screen.drawImage(planetHelpImage, 0, fullScreen ? barHeight : 0, Graphics.TOP | Graphics.LEFT);
        if (fullScreen) {
            drawBars();
            screen.setColor(getTextColor());
            screen.drawString("Planet Help", getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            drawScrollArrows(planetHelpLabel.canScrollUp(), planetHelpLabel.canScrollDown());
        }
    }

    /**
     * Each channel takes one of nine shades from 119 to 255 in steps of 17: red from a random
     * index, green from secondSlot, blue from the clock in milliseconds modulo 9. Example: red
     * index 4, slot 3 and millis ending in index 8 give 187, 170 and 255, or 0xBBAAFF.
     */
    private int randomColor() {
        int[] shades = new int[]{119, 136, 153, 170, 187, 204, 221, 238, 255};
        int red = shades[new Random().nextInt(9)];
        int green = shades[secondSlot];
        int blue = shades[(int) (System.currentTimeMillis() % 9L)];
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The arrow colour is 255 minus the current colour, for example 245 (a blue) after text colour
     * 10. Both triangles are barHeight wide and centred: with width 240 and bar 16, the base spans
     * x 112 to 128 with the tip at 120. The up arrow rises from mid-bar to its top edge; the down
     * arrow falls from just below mid-bar to the bottom.
     */
    private void drawScrollArrows(boolean up, boolean down) {
        int oldColor = screen.getColor();

        screen.setColor(255 - oldColor);

        int left = (getWidth() - barHeight) / 2;
        int baseY = getHeight() - (barHeight / 2) - 1;
        int right = (getWidth() + barHeight) / 2;
        int tipX = (getWidth() / 2);
        int tipY;
        if (up && down) {
            tipY = getHeight() - barHeight;
            screen.fillTriangle(left, baseY, tipX, tipY, right, baseY);
            tipY = getHeight();
            baseY = getHeight() - (barHeight / 2) + 1;
            screen.fillTriangle(left, baseY, tipX, tipY, right, baseY);
        } else if (up) {
            tipY = getHeight() - barHeight;
            screen.fillTriangle(left, baseY, tipX, tipY, right, baseY);
        } else if (down) {
            tipY = getHeight();
            baseY = getHeight() - (barHeight / 2) + 1;
            screen.fillTriangle(left, baseY, tipX, tipY, right, baseY);
        }

        screen.setColor(oldColor);
    }

    /**
     * Draws one frame when the animator is off, no other draw is running and the canvas is not
     * exiting; in any other case it does nothing. The layers are the background, then either one
     * full page or the planet frame with the status bars, then the keypad overlay, then a single
     * flush.
     */
    public final void render() {
        if (!(animating | painting | exiting)) {
            painting = true;
            if (screen == null) {
                prepareBackground(getWidth(), getHeight());
                screen = getGraphics();
                // 10 is the fallback set by createBuffer() when no graphics existed; it is
                // replaced by the font height once graphics are available.
                if (barHeight == 10) {
                    barHeight = screen.getFont().getHeight();
                }
            }

            screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The slot is refreshed before drawing, so the footer line and bar timeout follow the
            // current second.
            updateSecondSlot();

            if (helpShown && fullScreen) {
                drawHelp();
            } else if (dayPlanetShown && fullScreen) {
                drawPlanetHelp(dayLord);
            } else if (hourPlanetShown && fullScreen) {
                drawPlanetHelp(hourLord);
            } else if (nextPlanetShown && fullScreen) {
                if (mode != 4 && mode != 8) {
                    drawPlanetHelp(nextLord);
                } else {
                    drawPlanetHelp(altNextLord);
                }
            } else {
                // Leaving a planet page drops its cached label and image, so the next opening
                // starts from a fresh label.
                if (shownLord != null) {
                    planetHelpImage = null;
                    planetHelpLabel = null;
                    shownLord = null;
                }

                drawFrame();
                drawStatus();
            }
            if (keypadRequested || keypadShown) {
                drawKeypad();
            }

            flushGraphics();
            painting = false;
        }
    }

    /**
     * Animation loop on the animator thread. Each pass shifts the background one pixel in one of
     * nine directions, picked once per thread start, then draws the same layers as render(),
     * flushes, waits while paused and sleeps 70 ms, about 14 frames a second. The stop conditions
     * are checked between steps, so a stop request ends the loop within one pass.
     */
    public final void run() {
        int width = getWidth();
        int height = getHeight();
        Random rand = new Random();
        int direction = rand.nextInt(9);

        while (!exiting && animating && animator != null) {
            // After createBuffer() clears screen, the loop picks up the new canvas size and
            // re-prepares the background before drawing again.
            if (screen == null) {
                width = getWidth();
                height = getHeight();
                prepareBackground(width, height);
                screen = getGraphics();

                if (barHeight == 10) {
                    barHeight = screen.getFont().getHeight();
                }
            }

            if (exiting || !animating || animator == null) {
                break;
            }

            // A frame is skipped while another draw holds painting; the loop still sleeps and
            // tries again.
            if (!painting && !exiting) {
                painting = true;
                // scroll the tiled background by one pixel, wrapping the edge around
                switch (direction) {
                    case 0:
                    case 1:
                        backgroundGraphics.copyArea(1, 0, width - 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, 0, 1, height, width - 1, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        backgroundGraphics.copyArea(1, 1, width - 1, height - 1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, 0, 1, height, width - 1, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, 0, width, 1, 0, height - 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        backgroundGraphics.copyArea(0, 1, width, height - 1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, 0, width, 1, 0, height - 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        backgroundGraphics.copyArea(0, 1, width, height - 1, 1, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(width - 1, 0, 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, 0, width, 1, 0, height - 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                        backgroundGraphics.copyArea(0, 0, width, height, 1, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(width - 1, 0, 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        backgroundGraphics.copyArea(0, 0, width, height, 1, 1, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(width - 1, 0, 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, height - 1, width, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        backgroundGraphics.copyArea(0, 0, width, height, 0, 1, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, height - 1, width, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 8:
                        backgroundGraphics.copyArea(1, 0, width - 1, height, 0, 1, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, 0, 1, height, width - 1, 0, Graphics.TOP | Graphics.LEFT);
                        backgroundGraphics.copyArea(0, height - 1, width, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                screen.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                updateSecondSlot();

                if (helpShown && fullScreen) {
                    drawHelp();
                } else if (dayPlanetShown && fullScreen) {
                    drawPlanetHelp(dayLord);
                } else if (hourPlanetShown && fullScreen) {
                    drawPlanetHelp(hourLord);
                } else if (nextPlanetShown && fullScreen) {
                    if (mode != 4 && mode != 8) {
                        drawPlanetHelp(nextLord);
                    } else {
                        drawPlanetHelp(altNextLord);
                    }
                } else {
                    if (shownLord != null) {
                        planetHelpImage = null;
                        planetHelpLabel = null;
                        shownLord = null;
                    }

                    drawFrame();
                    drawStatus();
                }

                if (keypadRequested || keypadShown) {
                    drawKeypad();
                }

                flushGraphics();
                painting = false;
            }

            if (exiting || !animating || animator == null) {
                break;
            }

            try {
                if (animator != null) {
                    synchronized (animator) {
                        // Waits on the animator's monitor while paused; showNotify() and
                        // startStopAnimation() notify the same object to resume.
                        while (paused) {
                            animator.wait();
                        }
                    }
                }
                // The 70 ms sleep follows the wait, so a resumed thread still pauses briefly
                // before its next frame.
                Thread.sleep(70L);
            } catch (InterruptedException e) {
                if (animating) {
                    animating = false;
                    startStopAnimation();
                }
                animator.interrupt();
            }

            if (exiting || !animating || animator == null) {
                break;
            }
        }
    }

    /**
     * Fills black, then hands the image to Area.applyMask with black as the key, so only the
     * label text is laid over the background. The height passed in excludes both bars.
     */
    private synchronized Image renderHelp(int pageWidth, int mainHeight, int maskColour) {
        Graphics g;
        Image img = Image.createImage(pageWidth, mainHeight);
        g = img.getGraphics();

        g.setColor(0xff000000);
        g.fillRect(0, 0, pageWidth, mainHeight);

        helpLabel.paint(g);

        return Area.applyMask(img, 0xff000000);
    }

    /**
     * Same steps as renderHelp(), for the planet page label.
     */
    private synchronized Image renderPlanetHelp(int width, int height, int maskColour) {
        Graphics g;
        Image img = Image.createImage(width, height);
        g = img.getGraphics();

        g.setColor(0xff000000);
        g.fillRect(0, 0, width, height);

        planetHelpLabel.paint(g);

        return Area.applyMask(img, 0xff000000);
    }

    /**
     * Builds both planet frames at the icon's size; the icon image itself supplies only the
     * dimensions. It also rebuilds every main label, the touch areas for the day, hour and next
     * planets, and the help area. Cached header and footer texts are cleared so drawStatus()
     * rebuilds them from the new calendar. Each frame starts black and is finally passed to
     * Area.applyMask with black as the key, in the order drawFrame() reads it.
     */
    public final synchronized Image[] setPlanets(Image icon, HourLord day, HourLord hour, HourLord next, HourLord altNext, Calendar cal) {
        calendar = cal;
        dayLord = day;
        hourLord = hour;
        nextLord = next;
        altNextLord = altNext;

        headerText = null;
        footerLines[0] = null;
        footerLines[1] = null;
        footerLines[2] = null;

        // The sky picture follows whether the hour lord is a day hour.
        Image sky = hour.isDay() ? HourLord.dayBackdrop() : HourLord.nightBackdrop();
        int width = icon.getWidth();
        int height = icon.getHeight();

        Image[] images = new Image[2];
        images[0] = Image.createImage(width, height);
        images[1] = Image.createImage(width, height);

        boolean portrait = width < height;
        Graphics g = images[0].getGraphics();
        Graphics g2 = images[1].getGraphics();

        g.setColor(0xff000000);
        g.fillRect(0, 0, width, height);
        g2.setColor(0xff000000);
        g2.fillRect(0, 0, width, height);
        Image dayIcon, hourIcon, nextIcon, altNextIcon;
        dayIcon = day.loadImage(false);
        hourIcon = hour.loadImage(false);
        nextIcon = next.loadImage(false);
        altNextIcon = altNext.loadImage(false);

        // On screens 128 pixels or smaller in either direction, the font changes to medium size;
        // the field keeps this font for the keypad and help labels too.
        if (width <= 128 || height <= 128) {
            font = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_MEDIUM);
        }

        // Portrait: the sky is scaled to full width, keeping its aspect, and placed against the
        // bottom edge. Example: a 480x320 sky on a 240-wide screen gives scale 0.5, a 240x160
        // image drawn at y = height - 160.
        if (portrait) {
            double skyW = sky.getWidth();
            double skyH = sky.getHeight();
            double scale = width / skyW;
            Image scaledSky = HourLord.scaleImage(sky, (int) Math.ceil(scale * skyW), (int) Math.ceil(scale * skyH));
            g.drawImage(scaledSky, 0, height - scaledSky.getHeight(), Graphics.TOP | Graphics.LEFT);

            // The hour icon is 40% of the height and centred. Example, 240x320: 128 pixels at (56,
            // 96). Its label fills the right quarter, x 180 and 60 wide, starting at the icon's
            // top.
            int hourSize = (int) Math.ceil(0.4 * height);
            Image hourImage = HourLord.scaleImage(hourIcon, hourSize, hourSize);
            int planetX = (width - hourImage.getWidth()) / 2;
            int planetY = (height - hourImage.getHeight()) / 2;
            g.drawImage(hourImage, planetX, planetY, Graphics.TOP | Graphics.LEFT);
            hourPlanetArea = new Area(planetX, planetY, hourSize, hourSize);
            String title = "[2] Hour of " + hour.getName();
            String subTitle = HourLord.formatTime(hour.getStart(), cal.getTimeZone(), false) + " - " + HourLord.formatTime(hour.getEnd(), cal.getTimeZone(), false);
            hourLabel = new WrappedLabel((int) Math.floor(width - 0.25 * width), planetY, (int) Math.floor(0.25 * width), 6 * font.getHeight(), 1, 1, font, title, subTitle, 0xffccddff);
            hourLabel.setAlignment(Graphics.TOP | Graphics.RIGHT);

            // The day icon is 1.2 times the hour icon, so 154 for 128. The sub-region starting at
            // half its width and a quarter of its height, 77 by 114 here, is drawn at the top-left
            // corner, and the touch area matches that region.
            int daySize = (int) Math.ceil(1.2 * hourSize);
            Image dayImage = HourLord.scaleImage(dayIcon, daySize, daySize);
            if (day.getName().equalsIgnoreCase(HourLord.HOUR_ORDER[0])) {
                ImageRotator rotator = new ImageRotator();
                rotator.setAngle(45);
                dayImage = rotator.rotate(new ImageWrapper(dayImage)).getImage();
            }
            int halfW = dayImage.getWidth() / 2;
            int quarterH = dayImage.getHeight() / 4;
            g.drawRegion(dayImage, halfW, quarterH, halfW, 3 * quarterH, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
            dayPlanetArea = new Area(0, 0, halfW, 3 * quarterH);
            title = "[1] Day of " + day.getName();
            dayLabel = new WrappedLabel(halfW, 0, width - halfW, font.getHeight() << 2, 1, 1, font, title, "till next Sunrise", 0xffccddff);
            // images[1] is copied from images[0] here, after the sky, hour and day icons are drawn
            // but before the third icon. The two frames therefore differ only in showing the next
            // lord (images[0]) or the alternate lord (images[1]), and anything drawn on g after this
            // line appears in images[0] only.
            g2.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

            int nextSize;
            Image nextImage;
            int y;
            // The next icon is two thirds of daySize for HOUR_ORDER[0] and half otherwise: 103 or
            // 77 pixels for a daySize of 154. Only its left half is drawn, mirrored, at the left
            // edge halfway down.
            if (next.getName().equalsIgnoreCase(HourLord.HOUR_ORDER[0])) {
                nextSize = (int) Math.ceil(0.667 * daySize);
                nextImage = HourLord.scaleImage(nextIcon, nextSize, nextSize);
                y = height / 2;
            } else {
                nextSize = (int) Math.ceil(0.5 * daySize);
                nextImage = HourLord.scaleImage(nextIcon, nextSize, nextSize);
                y = height / 2;
            }
            // The mirrored half is as tall as the scaled icon, and the touch area is the same
            // strip. Both third labels start at one and a half times y (240 for y 160) and span
            // half the screen.
            g.drawRegion(nextImage, 0, 0, (int) Math.floor(nextSize * 0.5), nextImage.getHeight(), Sprite.TRANS_MIRROR, 0, y, Graphics.TOP | Graphics.LEFT);
            Image altNextImage = HourLord.scaleImage(altNextIcon, nextSize, nextSize);
            g2.drawRegion(altNextImage, 0, 0, (int) Math.floor(nextSize * 0.5), altNextImage.getHeight(), Sprite.TRANS_MIRROR, 0, y, Graphics.TOP | Graphics.LEFT);
            nextPlanetArea = new Area(0, y, (int) Math.floor(nextSize * 0.5), nextSize);
            title = "[3] " + next.getName();
            String nextText = HourLord.planetInfo(next, cal, false);
            nextLabel = new WrappedLabel(0, (int) Math.floor(y + y * 0.5), (int) Math.floor(0.5 * width), font.getHeight() << 2, 1, 1, font, title, nextText, 0xffccddff);
            // The alternate lord "yamag" is titled with its full name, the next lord is not.
            title = altNext.getName().equalsIgnoreCase("yamag") ? "[3] Yamakantaka" : "[3] " + altNext.getName();
            String altNextText = HourLord.planetInfo(altNext, cal, false);
            altNextLabel = new WrappedLabel(0, (int) Math.floor(y + y * 0.5), (int) Math.floor(0.5 * width), font.getHeight() << 2, 1, 1, font, title, altNextText, 0xffccddff);
        } else {
            // Landscape example, 320x240: the hour icon is 96 pixels at (128, 72), and its label
            // starts below it at the icon's horizontal middle (176, 168), runs 144 wide to the
            // right edge and is five lines high.
            double skyW = sky.getWidth();
            double skyH = sky.getHeight();
            // the sky is drawn rotated by 90 degrees, so its width is fitted to the height
            double scale = height / skyW;
            Image scaledSky = HourLord.scaleImage(sky, (int) Math.floor(scale * skyW), (int) Math.floor(scale * skyH));
            g.drawRegion(scaledSky, 0, 0, scaledSky.getWidth(), scaledSky.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);

            int hourSize = (int) Math.ceil(0.4 * height);
            Image hourImage = HourLord.scaleImage(hourIcon, hourSize, hourSize);
            double planetX = 0.4 * width;
            double planetY = (height - hourImage.getHeight()) / 2;
            g.drawImage(hourImage, (int) planetX, (int) planetY, Graphics.TOP | Graphics.LEFT);
            hourPlanetArea = new Area((int) planetX, (int) planetY, hourSize, hourSize);
            String title = "[2] Hour of " + hour.getName();
            String subTitle = HourLord.formatTime(hour.getStart(), cal.getTimeZone(), false) + " - " + HourLord.formatTime(hour.getEnd(), cal.getTimeZone(), false);
            hourLabel = new WrappedLabel((int) Math.floor(planetX + 0.5 * hourSize), (int) Math.floor(planetY + hourSize), width - (int) Math.floor(planetX + 0.5 * hourSize), font.getHeight() * 5, 0, 0, font, title, subTitle, 0xffccddff);
            hourLabel.setAlignment(Graphics.HCENTER | Graphics.TOP);

            // The day icon is 1.5 times the hour icon, 144 here, and is rotated before scaling in
            // this layout. A slice 0.52 of it wide (74) and 0.7 of it high (101), taken from 0.3
            // of its height (43), is drawn against the right edge, x 246. The day label ends at
            // the slice's left edge.
            int daySize = (int) Math.ceil(1.5 * hourSize);
            if (day.getName().equalsIgnoreCase(HourLord.HOUR_ORDER[0])) {
                ImageRotator rotator = new ImageRotator();
                rotator.setAngle(45);
                dayIcon = rotator.rotate(new ImageWrapper(dayIcon)).getImage();
            }

            Image dayImage = HourLord.scaleImage(dayIcon, daySize, daySize);
            double sliceWidth = daySize * 0.52;
            g.drawRegion(dayImage, 0, (int) (daySize * 0.3), (int) sliceWidth, (int) Math.ceil(daySize * 0.7), Sprite.TRANS_NONE, width - (int) sliceWidth, 0, Graphics.TOP | Graphics.LEFT);
            dayPlanetArea = new Area(width - (int) sliceWidth, 0, (int) sliceWidth, (int) Math.ceil(daySize * 0.7));
            title = "[1] Day of " + day.getName();

            dayLabel = new WrappedLabel((int) Math.floor(width - sliceWidth * 3.0), 0, (int) Math.floor(sliceWidth * 2.0), font.getHeight() << 2, 0, 0, font, title, "till next Sunrise", 0xffccddff);
            dayLabel.setAlignment(Graphics.TOP | Graphics.RIGHT);

            // As in the portrait layout, images[1] takes everything drawn so far and gets only its
            // own third icon afterwards.
            g2.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

            // The third icon is 0.4 of the day icon, 58 here, drawn whole at (50, 42) on both
            // frames. Its labels sit directly below at y 100, about 79 pixels wide.
            int nextSize = (int) Math.ceil(0.4 * daySize);
            Image nextImage = HourLord.scaleImage(nextIcon, nextSize, nextSize);
            double nextX = 0.157 * width;
            double nextY = 0.1784 * height;
            g.drawRegion(nextImage, 0, 0, nextSize, nextSize, Sprite.TRANS_NONE, (int) nextX, (int) nextY, Graphics.TOP | Graphics.LEFT);
            g2.drawRegion(HourLord.scaleImage(altNextIcon, nextSize, nextSize), 0, 0, nextSize, nextSize, Sprite.TRANS_NONE, (int) nextX, (int) nextY, Graphics.TOP | Graphics.LEFT);
            nextPlanetArea = new Area((int) nextX, (int) nextY, nextSize, nextSize);
            title = "[3] " + next.getName();
            String nextText = HourLord.planetInfo(next, cal, false);
            nextLabel = new WrappedLabel((int) nextX, (int) nextY + nextSize, (int) Math.floor(nextX + 0.5 * nextSize), font.getHeight() * 6, 0, 0, font, title, nextText, 0xffccddff);
            nextLabel.setAlignment(Graphics.HCENTER | Graphics.TOP);

            title = altNext.getName().equalsIgnoreCase("yamag") ? "[3] Yamakantaka" : "[3] " + altNext.getName();
            String altNextText = HourLord.planetInfo(altNext, cal, false);
            altNextLabel = new WrappedLabel((int) nextX, (int) nextY + nextSize, (int) Math.floor(nextX + 0.5 * nextSize), font.getHeight() * 6, 0, 0, font, title, altNextText, 0xffccddff);
            altNextLabel.setAlignment(Graphics.HCENTER | Graphics.TOP);
        }
        // Each frame is copied to an immutable image before masking, so no graphics object can
        // draw on the returned frames.
        images[0] = Image.createImage(images[0]);
        images[0] = Area.applyMask(images[0], 0xff000000);
        images[1] = Image.createImage(images[1]);
        images[1] = Area.applyMask(images[1], 0xff000000);

        // The help tap area is the bottom bar strip at the current canvas size.
        helpArea = new Area(0, getHeight() - barHeight, getWidth(), barHeight);
        return images;
    }

    public final void setPlaceName(String n) {
        placeName = n;
    }

    /**
     * Refreshes the period text of both third-lord labels and the header and footer.
     * nextPlanetChanged is set when the alternate lord's text gains a '-' it did not have;
     * consumeNextPlanetChanged() reports it once.
     */
    public final synchronized void updateTime(long rendered) {
        String planetTime = HourLord.planetInfo(altNextLord, calendar, false);
        if (planetTime.indexOf('-') != -1 && altNextLabel.getSubtitle().indexOf('-') == -1) {
            nextPlanetChanged = true;
        }
        altNextLabel.setText(altNextLabel.getTitle(), planetTime);

        planetTime = HourLord.planetInfo(nextLord, calendar, false);
        nextLabel.setText(nextLabel.getTitle(), planetTime);

        // Unlike drawStatus(), which only fills empty texts, this always rewrites the header and
        // the two date lines from the current calendar.
        headerText = placeName + ", " + HourLord.formatHourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false) + " Hrs.";

        if (footerLines[0] == null) {
            footerLines[0] = "Press * for Help";
        }
        footerLines[1] = HourLord.dayName(calendar.get(Calendar.DAY_OF_WEEK), true);
        footerLines[2] = HourLord.formatDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }

    /**
     * Reports a change in the alternate lord's text once and clears the flag.
     */
    public final boolean consumeNextPlanetChanged() {
        if (nextPlanetChanged) {
            nextPlanetChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Three quarters of the height is split into four rows, never shorter than a bar. Example:
     * height 320 gives 60; height 40 gives 7, so barHeight is used instead.
     */
    private int keyRowHeight() {
        int rowHeight = (int) Math.floor(0.75d * getHeight() / 4.0);
        if (rowHeight > barHeight) {
            return rowHeight;
        } else {
            return barHeight;
        }
    }

    /**
     * Built once and cached until createBuffer() clears it. Building also replaces keypadCells,
     * which pointerPressed() and drawKeypad() use to find cells. Cell i sits in column i % 3, and
     * its row comes from TrigMath.quotient(i, 3L), so with width 240 each cell is 80 wide and "0"
     * (index 10) starts at x 80.
     */
    private synchronized Image getKeypadImage() {
        if (keypadImage == null) {
            final int rowHeight = keyRowHeight();
            final int imageWidth = getWidth();
            final int imageHeight = rowHeight << 2;
            Image keyCell = HourLord.scaleImage(HourLord.tile(), imageWidth / 3, rowHeight);
            Graphics g;
            Image img = Image.createImage(imageWidth, imageHeight);
            g = img.getGraphics();
            String[] keys = new String[]{" 1 ", " 2 ", " 3 ", " 4 ", " 5 ", " 6 ", " 7 ", " 8 ", " 9 ", " * ", " 0 ", " # "};
            WrappedLabel[] cells = new WrappedLabel[12];
            int width = getWidth() / 3;
            int height = keyRowHeight();

            for (int i = 0; i < keys.length; i++) {
                cells[i] = new WrappedLabel((i % 3) * width, TrigMath.quotient(i, 3L) * height, width, height, 0, 0, font, keys[i], "", 0xff000000);
                cells[i].setAlignment(Graphics.HCENTER | Graphics.VCENTER);
            }
            keypadCells = cells;
            // A frame is drawn around the whole grid, then each cell gets the scaled tile, an
            // inset outline and its centred key label.
            g.setColor(0, 0, 0);
            g.drawRect(keypadCells[0].x, keypadCells[0].y, keypadCells[0].width * 3, keypadCells[0].height << 2);
            for (int i = 0; i < keypadCells.length; i++) {
                g.drawImage(keyCell, keypadCells[i].x, keypadCells[i].y, Graphics.TOP | Graphics.LEFT);
                g.drawRect(keypadCells[i].x + 2, keypadCells[i].y + 2, keypadCells[i].width - 2, keypadCells[i].height - 2);
                keypadCells[i].paint(g);
            }
            keypadImage = Image.createImage(img);
        }
        return keypadImage;
    }

    /**
     * The first call after a request only prints "Please wait..." and marks the keypad shown; the
     * image is built and drawn on the next draw that reaches this method. The selection ring is
     * inset by a quarter of the cell on each side: an 80x60 cell gives margins 20 and 15 and a
     * 40x30 ring.
     */
    private synchronized void drawKeypad() {
        keypadRequested = false;
        if (!keypadShown) {
            screen.setColor(0xffc0c0c0);
            screen.drawString("Please wait...", 10, (keyRowHeight() << 2) / 2, 0);
            keypadShown = true;
            return;
        }

        int oldColor = screen.getColor();
        screen.drawImage(getKeypadImage(), 0, 0, Graphics.TOP | Graphics.LEFT);

        screen.setColor(0xff0000ff);

        int xMargin = keypadCells[selectedKey].width / 4;
        int yMargin = keypadCells[selectedKey].height / 4;
        screen.drawRoundRect(keypadCells[selectedKey].x + xMargin, keypadCells[selectedKey].y + yMargin, keypadCells[selectedKey].width - (xMargin << 1), keypadCells[selectedKey].height - (yMargin << 1), 5, 5);
        screen.setColor(oldColor);
    }

    /**
     * Maps a keypad index in reading order to its key code; 9 is *, 10 is 0, 11 is #. Any index
     * outside 0 to 11 also gives *.
     */
    private static int keyCodeFor(int i) {
        switch (i) {
            case 0:
                return KEY_NUM1;
            case 1:
                return KEY_NUM2;
            case 2:
                return KEY_NUM3;
            case 3:
                return KEY_NUM4;
            case 4:
                return KEY_NUM5;
            case 5:
                return KEY_NUM6;
            case 6:
                return KEY_NUM7;
            case 7:
                return KEY_NUM8;
            case 8:
                return KEY_NUM9;
            case 9:
                return KEY_STAR;
            case 10:
                return KEY_NUM0;
            case 11:
                return KEY_POUND;
            default:
                return KEY_STAR;
        }
    }
}
