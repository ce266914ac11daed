package mimeno;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ImageRotator;
import unnamed.ImageWrapper;

public final class MimeNoCanvas extends GameCanvas implements Runnable {

  /**
   * True when the canvas is drawn in full screen mode.
   */
  private boolean fullScreen = true;

  public volatile boolean animating = false;
  public boolean ready = true;

  /**
   * Paused in episodes of hideNotify().
   */
  private boolean pausedByHide = false;
  private volatile boolean drawing = false;
  private Image planetImages[];
  private Image backdrop;
  private Image shortcutsImage;
  private Image planetHelpImage;
  private Image keypadImage;
  private int hintIndex = 0;
  // Modes 1, 2, 4 and 8 are planet views, 16 is the list mode
  private volatile int mode = 4;
  private int lastKey = 0;
  private int previousMode = 1;
  private int lineHeight;
  private int lastMinute = -1;
  private int keypadIndex = 0;
  private int segment = 0;
  private int skyColor = 0;
  private int lastPointerX, lastPointerY, dragX, dragY;
  private boolean exiting = false;
  private boolean dayRequested = false;
  private boolean hourRequested = false;
  private boolean nextRequested = false;
  private boolean helpRequested = false;
  private boolean requestActive = false;
  private boolean settingsRequested = false;
  private boolean dateRequested = false;
  private boolean placeRequested = false;
  private boolean dragging = false;
  private boolean keypadShown = false;
  private boolean keypadRedraw = false;
  private boolean textChanged = false;
  private boolean pointerToggle = false;
  private Calendar calendar;
  private Thread animThread;
  private volatile Graphics screenGraphics;
  private volatile Graphics bufferGraphics;

  private Area hourArea, planetArea, dayArea, helpArea; // Scalable areas
  private ScrollableText shortcutsPanel;
  private ScrollableText planetHelpPanel;
  private ScrollableText dayPanel;
  private ScrollableText hourPanel;
  private ScrollableText nextPanel;
  private ScrollableText hinduPanel;
  private ScrollableText keypad[];
  private String placeName;
  private String statusLines[];
  private String headerText;
  private HourLord planetDay = null;
  private HourLord planetHour = null;
  private HourLord planetNext = null;
  private HourLord planetNextOpp = null;
  private HourLord helpPlanet = null;
  private Font textFont;
  private String statusText;

  /**
   * Constructor for MimeNoCanvas class.
   * @param title the title
   * @param mode the display mode
   * @param calendar calendar reference
   * @param animating animation latch
   */
  public MimeNoCanvas(String title, int mode, Calendar calendar, boolean animating) {
    // Call base constructor
    super(false);
    if (mode == 1 ||
        mode == 2 ||
        mode == 4 ||
        mode == 8 ||
        mode == 16) {
      this.mode = mode;
    } else {
      this.mode = 8;
    }
    // Latch to show animation...
    if (this.mode == 16 && animating) {
      this.animating = true;
      pausedByHide = true;
    } else if (animating) {
      this.animating = true;
    }
    this.calendar = calendar;
    try {
      super.setTitle(title);
    } catch (Exception ignored) {
    }
    Graphics g = getGraphics();
    lineHeight = g.getFont().getHeight();
    statusLines = new String[3];
    lastMinute = -1;
    textFont = Font.getDefaultFont();
    dragX = 0;
    dragY = 0;
    statusText = "nil";
  }

  /**
   * Show event.
   */
  protected final void showNotify() {
    if (animating) {
      pausedByHide = false;
      if (animThread != null) {
        synchronized (animThread) {
          animThread.notify();
        }
      }
    }
  }

  /**
   * Hide event.
   */
  protected final void hideNotify() {
    if (animating) {
      pausedByHide = true;
    }
  }

  /**
   * Starts or stops animation, based on 'animating' latch.
   */
  protected final void startStopAnimation() {
    // Only start animation thread if "animating" boolean latch is on...
    if (animating && (!exiting) && mode != 16 && animThread == null) {
      animThread = new Thread(this, "AnimRun");
      animThread.start();
    } else {
      // The hide pause is cleared and the thread notified so it leaves its wait loop. animating is
      // then cleared so its loop condition fails before join() returns.
      if (pausedByHide) {
        pausedByHide = false;
      }
      if (animThread != null) {
        synchronized (animThread) {
          animThread.notify();
        }
        animating = false;
        try {
          animThread.join();
        } catch (InterruptedException ie) {
          System.out.println("startStopAnimation(): InterruptedException occurred!");
          // Interrupt the thread too...
          animThread.interrupt();
        } finally {
          if (animThread.isAlive()) {
            System.out.println("Still alive!");
          }
          // Cleared in all cases so the next start creates a fresh thread; run() also stops once
          // this reference is null.
          animThread = null;
        }
      }
    }
  }

  /**
   * Creates a back buffer.
   * @return newly created back buffer image
   */
  protected final Image createBackBuffer() {
    // Pause animation while the buffer is replaced
    if (animating) {
      hideNotify();
    }
    if (screenGraphics != null) {
      lineHeight = screenGraphics.getFont().getHeight();
    } else if (lineHeight == 0) {
      // 10 is a placeholder used until graphics exist; the draw paths replace it with the real
      // font height when they see exactly 10.
      lineHeight = 10;
    }
    while (drawing) {
      // Keep yielding...
      Thread.yield();
    }
    // Drop the screen graphics
    screenGraphics = null;
    keypadImage = null;
    return Image.createImage(getWidth(), getHeight());
  }

  /**
   * Sets the mode.
   * @param mode mode
   */
  public final void setMode(int mode) {
    if (mode == 16) {
      if (this.mode != 16) {
        // Save the previous mode
        previousMode = this.mode;
      }
    }
    this.mode = mode;
    // When not ready, the thread is only woken. Otherwise ready is cleared for planet modes and
    // startStopAnimation() decides whether to start or stop the thread.
    if (animating && !ready) {
      showNotify();
    } else if (animating && ready) {
      if (this.mode != 16) {
        ready = false;
      }
      startStopAnimation();
    } else {
      refreshScreen();
    }
  }

  /**
   * Sets the previous mode.
   * @param mode mode
   */
  public final void setPreviousMode(int mode) {
    if (mode == 16) {
      // List mode is never stored as the previous mode; 16 becomes 1 so returning from the list
      // always lands on a planet view.
      previousMode = 1;
    } else {
      previousMode = mode;
    }
  }

  /**
   * Gets the mode.
   * @return mode
   */
  public final int getMode() {
    return mode;
  }

  /**
   * Gets the previous mode.
   * @return previous mode
   */
  public final int getPreviousMode() {
    return previousMode;
  }

  /**
   * Returns exiting latch.
   * @return true if exiting
   */
  public final boolean isExiting() {
    return exiting;
  }

  /**
   * Stops animation on canvas.
   */
  public final void stopAnimation() {
    animating = false;
    startStopAnimation();
  }

