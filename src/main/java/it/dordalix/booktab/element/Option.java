package it.dordalix.booktab.element;

/**
 * One choice of a select: the text shown, which is also the value sent with the exercise state,
 * and whether it is the right answer.
 */
public class Option {
	private String value;
	private boolean correct;

	/**
	 * value doubles as the value sent with the state, so two options with the same text cannot be
	 * told apart once sent.
	 */
	public Option(String value, boolean correct) {
		this.value = value;
		this.correct = correct;
	}

	public String getValue() {
		return value;
	}

	public boolean isCorrect() {
		return correct;
	}
}
