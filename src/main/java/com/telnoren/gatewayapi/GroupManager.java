package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.event.group.GroupEventHandler;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Group API
 *
 * Component of ZigBee Gateway API used to perform operations on specific
 * groups of devices. This API is used to construct a Group and perform
 * adding or removal of devices from the group. This API is also used to
 * get the current Groups in the network.
 */
public interface GroupManager {

  /** Construct the Group within the gateway */
  Optional<Group> createGroup(int groupID, String groupName);

  /** Remove the group from the gateway */
  CompletableFuture<Boolean> removeGroup(Group group);

  /** Gets all groups as a CompletableFuture */
  CompletableFuture<Collection<Group>> getAllGroups();

  /** Get the group associated with the group ID */
  Optional<Group> getGroup(int groupID);

  /**
   * Register a groupEventHandler
   *
   * @param groupEventHandler The {@link GroupEventHandler} to be used for processing events.
   * @return true - valid else error
   */
  boolean registerGroupEventHandler(GroupEventHandler groupEventHandler);

  /**
   * Deregister a previously registered groupEventHandler
   * @param groupEventHandler The {@link GroupEventHandler} to be deregistered
   * @return  true - valid else error
   */
  boolean deregisterGroupEventHandler(GroupEventHandler groupEventHandler);

  /**
   * Deregister all previously registered groupEventHandlers.
   * @return true - valid else error
   */
  boolean deregisterAllGroupEventHandler();

}
