/*
 * Runs one update pass for the midlet: it pauses and joins any live worker thread, starts a
 * RefreshThread in debug mode, makes the store's current place the selected place, then rebuilds
 * the hour schedule, view and list as the data-changed flag and the two constructor flags require,
 * and finally exits if the canvas is exiting while still paused.
 */
package mimeno;

import unnamed.UpdateListener;

final class UpdateTask implements UpdateListener {
    private boolean listChanged, formChanged;

    private final MimeNo midlet;

    UpdateTask(MimeNo rootMIDlet, boolean formDirty, boolean listDirty) {
        this.midlet = rootMIDlet;
        this.listChanged = listDirty;
        this.formChanged = formDirty;
    }

    public final void update() {
        // 1. Stop the worker thread.
        if (MimeNo.getWorkerThread(midlet) != null &&
            MimeNo.getWorkerThread(midlet).isAlive()) {
            // Wait for worker to die.
            MimeNo.setPaused(midlet, true);

            try {
                // Wait for worker thread to finish.
                MimeNo.getWorkerThread(midlet).join();
            }
            catch (InterruptedException e) {
                // If the wait for the worker is interrupted, the worker is interrupted in turn
                // instead of waited on further.
                MimeNo.getWorkerThread(midlet).interrupt();
            }
            finally {
                MimeNo.setWorkerThread(midlet, null);
                // Paused stays true when the canvas is exiting, which the exit check at the end of
                // update relies on.
                if (!MimeNo.getHourCanvas(midlet).isExiting()) {
                    MimeNo.setPaused(midlet, false);
                }
            }

        }

        // The refresh thread and the prints below run only when isDebug returns true.
        if (MimeNo.isDebug(midlet)) {
            Thread refresh = new RefreshThread(this);
            refresh.start();
        }

        MimeNo.setSelectedPlace(midlet, MimeNo.getPlaceStore(midlet).getCurrentPlace());


        // 2. Triggered if data changed.
        if (MimeNo.isDataChanged(midlet)) {
            MimeNo.updateHourScheduleOf(midlet, MimeNo.getSelectedPlace(midlet),
                         MimeNo.getCalendar(midlet).
                         getTime());
            // The flag is cleared only after the schedule rebuild returns, so a rebuild that
            // throws leaves it set.
            MimeNo.setDataChanged(midlet, false);

        }


        if (this.formChanged) {
            if (MimeNo.isDebug(midlet)) {
                System.out.println("Start form update triggered");
            }
            MimeNo.updateHourViewOf(midlet,
                                   MimeNo.getSelectedPlace(midlet));
        }


        if (this.listChanged) {
            if (MimeNo.isDebug(midlet)) {
                System.out.println("Main list update triggered");
            }
            boolean[] listFlags = MimeNo.getListModeFlags(midlet, midlet.listMode);
            MimeNo.refreshHourListOf(midlet,
                    MimeNo.getSelectedPlace(midlet), listFlags[0], listFlags[1],
                    listFlags[2], listFlags[3]);
        }


        // Exit if an exit was requested while the update was running.
        if (MimeNo.getHourCanvas(midlet).isExiting() &&
                        MimeNo.isPaused(midlet)) {
              midlet.exitMIDlet();
        }
    }

    /**
     * Gives RefreshThread access to the private midlet field.
     */
    static MimeNo getMidlet(UpdateTask task) {
        return task.midlet;
    }

}
