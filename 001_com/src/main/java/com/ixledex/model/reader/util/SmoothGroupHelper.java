/*
 * Hands each caller smooth-group id its own bit in a 64-bit mask, so a face's groups can be
 * combined and tested with bitwise operations; id 0 always means no group.
 */
package com.ixledex.model.reader.util;

import java.util.HashMap;

public class SmoothGroupHelper
{
    public static final int NO_SMOOTH_GROUP = 0;
    public static final int DEFAULT_SMOOTH_GROUP = 1;
    private final HashMap<Integer, Long> groupBits;
    
    public SmoothGroupHelper() {
        this.groupBits = new HashMap<Integer, Long>();
    }
    
    /**
     * Repeated ids return their first bit. For ids 5, 9, 5 the results are 1, 2, 1.
     */
    protected final long add(final int groupId) {
        if (groupId == 0) {
            return 0L;
        }
        Long existing;
        if ((existing = this.groupBits.get(groupId)) != null) {
            return existing;
        }
        // Each new group gets the next free bit of a 64-bit mask
        final long bit = 1L << this.groupBits.size();
        this.groupBits.put(groupId, bit);
        return bit;
    }
    
    public void verifySmoothGroups() {
        // Java masks long shift counts to 6 bits, so a 65th group would reuse bit 0. This check
        // throws once more than 64 ids are registered.
        if (this.groupBits.size() > 64) {
            throw new RuntimeException(new StringBuilder("Too many smooth groups: ").append(this.groupBits.size()).toString());
        }
    }
    
    public final long addSmoothGroup(final int groupId) {
        return this.add(groupId);
    }
}
