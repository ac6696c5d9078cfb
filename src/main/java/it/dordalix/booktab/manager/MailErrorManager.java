/*
 * Maps mail-sending error codes, given as strings such as "200", to Italian user messages. The map
 * itself is the shared instance, created lazily.
 */
package it.dordalix.booktab.manager;

import java.util.HashMap;

public class MailErrorManager extends HashMap<String, String> {
	private static final long serialVersionUID = -328181318606491104L;
	private static MailErrorManager mErrorManager;
	private MailErrorManager() {
		super();
		
		this.put("100", "Errore durante l'invio della mail: utente non riconosciuto");
		this.put("200", "Errore durante l'invio della mail: email destinatario non valida");
		this.put("300", "Errore durante l'invio della mail (errore 300)");
		this.put("400", "Errore durante l'invio della mail (errore 400");
	}
	
	/**
	 * The map is built and filled on the first call, and later calls return that same instance.
	 */
	public static MailErrorManager getInstance() {
		if(mErrorManager == null) {
			mErrorManager = new MailErrorManager();
		}
		return mErrorManager;
	}
}
