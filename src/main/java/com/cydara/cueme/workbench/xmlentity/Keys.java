/*
 * Defines shared constant strings plus two int constants, loosely grouped by subject; the class is
 * final and has only static final fields.
 */
package com.cydara.cueme.workbench.xmlentity;

/**
 * Every field is a static final constant set from a literal, so Java inlines its value into each
 * class that references it; changing a value means recompiling those classes too.
 */
public final class Keys {

	/**
	 * Values mix camelCase ("groupName"), snake_case ("user_id") and PascalCase ("MenuItemName"),
	 * so the constant, not the look of its field name, gives the exact string.
	 */
	public static final String ACTION = "action";
	public static final String GROUP_NAME = "groupName";
	public static final String IS_APPLICATION = "isApplication";
	public static final String TYPE_STR = "typeStr";
	public static final String SRC = "src";
	public static final String TO = "to";
	public static final String TARGET = "target";
	public static final String DATA = "data";
	public static final String URL = "url";
	public static final String EXPR = "expr";
	public static final String MENU_ITEM_NAME = "MenuItemName";
	public static final String USER_ID = "user_id";
	public static final String DM_USER_ID = "dm_user_id";
	public static final String PROFILE_NAME = "profile_name";
	public static final String DEVICE_NAME = "device_name";
	public static final String USER_SANDBOX = "user_sandbox";
	public static final String ADDL_INFO = "addl_info";
	public static final String OFFLINE_CREDENTIALS = "offline_credentials";
	/**
	 * ENCRYPT_KEY and NEW_ENCRYPT_KEY are distinct from ENCRYPTION_KEY below, whose value is
	 * "EncryptionKey".
	 */
	public static final String ENCRYPT_KEY = "encrypt_key";
	public static final String NEW_ENCRYPT_KEY = "new_encrypt_key";
	public static final String USER_SELECTED = "userSelected";
	public static final String CUEME_VER = "cueme_ver";
	public static final String PREPACKAGE_VER = "prepackage_ver";
	public static final String PROTOCOL_VER = "protocol_ver";
	public static final String UPDATED_TIME = "updated_time";
	public static final String APP_TYPE = "app_type";
	/**
	 * SUCCESS and FAILED further down are upper-case values, unlike most neighbouring keys.
	 */
	public static final String SUCCESS = "SUCCESS";
	public static final String OFFLINE_ACCESS_CODE = "OfflineAccessCode";
	public static final String ENCRYPTION_KEY = "EncryptionKey";
	public static final String INIT_VECTOR = "initVector";
	public static final String DEVICE_ENCRYPTION_KEY = "DeviceEncryptionKey";
	/**
	 * OFFLINE_RESOURCE_KEY ("OfflineResourceKey") and OFFLINE_RESOURCE_KEY_NAME
	 * ("offline_resource_key") are two different strings.
	 */
	public static final String OFFLINE_RESOURCE_KEY = "OfflineResourceKey";
	public static final String OFFLINE_KEY_FROM_DM = "offlineKeyFromDM";
	public static final String OFFLINE_KEY_GENERATED = "offlineKeyGenerated";

	/**
	 * Both DISABLE_ constants hold dotted lower-case names, the same form as
	 * AUTHENTICATOR_CLASS_PROPERTY.
	 */
	public static final String DISABLE_APP_DB_ENCRYPTION =
		"disable.application.database.encryption";

	public static final String DISABLE_WORKBENCH_DB_ENCRYPTION =
		"disable.workbench.database.encryption";

