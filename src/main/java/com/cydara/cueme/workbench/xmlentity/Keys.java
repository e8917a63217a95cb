package com.cydara.cueme.workbench.xmlentity;

/**
 * String constants used as property, column and message keys. Their values must match the stored
 * data and remote messages exactly, so renaming a value breaks existing lookups.
 */
public final class Keys {

	private static String ACTION = "action";
	private static String GROUP_NAME = "groupName";
	private static String IS_APPLICATION = "isApplication";
	private static String TYPE_STR = "typeStr";
	private static String SRC = "src";
	private static String TO = "to";
	private static String TARGET = "target";
	private static String DATA = "data";
	private static String URL = "url";
	private static String EXPR = "expr";
	private static String MENU_ITEM_NAME = "MenuItemName";
	/**
	 * Lower-case snake_case keys are used as they stand; their spelling and case must be kept.
	 */
	private static String USER_ID = "user_id";
	private static String DM_USER_ID = "dm_user_id";
	private static String PROFILE_NAME = "profile_name";
	private static String DEVICE_NAME = "device_name";
	private static String USER_SANDBOX = "user_sandbox";
	private static String ADDL_INFO = "addl_info";
	private static String OFFLINE_CREDENTIALS = "offline_credentials";
	private static String ENCRYPT_KEY = "encrypt_key";
	private static String NEW_ENCRYPT_KEY = "new_encrypt_key";
	private static String USER_SELECTED = "userSelected";
	private static String CUEME_VER = "cueme_ver";
	private static String PREPACKAGE_VER = "prepackage_ver";
	private static String PROTOCOL_VER = "protocol_ver";
	private static String UPDATED_TIME = "updated_time";
	private static String APP_TYPE = "app_type";
	private static String SUCCESS = "SUCCESS";
	private static String OFFLINE_ACCESS_CODE = "OfflineAccessCode";
	private static String ENCRYPTION_KEY = "EncryptionKey";
	private static String INIT_VECTOR = "initVector";
	private static String DEVICE_ENCRYPTION_KEY = "DeviceEncryptionKey";
	private static String OFFLINE_RESOURCE_KEY = "OfflineResourceKey";
	private static String OFFLINE_KEY_FROM_DM = "offlineKeyFromDM";
	private static String OFFLINE_KEY_GENERATED = "offlineKeyGenerated";

	/**
	 * Dotted names used as property keys; keep the text exact.
	 */
	private static String DISABLE_APP_DB_ENCRYPTION =
		"disable.application.database.encryption";

	private static String DISABLE_WORKBENCH_DB_ENCRYPTION =
		"disable.workbench.database.encryption";

	/**
	 * Single-letter codes for insert, update and delete actions; comparisons rely on these exact
	 * letters.
	 */
	private static String ACTION_INSERT = "I";
	private static String ACTION_UPDATE = "U";
	private static String ACTION_DELETE = "D";
	/**
	 * Upper-case key under which a plugin class name is looked up.
	 */
	private static String CONTAINER_PLUGIN_CLASS_KEY =
		"CONTAINER_PLUGIN_CLASS";
	private static String PLUGIN_NAME = "pluginName";
	private static String REQUEST_ID = "requestId";
	private static String CMD = "cmd";
	private static String AUTHENTICATOR_CLASS_KEY =
		"CUEME_AUTHENTICATOR_CLASS";
	/**
	 * Dotted property form paired with AUTHENTICATOR_CLASS_KEY above.
	 */
	private static String AUTHENTICATOR_CLASS_PROPERTY =
		"cueme.authenticator.class";
	/**
	 * Lifecycle state strings; these values are compared as plain text.
	 */
	private static String LAUNCHED = "launched";
	private static String EXITED = "exited";
	private static String FOREGROUND = "foreground";
	private static String BACKGROUND = "background";
	private static String OFFLINE_RESOURCE_KEY_NAME = "offline_resource_key";
	private static String OFFLINE_APP = "offline_app";
	private static String OLD_VERSION = "old_version";
	private static String NEW_VERSION = "new_version";
	private static String LOGIN_TIME = "login_time";
	private static String COMP_PATCH = "compPatch";
	private static String PATCH = "patch";
	private static String PATCH_VERSION = "patchVersion";
	private static String COMP_VERSION = "compVersion";
	private static String PATCH_URL = "patchUrl";
	private static String FILES_MODIFIED = "filesModified";
	private static String BACKUP_ENTRY = "backup_entry";
	private static String WORKBENCH_APPLICATION = "WorkbenchApplication";
	private static String WORKBENCH_RESOURCE = "WorkbenchResource";
	private static String WORKBENCH_COMPONENT = "WorkbenchComponent";
	/**
	 * Flags carried as the text "0" and "1" rather than as booleans.
	 */
	private static String ZERO_STRING = "0";
	private static String ONE_STRING = "1";
	private static String DELETED = "DELETED";
	private static String ONLINE_APP = "ONLINEAPP";
	private static String NOTIFICATION_TOKEN = "NotificationToken";
	/**
	 * Prefix that marks resource locations; matching is on this exact text, including the "//".
	 */
	private static String RESOURCE_PREFIX = "resource://";
	private static String INSTALLABLE_MODULE = "CUEME_INSTALLABLE_MODULE";
	private static String RESOURCE_MODULE = "CUEME_RESOURCE_MODULE";
	private static String WORKBENCH_KEY = "WorkbenchKey";
	private static String USER_ENCRYPTION_KEY = "UserEncryptionKey";
	private static String USER_OFFLINE_ENCRYPTION_KEY = "UserOfflineEncryptionKey";
	private static String FAILED = "FAILED";
	private static int VALUE_TWO = 2;
	private static int VALUE_ONE = 1;

	/**
	 * Field names for application and component descriptions; they must match the incoming data.
	 */
	private static String APPLICATIONS = "applications";
	private static String ID = "id";
	private static String NAME = "name";
	private static String VERSION = "version";
	private static String IMPL_VERSION = "impl_version";
	private static String CLASS_NAME = "class_name";
	private static String TYPE = "type";
	private static String ICON_URL = "icon_url";
	private static String ICON_DATA = "icon_data";
	private static String DISPLAY_NAME = "display_name";
	private static String DESCRIPTION = "description";
	private static String VENDOR = "vendor";
	private static String COMPONENTS = "components";
	private static String CHANGED_COMPONENTS = "changed_components";
	private static String MENUITEM = "menuitem";
	private static String STARTUP_EVENTS = "startup_events";
	private static String MANDATORY = "mandatory";
	private static String MIN_CLIENT_REQ = "min_client_req";
	private static String RELEASE_NOTES = "release_notes";
	private static String STATUS = "status";
	private static String MANDATORY_VERSION = "mandatory_version";
	private static String SIZE = "size";
}
