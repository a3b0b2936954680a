/*
 * Adds to the default record an empty XML document created at construction, whose deviceConfig
 * element is the root under which a reading dialogue can add what it reads.
 */
package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueVerdict;

import java.beans.PropertyChangeListener;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Record of a dialogue that reads the module's configuration into a document under a deviceConfig
 * root.
 */
public class ReadConfigurationRecord extends DefaultRecord<ReadConfigurationRecord>
{
  /**
   * The final references fix the document and root, but both stay mutable, so dialogue steps can
   * add children under deviceConfig.
   */
  public final Document configDoc;
  public final Element deviceConfig;

  public ReadConfigurationRecord(String name, DefaultRecordCallback<ReadConfigurationRecord> callBack,
                                 DialogueVerdict onFailure, PropertyChangeListener propertyChangeListener) throws ParserConfigurationException
  {
    super(name, callBack, onFailure, propertyChangeListener);
    // Uses the platform default factory. A ParserConfigurationException from newDocumentBuilder
    // leaves the constructor, so no record is built.
    configDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    deviceConfig = configDoc.createElement("deviceConfig");
    // Appending makes deviceConfig the document element. A document allows only one, so further
    // content must go beneath it.
    configDoc.appendChild(deviceConfig);
  }
}
