/*
 * One-method sink taking a level, a message object and a throwable.
 */
package com.torlelin.client.log;

public interface ILogger
{
    void log(Level level, Object msg, Throwable trw);
}
