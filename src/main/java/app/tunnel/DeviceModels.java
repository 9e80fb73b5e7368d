/*
 * Holds a fixed table from model-code prefixes to display names. It also holds a regex that pulls
 * such a prefix from the start of a longer model string, so that the captured group can be looked
 * up in the table.
 */
package app.tunnel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;

/**
 * Human-readable device models for Samsung model codes (SM-XXXXX).
 */
public abstract class DeviceModels {
    /**
     * Built by mapOf as a read-only Map of String to String but typed Object, so readers must cast
     * it. Every key is "SM-", one uppercase letter and three digits.
     */
    public static final Object modelNames;
    public static final Regex modelPattern;

    static {
        final Pair[] array = new Pair[21];
        array[0] = new Pair("SM-S948", "Galaxy S26 Ultra");
        array[1] = new Pair("SM-S938", "Galaxy S25 Ultra");
        array[2] = new Pair("SM-S936", "Galaxy S25+");
        array[3] = new Pair("SM-S931", "Galaxy S25");
        array[4] = new Pair("SM-S937", "Galaxy S25 Edge");
        array[5] = new Pair("SM-S928", "Galaxy S24 Ultra");
        array[6] = new Pair("SM-S926", "Galaxy S24+");
        array[7] = new Pair("SM-S921", "Galaxy S24");
        array[8] = new Pair("SM-S918", "Galaxy S23 Ultra");
        array[9] = new Pair("SM-S916", "Galaxy S23+");
        array[10] = new Pair("SM-S911", "Galaxy S23");
        array[11] = new Pair("SM-S908", "Galaxy S22 Ultra");
        array[12] = new Pair("SM-S906", "Galaxy S22+");
        array[13] = new Pair("SM-S901", "Galaxy S22");
        array[14] = new Pair("SM-F956", "Galaxy Z Fold6");
        array[15] = new Pair("SM-F741", "Galaxy Z Flip6");
        array[16] = new Pair("SM-A556", "Galaxy A55");
        array[17] = new Pair("SM-A356", "Galaxy A35");
        array[18] = new Pair("SM-A256", "Galaxy A25");
        array[19] = new Pair("SM-A156", "Galaxy A15 5G");
        array[20] = new Pair("SM-A155", "Galaxy A15");
        // When keys repeat, mapOf keeps the value of the last pair; all 21 keys here are distinct,
        // so no entry hides another.
        modelNames = MapsKt.mapOf(array);
        // Anchored at the start, group 1 takes exactly seven characters, so an input of "SM-S928"
        // followed by any suffix yields "SM-S928".
        modelPattern = new Regex("^(SM-[A-Z]\\d{3})");
    }
}
