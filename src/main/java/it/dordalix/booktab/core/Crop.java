/*
 * Holds one crop record as a plain mutable bean: three string identifiers, an integer width and
 * height, and a creation value, each read and written through a getter and setter with no checks.
 */
package it.dordalix.booktab.core;

public class Crop {
    private String uuid,volumeId,metatag;
    /**
     * Width and height start at 0 and accept any int, including negative values, and nothing ties
     * them together.
     */
    private int w,h;
    /**
     * Stays 0 until setCreated is called, and no unit is fixed here.
     */
    private long created;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public String getMetatag() {
        return metatag;
    }

    public void setMetatag(String metatag) {
        this.metatag = metatag;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
