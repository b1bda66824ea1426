/*
 * Holds a field's name and type; ordering compares names only, so sorting lists fields by name,
 * and comparing with a non-FieldInfo throws ClassCastException.
 */
package com.ixledex.serialize.api;

final class FieldInfo implements Comparable
{
    final String    name;
    final Class<?>  type;
    
    
    public FieldInfo(final String name,
            final Class<?> type)
    {
        super();
        this.name = name;
        this.type = type;
    }
    
    @Override
    public final String toString()
    {
        return this.name;
    }
    
    
    @Override
    public final int compareTo(Object obj)
    {
        return this.name.compareTo(((FieldInfo)obj).name);
    }
}
