package it.dordalix.booktab.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.dordalix.booktab.element.Option;

import java.util.ArrayList;

/**
 * Adapter of the spinner of a select. The chosen option is drawn green or red while the answer is
 * being verified, and blue when the solution is shown; position 0 is the empty choice and is never
 * coloured. With resetToNormal set, the next selection drops both looks.
 */
public class OptionAdapter extends BaseAdapter {

	/**
	 * Opaque ARGB green for a correct option.
	 */
	private static final int COLOR_CORRECT = 0xFF008000;

	private Context mContext;
	private ArrayList<Option> mOptions;
	private Typeface mTypeFace;
	private int mCurrentPosition;
	private boolean mIsVerifing;
	private boolean mIsShowingCorrect;
	private boolean mResetToNormal;
	private ColorStateList mDefaultColors;

	public OptionAdapter(Context context, ArrayList<Option> options) {
		mContext = context;
		mOptions = options;
	}

	public void setTypeFace(Typeface typeFace) {
		mTypeFace = typeFace;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * Records the position the user chose. If resetToNormal is set, the verify and solution looks
	 * are dropped and the spinner is redrawn.
	 */
	public void setCurrentPosition(int position) {
		mCurrentPosition = position;
		// Redraws only when a look was on. setIsVerifing and setIsShowingCorrect do not redraw, so
		// their caller must.
		if (mResetToNormal && (mIsVerifing || mIsShowingCorrect)) {
			mIsVerifing = false;
			mIsShowingCorrect = false;
			notifyDataSetChanged();
		}
	}

	/**
	 * First option marked correct after the empty choice; 0 if there is none.
	 */
	public int getCorrectPosition() {
		// Index 0 is skipped, which is why 0 can stand for none.
		for (int i = 1; i < mOptions.size(); i++) {
			if (mOptions.get(i).isCorrect())
				return i;
		}
		return 0;
	}

	public boolean isVerifing() {
		return mIsVerifing;
	}

	public void setIsVerifing(boolean isVerifing) {
		mIsVerifing = isVerifing;
	}

	public boolean isShowingCorrect() {
		return mIsShowingCorrect;
	}

	public void setIsShowingCorrect(boolean isShowingCorrect) {
		mIsShowingCorrect = isShowingCorrect;
	}

	public boolean isResetToNormal() {
		return mResetToNormal;
	}

	public void setResetToNormal(boolean resetToNormal) {
		mResetToNormal = resetToNormal;
	}

	@Override
	public int getCount() {
		return mOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return mOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The spinner draws only its selected option with this view, so the colour follows that
	 * option.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = getTextView(android.R.layout.simple_spinner_item, position, convertView, parent);
		Option option = mOptions.get(position);
		// Blue wins over verification. While only the solution shows, an incorrect option takes
		// the default colour.
		if (position != 0 && mIsShowingCorrect && option.isCorrect()) {
			tv.setTextColor(Color.BLUE);
		} else if (position != 0 && mIsVerifing) {
			tv.setTextColor(option.isCorrect() ? COLOR_CORRECT : Color.RED);
		} else {
			// Restores the theme colours that a coloured state left on this recycled view.
			tv.setTextColor(mDefaultColors);
		}
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getTextView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	private TextView getTextView(int layout, int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = (TextView) LayoutInflater.from(mContext).inflate(layout, parent, false);
			// Colours are taken only from the first selected-item view, before any setTextColor.
			// They are never taken from the drop-down layout, which may style text differently.
			if (mDefaultColors == null && layout == android.R.layout.simple_spinner_item)
				mDefaultColors = tv.getTextColors();
		}
		tv.setText(mOptions.get(position).getValue());
		// Applied on each bind; with no typeface a recycled view keeps whatever it had.
		if (mTypeFace != null)
			tv.setTypeface(mTypeFace);
		return tv;
	}
}
