/*
 * Loops without pausing while a restart or update is pending on the owning task's midlet, copying
 * the hour canvas status into the wait screen's progress whenever that screen is shown.
 */
package mimeno;

/**
 * Keeps the wait screen's progress updated while a restart or an update is pending.
 */
final class RefreshThread extends Thread {
    private final UpdateTask owner;

    RefreshThread(UpdateTask parentTask) {
        this.owner = parentTask;
    }

    public final void run() {

        while (MimeNo.isRestartPending(UpdateTask.getMidlet(owner)) ||
                MimeNo.isUpdatePending(UpdateTask.getMidlet(owner))) {
            if (MimeNo.getWaitScreenOf(UpdateTask.getMidlet(owner)).isShown()) {

                MimeNo.getWaitScreenOf(UpdateTask.getMidlet(owner)).setProgress(
                        MimeNo.getHourCanvas(
                                UpdateTask.getMidlet(owner)).getStatus());

            }
        }

        return;
    }
}
