/*
 * Static helpers that write through one shared Log4j logger.
 */
package utils

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class LogUtils {
    static final Logger logger = LogManager.getLogger(getClass())

    static print(String message) {
        return logger.info(message)
    }

    /**
     * Error variants print the stack trace to standard error and also log it.
     */
    static printError(Exception ex) {
        ex.printStackTrace()
        return logger.error(ex.message, ex)
    }

    static printError(String key, Exception ex) {
        // The cast selects the Throwable overload, so this method does not call itself.
        return printError(key, (Throwable) ex)
    }

    static printError(String key, Throwable throwable) {
        throwable.printStackTrace()
        return logger.error("${key} - ${throwable.message}", throwable)
    }

}
