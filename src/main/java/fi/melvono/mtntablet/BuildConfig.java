package fi.melvono.mtntablet;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
