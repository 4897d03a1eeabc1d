package com.obdelio.xmledit.doc;

/**
 * Contains the keys of the standard properties and their corresponding
 * bit values.
 */
public interface StandardProperty {
    /**
     * Property.
     */
    public static final String LOCATION_INFO = "LOCATION_INFO";
    /**
     * Each *_PROPERTY value is a distinct power of two, from 1 (1<<0) up to 1048576 (1<<20).
     * Several can therefore be OR-ed into one int mask and tested with &. A new key takes the next
     * free bit, 2097152 (1<<21); an int holds bits up to 1<<30 below the sign bit.
     */
    public static final int LOCATION_INFO_PROPERTY = 1;

    /**
     * Property.
     */
    public static final String LINE_COLUMN = "LINE_COLUMN";
    public static final int LINE_COLUMN_PROPERTY = 2;

    /**
     * Property.
     */
    public static final String DECLARED_PREFIXES = "DECLARED_PREFIXES";
    public static final int DECLARED_PREFIXES_PROPERTY = 4;

    /**
     * Property.
     */
    public static final String INCLUSION_MARK = "INCLUSION_MARK";
    public static final int INCLUSION_MARK_PROPERTY = 8;

    /**
     * Property.
     */
    public static final String NAMESPACE_PREFIX_MAP = "NAMESPACE_PREFIX_MAP";
    public static final int NAMESPACE_PREFIX_MAP_PROPERTY = 16;

    /**
     * Property.
     */
    public static final String DTD = "DTD";
    public static final int DTD_PROPERTY = 32;

    /**
     * Property.
     */
    public static final String DOCUMENT_TYPE = "DOCUMENT_TYPE";
    public static final int DOCUMENT_TYPE_PROPERTY = 64;

    /**
     * Property.
     */
    public static final String MARK_MANAGER = "MARK_MANAGER";
    public static final int MARK_MANAGER_PROPERTY = 128;

    /**
     * Property.
     */
    public static final String UNDO_MANAGER = "UNDO_MANAGER";
    public static final int UNDO_MANAGER_PROPERTY = 256;

    /**
     * Property.
     */
    public static final String STYLE_SHEET_INFO = "STYLE_SHEET_INFO";
    public static final int STYLE_SHEET_INFO_PROPERTY = 512;

    /**
     * Property.
     */
    public static final String ELEMENT_TEMPLATES = "ELEMENT_TEMPLATES";
    public static final int ELEMENT_TEMPLATES_PROPERTY = 1024;

    /**
     * Property.
     */
    public static final String COMMAND_HISTORY = "COMMAND_HISTORY";
    public static final int COMMAND_HISTORY_PROPERTY = 2048;

    /**
     * Property.
     */
    public static final String DOCUMENT_RESOURCES = "DOCUMENT_RESOURCES";
    public static final int DOCUMENT_RESOURCES_PROPERTY = 4096;

    /**
     * Property.
     */
    public static final String INCLUSION_LOG = "INCLUSION_LOG";
    public static final int INCLUSION_LOG_PROPERTY = 8192;

    /**
     * Property.
     */
    public static final String CHAR_ENTITIES = "CHAR_ENTITIES";
    public static final int CHAR_ENTITIES_PROPERTY = 16384;

    /**
     * Property.
     */
    public static final String XXE_PROCESSING_INSTRUCTIONS =
        "XXE_PROCESSING_INSTRUCTIONS";

    /**
     * Prefix of the targets of XXE's own processing instructions.
     */
    public static final String XXE_PI_TARGET_PREFIX = "xxe-";
    /**
     * Bit for XXE_PROCESSING_INSTRUCTIONS (32768 = 1<<15); the target prefix just above has no bit
     * of its own. Targets are matched with a case-sensitive startsWith, so "XXE-foo" does not
     * count.
     */
    public static final int XXE_PROCESSING_INSTRUCTIONS_PROPERTY = 32768;

    /**
     * Property.
     */
    public static final String PRESERVE_SPACE_ELEMENTS =
        "PRESERVE_SPACE_ELEMENTS";
    public static final int PRESERVE_SPACE_ELEMENTS_PROPERTY = 65536;

    /**
     * Property.
     */
    public static final String DOCUMENT_HOOKS = "DOCUMENT_HOOKS";
    public static final int DOCUMENT_HOOKS_PROPERTY = 131072;

    /**
     * Property.
     */
    public static final String INCLUSION_PROCESSORS = "INCLUSION_PROCESSORS";
    public static final int INCLUSION_PROCESSORS_PROPERTY = 262144;

    /**
     * Property.
     */
    public static final String SPELL_CHECK_OPTIONS = "SPELL_CHECK_OPTIONS";
    public static final int SPELL_CHECK_OPTIONS_PROPERTY = 524288;

    /**
     * Property.
     */
    public static final String CONFIGURATION_NAME = "CONFIGURATION_NAME";
    /**
     * Highest bit in use, 1<<20.
     */
    public static final int CONFIGURATION_NAME_PROPERTY = 1048576;
}
