/*
 * Supplies fixed joint-name tables for retargeting CMU animations onto three models: for each
 * model, one map from the model's joint names to CMU animation joint names, and one set of model
 * joints listed under "keep bind pose". Every method builds and returns a new collection on each
 * call, so a caller may change its copy without affecting later calls. Each keep set holds only
 * names that are also keys in the same model's map.
 */
package com.ixledex.tutorial.animation;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Mappings required for retargeting model-specific joint to CMU animations.
 */
public class RetargetMapping {

    /**
     * Returns 24 entries, all with distinct keys and distinct values, so no put overwrites an
     * earlier one. Model joints not listed here have no animation joint in this table.
     */
    public static HashMap<String, String> getMiaToCmu() {
        // Mappings for joints on Mia model to CMU animations.
        HashMap<String, String> modelJointToAnimJoint = new HashMap<String, String>();
        modelJointToAnimJoint.put("Mia_Hips", "Hips");
        modelJointToAnimJoint.put("Mia_LeftUpLeg", "LeftUpLeg");
        modelJointToAnimJoint.put("Mia_LeftLeg", "LeftLeg");
        modelJointToAnimJoint.put("Mia_LeftFoot", "LeftFoot");
        modelJointToAnimJoint.put("Mia_RightUpLeg", "RightUpLeg");
        modelJointToAnimJoint.put("Mia_RightLeg", "RightLeg");
        modelJointToAnimJoint.put("Mia_RightFoot", "RightFoot");
        modelJointToAnimJoint.put("Mia_Spine", "Spine");
        // The model's Spine2 is paired with the animation's Spine1, and no model joint is paired
        // with Spine1's own name on the model side.
        modelJointToAnimJoint.put("Mia_Spine2", "Spine1");
        modelJointToAnimJoint.put("Mia_Neck1", "Neck1");
        modelJointToAnimJoint.put("Mia_Head", "Head");
        modelJointToAnimJoint.put("Mia_HeadTop_End", "HeadEnd");

        modelJointToAnimJoint.put("Mia_LeftShoulder", "LeftShoulder");
        modelJointToAnimJoint.put("Mia_LeftArm", "LeftArm");
        modelJointToAnimJoint.put("Mia_LeftForeArm", "LeftForeArm");
        modelJointToAnimJoint.put("Mia_LeftHand", "LeftHand");

        // Only the first index joint and the thumb end of each hand are mapped; the other finger
        // joints are absent from this table.
        modelJointToAnimJoint.put("Mia_LeftHandc26", "LeftHandIndex1");
        modelJointToAnimJoint.put("Mia_LeftHand73a", "LThumbEnd");

        modelJointToAnimJoint.put("Mia_RightShoda44", "RightShoulder");
        modelJointToAnimJoint.put("Mia_RightArm", "RightArm");
        modelJointToAnimJoint.put("Mia_RightForeArm", "RightForeArm");
        modelJointToAnimJoint.put("Mia_RightHand", "RightHand");

        modelJointToAnimJoint.put("Mia_RightHand45e", "RightHandIndex1");
        modelJointToAnimJoint.put("Mia_RightHan6c54", "RThumbEnd");
        return modelJointToAnimJoint;
    }

    /**
     * Both names are keys of getMiaToCmu and are the two shoulder joints listed there.
     */
    public static HashSet<String> getMiaKeepBindPose() {
        // Joints that are kept as they are in the model.
        HashSet<String> keep = new HashSet<String>();
        keep.add("Mia_LeftShoulder");
        keep.add("Mia_RightShoda44");
        return keep;
    }


    /**
     * Returns 20 entries with distinct keys. Unlike the other two models, the spine chain is
     * shifted one step: Spine1 maps to Spine, Neck to Spine1 and Head to Neck.
     */
    public static HashMap<String, String> getVillagerToCmu() {
        // Mappings for joints on Villager model to CMU animations.
        HashMap<String, String> modelJointToAnimJoint = new HashMap<String, String>();
        modelJointToAnimJoint.put("villager_Spine_id", "Hips");
        // Joints with R_ in their names are paired with the animation's Left joints, and L_ joints
        // with Right joints. Swapping these pairs would drive each side of the model from the
        // opposite side of the animation.
        modelJointToAnimJoint.put("villager_R_Thigh_id", "LeftUpLeg");
        modelJointToAnimJoint.put("villager_R_Calf_id", "LeftLeg");
        modelJointToAnimJoint.put("villager_R_Foot_id", "LeftFoot");
        modelJointToAnimJoint.put("villager_R_Toe0_id", "LeftToeBase");
        modelJointToAnimJoint.put("villager_L_Thigh_id", "RightUpLeg");
        modelJointToAnimJoint.put("villager_L_Calf_id", "RightLeg");
        modelJointToAnimJoint.put("villager_L_Foot_id", "RightFoot");
        modelJointToAnimJoint.put("villager_L_Toe0_id", "RightToeBase");
        modelJointToAnimJoint.put("villager_Spine1_id", "Spine");
        modelJointToAnimJoint.put("villager_Neck_id", "Spine1");
        modelJointToAnimJoint.put("villager_Head_id", "Neck");

        modelJointToAnimJoint.put("villager_R_Clavicle_id", "LeftShoulder");
        modelJointToAnimJoint.put("villager_R_UpperArm_id", "LeftArm");
        modelJointToAnimJoint.put("villager_R_Forearm_id", "LeftForeArm");
        modelJointToAnimJoint.put("villager_R_Hand_id", "LeftHand");

        modelJointToAnimJoint.put("villager_L_Clavicle_id", "RightShoulder");
        modelJointToAnimJoint.put("villager_L_UpperArm_id", "RightArm");
        modelJointToAnimJoint.put("villager_L_Forearm_id", "RightForeArm");
        modelJointToAnimJoint.put("villager_L_Hand_id", "RightHand");
        return modelJointToAnimJoint;
    }

