package video.lumi;

public final class BuildConfig {
}
