package app.engine;

import com.ixledex.model.asset.AssetLibrary;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/** Manages a group of serializable assets of the same type.
 * This class is backed by an list based on {@link Array}.
 * The entries can be created from an {@link AssetLibrary} and
 * loaded back into an {@link AssetLibrary}.
 * Insertions and deletions can be done using the list
 * {@link XmlEntryList#getEntries()}. */
public abstract class XmlEntryList<T>
{
    /** Name of the library. */
    private String                name;
    
    private final Array<XmlEntry<T>> entries;
    
    
    public XmlEntryList(final String name)
    {
        super();
        this.name = name;
        this.entries = new Array<XmlEntry<T>>();
    }
    
    
    /**
     * Copies each library entry in the library's iteration order.
     */
    public XmlEntryList(final String name, final AssetLibrary<String, T> library)
    {
        super();
        this.name = name;
        this.entries = new Array<XmlEntry<T>>();
        for(Map.Entry<String, T> en: library)
        {
            final XmlEntry<T> entry = new XmlEntry<T>(en.getKey(), en.getValue());
            this.entries.add(entry);
        }
    }
    
    
    @Override
    public final String toString()
    {
        return this.name;
    }
    
    
    public final String getName()
    {
        return this.name;
    }
    
    
    public final void setName(final String name)
    {
        this.name = name;
    }
    
    
    public final void add(final XmlEntry<T> entry)
    {
        this.entries.add(entry);
    }
    
    
    /**
     * Returns the live list, so changes made through it change this object.
     */
    public final Array<XmlEntry<T>> getEntries()
    {
        return this.entries;
    }
    
    
    /**
     * Linear scan that returns the first entry with a matching name. It returns null when none
     * matches, which looks the same as a stored null value. Objects.equals lets a null name match
     * an entry whose name is null.
     */
    public final T find(final String name)
    {
        for(XmlEntry<T> entry: this.entries)
        {
            if(Objects.equals(entry.name, name))
            {
                return entry.value;
            }
        }
        
        return null;
    }
    
    
    public final void sort()
    {
        // The order is defined by XmlEntry's comparison.
        Collections.sort(this.entries);
    }
    
    
    public abstract void write(final OutputStream os, final String encoding) throws IOException;
    
    
    /**
     * Adds entries in list order. What happens to duplicate names depends on AssetLibrary.add.
     */
    public final void load(final AssetLibrary<String, T> library)
    {
        for(XmlEntry<T> entry: this.entries)
        {
            library.add(entry.name, entry.value);
        }
    }
}
