package com.telnoren.dialogues;

/**
 * Counts the steps of one part of a dialogue, for progress reports.
 */
public class ProgressRecord {

    private final String id;
    private int maxProgressSteps;
    private int currentProgressStep;

    public ProgressRecord(String id) {
        this.id = id;
    }

    public void addMaxProgressStep() {
        maxProgressSteps++;
    }

    public void incrementProgress() {
        currentProgressStep++;
    }

    /**
     * The progress as a whole percentage, 0 when no steps are registered.
     */
    public int getValue() {
        return maxProgressSteps == 0 ? 0 : currentProgressStep * 100 / maxProgressSteps;
    }

    @Override
    public String toString() {
        return id + " " + getValue() + "%";
    }
}
