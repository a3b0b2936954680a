package com.telnoren.rapidconnectconnections;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.zclmessages.RHAZCLAPSAcknowledgement;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseTimeout;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.rha.zdomessages.RHAZDOAPSAcknowledgement;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseTimeout;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt8;

import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Dialogue helpers for frames on a serial module: frame sequence numbers, the ZCL and ZDO
 * transaction sequence numbers the module reports with a send status, and the matches on them.
 */
public class DialogueUtils {

    private static final short SUCCESS = StatusEnum.ConcreteStatusEnum.SUCCESS.getCode();

    /**
     * Stamps the connection's next frame sequence number into the frame about to be sent.
     */
    public static final Consumer<DialogueEntry> defaultRhaSerialSetup = entry ->
            ((ARHAFrame) entry.operand).setFrameSequence(((DeviceConnection) entry.connection).getNextSequenceNumber());

    public static final DialogueEntryMatch matchFrameSequence = (expected, result) ->
            result.eventObj instanceof ARHAFrame
            && ((ARHAFrame) expected.operand).getFrameSequence().equals(((ARHAFrame) result.eventObj).getFrameSequence());

    public static final DialogueEntryMatch matchZCLTransactionSequence =
            transactionMatch(RHAZCLResponseReceived.class, RHAZCLResponseReceived::getTransactionSequenceNumber);
    public static final DialogueEntryMatch matchZCLTimeoutTransactionSequence =
            transactionMatch(RHAZCLResponseTimeout.class, RHAZCLResponseTimeout::getTransactionSequenceNumber);
    public static final DialogueEntryMatch matchZCLAPSAcknowledgement =
            transactionMatch(RHAZCLAPSAcknowledgement.class, RHAZCLAPSAcknowledgement::getTransactionSequenceNumber);
    public static final DialogueEntryMatch matchZDOTransactionSequence =
            transactionMatch(RHAZDOResponseReceived.class, RHAZDOResponseReceived::getTransactionSequenceNumber);
    public static final DialogueEntryMatch matchZDOTimeoutTransactionSequence =
            transactionMatch(RHAZDOResponseTimeout.class, RHAZDOResponseTimeout::getTransactionSequenceNumber);
    public static final DialogueEntryMatch matchZDOAPSAcknowledgement =
            transactionMatch(RHAZDOAPSAcknowledgement.class, RHAZDOAPSAcknowledgement::getTransactionSequenceNumber);

    /**
     * Copies the frame sequence number of the frame just sent or received into the operands of the
     * verdict's next entries, so that matchFrameSequence pairs them with it.
     */
    public static DialogueVerdict createForwardFrameSequence() {
        return new DialogueVerdict("Forward Frame Sequence", (prev, next, alt) -> {
            if (prev.success) {
                byte frameSequence = ((ARHAFrame) prev.resultEventObject.eventObj).getFrameSequence();
                next.forEach(entry -> ((ARHAFrame) entry.operand).setFrameSequence(frameSequence));
            }
        });
    }

    /**
     * Stamps the request's frame sequence and waits up to timeout ms for the response that carries
     * it; no response in time fails the record.
     */
    public static DialogueEntry createFrameSequenceResponseEntry(DefaultRecord<?> record, DialogueEntry request, int timeout, ARHAFrame response) {
        request.setupActions.add(defaultRhaSerialSetup);
        DialogueVerdict forward = createForwardFrameSequence();
        request.verdictList.add(forward);
        DialogueEntry entry = record.createNextPassiveEntryWithFailureHandler(request, timeout, response);
        forward.next.add(entry);
        entry.matchActions.add(matchFrameSequence);
        return entry;
    }

    /**
     * Copies the transaction sequence number of the ZCL send status into the expected APS
     * acknowledgement, response and response timeout of the verdict's next entries.
     */
    public static DialogueVerdict createForwardZCLTransactionSequenceNumber() {
        return forwardTransactionSequence("ZCL", frame -> ((RHAZCLSendStatus) frame).getTransactionSequenceNumber());
    }

    public static DialogueVerdict createForwardZDOTransactionSequenceNumber() {
        return forwardTransactionSequence("ZDO", frame -> ((RHAZDOSendStatus) frame).getTransactionSequenceNumber());
    }

    public static DialogueVerdict createZCLSendStatusResponseHandler() {
        return createZCLSendStatusResponseHandler(false);
    }

    /**
     * A SUCCESS send status starts the next entries. A failed or missing one fails the record and
     * starts the alt entries. A multicast or broadcast send is routed the same way.
     */
    public static DialogueVerdict createZCLSendStatusResponseHandler(boolean multipleDestinations) {
        return new DialogueVerdict("ZCL Send Status", (prev, next, alt) -> routeOnStatus(prev, next, alt,
                prev.success ? ((RHAZCLSendStatus) prev.resultEventObject.eventObj).getStatus().getValue() : null));
    }

    public static DialogueVerdict createZDOSendStatusResponseHandler() {
        return createZDOSendStatusResponseHandler(false);
    }

    public static DialogueVerdict createZDOSendStatusResponseHandler(boolean multipleDestinations) {
        return new DialogueVerdict("ZDO Send Status", (prev, next, alt) -> routeOnStatus(prev, next, alt,
                prev.success ? ((RHAZDOSendStatus) prev.resultEventObject.eventObj).getSendStatus().getValue() : null));
    }

    private static void routeOnStatus(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt, Short status) {
        if (status != null && status == SUCCESS) {
            prev.record.dialogue.addToActive(next);
        } else {
            prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
            prev.record.LOG.error("Send status {} in {}", status == null ? "missing" : status, prev.record.id);
            prev.record.dialogue.addToActive(alt);
        }
    }

    private static DialogueVerdict forwardTransactionSequence(String name, Function<Object, UInt8> sequenceOf) {
        return new DialogueVerdict("Forward " + name + " Transaction Sequence", (prev, next, alt) -> {
            if (prev.success) {
                UInt8 sequence = sequenceOf.apply(prev.resultEventObject.eventObj);
                next.forEach(entry -> setTransactionSequence(entry.operand, new UInt8(sequence.getValue())));
            }
        });
    }

    private static void setTransactionSequence(Object frame, UInt8 sequence) {
        if (frame instanceof RHAZCLResponseReceived f) {
            f.setTransactionSequenceNumber(sequence);
        } else if (frame instanceof RHAZCLResponseTimeout f) {
            f.setTransactionSequenceNumber(sequence);
        } else if (frame instanceof RHAZCLAPSAcknowledgement f) {
            f.setTransactionSequenceNumber(sequence);
        } else if (frame instanceof RHAZDOResponseReceived f) {
            f.setTransactionSequenceNumber(sequence);
        } else if (frame instanceof RHAZDOResponseTimeout f) {
            f.setTransactionSequenceNumber(sequence);
        } else if (frame instanceof RHAZDOAPSAcknowledgement f) {
            f.setTransactionSequenceNumber(sequence);
        }
    }

    private static <T> DialogueEntryMatch transactionMatch(Class<T> type, Function<T, UInt8> getter) {
        return (expected, result) -> type.isInstance(result.eventObj) && type.isInstance(expected.operand)
                && getter.apply(type.cast(expected.operand)).getValue() == getter.apply(type.cast(result.eventObj)).getValue();
    }
}
