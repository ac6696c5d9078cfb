package it.dordalix.booktab.core;

/**
 * Stato arrivato dal cloud per un'unità non ancora scaricata, in attesa di essere applicato:
 * objectType è "full" o "patch", payload il JSON da applicare.
 */
public class WaitingItem {
	/**
	 * Nothing here checks for "full" or "patch"; any string is kept.
	 */
	private String objectType;
	private String volumeId;
	private String unitBTBID;
	private String payload;
	private String virtual_class_id;
	private long created;

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setVolumeId(String volumeId) {
		this.volumeId = volumeId;
	}

	public void setUnitBTBID(String unitBTBID) {
		this.unitBTBID = unitBTBID;
	}

	public String getPayload() {
		return payload;
	}

	/**
	 * Kept as raw JSON text; parsing is left to whoever applies it.
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getVirtual_class_id() {
		return virtual_class_id;
	}

	public void setVirtual_class_id(String virtual_class_id) {
		this.virtual_class_id = virtual_class_id;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
