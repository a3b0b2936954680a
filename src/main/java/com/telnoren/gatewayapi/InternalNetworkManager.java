package com.telnoren.gatewayapi;

import com.telnoren.dialoguefactory.NetworkInfo;
import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.gatewayapi.exception.ExceptionCode;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.NetworkInstallCodeInfo;
import com.telnoren.rapidconnectdevice.zigbee.NetworkInstallCodeRecord;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyInfo;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyRecord;
import com.telnoren.rotarrandevicemodel.ConnectedParent;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.jsonsupport.NetworkChannel;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.StatusEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * <p>The InternalNetworkManager class implements a collection of methods that perform the following network operations:</p>
 * <ul>
 * <li>retrieve network information and network security policy information</li>
 * <li>create and dissolve networks</li>
 * <li>configure networks</li>
 * </ul>
 */
final class InternalNetworkManager {
    /**
     * Every request from this manager is submitted through this one dialogue manager.
     */
    private final DialogueManager dialogueManager;

    /**
     * Constructs a new InternalNetworkManager instance
     *
     * @param dM   the dialog manager to use for communications
     */
    InternalNetworkManager(DialogueManager dM) {
        dialogueManager = dM;
    }

    /**
     * Gets the current information on the network.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the network information is retrieved.
     *             Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> getNetworkInfo(ConnectedParent c) {
        // The function name must match one the parent exposes through getFunction. An unknown name
        // gives a future failed with FUNCTION_NOT_FOUND.
        return runNetworkFunction(c, "Network Status","");
    }

    /**
     * Creates a new network.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the network is formed.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> createNetwork(ConnectedParent c) {
        return runNetworkFunction(c, "Form Network","");
    }

    /**
     * Creates a new network using EZ mode network formation.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the EZ mode network is formed.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> createEZModeNetwork(ConnectedParent c) {
        // This differs from createNetwork only in the function name it asks the parent for.
        return runNetworkFunction(c, "Network Formation","");
    }

    /**
     * Creates a new network.
     *
     * @param channels The channels to use for the network formation.
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the network is formed.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> createNetwork(ConnectedParent c, List<Integer> channels) {
        final NetworkChannel networkChannel = new NetworkChannel();
        // The channel list is folded into a NetworkChannel, whose JSON form becomes the whole
        // parameter string.
        networkChannel.addChannel(channels);
        return  runNetworkFunction(c, "Form Network", networkChannel.toJSON());
    }

    /**
     * Creates a new network with the given channels, PAN ID and extended PAN ID.
     *
     * @param channels The channels to use for the network formation.
     * @param panId The PAN ID of the network to create.
     * @param extendedPanId The extended PAN ID of the network to create.
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the network is formed.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> createNetwork(ConnectedParent c, List<Integer> channels, PanId panId, ExtendedPanId extendedPanId){

        // These checks run before any future is created, so a null argument throws directly to the
        // caller.
        Objects.requireNonNull(channels, "channels must not be null");
        Objects.requireNonNull(panId, "PAN ID must not be null");
        Objects.requireNonNull(extendedPanId, "Extended PAN ID must not be null");

        final NetworkChannel networkChannel = new NetworkChannel();
        networkChannel.addChannel(channels);
        // The channel list is sent as a formatted hex channel mask, not as a list of channel
        // numbers.
        final String channelMaskHex = SerialUtil.toFormattedHexString(networkChannel.getChannelMask().getValue(), true);
        final String params = String.format("{ %s : %s , %s : %s , %s : %s }",
                "channel", channelMaskHex, "panId", panId, "extendedPanId", extendedPanId);
        return runNetworkFunction(c, "Form Network", params);
    }

    /**
     * Dissolves the current network.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the network is dissolved.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> dissolveNetwork(ConnectedParent c) {
        // Leave Network goes through the same helper, so a failed command already arrives as
        // NETWORK_COMMAND_FAILED.
        return runNetworkFunction(c, "Leave Network", "").thenApply(result -> {
            // After a leave, a reported NETWORK_UNKNOWN is also treated as failure. The channel,
            // IDs and permit-join time from the record are kept unchanged.
            if(result.status == NetworkStatus.NETWORK_UNKNOWN){
                return new NetworkInformation(NetworkStatus.NETWORK_COMMAND_FAILED, result.channel,
                        result.id, result.extendedPanId, result.permitJoinTime);
            }
            return result;
        });
    }

    /**
     * Enable the network so that it will accept new device connections for the specified interval of the duration.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @param duration The duration (in seconds) during which new connections will be accepted.
     *                 If the duration is not between 0 and 254 then the duration will be constrained
     *                 to the ranges specified below:
     *                 durations less than 0 become 0.
     *                 durations greater than 254 become 254.
     * @return   A CompletableFuture that is populated after the new device joining is configured.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkInformation> scanForDevices(ConnectedParent c, int duration) {
        // Out-of-range durations are clamped rather than rejected. For example, -5 becomes 0 and
        // 300 becomes 254.
        if (duration < 0) {
            duration = 0;
        } else if (duration > 254) {
            duration = 254;
        }
        // For a duration of 60 the parameter string is "{ permitJoin : 60 }".
        final String params = String.format("{ %s : %d }", "permitJoin", duration);
        return runNetworkFunction(c, "Open Permit Join", params);
    }

    /**
     * Cause the current network of Rotarr to enter the network steering state.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return A CompletableFuture that is populated after the network steering attempt is complete.
     * If the network steering function could not be run, then the CompletableFuture is
     * populated exceptionally.
     */
    public CompletableFuture<NetworkInformation> steerNetwork(ConnectedParent c) {
        return runNetworkFunction(c, "Start Network Steering", "");
    }