	/**
	 * Single-letter codes for insert, update and delete, each distinct so one letter identifies
	 * one action.
	 */
	public static final String ACTION_INSERT = "I";
	public static final String ACTION_UPDATE = "U";
	public static final String ACTION_DELETE = "D";
	public static final String CONTAINER_PLUGIN_CLASS_KEY =
		"CONTAINER_PLUGIN_CLASS";
	public static final String PLUGIN_NAME = "pluginName";
	public static final String REQUEST_ID = "requestId";
	public static final String CMD = "cmd";
	/**
	 * The authenticator class has two spellings, an upper-case underscore key and a dotted
	 * property name; the two strings do not compare equal.
	 */
	public static final String AUTHENTICATOR_CLASS_KEY =
		"CUEME_AUTHENTICATOR_CLASS";
	public static final String AUTHENTICATOR_CLASS_PROPERTY =
		"cueme.authenticator.class";
	/**
	 * Four lifecycle labels, each a plain lower-case word.
	 */
	public static final String LAUNCHED = "launched";
	public static final String EXITED = "exited";
	public static final String FOREGROUND = "foreground";
	public static final String BACKGROUND = "background";
	public static final String OFFLINE_RESOURCE_KEY_NAME = "offline_resource_key";
	public static final String OFFLINE_APP = "offline_app";
	public static final String OLD_VERSION = "old_version";
	public static final String NEW_VERSION = "new_version";
	public static final String LOGIN_TIME = "login_time";
	/**
	 * Patch-related keys in camelCase; PATCH and COMP_PATCH differ only by the prefix.
	 */
	public static final String COMP_PATCH = "compPatch";
	public static final String PATCH = "patch";
	public static final String PATCH_VERSION = "patchVersion";
	public static final String COMP_VERSION = "compVersion";
	public static final String PATCH_URL = "patchUrl";
	public static final String FILES_MODIFIED = "filesModified";
	public static final String BACKUP_ENTRY = "backup_entry";
	public static final String WORKBENCH_APPLICATION = "WorkbenchApplication";
	public static final String WORKBENCH_RESOURCE = "WorkbenchResource";
	public static final String WORKBENCH_COMPONENT = "WorkbenchComponent";
	/**
	 * ZERO_STRING and ONE_STRING are the text "0" and "1", while VALUE_ONE and VALUE_TWO below are
	 * ints; Integer.parseInt(ONE_STRING) equals VALUE_ONE.
	 */
	public static final String ZERO_STRING = "0";
	public static final String ONE_STRING = "1";
	public static final String DELETED = "DELETED";
	public static final String ONLINE_APP = "ONLINEAPP";
	public static final String NOTIFICATION_TOKEN = "NotificationToken";
	public static final String RESOURCE_PREFIX = "resource://";
	public static final String INSTALLABLE_MODULE = "CUEME_INSTALLABLE_MODULE";
	public static final String RESOURCE_MODULE = "CUEME_RESOURCE_MODULE";
	public static final String WORKBENCH_KEY = "WorkbenchKey";
	public static final String USER_ENCRYPTION_KEY = "UserEncryptionKey";
	public static final String USER_OFFLINE_ENCRYPTION_KEY = "UserOfflineEncryptionKey";
	public static final String FAILED = "FAILED";
	public static final int VALUE_TWO = 2;
	public static final int VALUE_ONE = 1;

	/**
	 * COMPONENTS and CHANGED_COMPONENTS, and MANDATORY and MANDATORY_VERSION, are separate keys
	 * despite sharing a stem.
	 */
	public static final String APPLICATIONS = "applications";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String IMPL_VERSION = "impl_version";
	public static final String CLASS_NAME = "class_name";
	public static final String TYPE = "type";
	public static final String ICON_URL = "icon_url";
	public static final String ICON_DATA = "icon_data";
	public static final String DISPLAY_NAME = "display_name";
	public static final String DESCRIPTION = "description";
	public static final String VENDOR = "vendor";
	public static final String COMPONENTS = "components";
	public static final String CHANGED_COMPONENTS = "changed_components";
	public static final String MENUITEM = "menuitem";
	public static final String STARTUP_EVENTS = "startup_events";
	public static final String MANDATORY = "mandatory";
	public static final String MIN_CLIENT_REQ = "min_client_req";
	public static final String RELEASE_NOTES = "release_notes";
	public static final String STATUS = "status";
	public static final String MANDATORY_VERSION = "mandatory_version";
	public static final String SIZE = "size";
}
