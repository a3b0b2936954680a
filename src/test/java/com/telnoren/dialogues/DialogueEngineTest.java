/*
 * Drives dialogues through a shared DialogueManager against an in-memory Link that answers each
 * sent operand on the sending thread. Each test builds entries on its own DefaultRecord, submits
 * it and checks the final status, the operands sent, each entry's success flag and how often the
 * record callback ran. Together the tests cover replies, timeouts, rejected frames, verdict
 * branching, ending order, a failing setup, loops and finishing early.
 */
package com.telnoren.dialogues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.dialogues.DialogueRecord.DialogueStatusEnum;
import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.dialogues.events.MMBEventSupplier;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class DialogueEngineTest {

    /**
     * A record compares by seq, so assertEquals checks replies by value.
     */
    record Reply(int seq) {
    }

    /**
     * Reports each operand sent at once, then receives what reply returns for it.
     */
    static class Link extends MMBEventSupplier {
        /**
         * Copy-on-write lists let a listener remove itself or others while forEach walks a
         * snapshot, without a ConcurrentModificationException.
         */
        final List<MMBEventListener> receivers = new CopyOnWriteArrayList<>();
        final List<MMBEventListener> senders = new CopyOnWriteArrayList<>();
        /**
         * Every operand handed to sourceAction, in send order, for asserting what ran.
         */
        final List<Object> sent = new CopyOnWriteArrayList<>();
        /**
         * Returning null sends no reply, which the timeout test relies on.
         */
        Function<Object, Object> reply = operand -> null;

        Link() {
            // This check passes when the event object is the very operand of the entry, so an
            // active event built from a sent operand matches the entry that sent it.
            super(500, (expected, result) -> expected.operand == result.eventObj);
        }

        void receive(Object frame) {
            triggerPassiveEventListeners(new MMBEventObject<>(this, frame, 0, false));
        }

        @Override
        public void sourceAction(Object operand) {
            // The send is reported to active listeners first, then any reply is delivered within
            // the same call, so a reply can arrive before sourceAction returns.
            sent.add(operand);
            triggerActiveEventListeners(new MMBEventObject<>(this, operand, 0, true));
            Object answer = reply.apply(operand);
            if (answer != null) {
                receive(answer);
            }
        }

        @Override
        protected boolean accessEventSource() {
            return true;
        }

        @Override
        protected boolean releaseEventSource() {
            return true;
        }

        @Override
        public void addPassiveEventListener(MMBEventListener listener) {
            receivers.add(listener);
        }

        @Override
        public void addPassiveEventListener(Class<?> clazz, MMBEventListener listener) {
            // The class filter is ignored, so each receiver sees every frame and only the entries'
            // match actions choose among them.
            receivers.add(listener);
        }

        @Override
        public void removePassiveEventListener(MMBEventListener listener) {
            receivers.remove(listener);
        }

        @Override
        public void addActiveEventListener(MMBEventListener listener) {
            senders.add(listener);
        }

        @Override
        public void addActiveEventListener(Class<?> clazz, MMBEventListener listener) {
            senders.add(listener);
        }

        @Override
        public void removeActiveEventListener(MMBEventListener listener) {
            senders.remove(listener);
        }

        @Override
        protected void triggerPassiveEventListeners(MMBEventObject<?> obj) {
            receivers.forEach(listener -> listener.receiveEvent(obj));
        }

        @Override
        protected void triggerActiveEventListeners(MMBEventObject<?> obj) {
            senders.forEach(listener -> listener.receiveEvent(obj));
        }

        @Override
        public Object getSource() {
            return this;
        }

        @Override
        public String getSourceName() {
            return "link";
        }
    }

    private static final DialogueManager MANAGER = new DialogueManager("test", new DialogueExecutorService("test", 2));

    private final Link link = new Link();
    private final List<Object> callbacks = new CopyOnWriteArrayList<>();
    /**
     * The callback appends the finished record, so List.of(record) asserts that it ran exactly
     * once.
     */
    private final DefaultRecord<Object> record = new DefaultRecord<>("test", callbacks::add);

    private DefaultRecord<Object> run() throws Exception {
        // The five-second bound turns a dialogue that never ends into a test failure instead of a
        // hang.
        return MANAGER.submit(record).get(5, TimeUnit.SECONDS);
    }

    /**
     * A request and its reply entry, which carries the failure handler and the ending verdict.
     */
    private DialogueEntry request(int timeout) {
        DialogueEntry request = record.createActiveEntryAtStart(link, "ask");
        DialogueEntry reply = record.createNextPassiveEntryWithFailureHandler(request, timeout, new Reply(0));
        reply.verdictList.add(record.useEndingVerdict());
        return reply;
    }

    @Test
    void answeredRequestSucceedsThroughCallbackAndFuture() throws Exception {
        // The reply is delivered while the request is still being sent.
        link.reply = operand -> new Reply(1);
        DialogueEntry reply = request(1000);

        assertEquals(DialogueStatusEnum.SUCCESS, run().status);
        assertEquals(List.of(record), callbacks);
        assertEquals(new Reply(1), reply.resultEventObject.eventObj);
    }

    @Test
    void unansweredRequestTimesOutAndFails() throws Exception {
        DialogueEntry reply = request(100);

        // No reply comes, so the timeout of 100 fails the entry: success is FALSE rather than
        // null, and the callback still runs once.
        assertEquals(DialogueStatusEnum.FAILED, run().status);
        assertEquals(List.of(record), callbacks);
        assertEquals(Boolean.FALSE, reply.success);
    }

    @Test
    void replyFailingAMatchIsIgnored() throws Exception {
        // Three frames arrive in order, a string, Reply(1) and the returned Reply(2); the added
        // check passes only seq 2, and the entry's result must be that last frame.
        link.reply = operand -> {
            link.receive("not a reply");
            link.receive(new Reply(1));
            return new Reply(2);
        };
        DialogueEntry reply = request(1000);
        reply.matchActions.add((expected, result) -> ((Reply) result.eventObj).seq() == 2);

        assertEquals(DialogueStatusEnum.SUCCESS, run().status);
        assertEquals(new Reply(2), reply.resultEventObject.eventObj);
    }

    @Test
    void verdictRoutingToAltRunsOnlyTheAltBranch() throws Exception {
        DialogueEntry request = record.createActiveEntryAtStart(link, "ask");
        // Activating only alt leaves the next branch unstarted, so its success stays null and
        // "next" is never sent.
        DialogueVerdict choice = new DialogueVerdict("choice", (prev, next, alt) -> prev.record.dialogue.addToActive(alt));
        request.verdictList.add(choice);
        DialogueEntry skipped = record.createNextActiveEntry(choice, link, "next");
        record.createAltActiveEntry(choice, link, "alt").verdictList.add(record.useEndingVerdict());

        assertEquals(DialogueStatusEnum.SUCCESS, run().status);
        assertEquals(List.of("ask", "alt"), link.sent);
        assertNull(skipped.success);
    }

    @Test
    void endingVerdictWaitsForEntriesActivatedBeforeIt() throws Exception {
        DialogueEntry request = record.createActiveEntryAtStart(link, "ask");
        DialogueEntry more = record.createNextActiveEntry(new DialogueVerdict(), link, "more");
        more.verdictList.add(record.useEndingVerdict());
        // This verdict is added before the ending verdict, yet more must still finish with TRUE,
        // so the ending waits for entries activated earlier; the single callback shows that two
        // ending verdicts end the record once.
        request.verdictList.add(new DialogueVerdict((prev, next, alt) -> record.dialogue.addToActive(more)));
        request.verdictList.add(record.useEndingVerdict());

        assertEquals(DialogueStatusEnum.SUCCESS, run().status);
        assertEquals(Boolean.TRUE, more.success);
        assertEquals(List.of(record), callbacks);
    }

    @Test
    void entryWhoseSetupThrowsLeavesItsSiblingsRunning() throws Exception {
        DialogueEntry request = record.createActiveEntryAtStart(link, "ask");
        DialogueEntry broken = record.createNextActiveEntry(request, link, "broken");
        // The throwing setup keeps "broken" from being sent, yet its sibling "next" still runs and
        // ends the dialogue with SUCCESS.
        broken.setupActions.add(entry -> {
            throw new IllegalStateException("no link");
        });
        record.createNextActiveEntry(request, link, "next").verdictList.add(record.useEndingVerdict());

        assertEquals(DialogueStatusEnum.SUCCESS, run().status);
        assertEquals(List.of("ask", "next"), link.sent);
    }

    @Test
    void conditionalLoopRepeatsUntilItsConditionTurnsFalse() throws Exception {
        AtomicInteger replies = new AtomicInteger();
        link.reply = operand -> new Reply(replies.incrementAndGet());
        DialogueEntry request = record.createActiveEntryAtStart(link, "poll");
        DialogueEntry reply = record.createNextPassiveEntry(request, link, 1000, new Reply(0));
        // Replies count 1, 2, 3; the condition sees 1 and 2 and repeats, then sees 3 and stops,
        // which gives three sends with Reply(3) last.
        record.createConditionalLoop(request, reply, rec -> replies.get() < 3);
        // The NOP entry after the loop holds the ending verdict, so SUCCESS comes only once the
        // looping stops.
        record.createNextNOP(reply, "End").verdictList.add(record.useEndingVerdict());

        assertEquals(DialogueStatusEnum.SUCCESS, run().status);
        assertEquals(3, link.sent.size());
        assertEquals(new Reply(3), reply.resultEventObject.eventObj);
    }

    @Test
    void finishStopsEntriesStillWaiting() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        DialogueEntry request = record.createActiveEntryAtStart(link, "ask");
        // Counts down when the request's verdicts run, so finish below comes after the request was
        // sent.
        request.verdictList.add(new DialogueVerdict((prev, next, alt) -> sent.countDown()));
        DialogueEntry reply = record.createNextPassiveEntry(request, link, 10000, new Reply(0));
        AtomicInteger verdicts = new AtomicInteger();
        reply.verdictList.add(new DialogueVerdict((prev, next, alt) -> verdicts.incrementAndGet()));
        CompletableFuture<DefaultRecord<Object>> future = MANAGER.submit(record);
        sent.await(1, TimeUnit.SECONDS);
        // The reply entry starts in the same task as the request's verdicts, before finish can run.
        record.dialogue.finish();
        // Arrives after finish and must be ignored: the reply entry's listener is gone, its
        // success stays null and its verdict never runs.
        link.receive(new Reply(1));

        // finish completes the future without setting a status.
        assertNull(future.get(1, TimeUnit.SECONDS).status);
        assertTrue(link.receivers.isEmpty());
        assertNull(reply.success);
        assertEquals(0, verdicts.get());
    }
}
