/*
 * Static logging entry points for verbose, debug, info, warning and error levels, each with an
 * optional Throwable. Their bodies are empty. buildMessage prefixes a message with the calling
 * class and method name, and TAG holds a fixed label.
 */
package com.ixvofen.chepm.support.debug;

/**
 * 日志工具类
 */
public class AppLogger {

	public static void v(String msg) {
	}

	public static void v(String msg, Throwable thr) {
	}

	public static void d(String msg) {
	}

	public static void d(String msg, Throwable thr) {
	}

	public static void i(String msg) {
	}

	public static void i(String msg, Throwable thr) {
	}

	public static void e(String msg) {
	}

	public static void w(String msg) {
	}


	public static void w(Throwable thr) {
	}

	public static void w(String msg, Throwable thr) {
	}

	public static void e(String msg, Throwable thr) {
	}

	protected static String buildMessage(String msg) {

		// Frame 0 is buildMessage and frame 1 is the method calling it, so index 2 is the code
		// that called that method, such as a class using a log method that delegates here.
		StackTraceElement caller = new Throwable().fillInStackTrace()
				.getStackTrace()[2];

		return caller.getClassName() + "." + caller.getMethodName() + "(): "
				+ msg;
	}

	private AppLogger() {
	}

	protected static final String TAG = "ChePM";
}
