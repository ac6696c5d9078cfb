package it.dordalix.booktab.vcr.core;

import java.util.Date;

/**
 * Classe virtuale di un volume (isbn). Le date restano null finché non sono lette dal server;
 * published è null per una classe non pubblicata.
 */
public class Classroom {
	/**
	 * A new instance has every field null until the setters are called.
	 */
	private String id;
	private String isbn;
	private String name;
	/**
	 * Dates are stored and returned by reference, so a change to a returned Date changes this
	 * classroom.
	 */
	private Date created;
	private Date published;
	private Date updated;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getPublished() {
		return published;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
