/*
 * Key compared by its wrapped value, so equal values give equal keys and hashes, as hash-based
 * maps need.
 */
package app.screen;

public class ScreenKey {

    private Object value;

    public ScreenKey(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact ScreenKey class, so a subclass instance is never equal.
        if (o == null || ScreenKey.class != o.getClass())
            return false;

        ScreenKey that = (ScreenKey) o;
        // A null value equals only a null value; otherwise value.equals decides, e.g.
        // ScreenKey("a") equals ScreenKey("a").
        return !(value != null ? !value.equals(that.value) : that.value != null);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null value hashes to 0.
        return value != null ? value.hashCode() : 0;
    }

}
