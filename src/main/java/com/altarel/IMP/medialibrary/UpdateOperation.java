package com.altarel.IMP.medialibrary;

/**
 * One change of a property that the library applies to every row a query matches: set a value,
 * clear it, or set or clear bits of an integer.
 */
public class UpdateOperation {

    public enum OperationType {
        SET, CLEAR, BIT_SET, BIT_CLEAR
    }

    private final OperationType operationType;
    private final MediaProperty property;
    private final Object value;

    public UpdateOperation(OperationType operationType, MediaProperty property, Object value) {
        this.operationType = operationType;
        this.property = property;
        this.value = value;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public MediaProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
