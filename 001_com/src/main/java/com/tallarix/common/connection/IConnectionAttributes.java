package com.tallarix.common.connection;

/**
 * Keys of the connection settings [CS] attributes shared by all kinds of
 * connections. Interfaces of particular connections extend it with their own.
 */
public interface IConnectionAttributes {

	/**
	 * Kind of equipment, chooses the tree object factory, e.g. "opengear"
	 */
	public static final String CS_ATTRIB_EQUIPMENT_TYPE	= "equipmentType";

	/**
	 * How the equipment is reached, e.g. "TCP", "FILECOLLECTION"
	 */
	public static final String CS_ATTRIB_CONNECTION_TYPE	= "connectionType";

	/**
	 * Access level, e.g. "full"
	 */
	public static final String CS_ATTRIB_ACCESS		= "access";

	/**
	 * Name shown for the node
	 */
	public static final String CS_ATTRIB_NODE_NAME		= "node-name";

	/**
	 * Unique identifier of the node
	 */
	public static final String CS_ATTRIB_NODE_ID		= "node-id";

	/**
	 * Host name or IP address
	 */
	public static final String CS_ATTRIB_ADDRESS		= "address";

	/**
	 * TCP port
	 */
	public static final String CS_ATTRIB_PORT		= "port";

	/**
	 * File the connection reads, for file based connections
	 */
	public static final String CS_ATTRIB_FILE		= "file";

	/**
	 * "true" if the connection is kept between sessions
	 */
	public static final String CS_ATTRIB_REMEMBER_CONNECTION	= "rememberConnection";

	/**
	 * Temporary setting, "true" while the settings are valid
	 */
	public static final String CS_ATTRIB_VALID		= "valid";
}
