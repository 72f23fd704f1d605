/*
 * Stand-in for the queue client library (not available here): a client's connection settings.
 */
package ru.almetor.qsystem.common.model;

public interface IClientNetProperty extends INetProperty {

    Integer getClientPort();
}
