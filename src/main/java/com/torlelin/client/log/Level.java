package com.torlelin.client.log;

/**
 * Logging levels, least severe first; a logger prints a message whose level is at or above its own.
 */
public enum Level
{
    /**
     * Comparisons follow declaration order, so a new level must go in by severity.
     */
    ALL, DEBUG, INFO, WARN, ERROR, FATAL
}
