/*
 * Declares two callbacks keyed by class and volume ids: one for a change of public state and one
 * for a change of class.
 */
package it.dordalix.booktab.interfaces;

public interface OnVirtualClassChangeListener {
    public void onChangeVirtualclassPublicState(String virtualClassId, String volumeId, boolean isPublic);
    public void onChangeVirtualclass(String id, String volumeId);
}
