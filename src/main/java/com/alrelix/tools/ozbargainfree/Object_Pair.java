/*
 * Holds two values fixed at construction, readable through first() and second().
 */
package com.alrelix.tools.ozbargainfree;

/**
 * A Tuple class for a pair of two objects.
 */
public class Object_Pair<U, V>{

    private final U m_first;
    private final V m_second;

    public Object_Pair(U first, V second) {
        this.m_first = first;
        this.m_second = second;
    }

    public U first() {
        return m_first;
    }

    public V second() {
        return m_second;
    }

    @Override
    public String toString() {
        // Calls toString on both members, so a null member throws NullPointerException.
        return            "Object_Pair{" +
                "m_first=" + m_first.toString() +
                ", m_second=" + m_second.toString() +
                '}';
    }
}
