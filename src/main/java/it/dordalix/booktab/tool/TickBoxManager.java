/*
 * Makes tick boxes in the same named group act like radio buttons and can mark the chosen answer
 * right or wrong. addTickBox files each box under its group and writes the group name into the
 * view's tag. onCheckedChanged, which the caller must invoke on each change, reads that tag back
 * to find the group and unchecks and repaints the other boxes. When feedback is on, it also
 * colours the checked box green or red. CheckBox groups are only stored here and take no part in
 * change handling.
 */
package it.dordalix.booktab.tool;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.TickBox;

import java.util.ArrayList;
import java.util.HashMap;

public class TickBoxManager 
{

	
	private static final String TAG = "Booktab.CBM";
	
	//flag per mostrare feedback
	private boolean feedback;
	
	private HashMap<String,ArrayList<TickBox>> groups;
	private HashMap<String,ArrayList<CheckBox>> groupsCB;
	
	public TickBoxManager() 
	{
		this.groups = new HashMap<String, ArrayList<TickBox>>();
		this.groupsCB = new HashMap<String, ArrayList<CheckBox>>(); 
	}	
	
	public void setFeedback(boolean fb)
	{
		this.feedback = fb;
	}
	
	
	public void addTickBox(String group,CheckBox checkbox)
	{		
		if(!this.groupsCB.containsKey(group))
		{
			this.groupsCB.put(group, new ArrayList<CheckBox>());
		}
	
		checkbox.setTag(R.id.check_box_group_tag, group);		

		this.groupsCB.get(group).add(checkbox);
	}
	
	
	public void addTickBox(String group, TickBox tb) 
	{
		
		if(!this.groups.containsKey(group))
		{
			this.groups.put(group, new ArrayList<TickBox>());
		}
	
		tb.setTag(R.id.check_box_group_tag, group);		

		this.groups.get(group).add(tb);		
	
	}
	
	
	public void onCheckedChanged(TickBox tb,boolean isChecked)
	{
			
		// Unchecking triggers nothing; only the box that becomes checked drives the group.
		if(!isChecked)
			return;
		
		Log.d(TAG, "Cliccato su checkbox qui");

	
		String tag = ((String) tb.getTag(R.id.check_box_group_tag));
	
		if(tag == null || tag.equals(""))
			return;

	
		if(!this.groups.containsKey(tag))
			return;

	
		for(TickBox t : this.groups.get(tag))
		{

		
			if(t.equals(tb))
			{
				Log.d(TAG,"Trovato checkbox");
				if(this.feedback)
				{
					Log.d(TAG,"Feedback attivo");
					// Each TickBox needs a Boolean under the correct-answer tag when feedback is
					// on, since it is unboxed here.
					boolean isCorrect = (Boolean) t.getTag(R.id.check_box_correct_answer);
					Log.d(TAG,"Risposta " + (isCorrect ? "corretta" : "sbagliata") );
					if(!isCorrect)
					{
						Log.d(TAG,"Mostro messaggio..");
						t.setBackgroundResource(R.drawable.spunta_traccia_rossa);
						t.setTextColor(BooktabApplication.RED);
						Toast.makeText(tb.getContext(), R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
					}
					else
					{
						t.setBackgroundResource(R.drawable.spunta_traccia_verde);
						t.setTextColor(BooktabApplication.GREEN);
					}
					t.setChecked(true);
				}	
			}
			else
			{			
				if(t.isChecked()) {
					t.setChecked(false);
					t.setBackgroundResource(R.drawable.traccia_nera);
					t.setTextColor(Color.BLACK);
				} 
			}
		}
	}

}
