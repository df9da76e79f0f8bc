package video.lumi.swipe;

class PageFragment$WebState {
    long endTime;
    int maxProgress;
    long startTime;
    boolean started = false;
    boolean finished = false;

    PageFragment$WebState() {
    }

    void start() {
        this.started = true;
        this.startTime = System.currentTimeMillis();
        this.endTime = 0;
        this.finished = false;
        this.maxProgress = 0;
    }

    /**
     * An endTime of 0 means the load is still running, so the current time is used. For example,
     * start 1000 and now 1500 give 500.
     */
    long getElapsedTime() {
        long j = this.endTime == 0 ? System.currentTimeMillis() : this.endTime;
        return j - this.startTime;
    }
}
