/*
 * Records one queued operation as a mutable bean: string identifiers for the object, volume and
 * unit, an operation name, a payload and class name, two reference strings, and a creation value.
 * Each field is reached only through its accessor pair, with no validation and no defaults beyond
 * Java's null and zero.
 */
package it.dordalix.booktab.core;

public class QueueItem {
    private String objectUUID;
    private String volume_id;
    private String unitBTBID;
    private String operation;
    private String payload;
    private String clazz;
    private String qplus_ref;
    private String note_uuid;
    /**
     * Stays 0 until setCreated is called, and no unit is fixed here.
     */
    private long created;

    public String getObjectUUID() {
        return objectUUID;
    }

    public void setObjectUUID(String objectUUID) {
        this.objectUUID = objectUUID;
    }

    /**
     * The field is volume_id but the accessors are getVolumeId and setVolumeId, so bean-style
     * tools see the property as volumeId.
     */
    public String getVolumeId() {
        return volume_id;
    }

    public void setVolumeId(String volume_id) {
        this.volume_id = volume_id;
    }

    public String getUnitBTBID() {
        return unitBTBID;
    }

    public void setUnitBTBID(String unitBTBID) {
        this.unitBTBID = unitBTBID;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getQplus_ref() {
        return qplus_ref;
    }

    public void setQplus_ref(String qplus_ref) {
        this.qplus_ref = qplus_ref;
    }

    public String getNote_uuid() {
        return note_uuid;
    }

    public void setNote_uuid(String note_uuid) {
        this.note_uuid = note_uuid;
    }
}
