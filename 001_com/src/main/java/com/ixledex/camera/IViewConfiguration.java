package com.ixledex.camera;

/**
 * Scene conventions a camera control needs.
 */
public interface IViewConfiguration {

    /** true when the scene's up axis is Z instead of Y */
    boolean isZUp();
}
