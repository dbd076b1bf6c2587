/*
 * Holds the application's two shared named SLF4J loggers as constants. Exception logging goes
 * through a small wrapper that writes every message at error level.
 */
package com.bellerex.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志容器
 */
public final class LoggerBox {

    /**
     * 异常日志，以 error 级别记录
     */
    public static final ExceptionLogger EXCEPTION_LOGGER = new ExceptionLogger(LoggerFactory.getLogger("EXCEPTION_LOGGER"));

    /**
     * 调试日志
     */
    public static final Logger DEBUG_LOGGER = LoggerFactory.getLogger("DEBUG_LOGGER");

    /**
     * The constructor is private, so the class only serves as a holder for its constants.
     */
    private LoggerBox() {
    }

    public static final class ExceptionLogger {
        private final Logger logger;

        /**
         * Only LoggerBox can create an instance, so EXCEPTION_LOGGER is the single wrapper.
         */
        private ExceptionLogger(Logger logger) {
            this.logger = logger;
        }

        public void record(String message) {
            logger.error(message);
        }

        public void record(String message, Throwable e) {
            logger.error(message, e);
        }
    }
}
