// Stand-in for the IMG.LY SDK's NumberUtils (outside code): readable BigDecimal comparisons.
package ly.img.android.pesdk.utils;

import java.math.BigDecimal;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static Comparison compare(BigDecimal value) {
        return new Comparison(value);
    }

    public static final class Comparison {
        private final BigDecimal value;

        Comparison(BigDecimal value) {
            this.value = value;
        }

        public boolean isLessThan(BigDecimal other) {
            return value.compareTo(other) < 0;
        }

        public boolean isGreaterThan(BigDecimal other) {
            return value.compareTo(other) > 0;
        }
    }
}
