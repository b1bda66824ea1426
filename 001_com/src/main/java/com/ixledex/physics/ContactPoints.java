package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * Contact points of one touching pair (a contact manifold). Reused from one pair to the next
 * while PhysicWorld.contactPoints runs, so it must not be kept.
 */
public final class ContactPoints
{
  /** Floats per contact: point x, y, z then impulse x, y, z. */
  static final int STRIDE = 6;
  /** Bullet keeps at most 4 points per manifold. */
  static final int MAX_CONTACTS = 4;
  
  final float[] data = new float[STRIDE * MAX_CONTACTS];
  int numContacts;
  
  public final int getNumContacts()
  {
    return numContacts;
  }
  
  /**
   * World position of the contact on the second object.
   */
  public final Vec3 getContactPoint( final int pIndex, final Vec3 pDest)
  {
    final int i = index( pIndex);
    return pDest.set( data[i], data[i + 1], data[i + 2]);
  }
  
  /**
   * Impulse applied at the contact by the last step: the contact normal times the impulse
   * magnitude.
   */
  public final Vec3 getContactImpulse( final int pIndex, final Vec3 pDest)
  {
    final int i = index( pIndex) + 3;
    return pDest.set( data[i], data[i + 1], data[i + 2]);
  }
  
  private final int index( final int pIndex)
  {
    if ( pIndex < 0 || pIndex >= numContacts) throw new IndexOutOfBoundsException( pIndex);
    return pIndex * STRIDE;
  }
}