    /**
     * Removes all install codes associated with the current network in Rotarr.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the install codes are cleared.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<StatusEnum> clearInstallCodes(ConnectedParent c) {
        return runInstallCodeFunction(c,"Clear Install Codes","");
    }

    /**
     * Add a new install code.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @param installCode A {@link String} value for the install code characters.
     * @param eui64  A {@link String} value for the 64-bit IEEE address.
     * @return   A CompletableFuture that is populated after the new join by install code is configured.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<StatusEnum> addInstallCode(ConnectedParent c, String installCode, String eui64) {
        // Both values are inserted into the parameter string exactly as given, with no checks
        // here.
        final String params = String.format("{ %s : %s , %s : %s }", "installCode", installCode, "eui64", eui64);
        return runInstallCodeFunction(c,"Add Install Code", params);
    }

    /**
     * Read the current network security policy.  Retrieves the setting
     * for joinByInstallCode and keyExchange policy.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @return   A CompletableFuture that is populated after the secure network related policies are retrieved.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkSecurityPolicyInfo> readNetworkSecurityPolicy(ConnectedParent c) {
        return runNetworkSecurityFunction(c, "Read Network Security Policy","");
    }

    /**
     * Write a new network security policy.  Configures the setting
     * for joinByInstallCode and keyExchange policy.
     *
     * @param c The server of Rotarr that will be used for the network call.
     * @param joinByInstallCode {@link  com.telnoren.serial.types.Boolean}true will enable joining by install code, false will disable those joins
     * @param keyExchange         {@link  com.telnoren.serial.types.Boolean} true enables key exchange, false disables the key exchange.
     * @return   A CompletableFuture that is populated after the secure network related policies are configured.
     *           Otherwise the CompletableFuture is populated exceptionally with a CompletionException.
     */
    CompletableFuture<NetworkSecurityPolicyInfo> writeNetworkSecurityPolicy(ConnectedParent c,
            com.telnoren.serial.types.Boolean joinByInstallCode, com.telnoren.serial.types.Boolean keyExchange) {
        // Both flags are dereferenced here, before the helper's try, so a null flag throws
        // NullPointerException instead of producing a failed future.
        final String params = String.format("{ %s : %b , %s : %b }", "joinByInstallCode", joinByInstallCode.getValue(), "keyExchange", keyExchange.getValue());
        return runNetworkSecurityFunction(c,"Write Network Security Policy", params);
    }

