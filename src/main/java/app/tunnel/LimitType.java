package app.tunnel;

/**
 * Declaration order fixes the ordinal() and compareTo() values of these limit kinds.
 */
public enum LimitType {
    LOCK,
    BEDTIME,
    QUOTA,
    APP_LIMIT,
    RULE;
}
