package com.altarel.IMP.medialibrary;

/**
 * One condition of a library query: the entity's value of a property compared with a value.
 * Operator 0 is equality (a null value matches a missing property), 2 inequality (a null value
 * matches a present property) and 5 membership (the value is a collection holding the property's
 * value).
 */
public class EntityKey {

    public static final int EQUALS = 0;
    public static final int NOT_EQUALS = 2;
    public static final int IN = 5;

    private final Object value;
    private final MediaProperty property;
    private final int operator;

    public EntityKey(Object value, MediaProperty property, int operator) {
        this.value = value;
        this.property = property;
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public MediaProperty getProperty() {
        return property;
    }

    public int getOperator() {
        return operator;
    }

    public boolean matches(MediaEntity entity) {
        Object actual = entity.getValueForProperty(property);
        switch (operator) {
            case EQUALS:
                return equal(actual);
            case NOT_EQUALS:
                return !equal(actual);
            case IN:
                return actual != null && ((java.util.Collection<?>) value).contains(actual.toString());
            default:
                throw new UnsupportedOperationException("operator " + operator);
        }
    }

    private boolean equal(Object actual) {
        return value == null ? actual == null : actual != null && value.toString().equals(actual.toString());
    }
}
