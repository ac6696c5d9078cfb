/*
 * Holds a parsed QTI assessment item: lists of response declarations, outcome declarations and
 * modal feedbacks, a single response processing, the item body and a few header attributes. The
 * three lists are created on the first add, so their getters return null until something has been
 * added, and callers must allow for that. Response declarations can also be looked up by
 * identifier.
 */
package it.dordalix.booktab.element.qti;

import java.util.ArrayList;

public class AssessmentItem {

	/**
	 * Null until addmodalFeedback is first called, like the other two lists.
	 */
	private ArrayList<ModalFeedback> modalFeedbacks;
	private ArrayList<ResponseDeclaration> responseDeclarations;
	private ResponseProcessing responseProcessing;
	private ArrayList<OutcomeDeclaration> outcomeDeclarations;
	private ItemBody itemBody;

	private String schemaLocation;
	private String identifier;
	private String title;
	private boolean adaptive;
	private boolean timeDependent;

	public AssessmentItem() {
		
		
	}
	
	public ArrayList<ModalFeedback> getModalFeedbacks() {
		return modalFeedbacks;
	}
	
	public void addResponseDeclaration(ResponseDeclaration responseDeclaration) {
		if (this.responseDeclarations == null) {
			this.responseDeclarations = new ArrayList<ResponseDeclaration>();
		}
		this.responseDeclarations.add(responseDeclaration);
	}

	/**
	 * Returns the first declaration whose non-null identifier equals the argument. It returns null
	 * when none matches or no declaration was ever added; a null argument never matches.
	 */
	public ResponseDeclaration getResponseDeclarationByIdentifier(
			String identifier) {
		if (this.responseDeclarations == null) {
			return null;
		}
		for (ResponseDeclaration cr : responseDeclarations) {
			if (cr.getIdentifier() != null) {
				if (cr.getIdentifier().equals(identifier)) {
					return cr;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces any earlier response processing rather than adding to it, so only the last one is
	 * kept.
	 */
	public void addResponseProcessing(ResponseProcessing responseProcessing) {
		this.responseProcessing = responseProcessing;
	}

	public ResponseProcessing getResponseProcessing() {
		return this.responseProcessing;
	}

	public void addOutcomeDeclaration(OutcomeDeclaration outcomeDeclaration) {
		if (this.outcomeDeclarations == null) {
			this.outcomeDeclarations = new ArrayList<OutcomeDeclaration>();
		}
		this.outcomeDeclarations.add(outcomeDeclaration);
	}

	
	public void addmodalFeedback(ModalFeedback modalFeedback){
		if(this.modalFeedbacks == null){
			this.modalFeedbacks = new ArrayList<ModalFeedback>();
		}
		this.modalFeedbacks.add(modalFeedback);
	}
	
	
	/**
	 * Returns null when no declaration has been added.
	 */
	public ArrayList<ResponseDeclaration> getResponseDeclarations() {
		return this.responseDeclarations;
	}

	public ArrayList<OutcomeDeclaration> getOutcomeDeclaration() {
		return this.outcomeDeclarations;
	}

	public ItemBody getItemBody() {
		return itemBody;
	}

	public void setItemBody(ItemBody itemBody) {
		this.itemBody = itemBody;
	}

	public String getSchemaLocation() {
		return schemaLocation;
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isAdaptive() {
		return adaptive;
	}

	public void setAdaptive(boolean adaptive) {
		this.adaptive = adaptive;
	}

	public boolean isTimeDependent() {
		return timeDependent;
	}

	public void setTimeDependent(boolean timeDependent) {
		this.timeDependent = timeDependent;
	}

}
