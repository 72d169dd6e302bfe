package cn.valtafen;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
