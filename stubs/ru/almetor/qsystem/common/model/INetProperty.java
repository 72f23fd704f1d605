/*
 * Stand-in for the queue client library (not available here): where a queue server listens.
 */
package ru.almetor.qsystem.common.model;

import java.net.InetAddress;

public interface INetProperty {

    Integer getPort();

    InetAddress getAddress();
}
