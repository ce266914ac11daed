/*
 * Stand-in for the unnamed MIDP component library, which can't be had: a working replacement
 * written from what MimeNo calls.
 */
package unnamed;

/**
 * Runs its UpdateListener and keeps the message of any failure as its error.
 */
public class BackgroundTask implements Runnable {
    private UpdateListener task;
    private String error;

    public BackgroundTask() {
    }

    public void setTask(UpdateListener task) {
        this.task = task;
    }

    public void run() {
        error = null;
        try {
            task.update();
        } catch (Throwable t) {
            error = t.getMessage() != null ? t.getMessage() : t.toString();
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }
}
