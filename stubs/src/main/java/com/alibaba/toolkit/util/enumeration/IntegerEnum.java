/*
 * Stand-in for the maker's toolkit class IntegerEnum, written from its callers (QueryOption,
 * BaseQuery).
 */
package com.alibaba.toolkit.util.enumeration;

/**
 * A named constant with an int value given by declaration order: 0, 1, 2, ... within its class,
 * or 1, 2, 4, ... when the class implements {@link Flags}.
 */
public abstract class IntegerEnum extends Enum {
    private static final long serialVersionUID = 8923915012469823612L;

    private final int value;

    protected IntegerEnum(String name) {
        super(name);

        // This constant is already registered, so the count includes it.
        int index = getEnumCount(getClass()) - 1;

        if (this instanceof Flags) {
            if (index >= Integer.SIZE) {
                throw new IllegalArgumentException("Too many flags in " + getClass().getName());
            }

            this.value = 1 << index;
        } else {
            this.value = index;
        }
    }

    public int intValue() {
        return value;
    }
}
