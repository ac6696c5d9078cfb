package it.dordalix.booktab.zanichelli.core;

import android.content.Context;
import android.view.View;

/**
 * Oggetto di una pagina del quaderno plus (testo, immagine, tratto, forma). value è il contenuto
 * nel tipo della sottoclasse; getValue lo restituisce nella forma salvata nel db e
 * setOriginalValue lo ricostruisce da quella forma. Posizione e dimensioni sono non scalate.
 */
public abstract class NoteItem<T> {

	/**
	 * Tipi di ridimensionamento restituiti da getScaleType delle sottoclassi
	 */
	public static final int SCALE_NO = 0;
	/**
	 * Resizing keeps the ratio of width to height.
	 */
	public static final int SCALE_KEEP_RATIO = 1;
	/**
	 * Width and height can change independently.
	 */
	public static final int SCALE_FREE = 2;

	protected Context mContext;

	/**
	 * Tipo salvato nel db (item_type), fissato dal costruttore della sottoclasse
	 */
	protected String type;

	/**
	 * Null until setValue or setOriginalValue is called.
	 */
	protected T value;

	protected String uuid;
	protected String page_uuid;
	protected String note_uuid;

	protected int x, y, w, h, z;

	protected long created;

	/**
	 * The context is kept for subclasses, for example to build their view.
	 */
	public NoteItem(Context context) {
		this.mContext = context;
	}

	/**
	 * Il contenuto nella forma salvata nel db
	 */
	public abstract String getValue();

	/**
	 * Sets the content directly, in the subclass's own type, without going through the db form.
	 */
	public abstract void setValue(T value);

	/**
	 * Ricostruisce il contenuto dalla forma salvata nel db
	 */
	public abstract void setOriginalValue(String value);

	/**
	 * Il contenuto nel tipo della sottoclasse
	 */
	public T getOriginalValue() {
		// Returns the field itself, not a copy, so changes to a mutable value affect this item.
		return this.value;
	}

	/**
	 * La view che mostra l'oggetto sulla pagina, o null se non ne ha una propria
	 */
	public abstract View getView();

	/**
	 * Whether the item may be rotated on the page.
	 */
	public abstract boolean canRotate();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getPage_uuid() {
		return page_uuid;
	}

	public void setPage_uuid(String page_uuid) {
		this.page_uuid = page_uuid;
	}

	public String getNote_uuid() {
		return note_uuid;
	}

	public void setNote_uuid(String note_uuid) {
		this.note_uuid = note_uuid;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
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

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
