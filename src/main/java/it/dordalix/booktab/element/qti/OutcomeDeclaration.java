package it.dordalix.booktab.element.qti;

/**
 * An outcomeDeclaration of an assessment item; the parser records only that it is there.
 */
public class OutcomeDeclaration {

}
