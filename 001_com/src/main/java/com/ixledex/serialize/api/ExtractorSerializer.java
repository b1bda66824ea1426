/*
 * Adapts an IExtractor to the ISerializer interface and lets single fields be switched off. The
 * index-based accessors read a cached array holding the extractor's fields minus inactive ones,
 * sorted by name. The name-based accessors ask the extractor for its own index instead, so an
 * inactive field can still be read or written by name. Instances are made with the type's
 * no-argument constructor and carry no attributes.
 */
package com.ixledex.serialize.api;

import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Map;

public final class ExtractorSerializer<T> implements ISerializer<T>
{
    private final Class<T>          type;
    private final IExtractor<T>     extractor;
    /**
     * Rebuilt on every change to the set of active fields; its indexes differ from the extractor's
     * indexes.
     */
    private FieldInfo[]             fields;
    private final Array<String>      inactiveFields;
    
    
    public ExtractorSerializer(final IExtractor<T> extractor)
    {
        super();
        this.extractor = extractor;
        this.type = extractor.getType();
        this.inactiveFields = new Array<String>();
        this.rebuildFields();
    }
    
    
    private final void rebuildFields()
    {
        // For extractor fields z, a and m with m inactive, the array becomes a, z, so
        // getFieldName(0) is a and getFieldName(1) is z.
        final int n = this.extractor.getNumFields();
        final Array<FieldInfo> array = new Array<FieldInfo>(n);
        for(int i = 0; i < n; ++i)
        {
            final String name = this.extractor.getFieldName(i);
            if(!this.inactiveFields.contains(name))
            {
                final Class<?> iType = this.extractor.getFieldType(i);
                array.add(new FieldInfo(name, iType));
            }
        }
        final FieldInfo[] aFields = new FieldInfo[array.size()];
        array.toArray(aFields);
        Arrays.sort(aFields);
        this.fields = aFields;
    }
    
    
    @Override
    public final Class<T> getSerializeClass()
    {
        return this.type;
    }
    
    
    @Override
    public final String getSerializeType()
    {
        return this.getSerializeClass().getName();
    }
    
    
    @Override
    public final T alloc(final Map<String, String> attrib,
            final Serializer.IFieldAccess access,
            final String typeAttr) throws Exception
    {
        // getAttributes writes none, so any non-empty attribute map is rejected; access and
        // typeAttr are not used.
        if((attrib != null) && (!attrib.isEmpty()))
        {
            throw new IllegalArgumentException();
        }
        // Class.newInstance needs an accessible no-argument constructor and rethrows whatever that
        // constructor throws.
        return this.type.newInstance();
    }
    
    
    @Override
    public final Map<String, String> getAttributes(final T a)
    {
        return null;
    }
    
    
    @Override
    public final int getNumFields()
    {
        return this.fields.length;
    }
    
    
    @Override
    public final Class<?> getFieldType(final int i)
    {
        return this.fields[i].type;
    }
    
    
    @Override
    public final String getFieldName(final int i)
    {
        return this.fields[i].name;
    }
    
    
    @Override
    public final Object getField(final T a,
            final String fieldName)
    {
        // A null name gives null, while an unknown name throws IllegalArgumentException.
        if(fieldName == null)
        {
            return null;
        }
        
        final int iField = this.extractor.getFieldIndex(fieldName);
        if(iField < 0)
        {
            throw new IllegalArgumentException();
        }
        final Object v = this.extractor.getFieldValue(a, iField);
        return v;
    }
    
    
    @Override
    public final boolean isDefaultValue(final String fieldName,
            final Object v)
    {
        final int iField = this.extractor.getFieldIndex(fieldName);
        if(iField < 0)
        {
            throw new IllegalArgumentException();
        }
        final boolean isDefault = this.extractor.isDefaultFieldValue(iField, v);
        return isDefault;
    }
    
    
    @Override
    public final boolean setField(final T a,
            final String fieldName,
            final Object v) throws Exception
    {
        final int iField = this.extractor.getFieldIndex(fieldName);
        if(iField < 0)
        {
            // Unlike getField, setField reports an unknown name by returning false.
            return false;
        }
        final boolean x = this.extractor.setFieldValue(a, iField, v);
        return x;
    }
    
    
    @Override
    public final void setFieldActive(final String fieldName,
            final boolean active)
    {
        // Deactivating a field twice still lists the name once, and activating removes it; the
        // field array is rebuilt either way.
        if(!active)
        {
            if(!this.inactiveFields.contains(fieldName))
            {
                this.inactiveFields.add(fieldName);
            }
        }
        else
        {
            this.inactiveFields.remove(fieldName);
        }
        this.rebuildFields();
    }
    
    
    @Override
    public final boolean isFieldActive(final String fieldName)
    {
        // Any name not deactivated counts as active, even one the extractor does not have.
        if(!this.inactiveFields.contains(fieldName))
        {
            return true;
        }
        return false;
    }
}
