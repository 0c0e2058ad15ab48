/*
 * Stand-in for the maker's toolkit class Enum, written from its callers (QueryTag, and
 * QueryOption through IntegerEnum).
 */
package com.alibaba.toolkit.util.enumeration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named constant. Each subclass declares its constants as static final fields; every constant
 * registers under its class, in declaration order, and can be looked up by name.
 */
public abstract class Enum implements Serializable {
    private static final long serialVersionUID = -3574920174512917040L;

    /** Class -> (name -> constant), each inner map in declaration order. */
    private static final Map ENUMS_BY_CLASS = new HashMap();

    private final String name;

    /**
     * Creates and registers a constant of the running subclass.
     *
     * @param name the constant's name, unique within its class
     * @throws IllegalArgumentException if the name is empty or already used in this class
     */
    protected Enum(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("The name of an enum must not be empty");
        }

        this.name = name;

        synchronized (ENUMS_BY_CLASS) {
            Map enums = getEnums(getClass());

            if (enums.containsKey(name)) {
                throw new IllegalArgumentException("Duplicated enum name \"" + name + "\" in "
                        + getClass().getName());
            }

            enums.put(name, this);
        }
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns the constant of the class with the given name.
     *
     * @param enumClass a subclass of Enum
     * @param name the name of the constant
     * @return the constant, or <code>null</code> if the class has none of that name
     */
    public static Enum getEnumByName(Class enumClass, String name) {
        initialize(enumClass);

        synchronized (ENUMS_BY_CLASS) {
            return (Enum) getEnums(enumClass).get(name);
        }
    }

    /**
     * Returns how many constants of the class have been created so far.
     */
    static int getEnumCount(Class enumClass) {
        synchronized (ENUMS_BY_CLASS) {
            return getEnums(enumClass).size();
        }
    }

    private static Map getEnums(Class enumClass) {
        Map enums = (Map) ENUMS_BY_CLASS.get(enumClass);

        if (enums == null) {
            enums = new LinkedHashMap();
            ENUMS_BY_CLASS.put(enumClass, enums);
        }

        return enums;
    }

    /**
     * A class literal does not run static initializers; force them so the constants exist.
     */
    private static void initialize(Class enumClass) {
        try {
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot initialize " + enumClass.getName());
        }
    }
}
