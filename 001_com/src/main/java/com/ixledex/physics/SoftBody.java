package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Java side of a native soft body, created by PhysicWorld.createSoftBody from the triangles of a
 * model. The soft body owns a model instance of that model: after each world update the
 * instance's vertices and normals are set from the soft body's nodes, in world space. Vertices
 * at the same position share one node, so the mesh stays closed along its seams.
 */
public class SoftBody extends CollisionObject
{
  private long ptr;
  /** Set once the native object is built, so the instance's repeated load events build it once. */
  private boolean built;
  private final ModelInstance modelInstance;
  private final Transform transform = new Transform();
  private float pressure;
  
  /** Geometries of the model instance driven by the nodes. */
  private GeometryData[] geometries;
  /** Node index of each vertex, per geometry. */
  private int[][] vertexNodes;
  private float[] nodePositions, nodeNormals;
  
  SoftBody( final PhysicWorld pPhysicWorld, final AsyncModel pModel, final Transform pTransform, final OnLoadListener<SoftBody> pListener)
  {
    super( pPhysicWorld);
    this.transform.set( pTransform);
    this.modelInstance = new ModelInstance( Integer.toString( hashCode()));
    this.modelInstance.instanciate( pModel);
    this.modelInstance.onLoad( ( instance) ->
    {
      if ( !built && instance != null && instance.isLoaded() && physicWorld.getDynamicsWorldId() != 0)
      {
        built = true;
        create( instance.getInternalModelIfLoaded());
        if ( pListener != null) pListener.onLoad( this);
      }
    });
  }
  
  private final void create( final Model pModel)
  {
    final ArrayList<GeometryData> geoms = new ArrayList<>();
    collect( pModel, geoms);
    final HashMap<Vec3, Integer> nodes = new HashMap<>();
    final ArrayList<Vec3> positions = new ArrayList<>();
    final ArrayList<int[]> triangles = new ArrayList<>();
    final Vec3 v = new Vec3();
    vertexNodes = new int[geoms.size()][];
    for ( int g = 0; g < geoms.size(); g++)
    {
      final GeometryData geom = geoms.get( g);
      final VertexData vertices = geom.getVertices();
      vertices.physic = true;
      final int[] map = vertexNodes[g] = new int[vertices.positions.length];
      for ( int i = 0; i < map.length; i++)
      {
        transform.multiply( vertices.positions.get( i, v), v);
        Integer node = nodes.get( v);
        if ( node == null)
        {
          node = positions.size();
          final Vec3 p = v.clone();
          nodes.put( p, node);
          positions.add( p);
        }
        map[i] = node;
      }
      final int[] indices = geom.getFaceData().faces.raw();
      final int[] tris = new int[indices.length];
      for ( int i = 0; i < indices.length; i++)
        tris[i] = map[indices[i]];
      triangles.add( tris);
    }
    geometries = geoms.toArray( new GeometryData[0]);
    
    final float[] nodeArray = new float[positions.size() * 3];
    for ( int i = 0; i < positions.size(); i++)
    {
      final Vec3 p = positions.get( i);
      nodeArray[i * 3] = p.x;
      nodeArray[i * 3 + 1] = p.y;
      nodeArray[i * 3 + 2] = p.z;
    }
    int numIndices = 0;
    for ( int[] tris : triangles) numIndices += tris.length;
    final int[] triangleArray = new int[numIndices];
    numIndices = 0;
    for ( int[] tris : triangles)
    {
      System.arraycopy( tris, 0, triangleArray, numIndices, tris.length);
      numIndices += tris.length;
    }
    
    nodePositions = new float[nodeArray.length];
    nodeNormals = new float[nodeArray.length];
    ptr = nCreate( physicWorld.getDynamicsWorldId(), nodeArray, triangleArray);
    nSetUserPointer( ptr, this);
    if ( pressure != 0) nSetPressure( ptr, pressure);
    updateModel();
    physicWorld.onCreated( this);
  }
  
  private static final void collect( final Model pModel, final ArrayList<GeometryData> pDest)
  {
    for ( Mesh mesh : pModel.getMeshes())
      collect( mesh, pDest);
    for ( Model child : pModel.getChilds())
      collect( child, pDest);
  }
  
  /**
   * The instance's geometries share their vertices with the model asset, so each one driven by
   * the nodes is replaced by a copy with its own vertices.
   */
  private static final void collect( final Mesh pMesh, final ArrayList<GeometryData> pDest)
  {
    final Array<GeometryData> geometries = new Array<>();
    for ( GeometryData geom : pMesh.getGeometries())
    {
      if ( geom.getVertices().positions != null)
      {
        geom = geom.with( geom.getVertices().clone());
        pDest.add( geom);
      }
      geometries.add( geom);
    }
    pMesh.setGeometries( geometries);
    for ( Mesh child : pMesh.getChilds())
      collect( child, pDest);
  }
  
