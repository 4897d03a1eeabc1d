package com.obdelio.xmledit.version;

/**
 * Build information of ObdeLio XML Editor: edition and build date.
 */
public final class Build extends BuildBase {
    public static final String EDITION = "Professional";

    /**
     * True only when EDITION is "Personal", so false for the value above.
     */
    public static final boolean IS_RESTRICTED_EDITION =
        "Personal".equals(EDITION);

    public static final long DATE = 1200647550810L;
}
