package com.ixledex.opengl.helper;

/**
 * The pointer action that starts a picking request.
 */
public enum PickingEvent {
    LeftPress, RightPress, LeftClick, RightClick, DoubleLeftClick, DoubleRightClick, Move, Drag, Area
}
