/*
 * Stand-in for the unnamed MIDP component library, which can't be had: a working replacement
 * written from what MimeNo calls.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a background, a text and a progress line while its task runs. The task runs once, on a
 * thread of its own, when the screen is first shown; then the command listener gets
 * CONTINUE_COMMAND, or EXIT_COMMAND when the task failed.
 */
public class WaitScreen extends Canvas implements Runnable {
    public static final Command CONTINUE_COMMAND = new Command("Continue", Command.OK, 1);
    public static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);

    private CommandListener listener;
    private BackgroundTask task;
    private Thread worker;
    private Image background;
    private String text = "";
    private String progress = "";
    private Font textFont = Font.getDefaultFont();
    private ScreenStyle style = new ScreenStyle();

    /**
     * The display is not needed by this stand-in: the screen is shown by the caller's setCurrent.
     */
    public WaitScreen(Display display) {
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    public void setBackground(Image background) {
        this.background = background;
        repaint();
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setProgress(String progress) {
        this.progress = progress;
        repaint();
    }

    public void setTextFont(Font textFont) {
        this.textFont = textFont;
        repaint();
    }

    public void setStyle(ScreenStyle style) {
        this.style = style;
        repaint();
    }

    public void setTask(BackgroundTask task) {
        this.task = task;
    }

    protected void showNotify() {
        synchronized (this) {
            if (worker != null || task == null) {
                return;
            }
            worker = new Thread(this, "WaitScreen");
        }
        worker.start();
    }

    public void run() {
        BackgroundTask running = task;
        running.run();
        if (listener != null) {
            listener.commandAction(running.hasError() ? EXIT_COMMAND : CONTINUE_COMMAND, this);
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        if (background != null) {
            g.drawImage(background, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setFont(textFont);
        g.setColor(style.color);
        int anchor;
        int x;
        if ((style.alignment & Graphics.LEFT) != 0) {
            anchor = Graphics.LEFT;
            x = 0;
        } else if ((style.alignment & Graphics.RIGHT) != 0) {
            anchor = Graphics.RIGHT;
            x = width;
        } else {
            anchor = Graphics.HCENTER;
            x = width / 2;
        }
        String lines = text == null ? "" : text;
        if (progress != null && progress.length() > 0) {
            lines = lines + "\n" + progress;
        }
        int y = height / 2;
        int start = 0;
        while (start <= lines.length()) {
            int end = lines.indexOf('\n', start);
            if (end < 0) {
                end = lines.length();
            }
            g.drawString(lines.substring(start, end), x, y, anchor | Graphics.TOP);
            y += textFont.getHeight();
            start = end + 1;
        }
    }
}