    /**
     * The single name is the clavicle that getVillagerToCmu pairs with RightShoulder. The other
     * clavicle is not in this set.
     */
    public static HashSet<String> getVillagerKeepBindPose() {
        // Joints that are kept as they are in the model.
        HashSet<String> keep = new HashSet<String>();
        keep.add("villager_L_Clavicle_id");
        return keep;
    }


    /**
     * Returns 29 entries with distinct keys. Here the neck joint is paired with Head and the head
     * joint with HeadEnd.
     */
    public static HashMap<String, String> getBerserkerToCmu() {
        // Mappings for joints on Berserker model to CMU animations.
        HashMap<String, String> modelJointToAnimJoint = new HashMap<String, String>();
        modelJointToAnimJoint.put("COG_jnt_c", "Hips");
        modelJointToAnimJoint.put("thigh_jnt_lf", "LeftUpLeg");
        modelJointToAnimJoint.put("knee_jnt_lf", "LeftLeg");
        modelJointToAnimJoint.put("ankle_jnt_lf", "LeftFoot");
        modelJointToAnimJoint.put("ball_jnt_lf", "LeftToeBase");
        modelJointToAnimJoint.put("toe_jnt_lf", "LeftToeBaseEnd");
        modelJointToAnimJoint.put("thigh_jnt_rt", "RightUpLeg");
        modelJointToAnimJoint.put("knee_jnt_rt", "RightLeg");
        modelJointToAnimJoint.put("ankle_jnt_rt", "RightFoot");
        modelJointToAnimJoint.put("ball_jnt_rt", "RightToeBase");
        modelJointToAnimJoint.put("toe_jnt_rt", "RightToeBaseEnd");
        modelJointToAnimJoint.put("spine01_jnt_c", "Spine");
        modelJointToAnimJoint.put("spine02_jnt_c", "Spine1");
        modelJointToAnimJoint.put("neck_jnt_c", "Head");
        modelJointToAnimJoint.put("head_jnt_c", "HeadEnd");

        modelJointToAnimJoint.put("clavicle_jnt_lf", "LeftShoulder");
        modelJointToAnimJoint.put("shoulder_jnt_lf", "LeftArm");
        modelJointToAnimJoint.put("elbow_jnt_lf", "LeftForeArm");
        modelJointToAnimJoint.put("wrist_jnt_lf", "LeftHand");

        // Each hand maps two middle-finger joints onto the animation's index-finger joints, and
        // one thumb joint onto the thumb end.
        modelJointToAnimJoint.put("middle01_jnt_lf1", "LeftHandIndex1");
        modelJointToAnimJoint.put("middle02_jnt_lf", "LeftHandIndex1End");
        modelJointToAnimJoint.put("thumb02_jnt_lf", "LThumbEnd");

        modelJointToAnimJoint.put("clavicle_jnt_rt", "RightShoulder");
        modelJointToAnimJoint.put("shoulder_jnt_rt", "RightArm");
        modelJointToAnimJoint.put("elbow_jnt_rt", "RightForeArm");
        modelJointToAnimJoint.put("wrist_jnt_rt", "RightHand");

        modelJointToAnimJoint.put("middle01_jnt_rt1", "RightHandIndex1");
        modelJointToAnimJoint.put("middle02_jnt_rt", "RightHandIndex1End");
        modelJointToAnimJoint.put("thumb02_jnt_rt", "RThumbEnd");
        return modelJointToAnimJoint;
    }

    /**
     * These fifteen names are exactly the hips, leg, spine, neck and head keys of
     * getBerserkerToCmu. Only the clavicle, arm, hand and finger joints of that map fall outside
     * this set.
     */
    public static HashSet<String> getBerserkerKeepBindPose() {
        // Joints that are kept as they are in the model.
        HashSet<String> keep = new HashSet<String>();
        keep.add("COG_jnt_c");
        keep.add("thigh_jnt_lf");
        keep.add("knee_jnt_lf");
        keep.add("ankle_jnt_lf");
        keep.add("ball_jnt_lf");
        keep.add("toe_jnt_lf");
        keep.add("thigh_jnt_rt");
        keep.add("knee_jnt_rt");
        keep.add("ankle_jnt_rt");
        keep.add("ball_jnt_rt");
        keep.add("toe_jnt_rt");
        keep.add("spine01_jnt_c");
        keep.add("spine02_jnt_c");
        keep.add("neck_jnt_c");
        keep.add("head_jnt_c");
        return keep;
    }
}
