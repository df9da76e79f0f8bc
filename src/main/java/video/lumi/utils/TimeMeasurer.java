package video.lumi.utils;

/**
 * A class for simple time measuring.
 */
public class TimeMeasurer {

    /**
     * Call start() before the other methods. Until then segmentStartMillis is 0 and results count
     * from the epoch.
     */
    private long segmentStartMillis;
    private long accumulatedMillis;
    private boolean paused;

    /**
     * Starts a new measurement, resets anything that was measured previously.
     */
    public void start() {
        segmentStartMillis = System.currentTimeMillis();
        accumulatedMillis = 0;
    }

    /**
     * Pauses the measurement, time will not be measured until {@link #resume()} is called.
     */
    public void pause() {
        accumulatedMillis += System.currentTimeMillis() - segmentStartMillis;
        paused = true;
    }

    /**
     * Resumes a paused measurement.
     * @see #pause()
     */
    public void resume() {
        segmentStartMillis = System.currentTimeMillis();
        paused = false;
    }

    /**
     * Folds the running segment into the total and restarts it, so repeated calls do not count the
     * same interval twice. While paused there is no running segment.
     */
    public long getElapsedMillis() {
        if (!paused) {
            accumulatedMillis += System.currentTimeMillis() - segmentStartMillis;
            segmentStartMillis = System.currentTimeMillis();
        }
        return accumulatedMillis;
    }
}