  private static final native long nCreate( long pPtrWorld, float[] pNodes, int[] pTriangles);
  
  @Override
  public void destroy()
  {
    if ( ptr != 0)
    {
      physicWorld.release( this);
      nDelete( ptr);
      ptr = 0;
    }
  }
  
  private static final native void nDelete( long pPtr);
  
  @Override
  protected final long getCollisionObjectId()
  {
    return ptr;
  }
  
  public final ModelInstance getModelInstance()
  {
    return modelInstance;
  }
  
  /**
   * Sets the model instance's vertices and normals from the nodes.
   */
  final void updateModel()
  {
    if ( ptr == 0) return;
    nGetNodes( ptr, nodePositions, nodeNormals);
    for ( int g = 0; g < geometries.length; g++)
    {
      final VertexData vertices = geometries[g].getVertices();
      final int[] map = vertexNodes[g];
      final Vec3Array positions = vertices.positions;
      final Vec3Array normals = vertices.normals;
      for ( int i = 0; i < map.length; i++)
      {
        final int n = map[i] * 3;
        positions.set( i, nodePositions[n], nodePositions[n + 1], nodePositions[n + 2]);
        if ( normals != null) normals.set( i, nodeNormals[n], nodeNormals[n + 1], nodeNormals[n + 2]);
      }
      geometries[g].onVerticesChanged( true);
      // A new vertex stamp makes the renderer upload the moved vertices again.
      if ( geometries[g].rendererData != null) geometries[g].rendererData.updateVtx();
    }
  }
  
  private static final native void nGetNodes( long pPtr, float[] pPositions, float[] pNormals);
  
  /**
   * @param pFromFaces true to spread the mass by the area of the faces around each node
   */
  public final void setTotalMass( final float pMass, final boolean pFromFaces)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetTotalMass( ptr, pMass, pFromFaces);
  }
  
  private static final native void nSetTotalMass( long pPtr, float pMass, boolean pFromFaces);
  
  /**
   * Links each node to the nodes up to pDistance edges away.
   */
  public final void generateBendingConstraints( final int pDistance)
  {
    PhysicWorld.assertNotNull( ptr);
    nGenerateBendingConstraints( ptr, pDistance);
  }
  
  private static final native void nGenerateBendingConstraints( long pPtr, int pDistance);
  
  public final void setNumSolverPositionIterations( final int pIterations)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetNumSolverPositionIterations( ptr, pIterations);
  }
  
  private static final native void nSetNumSolverPositionIterations( long pPtr, int pIterations);
  
  public final void setDynamicFriction( final float pFriction)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetDynamicFriction( ptr, pFriction);
  }
  
  private static final native void nSetDynamicFriction( long pPtr, float pFriction);
  
  /**
   * Bullet's fCollision flags, e.g. 0x11 (rigid and soft collisions on the surface, the default)
   * or 0x22 (both through clusters, see generateClusters).
   */
  public final void setCollisionInteractionFlags( final int pFlags)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetCollisionInteractionFlags( ptr, pFlags);
  }
  
  private static final native void nSetCollisionInteractionFlags( long pPtr, int pFlags);
  
  /**
   * Splits the nodes into at most pCount convex clusters.
   */
  public final void generateClusters( final int pCount)
  {
    PhysicWorld.assertNotNull( ptr);
    nGenerateClusters( ptr, pCount);
  }
  
  private static final native void nGenerateClusters( long pPtr, int pCount);
  
  public final void randomizeConstraints()
  {
    PhysicWorld.assertNotNull( ptr);
    nRandomizeConstraints( ptr);
  }
  
  private static final native void nRandomizeConstraints( long pPtr);
  
  /**
   * Moves every node by the transform.
   */
  public final void transform( final Transform pTransform)
  {
    PhysicWorld.assertNotNull( ptr);
    PhysicWorld.assertNotNull( pTransform);
    nTransform( ptr, pTransform);
  }
  
  private static final native void nTransform( long pPtr, Transform pTransform);
  
  /**
   * Pressure coefficient of the closed volume. Kept until the soft body is created.
   */
  public final void setPressure( final float pPressure)
  {
    this.pressure = pPressure;
    if ( ptr != 0) nSetPressure( ptr, pPressure);
  }
  
  private static final native void nSetPressure( long pPtr, float pPressure);
  
  public final void setVelocity( final Vec3 pVelocity)
  {
    PhysicWorld.assertNotNull( ptr);
    nSetVelocity( ptr, pVelocity.x, pVelocity.y, pVelocity.z);
  }
  
  private static final native void nSetVelocity( long pPtr, float pX, float pY, float pZ);
}
