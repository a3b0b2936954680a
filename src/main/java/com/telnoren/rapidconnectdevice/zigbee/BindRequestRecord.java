/*
 * Tracks one bind request dialogue for a binding entry. It keeps the ZDO response status and the
 * send status, which start unset and are filled in later through the setters.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.Dialogue;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.serial.types.UInt8;

import java.beans.PropertyChangeListener;
import java.util.Optional;

import belrarix.zigbee.ZigBee;

public class BindRequestRecord extends DefaultRecord<BindRequestRecord> {
    /**
     * Both status fields stay null until their setter runs. The getters wrap them in Optional, so
     * an empty result means no status has arrived yet.
     */
    private ZigBee.ZDPEnumerations zdoStatus;
    private UInt8 sendStatus;
    private final BindingEntry bindingEntry;

    public BindRequestRecord(Dialogue dialogue, PropertyChangeListener pcl, BindingEntry bindingEntry, DefaultRecordCallback<BindRequestRecord> callback) {
        // The record takes the dialogue's name and hands the callback and property listener to
        // DefaultRecord.
        super(dialogue.name, callback, pcl);
        this.bindingEntry = bindingEntry;
    }
    
    public void setZDOStatus(ZigBee.ZDPEnumerations zdoStatus){
        this.zdoStatus = zdoStatus;
    }
    
    public Optional<ZigBee.ZDPEnumerations> getZDOStatus(){
        return Optional.ofNullable(zdoStatus);
    }
    
    public void setSendStatus(UInt8 sendStatus){
        this.sendStatus = sendStatus;
    }
    
    public Optional<UInt8> sendStatus(){
        return Optional.ofNullable(sendStatus);
    }

    public BindingEntry getBindingEntry() {
        return bindingEntry;
    }
}
