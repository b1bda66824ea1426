// JNI side of com.ixledex.physics over Bullet (libixledex-physics).
// Every Java object holds the pointer of its Bullet object as a long; the world pointer is a
// World struct that owns the world and its parts.

#include <jni.h>
#include <vector>

#include <btBulletDynamicsCommon.h>
#include <BulletCollision/CollisionDispatch/btGhostObject.h>
#include <BulletSoftBody/btSoftRigidDynamicsWorld.h>
#include <BulletSoftBody/btSoftBodyRigidBodyCollisionConfiguration.h>
#include <BulletSoftBody/btSoftBodyHelpers.h>

#define JNI(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ixledex_physics_##cls##_##name
#define JNIC(ret, cls, name) JNIEXPORT ret JNICALL Java_com_ixledex_physics_constraints_##cls##_##name

namespace
{
	struct World
	{
		btSoftBodyRigidBodyCollisionConfiguration config;
		btCollisionDispatcher dispatcher;
		btDbvtBroadphase broadphase;
		btGhostPairCallback ghostPairCallback;
		btSequentialImpulseConstraintSolver solver;
		btSoftRigidDynamicsWorld world;

		World() : dispatcher(&config), world(&dispatcher, &broadphase, &solver, &config)
		{
			broadphase.getOverlappingPairCache()->setInternalGhostPairCallback(&ghostPairCallback);
		}
	};

	// ---------------------------------------------------------------------
	// Java classes and members, looked up once in JNI_OnLoad
	// ---------------------------------------------------------------------

	jfieldID vec3X, vec3Y, vec3Z;
	jfieldID quatX, quatY, quatZ, quatW;
	jfieldID transformPosition, transformRotation, transformScale, transformScaleRotate, transformInverseAxis;
	jfieldID resultHitObject, resultHitFraction, resultHitPoint, resultHitNormal;
	jmethodID addResult;

	inline World* world(jlong ptr) { return reinterpret_cast<World*>(ptr); }
	inline btCollisionObject* object(jlong ptr) { return reinterpret_cast<btCollisionObject*>(ptr); }
	inline btRigidBody* rigidBody(jlong ptr) { return reinterpret_cast<btRigidBody*>(ptr); }
	inline btSoftBody* softBody(jlong ptr) { return reinterpret_cast<btSoftBody*>(ptr); }
	template <class T> inline T* as(jlong ptr) { return reinterpret_cast<T*>(ptr); }
	template <class T> inline jlong ptr(T* p) { return reinterpret_cast<jlong>(p); }

	void setQuat(JNIEnv* env, jobject quat, float x, float y, float z, float w)
	{
		env->SetFloatField(quat, quatX, x);
		env->SetFloatField(quat, quatY, y);
		env->SetFloatField(quat, quatZ, z);
		env->SetFloatField(quat, quatW, w);
	}

	void setVec3(JNIEnv* env, jobject vec, const btVector3& v)
	{
		env->SetFloatField(vec, vec3X, (jfloat) v.x());
		env->SetFloatField(vec, vec3Y, (jfloat) v.y());
		env->SetFloatField(vec, vec3Z, (jfloat) v.z());
	}

	btVector3 getVec3(JNIEnv* env, jobject vec)
	{
		return btVector3(env->GetFloatField(vec, vec3X), env->GetFloatField(vec, vec3Y), env->GetFloatField(vec, vec3Z));
	}

	// Position and rotation of a com.ixledex.math.Transform (its fields position and rotation);
	// its scale is not used.
	btTransform getTransform(JNIEnv* env, jobject transform)
	{
		jobject pos = env->GetObjectField(transform, transformPosition);
		jobject rot = env->GetObjectField(transform, transformRotation);
		btTransform t(btQuaternion(env->GetFloatField(rot, quatX), env->GetFloatField(rot, quatY),
				env->GetFloatField(rot, quatZ), env->GetFloatField(rot, quatW)), getVec3(env, pos));
		env->DeleteLocalRef(pos);
		env->DeleteLocalRef(rot);
		return t;
	}

