package de.torrono.e_rechnung.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.Objects;

import org.slf4j.LoggerFactory;

public final class LogUtils {

	private LogUtils() {
	}

	/**
	 * Sets the root logger's level from the request's logLevel attribute. Without one, or with an
	 * unknown name, the level from logback.xml stays.
	 */
	public static void setLogLevel(String logLevel) {
		if (Objects.isNull(logLevel)) {
			return;
		}
		var root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		root.setLevel(Level.toLevel(logLevel, root.getLevel()));
	}

}
