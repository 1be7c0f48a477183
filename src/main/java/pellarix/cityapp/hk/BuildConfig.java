package pellarix.cityapp.hk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
