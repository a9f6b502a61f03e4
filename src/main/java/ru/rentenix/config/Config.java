/*
 * Compile-time constants for build mode, default server and config refresh spacing.
 */
package ru.rentenix.config;

import java.util.concurrent.TimeUnit;

public class Config {

    public static final boolean IS_PRODUCTION = true;

    public static final int DEFAULT_SERVER = 2;

    /**
     * Four hours in milliseconds: 4 × 3600 × 1000 = 14,400,000.
     */
    public static final long DELTA_TIME_BETWEEN_UPDATE_GLOBAL_CONFIG = TimeUnit.MILLISECONDS.convert(4, TimeUnit.HOURS);

}
