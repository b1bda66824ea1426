package com.ixledex.material;

import java.util.EnumMap;
import java.util.Iterator;

/**
 * The maps of a surface, at most one per type, iterated in type order.
 */
public final class MapList implements Iterable<Map>
{
    private final EnumMap<Map.MapType, Map> maps = new EnumMap<>(Map.MapType.class);

    public MapList()
    {
    }

    /** Adds the map, replacing the map of the same type. */
    public final synchronized void put(Map map)
    {
        maps.put(map.type, map);
    }

    public final synchronized Map get(Map.MapType type)
    {
        return maps.get(type);
    }

    /** Whether a map of this type is there and has a texture. */
    public final synchronized boolean hasActiveMap(Map.MapType type)
    {
        Map map = maps.get(type);
        return map != null && map.getTexture() != null;
    }

    public final synchronized Map remove(Map.MapType type)
    {
        return maps.remove(type);
    }

    public final synchronized void clear()
    {
        maps.clear();
    }

    public final synchronized boolean isEmpty()
    {
        return maps.isEmpty();
    }

    public final synchronized int size()
    {
        return maps.size();
    }

    /** Replaces the maps of this list by copies of the maps of other. */
    public final void set(MapList other)
    {
        if (other == this)
            return;
        Map[] copies;
        synchronized (other)
        {
            copies = other.maps.values().toArray(new Map[0]);
        }
        synchronized (this)
        {
            maps.clear();
            for (Map m : copies)
                maps.put(m.type, m.clone());
        }
    }

    /** Releases the textures of all maps. */
    public final synchronized void unreferenceAssets()
    {
        for (Map map : maps.values())
            map.unreferenceAssets();
    }

    @Override
    public final synchronized Iterator<Map> iterator()
    {
        return maps.values().iterator();
    }
}
