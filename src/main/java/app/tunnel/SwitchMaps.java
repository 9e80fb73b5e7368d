package app.tunnel;

/** Maps a SetupStep's ordinal to the branch of ActionClickListener kind 10 that does the step. */
final class SwitchMaps {
    static final int[] $SwitchMap$s2$g0_2;

    static {
        SetupStep[] steps = SetupStep.values();
        $SwitchMap$s2$g0_2 = new int[steps.length];
        for (int i = 0; i < steps.length; i++) {
            $SwitchMap$s2$g0_2[i] = i + 1;
        }
    }

    private SwitchMaps() {
    }
}
