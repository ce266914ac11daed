/*
 * Stand-in for the unnamed MIDP component library, which can't be had: a working replacement
 * written from what MimeNo calls.
 */
package unnamed;

/**
 * The work that a BackgroundTask runs.
 */
public interface UpdateListener {
    void update();
}
