package at.evterel.baudeal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