  /**
   * Consumes the day planet request.
   * @return true if requested (and only if) app in non-fullscreen mode
   */
  public final boolean consumeDayRequest() {
    // In full screen the canvas draws these panels itself, so the request is handed to the owner
    // only in windowed mode. requestActive is cleared with it so the next key starts fresh.
    if (dayRequested && !fullScreen) {
      dayRequested = false;
      if (!fullScreen) {
        requestActive = false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes the hour planet request.
   * @return true if requested (and only if) app in non-fullscreen mode
   */
  public final boolean consumeHourRequest() {
    if (hourRequested && !fullScreen) {
      hourRequested = false;
      if (!fullScreen) {
        requestActive = false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes the next planet request.
   * @return true if requested (and only if) app in non-fullscreen mode
   */
  public final boolean consumeNextRequest() {
    if (nextRequested && !fullScreen) {
      nextRequested = false;
      if (!fullScreen) {
        requestActive = false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes the help request.
   * @return true if requested (and only if) app in non-fullscreen mode
   */
  public final boolean consumeHelpRequest() {
    if (helpRequested && !fullScreen) {
      helpRequested = false;
      if (!fullScreen) {
        requestActive = false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes the settings request.
   * @return true if requested
   */
  public final boolean consumeSettingsRequest() {
    // Settings, date and place requests never set requestActive and are handed over in either
    // screen mode.
    if (settingsRequested) {
      settingsRequested = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes the date change request.
   * @return true if requested
   */
  public final boolean consumeDateRequest() {
    if (dateRequested) {
      dateRequested = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Consumes the place change request.
   * @return true if requested
   */
  public final boolean consumePlaceRequest() {
    if (placeRequested) {
      placeRequested = false;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Refresh time on screen.
   */
  private void refreshTime() {
    // Prepare necessary details
    if (lastMinute != calendar.get(Calendar.MINUTE)) {
      lastMinute = calendar.get(Calendar.MINUTE);
      headerText = placeName + ", " + HourLord.formatTime(calendar.getTime().getTime(),
          calendar.getTimeZone(), false) + " Hrs.";
      statusLines[0] = "Press * for Help";
      statusLines[1] = HourLord.dayName(calendar.get(Calendar.DAY_OF_WEEK), true);
      statusLines[2] = HourLord.formatDate(calendar.get(Calendar.DAY_OF_MONTH),
          calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }
    // Calculate segment for status text
    segment = calendar.get(Calendar.SECOND) % 9;
    // hintIndex is the segment just before the press, so the hint bars stay up until the 9-second
    // cycle comes round to it. A press at segment 4 gives 3, which shows bars for segments 4–8 and
    // 0–2 and hides them at 3. The match is only seen when a draw happens during that second.
    if (hintIndex == segment) {
      hintIndex = 0;
    }
  }

  /**
   * Set Full Screen.
   * @param s true for full screen
   */
  public final void setFullScreen(boolean s) {
    fullScreen = s;
    setFullScreenMode(fullScreen);
  }

  /**
   * Set images.
   * @param img images
   */
  public final void setImages(Image[] img) {
    planetImages = img;
  }

  /**
   * Toggle Hindu Planet display on screen.
   */
  public final void toggleHinduPlanet() {
    // Mode values pair up: 1 and 2 show the next planet, 4 and 8 the Hindu planet, and 2 and 8 add
    // text panels. This toggle swaps the planet and keeps the text state; list mode 16 is left
    // unchanged.
    if (mode == 1) {
      mode = 4;
    } else if (mode == 4) {
      mode = 1;
    } else if (mode == 2) {
      mode = 8;
    } else if (mode == 8) {
      mode = 2;
    }
  }

  /**
   * Toggle text panels on screen.
   */
  public final void toggleText() {
    // Swaps text on and off while keeping the planet choice: 1↔2, 4↔8.
    if (mode == 1) {
      mode = 2;
    } else if (mode == 4) {
      mode = 8;
    } else if (mode == 2) {
      mode = 1;
    } else if (mode == 8) {
      mode = 4;
    }
  }

  private void clearPendingRequests() {
    dayRequested = false;
    hourRequested = false;
    nextRequested = false;
    helpRequested = false;
    requestActive = false;
  }

  /**
   * Handles key presses.
   * @param keyCode key code
   */
  protected final void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    // Switch off keypadShown, if a numeric
    // key was pressed or if "#" or "*" was pressed.
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND
        || keyCode == Canvas.KEY_STAR) {
      keypadShown = false;
    }
    // Record last key pressed
    lastKey = keyCode;
    // Digit keys that devices also report as game actions are excluded. This lets 2, 4, 5, 6 and 8
    // reach the shortcut handling below.
    if (action == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
      if (keypadShown) {
        // Re-enters with the selected button's key code. That code is a digit, * or #, so the
        // re-entry first switches the keypad off and then acts as if the key was pressed.
        keyPressed(keyCodeForIndex(keypadIndex));
      } else {
        clearPendingRequests();
      }

    } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
      if (keypadShown) {
        // Move up
        keypadIndex = keypadIndex - 3;
        if (keypadIndex < 0) {
          keypadIndex = 12 + keypadIndex;
        }
      } else {
        scrollUp();
      }

    } else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
      if (keypadShown) {
        // Move down
        keypadIndex = keypadIndex + 3;
        if (keypadIndex > 11) {
          keypadIndex = keypadIndex - 12;
        }
      } else {
        scrollDown();
      }

    } else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
      if (keypadShown) {
        // Move left
        keypadIndex--;
        if (keypadIndex < 0) {
          keypadIndex = 11;
        }
      } else {
        reduceTextSize();
      }

    } else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
      if (keypadShown) {
        // Move right
        keypadIndex++;
        if (keypadIndex > 11) {
          keypadIndex = 0;
        }
      } else {
        increaseTextSize();
      }

    } else if (requestActive) {
      clearPendingRequests();
    } else {
      // Each request key is refused while another request is pending, so at most one of the four
      // panels is requested at a time.
      if (keyCode == Canvas.KEY_NUM1 && !helpRequested && !hourRequested && !nextRequested) {
        dayRequested = true;
        requestActive = true;
      } else if (keyCode == Canvas.KEY_NUM2 && !helpRequested && !dayRequested && !nextRequested) {
        hourRequested = true;
        requestActive = true;
      } else if (keyCode == Canvas.KEY_NUM3 && !hourRequested && !dayRequested && !helpRequested) {
        nextRequested = true;
        requestActive = true;
      } else if (keyCode == Canvas.KEY_NUM4 && !helpRequested && !dayRequested && !hourRequested
          && !nextRequested) {
        dateRequested = true;
      } else if (keyCode == Canvas.KEY_NUM5) {
        // Key 5 flips the latch, and startStopAnimation() starts or stops the thread to match the
        // new value.
        animating = !animating;
        startStopAnimation();
      } else if (keyCode == Canvas.KEY_NUM6 && !helpRequested && !dayRequested && !hourRequested
          && !nextRequested) {
        placeRequested = true;
      } else if (keyCode == Canvas.KEY_STAR && !dayRequested && !hourRequested && !nextRequested) {
        helpRequested = true;
        requestActive = true;
      } else if (keyCode == Canvas.KEY_POUND && !helpRequested && !dayRequested && !hourRequested
          && !nextRequested) {
        settingsRequested = true;
      } else if (keyCode == Canvas.KEY_NUM7 && !helpRequested && !dayRequested && !hourRequested
          && !nextRequested) {
        // Toggle text
        toggleText();
      } else if (keyCode == Canvas.KEY_NUM8 && !helpRequested && !dayRequested && !hourRequested
          && !nextRequested) {
        // Toggle Hindu planet
        toggleHinduPlanet();
      } else if (keyCode == Canvas.KEY_NUM9 && !helpRequested && !dayRequested && !hourRequested
          && !nextRequested) {
        setMode(16);
      } else if (keyCode == Canvas.KEY_NUM0) {
        // Only latched here. Drawing stops once it is set, and the owner polls isExiting().
        exiting = true;
      }
    }
    // While animating, the thread repaints. List mode is not drawn by this canvas.
    if (mode != 16 && !animating) {
      refreshScreen();
    }
    if (hintIndex == 0 && action != Canvas.LEFT && action != Canvas.RIGHT) {
      // A press during segment 0 or 1 gives 8, since 0 leaves the bars hidden. LEFT and RIGHT
      // only resize text and never raise the hint.
      hintIndex = (segment <= 1) ? 8 : segment - 1;
    }
  }

  /**
   * Called when a key is released.
   * @param keyCode key code
   */
  protected final void keyReleased(int keyCode) {
    dragging = false;
  }

  /**
   * Called when a key is repeated (held down).
   * @param keyCode key code
   */
  protected final void keyRepeated(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
      if (keypadShown) {
        // Move down
        keypadIndex = keypadIndex + 3;
        if (keypadIndex > 11) {
          keypadIndex = keypadIndex - 12;
        }
      } else {
        // Down scroll
        dragging = true;
        scrollDown();
      }
    }
  }

  /**
   * Increases text size of the shown panels.
   */
  private void increaseTextSize() {
    // Resizing is skipped while the canvas is not shown.
    if (!isShown()) {
      return;
    }
    // Help and planet text are pre-rendered into images, so those images must be rebuilt after a
    // size change. The plain-view panels paint directly each frame.
    if (helpRequested) {
      shortcutsPanel.resizeFont(1);
      shortcutsImage = renderShortcuts(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else if (dayRequested || hourRequested || nextRequested) {
      planetHelpPanel.resizeFont(1);
      planetHelpImage = renderPlanetText(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else {
      dayPanel.resizeFont(1);
      hourPanel.resizeFont(1);
      nextPanel.resizeFont(1);
      hinduPanel.resizeFont(1);
    }
  }

  /**
   * Reduces text size of the shown panels.
   */
  private void reduceTextSize() {
    if (!isShown()) {
      return;
    }
    if (helpRequested) {
      shortcutsPanel.resizeFont(-1);
      shortcutsImage = renderShortcuts(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else if (dayRequested || hourRequested || nextRequested) {
      planetHelpPanel.resizeFont(-1);
      planetHelpImage = renderPlanetText(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else {
      dayPanel.resizeFont(-1);
      hourPanel.resizeFont(-1);
      nextPanel.resizeFont(-1);
      hinduPanel.resizeFont(-1);
    }
  }

  private void scrollUp() {
    if (helpRequested) {
      shortcutsPanel.scrollUp();
      shortcutsImage = renderShortcuts(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else if (dayRequested || hourRequested || nextRequested) {
      planetHelpPanel.scrollUp();
      planetHelpImage = renderPlanetText(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    }
  }

  private void scrollDown() {
    if (helpRequested) {
      shortcutsPanel.scrollDown();
      shortcutsImage = renderShortcuts(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else if (dayRequested || hourRequested || nextRequested) {

      planetHelpPanel.scrollDown();
      planetHelpImage = renderPlanetText(getWidth(), getHeight() - (lineHeight << 1), 0xFF000000);
    } else if (requestActive || !dragging) {
      // No drawing here...
    } else {
      // Dragging down on the plain screen brings up the keypad
      keypadRedraw = true;
    }
  }

  protected final void pointerDragged(int x, int y) {
    dragging = true;
    int xd = lastPointerX - x;
    int yd = lastPointerY - y;
    dragX = dragX - xd;
    dragY = dragY - yd;
    lastPointerX = x;
    lastPointerY = y;
    // Drag deltas accumulate until 37 pixels, then one step fires and that axis resets. Dragging
    // from y=100 to y=140 makes dragY 40 and scrolls down once. Vertical is checked first, so a
    // diagonal drag scrolls rather than resizes.
    if (dragY > 37) {
      dragY = 0;
      scrollDown();
    } else if (dragY < -37) {
      dragY = 0;
      scrollUp();
    } else if (dragX > 37) {
      dragX = 0;
      increaseTextSize();
    } else if (dragX < -37) {
      dragX = 0;
      reduceTextSize();
    }
  }

  protected final void pointerPressed(int x, int y) {
    lastPointerX = x;
    lastPointerY = y;
    // The toggle flips on every press, and opening a request flips it back once more. A press
    // dismisses an open request only when the toggle comes out false, so depending on parity one
    // or two further presses are needed.
    pointerToggle = !pointerToggle;
    if ((!dragging)) {
      // Layered simple events
      if (requestActive && !keypadShown && !pointerToggle) {
        requestActive = false;
        pointerReleased(x, y);
      } else if (!requestActive && !keypadShown) {
        if (hitTest(x, y, dayArea)) {
          dayRequested = true;
        } else if (hitTest(x, y, hourArea)) {
          hourRequested = true;
        } else if (hitTest(x, y, planetArea)) {
          nextRequested = true;
        } else if (hitTest(x, y, helpArea) && fullScreen && hintIndex > 0) {
          helpRequested = true;
        }
        if (dayRequested || hourRequested || nextRequested || helpRequested) {
          pointerToggle = !pointerToggle;
          requestActive = true;
        }
      } else if (!requestActive && keypadShown) {
        // Utilize hit test; a tap while only the wait notice shows finds no buttons yet
        keypadShown = false;
        for (int i = 0; keypad != null && i < keypad.length; i++) {
          if (hitTest(x, y, keypad[i])) {
            keyPressed(keyCodeForIndex(i));
          }
        }
      } else if (requestActive && keypadShown) {
        keypadShown = false;
        clearPendingRequests();
      }
    }
    if (hintIndex == 0 && !keypadShown) {
      hintIndex = (segment <= 1) ? 8 : segment - 1;
    }
    // Drag accumulators restart with each press so a new gesture starts from zero.
    dragX = dragY = 0;
  }

  /**
   * Captures pointer released event and clears pending requests when idle.
   * @param x x position of the pointer
   * @param y y position of the pointer
   */
  protected final void pointerReleased(int x, int y) {
    if (requestActive || dragging || keypadShown) {
      dragging = false;
    } else {
      keypadShown = false;
      clearPendingRequests();
    }
  }

  private static boolean hitTest(int x, int y, Area t) {
    // Bounds are inclusive on all four sides, so a point on a shared border matches both
    // neighbours.
    if (x >= t.x && x <= t.x + t.width && y >= t.y && y <= t.y + t.height) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds the backdrop buffer image by tiling the backdrop image.
   * @param width width of tiled backdrop image
   * @param height height of tiled backdrop image
   */
  private synchronized void buildBackgroundTile(int width, int height) {
    // Build backdrop
    Image img = HourLord.backdrop();
    backdrop = Image.createImage(width, height);
    // Backdrop size ratio
    double columns = (double) backdrop.getWidth() / img.getWidth();
    double rows = (double) backdrop.getHeight() / img.getHeight();
    // bufferGraphics is kept because run() shifts the backdrop through it every frame.
    bufferGraphics = backdrop.getGraphics();
    // The tile count rounds up so partial tiles cover the edge. A 240-pixel width with 100-pixel
    // tiles draws 3 columns, the last one clipped.
    for (int row = 0; row < (int) Math.ceil(rows); row++) {
      for (int col = 0; col < (int) Math.ceil(columns); col++) {
        bufferGraphics.drawImage(img, col * img.getWidth(), row * img.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Draw scene for planet.
   */
  private synchronized void drawPlanetScene() {
    // Modes 1 and 2 draw image 0 and modes 4 and 8 draw image 1, as built by buildPlanetImages().
    // Mode 16 draws nothing.
    switch (mode) {
      case 1:
        screenGraphics.drawImage(planetImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        screenGraphics.drawImage(planetImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        dayPanel.paint(screenGraphics);
        hourPanel.paint(screenGraphics);
        nextPanel.paint(screenGraphics);
        break;
      case 4:
        screenGraphics.drawImage(planetImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case 8:
        screenGraphics.drawImage(planetImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        dayPanel.paint(screenGraphics);
        hourPanel.paint(screenGraphics);
        hinduPanel.paint(screenGraphics);
        break;
    }
  }

  /**
   * Draw status bars.
   */
  private synchronized void drawStatusBars() {
    // Zero means unset, so a random colour is picked once and kept. Each channel falls in
    // 150..254.
    if (skyColor == 0) {
      // Create some colour
      Random rc = new Random();
      int r = 150 + rc.nextInt(105);
      int rg = (r << 8) + (150 + rc.nextInt(r > 200 ? 55 : 105));
      skyColor = (rg << 8) + (150 + rc.nextInt((rg & 0xFF) > 200 ? 55 : 105));
    }
    // Draw status bar
    screenGraphics.setColor(skyColor);
    screenGraphics.fillRect(0, 0, getWidth(), lineHeight);
    // Draw info bar
    screenGraphics.fillRect(0, getHeight() - lineHeight, getWidth(), lineHeight);
    // Draw separation
    screenGraphics.setColor(255, 255, 255);
    // Draw title separation
    screenGraphics.drawLine(0, lineHeight, getWidth(), lineHeight);
    // Draw info separation
    screenGraphics.drawLine(0, getHeight() - lineHeight, getWidth(), getHeight() - lineHeight);
    // Draw text now
    screenGraphics.setColor(0, 0, 0);
  }

  /**
   * Draw status text.
   */
  private synchronized void drawStatusText() {
    if (hintIndex > 0 && fullScreen) {
      // Draw status bars...
      drawStatusBars();
      Graphics g = screenGraphics;

      // Draw title text
      if (headerText == null) {
        headerText = placeName + ", " +
            HourLord.formatTime(calendar.getTime().getTime(),
                calendar.getTimeZone(), false) + " Hrs.";
      }
      g.drawString(headerText, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
      // Draw status text
      if (statusLines[0] == null) {
        statusLines[0] = "Press * for Help";
      }
      if (statusLines[1] == null) {
        statusLines[1] = "(c) Brightleaf Labs";
      }
      if (statusLines[2] == null) {
        statusLines[2] = "(c) Brightleaf Labs";
      }
      String segmentText;
      switch (segment) {
        case 0:
        case 1:
        case 2:
          segmentText = statusLines[0];
          break;
        case 3:
        case 4:
        case 5:
          segmentText = statusLines[1];
          break;
        case 6:
        case 7:
        case 8:
          segmentText = statusLines[2];
          break;
        default:
          segmentText = statusLines[0];
          break;
      }
      g.drawString(segmentText, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  /**
   * Draw shortcuts help screen.
   */
  private synchronized void drawShortcutsHelp() {
    Graphics g = screenGraphics;
    // Retrieve shortcuts image
    if (shortcutsImage == null) {
      int w = getWidth();
      int h = getHeight() - (lineHeight << 1);
      shortcutsPanel = new ScrollableText(0, 0, w, h, 1, 0, textFont, " Shortcuts:",
          " =============== \n In touch screen you can swap downwards to get on screen keyboard. Keys:\n LEFT=Reduce text size \n RIGHT=Increase text size \n UP=Text scroll up \n DOWN=Text scroll down \n 1 = About day planet \n 2 = About hour planet \n 3 = About next/hindu planet \n 4 = Change date \n 5 = Toggle animation \n 6 = Change place \n 7 = Toggle text \n 8 = Toggle hindu planet \n 9 = Switch to list mode \n * = Help screen \n # = Settings \n 0 = Exit", 0xFFCCDDFF);
      shortcutsPanel.setAlignment(Graphics.TOP | Graphics.LEFT);
      shortcutsImage = renderShortcuts(w, h, 0xFF000000);
    }
    g.drawImage(shortcutsImage, 0, fullScreen ? lineHeight : 0, Graphics.TOP | Graphics.LEFT);
    if (fullScreen) {
      // Draw status bars...
      drawStatusBars();
      // Draw status text
      screenGraphics.drawString("Help", getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
      drawArrows(shortcutsPanel.canScrollUp(), shortcutsPanel.canScrollDown());
    }
  }

  /**
   * Draw planet help screen.
   * @param planet planet
   */
  private synchronized void drawPlanetHelp(HourLord planet) {
    Graphics g = screenGraphics;
    // The panel is rebuilt only when the planet changes, so scroll and font size persist while the
    // same planet's help stays open.
    if (helpPlanet == null || !helpPlanet.equals(planet)) {
      helpPlanet = planet;
      // Retrieve planets related image
      int w = getWidth();
      int h = getHeight() - (lineHeight << 1);
      String name = helpPlanet.getName();
      String description = HourLord.describe(name.toLowerCase());
      // Only the title is renamed; the body text is looked up with the raw name.
      name = name.equalsIgnoreCase("yamag") ? "Yamakantaka" : name;
      planetHelpPanel = new ScrollableText(0, 0, w, h, 1, 0, textFont, name, "=============== \n" + description, 0xFFCCDDFF);
      planetHelpPanel.setAlignment(Graphics.TOP | Graphics.LEFT);
      planetHelpImage = renderPlanetText(w, h, 0xFF000000);
    }
    g.drawImage(planetHelpImage, 0, fullScreen ? lineHeight : 0, Graphics.TOP | Graphics.LEFT);
    if (fullScreen) {
      // Draw status bars...
      drawStatusBars();

      // Draw status text
      screenGraphics.drawString("Planet Help", getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
      drawArrows(planetHelpPanel.canScrollUp(), planetHelpPanel.canScrollDown());
    }
  }

  /**
   * Draws scroll hint arrows at good location.
   * @param up up arrow if true
   * @param down down arrow if true
   */
  private void drawArrows(boolean up, boolean down) {
    // Draw up and/or down arrows according to scroll requirements
    int c = screenGraphics.getColor();
    // Subtract
    screenGraphics.setColor(255 - c);
    // The arrows are lineHeight wide and centred in the bottom bar. With lineHeight 16 and height
    // 320, the up arrow spans 311 to apex 304 and the down arrow 313 to apex 320.
    int startx = (getWidth() - lineHeight) / 2;
    int starty = (getHeight() - (lineHeight >> 1) - 1);
    int endx = (getWidth() + lineHeight) / 2;
    int midx = getWidth() / 2;
    if (up && down) {
      int midy = getHeight() - lineHeight;
      screenGraphics.fillTriangle(startx, starty, midx, midy, endx, starty);
      midy = getHeight();
      starty = getHeight() - (lineHeight >> 1) + 1;
      screenGraphics.fillTriangle(startx, starty, midx, midy, endx, starty);
    } else if (up) {
      int midy = getHeight() - lineHeight;
      screenGraphics.fillTriangle(startx, starty, midx, midy, endx, starty);
    } else if (down) {
      int midy = getHeight();
      starty = getHeight() - (lineHeight >> 1) + 1;
      screenGraphics.fillTriangle(startx, starty, midx, midy, endx, starty);
    }
    // Restore colour back...
    screenGraphics.setColor(c);
  }

  /**
   * Repaints the screen with fresh imagery.
   */
  public final void refreshScreen() {
    // Prevent recursive calls
    if (!animating & !drawing & !exiting) {
      drawing = true;
      if (screenGraphics == null) {
        buildBackgroundTile(getWidth(), getHeight());
        screenGraphics = getGraphics();
        // Retrieve line height once more
        if (lineHeight == 10) {
          lineHeight = screenGraphics.getFont().getHeight();
        }
      }
      // Draw the tile...
      screenGraphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
      refreshTime();
      if (helpRequested && fullScreen) {
        // Draw help panel
        drawShortcutsHelp();
      } else if (dayRequested && fullScreen) {
        drawPlanetHelp(planetDay);
      } else if (hourRequested && fullScreen) {
        drawPlanetHelp(planetHour);
      } else if (nextRequested && fullScreen) {
        // In modes 4 and 8 the scene shows the Hindu planet, so its help is shown; otherwise the
        // next planet's help is shown.
        int mode = this.mode;
        if (mode != 4 && mode != 8) {
          drawPlanetHelp(planetNext);
        } else {
          drawPlanetHelp(planetNextOpp);
        }
      } else {
        // Draw planets...
        drawPlanetScene();
        // Draw status bars...
        drawStatusText();
      }
      // The keypad is drawn last so it overlays every other view.
      if (keypadRedraw || keypadShown) {
        // Draw keypad
        drawKeypad();
      }
      // Since we had double buffered image, we needed to call this
      flushGraphics();
      drawing = false;
    }
  }

  /**
   * Definition of Runnable in running animation thread.
   */
  public final void run() {
    int width = getWidth();
    int height = getHeight();
    Random rand = new Random();
    // The effect is picked once per thread start in 0..8. Cases 0 and 1 share one effect, so a
    // leftward drift is twice as likely as any other.
    int effectSeed = rand.nextInt(9);
    // Runs until exiting, the animating latch or animThread clears; the same test recurs after
    // each phase so a stop takes effect within one frame.
    while (!exiting && animating && animThread != null) {
      // screenGraphics is null on first run and after createBackBuffer(). The size is re-read here
      // because width and height were otherwise captured when the thread started.
      if (screenGraphics == null) {
        width = getWidth();
        height = getHeight();
        buildBackgroundTile(width, height);
        screenGraphics = getGraphics();
        // Retrieve line height once more
        if (lineHeight == 10) {
          lineHeight = screenGraphics.getFont().getHeight();
        }
      }
      if (exiting || !animating || animThread == null) {
        break;
      }
      // The drawing flag is shared with refreshScreen() and createBackBuffer(). The latter spins
      // until it clears before dropping screenGraphics.
      if (!drawing && !exiting) {
        drawing = true;
        // Each frame shifts the tiled backdrop one pixel with copyArea, then copies an edge strip
        // across to fill the vacated side. Panels and planets are redrawn on top afterwards, so
        // only the backdrop moves.
        switch (effectSeed) {
          case 0:
          case 1:
            // Move image to left
            bufferGraphics.copyArea(1, 0, width - 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(0, 0, 1, height, width - 1, 0, Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            // Move diagonally left
            bufferGraphics.copyArea(1, 1, width - 1, height - 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(0, 0, 1, height, width - 1, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(0, 0, width, 1, 0, height - 1, Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            // Move image upward
            bufferGraphics.copyArea(0, 1, width, height - 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Correct the bottom sliver of the image
            bufferGraphics.copyArea(0, 0, width, 1, 0, height - 1, Graphics.TOP | Graphics.LEFT);
            break;
          case 4:
            // Move image up and to the right
            bufferGraphics.copyArea(0, 1, width, height - 1, 1, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(width - 1, 0, 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Correct the bottom sliver of the image
            bufferGraphics.copyArea(0, 0, width, 1, 0, height - 1, Graphics.TOP | Graphics.LEFT);
            break;
          case 5:
            bufferGraphics.copyArea(0, 0, width, height, 1, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(width - 1, 0, 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
          case 6:
            // Move diagonally
            bufferGraphics.copyArea(0, 0, width, height, 1, 1, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(width - 1, 0, 1, height, 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(0, height - 1, width, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
          case 7:
            // Move downward
            bufferGraphics.copyArea(0, 0, width, height, 0, 1, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.copyArea(0, height - 1, width, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
          case 8:
            // Move down left
            bufferGraphics.copyArea(1, 0, width - 1, height, 0, 1, Graphics.TOP | Graphics.LEFT);
            // Correct the right sliver of the image
            bufferGraphics.copyArea(0, 0, 1, height, width - 1, 0, Graphics.TOP | Graphics.LEFT);
            // Correct the top sliver of the image
            bufferGraphics.copyArea(0, height - 1, width, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
        }
        // Draw double buffered image
        screenGraphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        refreshTime();

        if (helpRequested && fullScreen) {
          // Draw help panel
          drawShortcutsHelp();
        } else if (dayRequested && fullScreen) {
          drawPlanetHelp(planetDay);
        } else if (hourRequested && fullScreen) {
          drawPlanetHelp(planetHour);
        } else if (nextRequested && fullScreen) {
          int mode = this.mode;
          if (mode != 4 && mode != 8) {
            drawPlanetHelp(planetNext);
          } else {
            drawPlanetHelp(planetNextOpp);
          }
        } else {
          // Draw planets...
          drawPlanetScene();
          // Draw status bars...
          drawStatusText();
        }
        if (keypadRedraw || keypadShown) {
          // Draw keypad
          drawKeypad();
        }
        // Since we had double buffered image, we needed to call this
        flushGraphics();
        drawing = false;
      }
      if (exiting || !animating || animThread == null) {
        break;
      }
      try {
        // Wait while hidden, then pause between frames
        if (animThread != null) {
          synchronized (animThread) {
            // A while loop rather than an if, so the thread waits again after any wakeup while
            // still hidden; showNotify() and startStopAnimation() clear the flag and notify on
            // this same monitor.
            while (pausedByHide) {
              // Wait to be resumed again
              animThread.wait();
            }
          }
        }
        // Pause of 70 ms between frames, about 14 frames a second.
        Thread.sleep(70);
      } catch (InterruptedException e) {
        if (animating) {
          animating = false;
          startStopAnimation();
        }
        // Interrupt the thread too...
        animThread.interrupt();
      }
      if (exiting || !animating || animThread == null) {
        break;
      }
    }
  }

  /**
   * Render shortcuts panel and return
   * background image.
   * @param width width
   * @param height height
   * @param col mask colour (unused)
   * @return transparent image
   */
  private synchronized Image renderShortcuts(int width, int height, int col) {
    // Create the offline images...
    Image img = Image.createImage(width, height);
    Graphics g = img.getGraphics();
    // Draw backdrop
    g.setColor(0xFF000000);
    g.fillRect(0, 0, width, height);
    // Draw the shortcuts panel
    shortcutsPanel.paint(g);
    // Set alpha layer on
    return Area.applyMask(img, 0xFF000000);
  }

  /**
   * Render planet scrollable text panels and return
   * background image.
   * @param width width
   * @param height height
   * @param col mask colour (unused)
   * @return transparent image
   */
  private synchronized Image renderPlanetText(int width, int height, int col) {
    // Create the offline images...
    Image img = Image.createImage(width, height);
    Graphics g = img.getGraphics();
    // Draw backdrop
    g.setColor(0xFF000000);
    g.fillRect(0, 0, width, height);
    // Draw the planet help panel
    planetHelpPanel.paint(g);
    // Set alpha layer on
    return Area.applyMask(img, 0xFF000000);
  }

  /**
   * Construct planet images from calendar details.
   * @param nightBackdrop image whose size gives the size of the built images
   * @param planetDay planet for day
   * @param planetHour planet for hour
   * @param planetNext planet after hour
   * @param planetNextOpp next Hindu planet
   * @param calendar calendar time to refer to
   * @return two images, the first with the next planet, the second with the next Hindu planet
   */
  public synchronized final Image[] buildPlanetImages(Image nightBackdrop,
                                                      HourLord planetDay, HourLord planetHour, HourLord planetNext,
                                                      HourLord planetNextOpp, Calendar calendar) {
    // Set the calendar
    this.calendar = calendar;

    // Set planet references
    this.planetDay = planetDay;
    this.planetHour = planetHour;
    this.planetNext = planetNext;
    this.planetNextOpp = planetNextOpp;

    // Base the backdrop to either night or day
    Image backdrop = planetHour.isDay() ? HourLord.dayBackdrop() : HourLord.nightBackdrop();

    // Create the offline images...
    int screenWidth = nightBackdrop.getWidth();
    int screenHeight = nightBackdrop.getHeight();
    Image[] planetImages = new Image[]{Image.createImage(screenWidth, screenHeight),
        Image.createImage(screenWidth, screenHeight)};
    boolean isPortrait = screenWidth < screenHeight;
    Graphics g = planetImages[0].getGraphics();
    Graphics g1 = planetImages[1].getGraphics();
    // Draw backdrop
    g.setColor(0xFF000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g1.setColor(0xFF000000);
    g1.fillRect(0, 0, screenWidth, screenHeight);

    // Load planet images from planet data
    Image planetDayImage = planetDay.loadImage(false);
    Image planetHourImage = planetHour.loadImage(false);
    Image planetNextImage = planetNext.loadImage(false);
    Image planetNextOppImage = planetNextOpp.loadImage(false);

    // Positions and sizes are done in both portrait and landscape modes...
    Font font = textFont;

    // First prepare backdrop
    if (isPortrait) {

      double iw = backdrop.getWidth();
      double ih = backdrop.getHeight();
      // Scale backdrop to screen width
      double scale = screenWidth / iw;
      iw = (scale * iw);
      ih = (scale * ih);
      // Scale as ceilings
      iw = Math.ceil(iw);
      ih = Math.ceil(ih);
      backdrop = HourLord.scaleImage(backdrop, (int) iw, (int) ih);

      // Draw backdrop
      g.drawImage(backdrop, 0, screenHeight - backdrop.getHeight(),
          Graphics.TOP | Graphics.LEFT);

      // Draw planet at center of screen, then rest are positioned
      int planetSize = (int) Math.ceil((0.4 * screenHeight));
      planetHourImage = HourLord.scaleImage(planetHourImage,
          planetSize, planetSize);
      // Integer division happens before widening. At 240x320, the size ceil(0.4*320)=128 puts the
      // hour planet at 56,96.
      double planetPosx = (screenWidth - planetHourImage.getWidth()) / 2;
      double planetPosy = (screenHeight - planetHourImage.getHeight()) / 2;
      g.drawImage(planetHourImage, (int) planetPosx, (int) planetPosy,
          Graphics.TOP | Graphics.LEFT);
      // Create hour area
      hourArea = new Area((int) planetPosx, (int) planetPosy, planetSize, planetSize);

      // Draw time for hour panel
      String carretText = "[2] Hour of " + planetHour.getName();
      String miniText = HourLord.formatTime(planetHour.getStart(),
          calendar.getTimeZone(), false) + " - " +
          HourLord.formatTime(planetHour.getEnd(),
          calendar.getTimeZone(), false);
      int panelHeight = 6 * font.getHeight();
      hourPanel = new ScrollableText((int) Math.floor((screenWidth - (0.25 * screenWidth))), (int) planetPosy,
          (int) Math.floor(0.25 * screenWidth), panelHeight, 1, 1, font, carretText, miniText, 0xFFCCDDFF);
      hourPanel.setAlignment(Graphics.TOP | Graphics.RIGHT);

      // Draw planet day
      planetSize = (int) Math.ceil(1.2 * planetSize);
      planetDayImage = HourLord.scaleImage(planetDayImage,
          planetSize, planetSize);
      // In portrait the ringed planet is rotated after scaling, so the cut uses the rotated
      // image's size.
      if (planetDay.getName().equalsIgnoreCase("saturn")) {
        ImageRotator rotator = new ImageRotator();
        rotator.setAngle(45);
        planetDayImage = rotator.rotate(new ImageWrapper(planetDayImage)).getImage();
      }
      // Only the right half of the day planet is shown, in the top-left corner, skipping the top
      // quarter. At size 154 the region starts at 77,38 and is 77 by 114. The day area covers
      // exactly that region.
      double regionWidth = planetDayImage.getWidth() / 2;
      double regionTop = planetDayImage.getHeight() / 4;
      g.drawRegion(planetDayImage, (int) regionWidth, (int) regionTop,
          (int) regionWidth, 3 * (int) regionTop, Sprite.TRANS_NONE, 0, 0,
          Graphics.TOP | Graphics.LEFT);
      // Create planet area
      dayArea = new Area(0, 0, (int) regionWidth, 3 * (int) regionTop);
      carretText = "[1] Day of " + planetDay.getName();
      miniText = "till next Sunrise";
      panelHeight = font.getHeight() << 2;
      dayPanel = new ScrollableText((int) regionWidth, 0, screenWidth - ((int) regionWidth), panelHeight, 1, 1,
          font, carretText, miniText, 0xFFCCDDFF);

      // Draw next planet opposite (for Hindu planet)
      g1.drawImage(planetImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      if (planetNext.getName().equalsIgnoreCase("saturn")) {
        // Larger size for the ringed planet
        planetSize = (int) Math.ceil(0.667 * planetSize);
        planetNextImage = HourLord.scaleImage(planetNextImage,
            planetSize, planetSize);
        planetPosy = screenHeight / 2;
      } else {
        // Basic image size
        planetSize = (int) Math.ceil(0.5 * planetSize);
        planetNextImage = HourLord.scaleImage(planetNextImage,
            planetSize, planetSize);
        planetPosy = screenHeight / 2;
      }
      // Draw left half of the mirrored planet
      g.drawRegion(planetNextImage, 0, 0,
          (int) Math.floor(planetSize * 0.5), planetNextImage.getHeight(),
          Sprite.TRANS_MIRROR,
          0, (int) planetPosy, Graphics.TOP | Graphics.LEFT);
      // Draw opposite planet now
      planetNextOppImage = HourLord.scaleImage(planetNextOppImage,
          planetSize, planetSize);
      g1.drawRegion(planetNextOppImage, 0, 0,
          (int) Math.floor(planetSize * 0.5), planetNextOppImage.getHeight(),
          Sprite.TRANS_MIRROR,
          0, (int) planetPosy, Graphics.TOP | Graphics.LEFT);
      // Create planet area
      planetArea = new Area(0, (int) planetPosy, (int) Math.floor(planetSize * 0.5), planetSize);
      // Draw carret and text now
      carretText = "[3] " + planetNext.getName();
      miniText = HourLord.planetInfo(planetNext, calendar, false);
      nextPanel = new ScrollableText(0, (int) Math.floor(planetPosy + (planetPosy * 0.5)), (int) Math.floor(0.5 *
          screenWidth), font.getHeight() << 2, 1, 1, font, carretText, miniText, 0xFFCCDDFF);
      carretText = planetNextOpp.getName().equalsIgnoreCase("yamag") ? "[3] Yamakantaka" : "[3] " +
          planetNextOpp.getName();
      miniText = HourLord.planetInfo(planetNextOpp, calendar, false);
      hinduPanel = new ScrollableText(0, (int) Math.floor(planetPosy + (planetPosy * 0.5)), (int) Math.floor(0.5 *
          screenWidth), font.getHeight() << 2, 1, 1, font, carretText, miniText, 0xFFCCDDFF);
    } else {
      // In landscape mode, we can put things side by side...

      double iw = backdrop.getWidth();
      double ih = backdrop.getHeight();
      // Scale backdrop to screen height
      double scale = screenHeight / iw;
      iw = (scale * iw);
      ih = (scale * ih);
      // Scale as floors
      iw = Math.floor(iw);
      ih = Math.floor(ih);
      backdrop = HourLord.scaleImage(backdrop, (int) iw, (int) ih);

      // Draw backdrop
      g.drawRegion(backdrop, 0, 0, backdrop.getWidth(),
          backdrop.getHeight(), Sprite.TRANS_ROT90, 0, 0,
          Graphics.TOP | Graphics.LEFT);

      // Draw planet at center of screen, then rest are positioned
      int planetSize = (int) Math.ceil((0.4 * screenHeight));
      planetHourImage = HourLord.scaleImage(planetHourImage,
          planetSize, planetSize);
      // Hour planet at 40% of the width. At 320x240 the size is 96 at 128,72, and its panel starts
      // below it at 176,168.
      double planetPosx = 0.4 * screenWidth;
      double planetPosy = (screenHeight - planetHourImage.getHeight()) / 2;
      g.drawImage(planetHourImage, (int) planetPosx, (int) planetPosy,
          Graphics.TOP | Graphics.LEFT);
      // Create hour area
      hourArea = new Area((int) planetPosx, (int) planetPosy, planetSize, planetSize);
      // Draw time for hour panel
      String carretText = "[2] Hour of " + planetHour.getName();
      String miniText = HourLord.formatTime(planetHour.getStart(),
          calendar.getTimeZone(), false) + " - " +
          HourLord.formatTime(planetHour.getEnd(),
          calendar.getTimeZone(), false);
      int panelHeight = font.getHeight() * 5;

      hourPanel = new ScrollableText((int) Math.floor(planetPosx + (0.5 * planetSize)), (int) Math.floor(planetPosy + (planetSize)),
          screenWidth - (int) Math.floor(planetPosx + (0.5 * planetSize)), panelHeight, 0, 0, font, carretText, miniText, 0xFFCCDDFF);
      hourPanel.setAlignment(Graphics.HCENTER | Graphics.TOP);

      // Draw planet day
      planetSize = (int) Math.ceil(1.5 * planetSize);
      if (planetDay.getName().equalsIgnoreCase("saturn")) {
        ImageRotator rotator = new ImageRotator();
        rotator.setAngle(45);
        planetDayImage = rotator.rotate(new ImageWrapper(planetDayImage)).getImage();
      }
      planetDayImage = HourLord.scaleImage(planetDayImage,
          planetSize, planetSize);
      // The day planet is 1.5 times the hour size, 144 at 320x240. A 74 by 101 region starting 43
      // down is drawn flush with the right edge at x=246.
      double regionWidth = planetSize * 0.52;
      double regionTop = planetSize * 0.3;
      g.drawRegion(planetDayImage, 0, (int) regionTop, (int) regionWidth,
          (int) Math.ceil(planetSize * 0.7), Sprite.TRANS_NONE,
          screenWidth - ((int) regionWidth), 0, Graphics.TOP | Graphics.LEFT);
      // Create planet area
      dayArea = new Area(screenWidth - ((int) regionWidth), 0, (int) regionWidth, (int) Math.ceil(planetSize * 0.7));
      carretText = "[1] Day of " + planetDay.getName();
      miniText = "till next Sunrise";
      panelHeight = font.getHeight() << 2;
      dayPanel = new ScrollableText((int) Math.floor(screenWidth - (regionWidth * 3)), 0, (int) Math.floor((regionWidth * 2)), panelHeight, 0, 0,
          font, carretText, miniText, 0xFFCCDDFF);
      dayPanel.setAlignment(Graphics.TOP | Graphics.RIGHT);

      // Draw next planet opposite (for Hindu planet)
      g1.drawImage(planetImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      // Basic image size
      planetSize = (int) (Math.ceil((0.4 * planetSize)));
      planetNextImage = HourLord.scaleImage(planetNextImage,
          planetSize, planetSize);
      planetPosx = 0.157 * screenWidth;
      planetPosy = 0.1784 * screenHeight;
      g.drawRegion(planetNextImage, 0, 0, planetSize, planetSize, Sprite.TRANS_NONE,
          (int) planetPosx, (int) planetPosy, Graphics.TOP | Graphics.LEFT);
      planetNextOppImage = HourLord.scaleImage(planetNextOppImage,
          planetSize, planetSize);
      g1.drawRegion(planetNextOppImage, 0, 0, planetSize, planetSize,
          Sprite.TRANS_NONE, (int) planetPosx, (int) planetPosy,
          Graphics.TOP | Graphics.LEFT);
      // Create planet area
      planetArea = new Area((int) planetPosx, (int) planetPosy, planetSize, planetSize);
      // Draw carret and text now
      carretText = "[3] " + planetNext.getName();
      miniText = HourLord.planetInfo(planetNext, calendar, false);
      nextPanel = new ScrollableText((int) planetPosx, (int) planetPosy + planetSize,
          (int) Math.floor(planetPosx + (0.5 * planetSize)), font.getHeight() * 6, 0, 0,
          font, carretText, miniText, 0xFFCCDDFF);
      nextPanel.setAlignment(Graphics.HCENTER | Graphics.TOP);
      carretText = planetNextOpp.getName().equalsIgnoreCase("yamag") ? "[3] Yamakantaka" : "[3] " +
          planetNextOpp.getName();
      miniText = HourLord.planetInfo(planetNextOpp, calendar, false);
      hinduPanel = new ScrollableText((int) planetPosx, (int) planetPosy + planetSize,
          (int) Math.floor(planetPosx + (0.5 * planetSize)), font.getHeight() * 6, 0, 0,
          font, carretText, miniText, 0xFFCCDDFF);
      hinduPanel.setAlignment(Graphics.HCENTER | Graphics.TOP);
    }
    // Make immutable copies and apply the mask colour
    planetImages[0] = Image.createImage(planetImages[0]);
    planetImages[0] = Area.applyMask(planetImages[0], 0xFF000000);
    planetImages[1] = Image.createImage(planetImages[1]);
    planetImages[1] = Area.applyMask(planetImages[1], 0xFF000000);
    // Help area is the bottom status bar
    helpArea = new Area(0, getHeight() - lineHeight, getWidth(), lineHeight);
    return planetImages;
  }

  /**
   * Sets the place name.
   * @param name name
   */
  public final void setPlaceName(String name) {
    placeName = name;
  }

  /**
   * Update texts of the next planet panels.
   */
  public synchronized final void updateInfoPanels() {
    String title = planetNextOpp.getName().equalsIgnoreCase("yamag") ? "[3] Yamakantaka" : "[3] " +
        planetNextOpp.getName();
    String text = HourLord.planetInfo(planetNextOpp, calendar, false);
    // Set flag when a dash appears in the text
    if (text.indexOf('-') != -1) {
      if (hinduPanel.getSecondaryText().indexOf('-') == -1) {
        // Text changed
        textChanged = true;
      }
    }
    hinduPanel.setText(title, text);
    // Set the next planet (3rd) panel details
    title = "[3] " + planetNext.getName();
    text = HourLord.planetInfo(planetNext, calendar, false);
    nextPanel.setText(title, text);
  }

  /**
   * Illustrates if app wants to know if text was changed in any
   * ScrollableText panels of canvas.
   * @return true if text was changed
   */
  public final boolean consumeTextChanged() {
    if (textChanged) {
      textChanged = false;
      return true;
    }
    return false;
  }

  /**
   * Gets the height of one keypad row.
   * @return row height
   */
  private int getKeypadRowHeight() {
    // Three quarters of the height split over 4 rows, but never below one text line. A height of
    // 320 gives rows of 60.
    int total = (int) Math.floor(0.75 * getHeight() / 4);
    if (total > lineHeight) {
      return total;
    }
    return lineHeight;
  }

  /**
   * Gets the on-screen keypad image.
   * @return keypad image
   */
  private synchronized Image getKeypadImage() {
    // The cached image is reused only while the button areas exist too; the keypad array is
    // created here on first build.
    if (keypadImage != null && keypad != null && keypad[0] != null) {
      // If once generated, use the cached keypad button image
      return keypadImage;
    } else {
      final int rowHeight = getKeypadRowHeight();
      int width = getWidth();
      final int totalHeight = rowHeight << 2;
      // Create the offline images...
      final Image tile = HourLord.scaleImage(HourLord.tile(), width / 3, rowHeight);
      Image img = Image.createImage(width, totalHeight);
      Graphics g = img.getGraphics();
      // Enumerate buttons...
      String[] btnText = new String[]{" 1 ", " 2 ", " 3 ", " 4 ", " 5 ", " 6 ", " 7 ", " 8 ", " 9 ",
          " * ", " 0 ", " # "};
      ScrollableText[] actions = new ScrollableText[12];
      // Draw buttons here...
      int w = getWidth() / 3;
      int h = getKeypadRowHeight();
      for (int i = 0; i < btnText.length; i++) {
        // Buttons fill row by row, 3 per row, in the same order as keyCodeForIndex(), so index 10
        // is the middle of the bottom row.
        actions[i] = new ScrollableText(w * (i % 3), h * TrigMath.quotient(i, 3L),
            w, h, 0, 0, textFont,
            btnText[i], "", 0xFF000000);
        actions[i].setAlignment(Graphics.HCENTER | Graphics.VCENTER);
      }
      keypad = actions;
      // Draw bounding boundary...
      g.setColor(0, 0, 0);
      g.drawRect(keypad[0].x, keypad[0].y, keypad[0].width * 3, keypad[0].height << 2);
      // Now draw buttons on graphics image...
      for (int i = 0; i < keypad.length; i++) {
        // Draw tiled background
        g.drawImage(tile, keypad[i].x, keypad[i].y, Graphics.TOP | Graphics.LEFT);
        // Draw box out line now...
        g.drawRect(keypad[i].x + 2, keypad[i].y + 2, keypad[i].width - 2, keypad[i].height - 2);
        // Draw button text
        keypad[i].paint(g);
      }
      // Cache base keypad button image
      keypadImage = Image.createImage(img);
      // Return base keypad button image
      return keypadImage;
    }
  }

  /**
   * Draws the on-screen keypad.
   */
  private synchronized void drawKeypad() {
    keypadRedraw = false;
    int fg = screenGraphics.getColor();
    // The first call after a swipe only shows a wait notice and turns the keypad on; the keypad
    // itself appears on the next draw.
    if (!keypadShown) {
      screenGraphics.setColor(0xFFC0C0C0);
      screenGraphics.drawString("Please wait...", 10, (getKeypadRowHeight() << 2) / 2, 0);
      // Keypad is shown on the next draw
      keypadShown = true;
      return;
    }
    screenGraphics.drawImage(getKeypadImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
    // Now draw selection...
    screenGraphics.setColor(0xFF0000FF);
    // Calculation of margin for rounded rectangle is to be done here
    int xmargin = keypad[keypadIndex].width / 4;
    int ymargin = keypad[keypadIndex].height / 4;
    screenGraphics.drawRoundRect(keypad[keypadIndex].x + xmargin, keypad[keypadIndex].y + ymargin,
        keypad[keypadIndex].width - (xmargin << 1), keypad[keypadIndex].height - (ymargin << 1), 5, 5);
    screenGraphics.setColor(fg);
  }

  /**
   * Get key code for index in the on-screen keypad.
   * @param index index of the keypad button
   * @return key code of the button
   */
  private static int keyCodeForIndex(int index) {
    switch (index) {
      case 0:
        return Canvas.KEY_NUM1;
      case 1:
        return Canvas.KEY_NUM2;
      case 2:
        return Canvas.KEY_NUM3;
      case 3:
        return Canvas.KEY_NUM4;
      case 4:
        return Canvas.KEY_NUM5;
      case 5:
        return Canvas.KEY_NUM6;
      case 6:
        return Canvas.KEY_NUM7;
      case 7:
        return Canvas.KEY_NUM8;
      case 8:
        return Canvas.KEY_NUM9;
      case 9:
        return Canvas.KEY_STAR;
      case 10:
        return Canvas.KEY_NUM0;
      case 11:
        return Canvas.KEY_POUND;
    }
    // Any index outside 0..11 falls back to the help key.
    return Canvas.KEY_STAR;
  }

  /**
   * Gets status.
   * @return the status
   */
  protected final String getStatus() {
    return statusText;
  }
}
