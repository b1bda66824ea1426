package com.ixledex.gamekit;

/**
 * A service registered in the Game by its class, see Game.registerService and
 * ScriptComponent.getService.
 */
public interface IService {
}
