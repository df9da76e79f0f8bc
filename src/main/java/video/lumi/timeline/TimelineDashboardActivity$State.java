package video.lumi.timeline;

/**
 * Which fragment the activity last committed into its content container.
 */
enum TimelineDashboardActivity$State {
        DASHBOARD, SEARCH
    }
