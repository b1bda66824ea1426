/*
 * Names the animations of an MD3 character and switches them on its part models. A part is found
 * with Utils.getModel by the same bone names Md3Reader gives its parts. Each constant is matched
 * by its enum name against that part's animation names, and the first match becomes the part's
 * current animation through its animation context. The getters look up the head, upper, lower and
 * weapon parts in the same way.
 */
package com.ixledex.model.reader.md3;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.model.util.Utils;

public enum Md3Animation {

    BOTH_DEATH1,
    BOTH_DEAD1,
    BOTH_DEATH2,
    BOTH_DEAD2,
    BOTH_DEATH3,
    BOTH_DEAD3,
    TORSO_GESTURE,
    TORSO_ATTACK,
    TORSO_ATTACK2,
    TORSO_DROP,
    TORSO_RAISE,
    TORSO_STAND,
    TORSO_STAND2,
    LEGS_WALKCR,
    LEGS_WALK,
    LEGS_RUN,
    LEGS_BACK,
    LEGS_SWIM,
    LEGS_JUMP,
    LEGS_LAND,
    LEGS_JUMPB,
    LEGS_LANDB,
    LEGS_IDLE,
    LEGS_IDLECR,
    LEGS_TURN;

    /**
     * These values equal the names Md3Reader assigns to the head, upper, lower and weapon part
     * models.
     */
    protected static final String BONE_HEAD = "head";
    protected static final String BONE_UPPER = "upper";
    protected static final String BONE_LOWER = "lower";
    protected static final String BONE_WEAPON = "weapon";

    /**
     * These values equal the tag names Md3Reader passes to attachTag.
     */
    protected static final String TAG_TORSO = "tag_torso";
    protected static final String TAG_HEAD = "tag_head";
    protected static final String TAG_WEAPON = "tag_weapon";

    /**
     * Sets current torso animation.
     * @return True if animation with specified name was found.
     */
    public static boolean setTorsoAnimation(Model model, Md3Animation animation) {
        return setBoneAnimation(model, BONE_UPPER, animation);
    }

    /**
     * Sets current legs animation.
     * @return True if animation with specified name was found.
     */
    public static boolean setLegsAnimation(Model model, Md3Animation animation) {
        return setBoneAnimation(model, BONE_LOWER, animation);
    }

    /**
     * Returns false when the part is missing or none of its animations has the constant's name.
     * Only the first animation with that name is applied.
     */
    private static boolean setBoneAnimation(Model model, String bone, Md3Animation animation) {
        boolean changed = false;
        Model m = Utils.getModel(model, bone);
        if (m != null) {
            for (int i = 0; i < m.getNumAnimations(); i++) {
                Animation a = m.getAnimation(i);
                // toString gives the constant's declared name, for example LEGS_IDLE, because the
                // enum does not override it.
                if (a.name.equals(animation.toString())) {
                    m.getAnimationContext().setAnimation(a);
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * @return Head bone.
     */
    public static Model getHead(Model model) {
        return Utils.getModel(model, BONE_HEAD);
    }

    /**
     * @return Upper bone.
     */
    public static Model getUpper(Model model) {
        return Utils.getModel(model, BONE_UPPER);
    }

    /**
     * @return Lower bone.
     */
    public static Model getLower(Model model) {
        return Utils.getModel(model, BONE_LOWER);
    }

    /**
     * @return Weapon bone.
     */
    public static Model getWeapon(Model model) {
        return Utils.getModel(model, BONE_WEAPON);
    }

}
