package com.quadelix.chat;

/**
 * Resource identifiers for ChaOS Chat.
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class xml {
        public static final int data_extraction_rules = 0x7f030000;
    }
}
