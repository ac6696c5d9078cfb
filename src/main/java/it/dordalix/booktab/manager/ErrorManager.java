/*
 * Maps negative integer error codes to the Italian messages shown to the user, through one shared
 * instance that is itself a HashMap. The private constructor fills the table once, and callers
 * look up a message with get(code), which returns null for any code not listed.
 */
package it.dordalix.booktab.manager;

import java.util.HashMap;

/**
 * Lista degli errori
 *
 */
public class ErrorManager extends HashMap<Integer, String>  {

	/**
	 * Needed because HashMap is Serializable; the value marks the serialized form of this class.
	 */
	private static final long serialVersionUID = 5523341409598274695L;

	private static ErrorManager mErrorManager = null;
	/**
	 * Only the first call builds the table; later calls return the same filled map.
	 */
	public static ErrorManager getInstance() {
		if(mErrorManager == null)
			mErrorManager = new ErrorManager();
		return mErrorManager;
	}
	
	/**
	 * Private, so the table can only be reached through getInstance.
	 */
	private ErrorManager(){
		
		// Custom
		this.put(-1,   "Attenzione: si è verificato un errore durante la procedura di registrazione. Prova di nuovo.");
		this.put(-2,   "Attenzione: si è verificato un errore durante la procedura di accesso. Prova di nuovo.");
		this.put(-3,   "Attenzione: si è verificato un errore durante la procedura di download del contenuto richiesto. Prova di nuovo.");
		
		// Server
		this.put(-10,  "Attenzione: un utente con questi dati risulta già registrato su Booktab.");
		this.put(-11,  "Attenzione: inserire un indirizzo e-mail valido.");
		this.put(-12,  "Attenzione: inserire una password.");
		this.put(-13,  "Attenzione: si è verificato un errore durante la procedura di registrazione (Errore 13).");
		this.put(-14,  "Attenzione: si è verificato un errore durante la procedura di registrazione. Prova di nuovo (Errore 14).");
		this.put(-15,  "Attenzione: il tuo dispositivo risulta già associato a una diversa utenza Booktab. Accedi a http://portale.example per modificare l'associazione tra dispositivo e utenza.");
		
		// Codes -20 to -22 cover login, including the limit on devices per user; for example,
		// get(-20) yields the wrong username or password message.
		this.put(-20,  "Attenzione: il nome utente e/o la password sono errati. Prova di nuovo.");
		this.put(-21,  "Attenzione: al tuo utente risulta già associato il numero massimo di dispositivi consentito. Accedi a http://portale.example per modificare l'associazione tra dispositivi e utenza.");
		this.put(-22,  "Attenzione: si è verificato un errore. Prova di nuovo (Errore 22).");
		
		// Codes -30 and -31 cover a requested download: the file is not on the server, or the user
		// has no right to fetch it.
		this.put(-30,  "Attenzione: il file richiesto non risulta presente sul server.");
		this.put(-31,  "Attenzione: l'utente non dispone dei privilegi per il download del contenuto richiesto.");
		
		// The -40s cover linking an editore account with the user.
		this.put(-41,  "Attenzione: il nome utente inserito non è presente presso la piattaforma dell'editore.");
		this.put(-42,  "Attenzione: password errata per l'account editore ");
		this.put(-43,  "Attenzione: questo account editore è già associato a un altro utente Booktab.");
		this.put(-44,  "Attenzione: al tuo utente risulta associato un diverso account editore. Accedi a http://portale.example per modificare l'associazione tra account editore e utenza Booktab..");
		this.put(-45,  "Attenzione: si è verificato un errore. Prova di nuovo (Errore 45)");
		
		this.put(-51,  "Attenzione: si è verificato un errore durante la connessione al servizio MyZanichelli. Il server non risponde. Riprova più tardi.");
		
	}
}