	// Sets the whole Transform: position and rotation from t, unit scale, no inverse axis.
	void setTransform(JNIEnv* env, jobject transform, const btTransform& t)
	{
		jobject pos = env->GetObjectField(transform, transformPosition);
		jobject rot = env->GetObjectField(transform, transformRotation);
		jobject scale = env->GetObjectField(transform, transformScale);
		jobject scaleRotate = env->GetObjectField(transform, transformScaleRotate);
		setVec3(env, pos, t.getOrigin());
		setVec3(env, scale, btVector3(1, 1, 1));
		const btQuaternion q = t.getRotation();
		setQuat(env, rot, q.x(), q.y(), q.z(), q.w());
		setQuat(env, scaleRotate, 0, 0, 0, 1);
		env->SetBooleanField(transform, transformInverseAxis, JNI_FALSE);
		env->DeleteLocalRef(pos);
		env->DeleteLocalRef(rot);
		env->DeleteLocalRef(scale);
		env->DeleteLocalRef(scaleRotate);
	}

	// Frame B of a constraint: the given one, or where frame A stands in the world, relative to B.
	btTransform frameB(JNIEnv* env, btRigidBody& a, btRigidBody& b, const btTransform& frameA, jobject jFrameB)
	{
		if (jFrameB != NULL) return getTransform(env, jFrameB);
		return b.getCenterOfMassTransform().inverse() * a.getCenterOfMassTransform() * frameA;
	}

	inline btRigidBody& bodyOrFixed(jlong ptr)
	{
		return ptr != 0 ? *rigidBody(ptr) : btTypedConstraint::getFixedBody();
	}

	void releaseUserPointer(JNIEnv* env, btCollisionObject* o)
	{
		jweak ref = (jweak) o->getUserPointer();
		if (ref != NULL) env->DeleteWeakGlobalRef(ref);
		o->setUserPointer(NULL);
	}

	void throwIllegalArgument(JNIEnv* env, const char* message)
	{
		jclass c = env->FindClass("java/lang/IllegalArgumentException");
		if (c != NULL) env->ThrowNew(c, message);
	}

	// Reports each hit of a sweep test to an ITestResultCallback through one reused TestResult.
	struct SweepCallback : public btCollisionWorld::ConvexResultCallback
	{
		JNIEnv* env;
		jobject callback;
		jobject result;
		jobject hitPoint;
		jobject hitNormal;

