/*
 * Records one unbind request: the binding entry it removes, which is fixed at construction, and
 * the ZDO status reported for it, which can be set later.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.Dialogue;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;

import java.beans.PropertyChangeListener;
import java.util.Optional;

import belrarix.zigbee.ZigBee;

public class UnbindRequestRecord extends DefaultRecord {
    /**
     * Stays null until setZDOStatus is called; getZDOStatus turns that into an empty Optional.
     */
    private ZigBee.ZDPEnumerations zdoStatus;
    private final BindingEntry removedEntry;

    public UnbindRequestRecord(Dialogue dialogue, PropertyChangeListener propertyChangeListener, BindingEntry bindingEntry, DefaultRecordCallback<UnbindRequestRecord> processDialogueEvent) {
        // The record is named after the dialogue, and the given listener is passed on to the base
        // record.
        super(dialogue.name, processDialogueEvent, propertyChangeListener);
        this.removedEntry = bindingEntry;
    }

    public void setZDOStatus(ZigBee.ZDPEnumerations status) {
        this.zdoStatus = status;
    }

    public Optional<ZigBee.ZDPEnumerations> getZDOStatus() {
        return Optional.ofNullable(this.zdoStatus);
    }

    public BindingEntry getRemovedBindingEntry() {
        return removedEntry;
    }
}
