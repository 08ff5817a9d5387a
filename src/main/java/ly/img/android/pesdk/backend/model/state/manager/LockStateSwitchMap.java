/*
 * Lookup table indexed by LockState ordinal, sized to the enum's constant count, that turns each
 * constant into a small fixed case number.
 */
package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Maps each {@link ImglySettings.LockState} to its switch case index.
 */
public final class LockStateSwitchMap {
    public static final int[] $SwitchMap$ly$img$android$pesdk$backend$model$state$manager$ImglySettings$LockState = new int[ImglySettings.LockState.values().length];

    static {
        // UNLOCKED gives 1, UNINITIALIZED 2, LOCKED 3; any slot not set here keeps the array
        // default 0.
        $SwitchMap$ly$img$android$pesdk$backend$model$state$manager$ImglySettings$LockState[ImglySettings.LockState.UNLOCKED.ordinal()] = 1;
        $SwitchMap$ly$img$android$pesdk$backend$model$state$manager$ImglySettings$LockState[ImglySettings.LockState.UNINITIALIZED.ordinal()] = 2;
        $SwitchMap$ly$img$android$pesdk$backend$model$state$manager$ImglySettings$LockState[ImglySettings.LockState.LOCKED.ordinal()] = 3;
    }
}