		virtual btScalar addSingleResult(btCollisionWorld::LocalConvexResult& r, bool normalInWorldSpace)
		{
			if (env->ExceptionCheck()) return m_closestHitFraction;
			const btVector3 normal = normalInWorldSpace ? r.m_hitNormalLocal
					: r.m_hitCollisionObject->getWorldTransform().getBasis() * r.m_hitNormalLocal;
			env->SetLongField(result, resultHitObject, ptr(const_cast<btCollisionObject*>(r.m_hitCollisionObject)));
			env->SetFloatField(result, resultHitFraction, (jfloat) r.m_hitFraction);
			setVec3(env, hitPoint, r.m_hitPointLocal);
			setVec3(env, hitNormal, normal);
			const jfloat fraction = env->CallFloatMethod(callback, addResult, result);
			if (env->ExceptionCheck()) return m_closestHitFraction;
			m_closestHitFraction = fraction;
			return fraction;
		}
	};
}

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*)
{
	JNIEnv* env;
	if (vm->GetEnv((void**) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;

	jclass vec3 = env->FindClass("com/ixledex/math/Vec3");
	jclass quat = env->FindClass("com/ixledex/math/Quat");
	jclass transform = env->FindClass("com/ixledex/math/Transform");
	jclass result = env->FindClass("com/ixledex/physics/TestResult");
	jclass callback = env->FindClass("com/ixledex/physics/ITestResultCallback");
	if (vec3 == NULL || quat == NULL || transform == NULL || result == NULL || callback == NULL) return JNI_ERR;

	vec3X = env->GetFieldID(vec3, "x", "F");
	vec3Y = env->GetFieldID(vec3, "y", "F");
	vec3Z = env->GetFieldID(vec3, "z", "F");
	quatX = env->GetFieldID(quat, "x", "F");
	quatY = env->GetFieldID(quat, "y", "F");
	quatZ = env->GetFieldID(quat, "z", "F");
	quatW = env->GetFieldID(quat, "w", "F");
	transformPosition = env->GetFieldID(transform, "position", "Lcom/ixledex/math/Vec3;");
	transformRotation = env->GetFieldID(transform, "rotation", "Lcom/ixledex/math/Quat;");
	transformScale = env->GetFieldID(transform, "scale", "Lcom/ixledex/math/Vec3;");
	transformScaleRotate = env->GetFieldID(transform, "scaleRotate", "Lcom/ixledex/math/Quat;");
	transformInverseAxis = env->GetFieldID(transform, "inverseAxis", "Z");
	resultHitObject = env->GetFieldID(result, "hitObject", "J");
	resultHitFraction = env->GetFieldID(result, "hitFraction", "F");
	resultHitPoint = env->GetFieldID(result, "hitPoint", "Lcom/ixledex/math/Vec3;");
	resultHitNormal = env->GetFieldID(result, "hitNormal", "Lcom/ixledex/math/Vec3;");
	addResult = env->GetMethodID(callback, "addResult", "(Lcom/ixledex/physics/TestResult;)F");
	if (env->ExceptionCheck()) return JNI_ERR;
	return JNI_VERSION_1_6;
}

// -------------------------------------------------------------------------
// PhysicWorld
// -------------------------------------------------------------------------

JNI(jlong, PhysicWorld, nCreate)(JNIEnv*, jclass, jfloat gx, jfloat gy, jfloat gz)
{
	World* w = new World();
	const btVector3 gravity(gx, gy, gz);
	w->world.setGravity(gravity);
	btSoftBodyWorldInfo& info = w->world.getWorldInfo();
	info.m_gravity = gravity;
	info.air_density = 1.2f;
	info.water_density = 0;
	info.water_offset = 0;
	info.water_normal = btVector3(0, 0, 0);
	info.m_sparsesdf.Initialize();
	return ptr(w);
}

JNI(void, PhysicWorld, nDestroy)(JNIEnv*, jclass, jlong p)
{
	delete world(p);
}

JNI(void, PhysicWorld, nStepSimulation)(JNIEnv*, jclass, jlong p, jfloat timeStep)
{
	World* w = world(p);
	w->world.stepSimulation(timeStep, 0, timeStep);
	w->world.getWorldInfo().m_sparsesdf.GarbageCollect();
}

JNI(void, PhysicWorld, nAddCollisionObject)(JNIEnv*, jclass, jlong p, jlong o)
{
	btSoftRigidDynamicsWorld& w = world(p)->world;
	btCollisionObject* co = object(o);
	if (btRigidBody* rb = btRigidBody::upcast(co)) w.addRigidBody(rb);
	else if (btSoftBody* sb = btSoftBody::upcast(co)) w.addSoftBody(sb);
	else if (btGhostObject::upcast(co) != NULL)
		w.addCollisionObject(co, btBroadphaseProxy::SensorTrigger, btBroadphaseProxy::AllFilter & ~btBroadphaseProxy::SensorTrigger);
	else w.addCollisionObject(co);
}

JNI(void, PhysicWorld, nRemoveCollisionObject)(JNIEnv*, jclass, jlong p, jlong o)
{
	btSoftRigidDynamicsWorld& w = world(p)->world;
	btCollisionObject* co = object(o);
	if (btRigidBody* rb = btRigidBody::upcast(co)) w.removeRigidBody(rb);
	else if (btSoftBody* sb = btSoftBody::upcast(co)) w.removeSoftBody(sb);
	else w.removeCollisionObject(co);
}

JNI(void, PhysicWorld, nAddConstraint)(JNIEnv*, jclass, jlong p, jlong c, jboolean disableLinkedCollision)
{
	world(p)->world.addConstraint(as<btTypedConstraint>(c), disableLinkedCollision);
}

JNI(void, PhysicWorld, nRemoveConstraint)(JNIEnv*, jclass, jlong p, jlong c)
{
	world(p)->world.removeConstraint(as<btTypedConstraint>(c));
}

JNI(jint, PhysicWorld, nGetNumManifolds)(JNIEnv*, jclass, jlong p)
{
	return world(p)->dispatcher.getNumManifolds();
}

JNI(jint, PhysicWorld, nGetContacts)(JNIEnv* env, jclass, jlong p, jint index, jfloatArray data)
{
	const btPersistentManifold* m = world(p)->dispatcher.getManifoldByIndexInternal(index);
	const int num = m->getNumContacts();
	jfloat values[6 * MANIFOLD_CACHE_SIZE];
	for (int i = 0; i < num; i++)
	{
		const btManifoldPoint& pt = m->getContactPoint(i);
		const btVector3& pos = pt.getPositionWorldOnB();
		const btVector3 impulse = pt.m_normalWorldOnB * pt.getAppliedImpulse();
		jfloat* v = values + i * 6;
		v[0] = pos.x(); v[1] = pos.y(); v[2] = pos.z();
		v[3] = impulse.x(); v[4] = impulse.y(); v[5] = impulse.z();
	}
	if (num > 0) env->SetFloatArrayRegion(data, 0, num * 6, values);
	return num;
}

JNI(void, PhysicWorld, nConvexSweepTest)(JNIEnv* env, jclass, jlong p, jlong shape, jobject from, jobject to, jobject callback, jobject result)
{
	btCollisionShape* s = as<btCollisionShape>(shape);
	if (!s->isConvex())
	{
		throwIllegalArgument(env, "sweep test needs a convex shape");
		return;
	}
	SweepCallback cb;
	cb.env = env;
	cb.callback = callback;
	cb.result = result;
	cb.hitPoint = env->GetObjectField(result, resultHitPoint);
	cb.hitNormal = env->GetObjectField(result, resultHitNormal);
	const btTransform tFrom = getTransform(env, from);
	const btTransform tTo = getTransform(env, to);
	world(p)->world.convexSweepTest(static_cast<btConvexShape*>(s), tFrom, tTo, cb);
}

// -------------------------------------------------------------------------
// CollisionShape
// -------------------------------------------------------------------------

JNI(jlong, CollisionShape, nCreateBox)(JNIEnv*, jclass, jfloat hx, jfloat hy, jfloat hz)
{
	return ptr(new btBoxShape(btVector3(hx, hy, hz)));
}

JNI(jlong, CollisionShape, nCreateSphere)(JNIEnv*, jclass, jfloat radius)
{
	return ptr(new btSphereShape(radius));
}

JNI(jlong, CollisionShape, nCreateCapsule)(JNIEnv*, jclass, jfloat radius, jfloat height)
{
	return ptr(new btCapsuleShape(radius, height));
}

JNI(void, CollisionShape, nDelete)(JNIEnv*, jclass, jlong p)
{
	delete as<btCollisionShape>(p);
}

// -------------------------------------------------------------------------
// CollisionObject
// -------------------------------------------------------------------------

JNI(void, CollisionObject, nSetUserPointer)(JNIEnv* env, jclass, jlong p, jobject o)
{
	btCollisionObject* co = object(p);
	releaseUserPointer(env, co);
	if (o != NULL) co->setUserPointer(env->NewWeakGlobalRef(o));
}

JNI(jobject, CollisionObject, nGetUserPointer)(JNIEnv* env, jclass, jlong p)
{
	jweak ref = (jweak) object(p)->getUserPointer();
	return ref != NULL ? env->NewLocalRef(ref) : NULL;
}

JNI(void, CollisionObject, nSetCollisionShape)(JNIEnv*, jclass, jlong p, jlong shape, jlong w)
{
	btCollisionObject* co = object(p);
	co->setCollisionShape(as<btCollisionShape>(shape));
	btBroadphaseProxy* proxy = co->getBroadphaseHandle();
	if (w != 0 && proxy != NULL)
	{
		World* wd = world(w);
		wd->broadphase.getOverlappingPairCache()->cleanProxyFromPairs(proxy, &wd->dispatcher);
	}
}

JNI(void, CollisionObject, nGetTransform)(JNIEnv* env, jclass, jlong p, jobject dest)
{
	setTransform(env, dest, object(p)->getWorldTransform());
}

JNI(void, CollisionObject, nSetTransform)(JNIEnv* env, jclass, jlong p, jobject src)
{
	const btTransform t = getTransform(env, src);
	btCollisionObject* co = object(p);
	btRigidBody* rb = btRigidBody::upcast(co);
	if (rb == NULL)
	{
		co->setWorldTransform(t);
		return;
	}
	// A kinematic body keeps its previous interpolation transform, from which the world
	// computes its velocity.
	if (rb->isKinematicObject()) rb->setWorldTransform(t);
	else rb->setCenterOfMassTransform(t);
	if (rb->getMotionState() != NULL) rb->getMotionState()->setWorldTransform(t);
}

JNI(jboolean, CollisionObject, nIsActive)(JNIEnv*, jclass, jlong p)
{
	return object(p)->isActive();
}

JNI(void, CollisionObject, nActivate)(JNIEnv*, jclass, jlong p)
{
	object(p)->activate();
}

JNI(jint, CollisionObject, nGetActivationState)(JNIEnv*, jclass, jlong p)
{
	return object(p)->getActivationState();
}

JNI(void, CollisionObject, nSetActivationState)(JNIEnv*, jclass, jlong p, jint state)
{
	object(p)->forceActivationState(state);
}

JNI(jint, CollisionObject, nGetCollisionFlags)(JNIEnv*, jclass, jlong p)
{
	return object(p)->getCollisionFlags();
}

JNI(void, CollisionObject, nSetCollisionFlags)(JNIEnv*, jclass, jlong p, jint flags)
{
	object(p)->setCollisionFlags(flags);
}

JNI(jfloat, CollisionObject, nGetFriction)(JNIEnv*, jclass, jlong p)
{
	return object(p)->getFriction();
}

JNI(void, CollisionObject, nSetFriction)(JNIEnv*, jclass, jlong p, jfloat v)
{
	object(p)->setFriction(v);
}

JNI(jfloat, CollisionObject, nGetRollingFriction)(JNIEnv*, jclass, jlong p)
{
	return object(p)->getRollingFriction();
}

JNI(void, CollisionObject, nSetRollingFriction)(JNIEnv*, jclass, jlong p, jfloat v)
{
	object(p)->setRollingFriction(v);
}

JNI(jfloat, CollisionObject, nGetRestitution)(JNIEnv*, jclass, jlong p)
{
	return object(p)->getRestitution();
}

JNI(void, CollisionObject, nSetRestitution)(JNIEnv*, jclass, jlong p, jfloat v)
{
	object(p)->setRestitution(v);
}

// -------------------------------------------------------------------------
// RigidBody
// -------------------------------------------------------------------------

JNI(jlong, RigidBody, nCreate)(JNIEnv* env, jclass, jlong shape, jfloat mass, jboolean rotates, jobject transform)
{
	btCollisionShape* s = as<btCollisionShape>(shape);
	btVector3 inertia(0, 0, 0);
	if (mass != 0 && rotates) s->calculateLocalInertia(mass, inertia);
	btDefaultMotionState* motionState = new btDefaultMotionState(getTransform(env, transform));
	btRigidBody::btRigidBodyConstructionInfo info(mass, motionState, s, inertia);
	return ptr(new btRigidBody(info));
}

JNI(void, RigidBody, nDelete)(JNIEnv* env, jclass, jlong p)
{
	btRigidBody* rb = rigidBody(p);
	releaseUserPointer(env, rb);
	delete rb->getMotionState();
	delete rb;
}

JNI(void, RigidBody, nSetLinearFactor)(JNIEnv*, jclass, jlong p, jfloat x, jfloat y, jfloat z)
{
	rigidBody(p)->setLinearFactor(btVector3(x, y, z));
}

JNI(void, RigidBody, nSetAngularFactor)(JNIEnv*, jclass, jlong p, jfloat x, jfloat y, jfloat z)
{
	rigidBody(p)->setAngularFactor(btVector3(x, y, z));
}

JNI(void, RigidBody, nGetLinearVelocity)(JNIEnv* env, jclass, jlong p, jobject dest)
{
	setVec3(env, dest, rigidBody(p)->getLinearVelocity());
}

JNI(void, RigidBody, nSetLinearVelocity)(JNIEnv*, jclass, jlong p, jfloat x, jfloat y, jfloat z)
{
	rigidBody(p)->setLinearVelocity(btVector3(x, y, z));
}

JNI(void, RigidBody, nGetAngularVelocity)(JNIEnv* env, jclass, jlong p, jobject dest)
{
	setVec3(env, dest, rigidBody(p)->getAngularVelocity());
}

JNI(void, RigidBody, nSetAngularVelocity)(JNIEnv*, jclass, jlong p, jfloat x, jfloat y, jfloat z)
{
	rigidBody(p)->setAngularVelocity(btVector3(x, y, z));
}

JNI(void, RigidBody, nApplyCentralImpulse)(JNIEnv*, jclass, jlong p, jfloat x, jfloat y, jfloat z)
{
	rigidBody(p)->applyCentralImpulse(btVector3(x, y, z));
}

JNI(void, RigidBody, nStop)(JNIEnv*, jclass, jlong p)
{
	btRigidBody* rb = rigidBody(p);
	rb->setLinearVelocity(btVector3(0, 0, 0));
	rb->setAngularVelocity(btVector3(0, 0, 0));
	rb->clearForces();
}

// -------------------------------------------------------------------------
// GhostObject
// -------------------------------------------------------------------------

JNI(jlong, GhostObject, nCreate)(JNIEnv*, jclass, jlong shape)
{
	btPairCachingGhostObject* g = new btPairCachingGhostObject();
	g->setCollisionShape(as<btCollisionShape>(shape));
	g->forceActivationState(DISABLE_DEACTIVATION);
	return ptr(g);
}

JNI(void, GhostObject, nDelete)(JNIEnv* env, jclass, jlong p)
{
	btPairCachingGhostObject* g = as<btPairCachingGhostObject>(p);
	releaseUserPointer(env, g);
	delete g;
}

// Objects whose contact with the ghost has a negative distance after the last step.
JNI(jlongArray, GhostObject, nGetPenetratingObjects)(JNIEnv* env, jclass, jlong p, jlong w)
{
	btPairCachingGhostObject* g = as<btPairCachingGhostObject>(p);
	btOverlappingPairCache* worldPairs = world(w)->world.getPairCache();
	btBroadphasePairArray& pairs = g->getOverlappingPairCache()->getOverlappingPairArray();
	btManifoldArray manifolds;
	std::vector<jlong> found;
	for (int i = 0; i < pairs.size(); i++)
	{
		btBroadphasePair* pair = worldPairs->findPair(pairs[i].m_pProxy0, pairs[i].m_pProxy1);
		if (pair == NULL || pair->m_algorithm == NULL) continue;
		manifolds.resize(0);
		pair->m_algorithm->getAllContactManifolds(manifolds);
		for (int j = 0; j < manifolds.size(); j++)
		{
			btPersistentManifold* m = manifolds[j];
			const btCollisionObject* other = m->getBody0() == g ? m->getBody1() : m->getBody0();
			bool penetrating = false;
			for (int k = 0; k < m->getNumContacts() && !penetrating; k++)
				penetrating = m->getContactPoint(k).getDistance() < 0;
			if (penetrating)
			{
				found.push_back(ptr(const_cast<btCollisionObject*>(other)));
				break;
			}
		}
	}
	jlongArray out = env->NewLongArray((jsize) found.size());
	if (out != NULL && !found.empty()) env->SetLongArrayRegion(out, 0, (jsize) found.size(), found.data());
	return out;
}

// -------------------------------------------------------------------------
// SoftBody
// -------------------------------------------------------------------------

JNI(jlong, SoftBody, nCreate)(JNIEnv* env, jclass, jlong w, jfloatArray nodes, jintArray triangles)
{
	const jsize numFloats = env->GetArrayLength(nodes);
	const jsize numIndices = env->GetArrayLength(triangles);
	std::vector<btScalar> vertices(numFloats);
	std::vector<int> indices(numIndices);
	std::vector<jfloat> floats(numFloats);
	env->GetFloatArrayRegion(nodes, 0, numFloats, floats.data());
	for (jsize i = 0; i < numFloats; i++) vertices[i] = floats[i];
	env->GetIntArrayRegion(triangles, 0, numIndices, (jint*) indices.data());
	btSoftBody* sb = btSoftBodyHelpers::CreateFromTriMesh(world(w)->world.getWorldInfo(), vertices.data(), indices.data(), numIndices / 3, false);
	// Bullet's soft body margin is 0.25, which keeps the surface visibly off what it lies on;
	// use the margin of the other shapes.
	sb->getCollisionShape()->setMargin(CONVEX_DISTANCE_MARGIN);
	return ptr(sb);
}

JNI(void, SoftBody, nDelete)(JNIEnv* env, jclass, jlong p)
{
	btSoftBody* sb = softBody(p);
	releaseUserPointer(env, sb);
	delete sb;
}

JNI(void, SoftBody, nGetNodes)(JNIEnv* env, jclass, jlong p, jfloatArray positions, jfloatArray normals)
{
	btSoftBody* sb = softBody(p);
	const int num = sb->m_nodes.size();
	std::vector<jfloat> pos(num * 3), nrm(num * 3);
	for (int i = 0; i < num; i++)
	{
		const btSoftBody::Node& n = sb->m_nodes[i];
		for (int c = 0; c < 3; c++)
		{
			pos[i * 3 + c] = n.m_x[c];
			nrm[i * 3 + c] = n.m_n[c];
		}
	}
	env->SetFloatArrayRegion(positions, 0, num * 3, pos.data());
	env->SetFloatArrayRegion(normals, 0, num * 3, nrm.data());
}

JNI(void, SoftBody, nSetTotalMass)(JNIEnv*, jclass, jlong p, jfloat mass, jboolean fromFaces)
{
	softBody(p)->setTotalMass(mass, fromFaces);
}

JNI(void, SoftBody, nGenerateBendingConstraints)(JNIEnv*, jclass, jlong p, jint distance)
{
	softBody(p)->generateBendingConstraints(distance);
}

JNI(void, SoftBody, nSetNumSolverPositionIterations)(JNIEnv*, jclass, jlong p, jint iterations)
{
	softBody(p)->m_cfg.piterations = iterations;
}

JNI(void, SoftBody, nSetDynamicFriction)(JNIEnv*, jclass, jlong p, jfloat friction)
{
	softBody(p)->m_cfg.kDF = friction;
}

JNI(void, SoftBody, nSetCollisionInteractionFlags)(JNIEnv*, jclass, jlong p, jint flags)
{
	softBody(p)->m_cfg.collisions = flags;
}

JNI(void, SoftBody, nGenerateClusters)(JNIEnv*, jclass, jlong p, jint count)
{
	softBody(p)->generateClusters(count);
}

JNI(void, SoftBody, nRandomizeConstraints)(JNIEnv*, jclass, jlong p)
{
	softBody(p)->randomizeConstraints();
}

JNI(void, SoftBody, nTransform)(JNIEnv* env, jclass, jlong p, jobject transform)
{
	softBody(p)->transform(getTransform(env, transform));
}

JNI(void, SoftBody, nSetPressure)(JNIEnv*, jclass, jlong p, jfloat pressure)
{
	softBody(p)->m_cfg.kPR = pressure;
}

JNI(void, SoftBody, nSetVelocity)(JNIEnv*, jclass, jlong p, jfloat x, jfloat y, jfloat z)
{
	softBody(p)->setVelocity(btVector3(x, y, z));
}

// -------------------------------------------------------------------------
// Constraints
// -------------------------------------------------------------------------

JNI(void, Constraint, nDelete)(JNIEnv*, jclass, jlong p)
{
	delete as<btTypedConstraint>(p);
}

JNI(void, Constraint, nSetBreakingImpulseThreshold)(JNIEnv*, jclass, jlong p, jfloat threshold)
{
	as<btTypedConstraint>(p)->setBreakingImpulseThreshold(threshold);
}

JNIC(jlong, Point2PointConstraint, nCreate)(JNIEnv*, jclass, jlong a, jlong b, jfloat ax, jfloat ay, jfloat az, jfloat bx, jfloat by, jfloat bz)
{
	const btVector3 pivotA(ax, ay, az);
	if (b == 0) return ptr(new btPoint2PointConstraint(*rigidBody(a), pivotA));
	return ptr(new btPoint2PointConstraint(*rigidBody(a), *rigidBody(b), pivotA, btVector3(bx, by, bz)));
}

JNIC(jlong, HingeConstraint, nCreate)(JNIEnv* env, jclass, jlong a, jlong b, jobject jFrameA, jobject jFrameB)
{
	btRigidBody& rbA = *rigidBody(a);
	btRigidBody& rbB = bodyOrFixed(b);
	const btTransform frameA = getTransform(env, jFrameA);
	return ptr(new btHingeConstraint(rbA, rbB, frameA, frameB(env, rbA, rbB, frameA, jFrameB)));
}

JNIC(void, HingeConstraint, nSetFrames)(JNIEnv* env, jclass, jlong p, jobject jFrameA, jobject jFrameB)
{
	btHingeConstraint* c = as<btHingeConstraint>(p);
	const btTransform frameA = getTransform(env, jFrameA);
	c->setFrames(frameA, frameB(env, c->getRigidBodyA(), c->getRigidBodyB(), frameA, jFrameB));
}

JNIC(void, HingeConstraint, nEnableAngularMotor)(JNIEnv*, jclass, jlong p, jboolean enable, jfloat velocity, jfloat maxImpulse)
{
	as<btHingeConstraint>(p)->enableAngularMotor(enable, velocity, maxImpulse);
}

JNIC(void, HingeConstraint, nEnableMotor)(JNIEnv*, jclass, jlong p, jboolean enable)
{
	as<btHingeConstraint>(p)->enableMotor(enable);
}

JNIC(jlong, Dof6SpringConstraint, nCreate)(JNIEnv* env, jclass, jlong a, jlong b, jobject jFrameA, jobject jFrameB)
{
	btRigidBody& rbA = *rigidBody(a);
	btRigidBody& rbB = bodyOrFixed(b);
	const btTransform frameA = getTransform(env, jFrameA);
	return ptr(new btGeneric6DofSpringConstraint(rbA, rbB, frameA, frameB(env, rbA, rbB, frameA, jFrameB), true));
}

JNIC(void, Dof6SpringConstraint, nSetFrames)(JNIEnv* env, jclass, jlong p, jobject jFrameA, jobject jFrameB)
{
	btGeneric6DofSpringConstraint* c = as<btGeneric6DofSpringConstraint>(p);
	const btTransform frameA = getTransform(env, jFrameA);
	c->setFrames(frameA, frameB(env, c->getRigidBodyA(), c->getRigidBodyB(), frameA, jFrameB));
}

JNIC(void, Dof6SpringConstraint, nSetLimit)(JNIEnv*, jclass, jlong p, jint which, jfloat x, jfloat y, jfloat z)
{
	btGeneric6DofSpringConstraint* c = as<btGeneric6DofSpringConstraint>(p);
	const btVector3 v(x, y, z);
	switch (which)
	{
		case 0: c->setLinearLowerLimit(v); break;
		case 1: c->setLinearUpperLimit(v); break;
		case 2: c->setAngularLowerLimit(v); break;
		default: c->setAngularUpperLimit(v); break;
	}
}

}
