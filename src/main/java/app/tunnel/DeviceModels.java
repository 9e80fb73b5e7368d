package app.tunnel;

/**
 * Human-readable device models for Samsung model codes (SM-XXXXX).
 */
public abstract class DeviceModels {
    public static final Object modelNames;
    public static final c2.j modelPattern;

    static {
        P1.l_2.d0(new String[]{"phone", "tablet", "other"});
        // The array length must match the number of entries. An extra entry throws at class load,
        // and a missing one leaves a null slot.
        final O1.c_2[] array = new O1.c_2[21];
        array[0] = new O1.c_2("SM-S948", "Galaxy S26 Ultra");
        array[1] = new O1.c_2("SM-S938", "Galaxy S25 Ultra");
        array[2] = new O1.c_2("SM-S936", "Galaxy S25+");
        array[3] = new O1.c_2("SM-S931", "Galaxy S25");
        array[4] = new O1.c_2("SM-S937", "Galaxy S25 Edge");
        array[5] = new O1.c_2("SM-S928", "Galaxy S24 Ultra");
        array[6] = new O1.c_2("SM-S926", "Galaxy S24+");
        array[7] = new O1.c_2("SM-S921", "Galaxy S24");
        array[8] = new O1.c_2("SM-S918", "Galaxy S23 Ultra");
        array[9] = new O1.c_2("SM-S916", "Galaxy S23+");
        array[10] = new O1.c_2("SM-S911", "Galaxy S23");
        array[11] = new O1.c_2("SM-S908", "Galaxy S22 Ultra");
        array[12] = new O1.c_2("SM-S906", "Galaxy S22+");
        array[13] = new O1.c_2("SM-S901", "Galaxy S22");
        array[14] = new O1.c_2("SM-F956", "Galaxy Z Fold6");
        array[15] = new O1.c_2("SM-F741", "Galaxy Z Flip6");
        array[16] = new O1.c_2("SM-A556", "Galaxy A55");
        array[17] = new O1.c_2("SM-A356", "Galaxy A35");
        array[18] = new O1.c_2("SM-A256", "Galaxy A25");
        array[19] = new O1.c_2("SM-A156", "Galaxy A15 5G");
        array[20] = new O1.c_2("SM-A155", "Galaxy A15");
        modelNames = P1.x_2.O(array);
        // The pattern is anchored at the start and captures SM-, one capital letter and three
        // digits. For example, "SM-S928B" gives "SM-S928", the shape of every key above.
        modelPattern = new c2.j("^(SM-[A-Z]\\d{3})");
    }
}
