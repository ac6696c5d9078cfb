package it.dordalix.booktab.xml;

import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.toc.spine;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Si occupa di fare il parsing del XML che descrive la struttura della toc, quindi l'indice dei contenuti
 * A seconda del tipo di libro, si puo utilizzare un parser differente.
 */

public abstract class SpineParser {
	
	/**
	 * Stays null until init() succeeds.
	 */
	protected Document mDocument;
	protected spine mSpine;
	protected File mFile;
	protected VolumeBase mVolume;
	
		//Costruttore
		public SpineParser(File bookToc, VolumeBase volume){
			// Nothing is read here, so init() must be called before mDocument is used.
			mFile = bookToc;
			mSpine = new spine();
			mVolume = volume;
		}
		
		//Inizializza il parser
		public boolean init(){
			// Returns false after logging on configuration, XML or I/O errors, and mDocument is
			// left as it was. The factory uses default settings.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				Log.e("Impossibile attivare parser: " + e.getMessage());
				return false;
			}
			try {
				mDocument = builder.parse(mFile);
				return true;
			}catch (SAXException e) {
				Log.e("SAXException parsing " + mFile.getAbsolutePath()
						+ ": " + e.getMessage());
			} catch (IOException e) {
				Log.e("IOException parsing " + mFile.getAbsolutePath()
						+ ": " + e.getMessage());
			}
			return false;
		}
		
		//Di ogni tipo di libreria si implementi un metodo che restituisca la spine del libro
		public abstract spine getSpine();
		
		//Recuperare la lista delle risorse utilizzate per costruire la toc
		public abstract ArrayList<Map<String, Object>> getTOCResources();
}