    /**
     * Same lookup, submit and null checks as runNetworkFunction, but the result is only the
     * install code status.
     */
    private CompletableFuture<StatusEnum> runInstallCodeFunction(ConnectedParent parent, String name, String params) {
        Objects.requireNonNull(parent);
        try {
            final FunctionResult<NetworkInstallCodeRecord> functionResult = parent.getFunction(name, params);
            if (functionResult == null) {
                return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_FOUND, name);
            } else if (functionResult.dialogueRecord == null) {
                return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_SUBMITTED, name);
            } else {
                final CompletableFuture<NetworkInstallCodeRecord> cFuture = dialogueManager.submit(functionResult.dialogueRecord);
                if (cFuture == null) {
                    return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_SCHEDULED, name);
                } else {
                    return cFuture.thenApply(record -> {
                        if (record == null) {
                            throw new CompletionException(new Throwable("Record could not be executed - no result"));
                        } else {
                            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                                final NetworkInstallCodeInfo networkInstallCodeInfo = new NetworkInstallCodeInfo( record.getInstallCodeInfo().getStatus());
                                return networkInstallCodeInfo.getStatus();
                            } else {
                                // Unlike the security policy helper, a non-success install code
                                // dialogue completes normally. It yields the status of a default
                                // NetworkInstallCodeInfo instead of an exception.
                                final NetworkInstallCodeInfo networkInstallCodeInfo = new NetworkInstallCodeInfo();
                                return networkInstallCodeInfo.getStatus();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            return ExceptionUtils.exceptionalFuture(ExceptionCode.UNCATEGORIZED_ERROR, e.getMessage());
        }
    }

    /**
     * Same lookup, submit and null checks as runNetworkFunction, but the result is the
     * join-by-install-code and key-exchange policy pair.
     */
    private CompletableFuture<NetworkSecurityPolicyInfo> runNetworkSecurityFunction(ConnectedParent parent, String name, String params) {
        Objects.requireNonNull(parent);
        try {
            final FunctionResult<NetworkSecurityPolicyRecord> functionResult = parent.getFunction(name, params);
            if (functionResult == null) {
                return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_FOUND, name);
            } else if (functionResult.dialogueRecord == null) {
                return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_SUBMITTED, name);
            } else {
                final CompletableFuture<NetworkSecurityPolicyRecord> cFuture = dialogueManager.submit(functionResult.dialogueRecord);
                if (cFuture == null) {
                    return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_SCHEDULED, name);
                } else {
                    return cFuture.thenApply(record -> {
                        if (record == null) {
                            throw new CompletionException(new Throwable("Record could not be executed - no result"));
                        } else {
                            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                                return new NetworkSecurityPolicyInfo( record.getSecurityPolicyInfo().getJoinByInstallCode(), record.getSecurityPolicyInfo().getKeyExchange());
                            } else {
                                // A non-success security policy dialogue always completes the
                                // future exceptionally, because there is no default policy to
                                // return.
                                throw new CompletionException(new Throwable("Record was not successful - no result"));
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            return ExceptionUtils.exceptionalFuture(ExceptionCode.UNCATEGORIZED_ERROR, e.getMessage());
        }
    }

    /**
     * Runs a named network function in three checked steps. A missing function gives
     * FUNCTION_NOT_FOUND, a missing dialogue record gives FUNCTION_NOT_SUBMITTED, and a submit
     * that returns no future gives FUNCTION_NOT_SCHEDULED.
     */
    private CompletableFuture<NetworkInformation> runNetworkFunction(ConnectedParent parent, String name, String params) {
        // This check sits outside the try, so a null parent throws NullPointerException to the
        // caller instead of returning a failed future.
        Objects.requireNonNull(parent);
        try {
            final FunctionResult<NetworkRecord> functionResult = parent.getFunction(name, params);
            if (functionResult == null) {
                return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_FOUND, name);
            } else if (functionResult.dialogueRecord == null) {
                return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_SUBMITTED, name);
            } else {
                final CompletableFuture<NetworkRecord> cFuture = dialogueManager.submit(functionResult.dialogueRecord);
                if (cFuture == null) {
                    return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_SCHEDULED, name);
                } else {
                    return cFuture.thenApply(record -> {
                        if (record == null) {
                            // Throwing CompletionException inside thenApply completes the returned
                            // future exceptionally with this exception.
                            throw new CompletionException(new Throwable("Record could not be executed - no result"));
                        } else {
                            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                                return new NetworkInformation(
                                        getNetworkStatusFromNetworkRecord(record.getNetworkInfo()),
                                        record.getNetworkInfo().channel,
                                        "0x" + SerialUtil.toHexString(record.getNetworkInfo().networkID, false, true),
                                        "0x" + SerialUtil.toHexString(record.getNetworkInfo().extendedPanID, false, true),
                                        record.getNetworkInfo().permitJoinTime);
                            } else {
                                // A non-success dialogue does not fail the future. Callers get
                                // NETWORK_COMMAND_FAILED with fixed values: channel 255, ID
                                // 0xFFFF, extended ID 0xFFFFFFFFFFFFFFFF and a permit-join time of
                                // 0.
                                return new NetworkInformation(NetworkStatus.NETWORK_COMMAND_FAILED, 255, "0xFFFF", "0xFFFFFFFFFFFFFFFF", 0);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception thrown while looking up or submitting the function becomes a failed
            // future with UNCATEGORIZED_ERROR. Exceptions raised later inside thenApply are not
            // caught here.
            return ExceptionUtils.exceptionalFuture(ExceptionCode.UNCATEGORIZED_ERROR, e.getMessage());
        }
    }

    private static final NetworkStatus getNetworkStatusFromNetworkRecord(NetworkInfo info) {
        // An open permit-join window overrides the underlying network state, so a network that is
        // up and accepting joins reports NETWORK_OPEN rather than NETWORK_UP.
        if(info.permittingJoin){
            return NetworkStatus.NETWORK_OPEN;
        }
        else{
            // A state matches only when it equals one of the keys built below. Any state without
            // an entry, or a null state, falls back to NETWORK_UNKNOWN.
            NetworkStatus status = networkStateEnumToNetworkStatusMap.get(info.getNetworkState());
            if(status == null){
                status = NetworkStatus.NETWORK_UNKNOWN;
            }
            return status;
        }
    }

    /**
     * This field must stay declared above the static block below. Static initializers run in
     * textual order, so moving it lower would leave the map null when the block fills it.
     */
    private static final Map<NetworkStateEnum, NetworkStatus> networkStateEnumToNetworkStatusMap = new HashMap<>();

    static {
        // Each key is built from a concrete state code, so lookups depend on NetworkStateEnum
        // values comparing equal by code.
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()),
                                    NetworkStatus.NETWORK_DOWN);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()),
                                    NetworkStatus.NETWORK_UP);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.JOINING.getCode()),
                                    NetworkStatus.NETWORK_JOINING);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.FORMING.getCode()),
                                    NetworkStatus.NETWORK_FORMING);
        // Rejoining, waiting to rejoin, join wait and key exchange all collapse to
        // NETWORK_JOINING. The mapping is many-to-one and cannot be reversed to recover the device
        // state.
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.REJOINING.getCode()),
                                    NetworkStatus.NETWORK_JOINING);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.WAITING_TO_REJOIN.getCode()),
                                    NetworkStatus.NETWORK_JOINING);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.JOIN_WAIT.getCode()),
                                    NetworkStatus.NETWORK_JOINING);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.KEY_ESTABLISHMENT_IN_PROGRESS.getCode()),
                                    NetworkStatus.NETWORK_JOINING);
        networkStateEnumToNetworkStatusMap.put(new NetworkStateEnum(NetworkStateEnum.ConcreteNetworkStateEnum.UNKNOWN.getCode()),
                                    NetworkStatus.NETWORK_UNKNOWN);
    }
}
