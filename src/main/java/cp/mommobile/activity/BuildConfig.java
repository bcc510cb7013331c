package cp.mommobile.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
