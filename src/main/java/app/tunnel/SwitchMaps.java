package app.tunnel;

/** Maps a SetupStep's ordinal to the branch of ActionClickListener kind 10 that does the step. */
final class SwitchMaps {
    static final int[] $SwitchMap$app$tunnel$SetupStep;

    static {
        SetupStep[] steps = SetupStep.values();
        $SwitchMap$app$tunnel$SetupStep = new int[steps.length];
        for (int i = 0; i < steps.length; i++) {
            $SwitchMap$app$tunnel$SetupStep[i] = i + 1;
        }
    }

    private SwitchMaps() {
    }
}
