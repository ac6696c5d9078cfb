/*
 * Plain holder for one Kitaboo page: identifiers, folio label, image and thumbnail sources, and
 * sequence number, all set through setters after the empty constructor. Chapter looks pages up by
 * src and sequenceNumber, and copies sequenceNumber, folioNumber and uuid into the shared element
 * Page.
 */
package it.dordalix.booktab.element.kitaboo;

public class Page {

	private String uuid;
	private String chapter_uuid;
	private String folioNumber;
	private String thumbsrc;
	private String src;
	private int sequenceNumber;

	public Page() {

	}

	public String getChapter_uuid() {
		return chapter_uuid;
	}

	public void setChapter_uuid(String chapter_uuid) {
		this.chapter_uuid = chapter_uuid;
	}

	public String getFolioNumber() {
		return folioNumber;
	}

	public void setFolioNumber(String folioNumber) {
		this.folioNumber = folioNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getThumbsrc() {
		return thumbsrc;
	}

	public void setThumbsrc(String thumbsrc) {
		this.thumbsrc = thumbsrc;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
