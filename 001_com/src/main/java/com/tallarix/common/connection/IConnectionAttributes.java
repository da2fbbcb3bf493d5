package com.tallarix.common.connection;

/**
 * Keys of the connection settings [CS] attributes shared by all kinds of
 * connections. Interfaces of particular connections extend it with their own.
 */
public interface IConnectionAttributes {
}
