/*
 * Declares an exercise component: two init overloads, a Context setter, a View built inside a
 * parent, and verify, reset, resolv and saveState actions. It also has getter and setter pairs for
 * four flags and a listener back to the host.
 */
package it.dordalix.booktab.interfaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.dordalix.booktab.element.LinkTarget;

public interface ExerciseInterface {
	void init(String uid, String solution, String state, String sendPDF, String view);
	void init(String rid, String uid, int pageNum, int number, int exposed, LinkTarget lt);
	void setContext(Context c);
	View getView(ViewGroup parent);
	void saveState();

	boolean verify();
	boolean reset();
	boolean resolv();

	boolean isSendPDF();
	void setSendPDF(boolean b);

	boolean isHasVerify();
	void setHasVerify(boolean b);

	boolean isHasReset();
	void setHasReset(boolean b);

	boolean isHasSolution();
	void setHasSolution(boolean b);

	void setExerciseListener(ExerciseListener exerciseListener);
}
