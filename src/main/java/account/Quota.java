/*
 * Value object for a storage quota: the quota amount, the used and soft-deleted amounts, and an
 * unlimited flag. The deprecated constructor infers the flag from the quota being Long.MAX_VALUE,
 * while the four-argument one takes it explicitly. equals, hashCode and toString cover all four
 * fields, so two quotas are equal only when every field matches.
 */
package account;

public class Quota {
    /**
     * Sentinel quota value that the deprecated constructor treats as unlimited.
     */
    private static final Long UNLIMITED = Long.MAX_VALUE;
    private long quota;
    private long softDeleted;
    private long used;
    private boolean unlimited;

    @Deprecated
    public Quota(long quota, long used, long softDeleted) {
        this.quota = quota;
        this.softDeleted = softDeleted;
        this.used = used;
        // The boxed constant is unboxed here, so this is a numeric test: a quota of Long.MAX_VALUE
        // sets unlimited, and any other value clears it.
        unlimited = quota == UNLIMITED;
    }

    public long getQuota() {
        return quota;
    }

    public long getSoftDeleted() {
        return softDeleted;
    }

    public long getUsed() {
        return used;
    }

    public boolean isUnlimited() {
        return unlimited;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || !Quota.class.equals(o.getClass())) {
            return false;
        }

        Quota quota1 = (Quota) o;

        if (quota != quota1.quota) {
            return false;
        }
        if (softDeleted != quota1.softDeleted) {
            return false;
        }
        if (unlimited != quota1.unlimited) {
            return false;
        }

        return used == quota1.used;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit field into 32 bits by XOR of its high and low halves, then combines
        // the fields with multiplier 31, using the same fields as equals.
        int result = (int) (quota ^ (quota >>> 32));
        result = 31 * result + (int) (softDeleted ^ (softDeleted >>> 32));
        result = 31 * result + (unlimited ? 1 : 0);
        result = 31 * result + (int) (used ^ (used >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Quota:" + quota + " Softdeleted:" + softDeleted + " Used: " + used + " isUnlimited: " + unlimited;
    }

    /**
     * Lets the caller set unlimited independently of the quota amount, unlike the deprecated
     * constructor.
     */
    public Quota(long quota, long used, long softDeleted, boolean unlimited) {
        this.quota = quota;
        this.used = used;
        this.softDeleted = softDeleted;
        this.unlimited = unlimited;
    }
}
