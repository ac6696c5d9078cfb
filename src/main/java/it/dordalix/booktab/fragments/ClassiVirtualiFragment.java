/*
 * Shows the virtual classrooms of one volume as rows, each with a radio button to pick the current
 * class and a switch for its public state. When the public state is on, the row shows push, pull
 * and share actions. onCreate builds the managers and a VirtualClassUtil wired to the fragment's
 * handler, starts a login, then either reads cached classrooms at once or fetches them on a new
 * thread. The handler turns progress, success and failure messages into toasts, loading-view
 * changes and list rebuilds on its own thread. mVolumeId, mClasses and mCurrentRadioButton are
 * shared by the lifecycle callbacks, the row listeners and the handler callbacks.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.VirtualClassCloudInterface;
import it.dordalix.booktab.interfaces.json.OnJSONObjectListener;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VirtualClassUtil;
import it.dordalix.booktab.vcr.activity.VirtualClassAdminActivity;
import it.dordalix.booktab.vcr.core.Classroom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement MenuFragmentInterface; onAttach enforces this, and the
 * interface supplies login, selection, public-state and close calls.
 */
public class ClassiVirtualiFragment extends Fragment{
	
	public static final String FRAGMENT_TAG_NAME = "f_classivirtuali";
	/**
	 * Bundle key under which onSaveInstanceState stores the volume id and onCreate reads it back
	 * after recreation.
	 */
	public static final String EXTRA_VOLUMEID = "extraVolumeId";
	
	private SharedPreferences mSharedPreferences;
	private StateQueueManager mStateQueueManager;
	private String mVolumeId;
	private LayoutInflater mInflater;
	private View mRootView;
	/**
	 * Holds one inflated row per classroom; loadClassesList empties and refills it on every
	 * rebuild.
	 */
	private LinearLayout ll_container;
	private MenuFragmentInterface mCallback;
	private Context mContext;
	/**
	 * Null means not loaded yet, so onCreateView shows the loading state instead of rows. An empty
	 * list is rendered as the empty-list message.
	 */
	private ArrayList<Classroom> mClasses;
	/**
	 * The rows are separate layouts and share no RadioGroup, so this field does the exclusive
	 * selection by hand. Its tag holds the selected Classroom, and the switch listener reads that
	 * tag.
	 */
	private CompoundButton mCurrentRadioButton;
	private BooktabApplication mApplication;
	private VolumeManager mVolumeManager;
	private VirtualClassUtil mCloudUtil;
	private VirtualClassroomProvider mVirtualClassroomProvider;
	private VirtualClassroomManager mVirtualClassroomManager = null;
	/**
	 * Created at field initialisation, so it binds to the looper of the thread that constructs the
	 * fragment. Work that reports through it, including the fetch thread below, gets its UI
	 * updates run on that thread.
	 */
	private CloudVirtualClassesHandler mHandler = new CloudVirtualClassesHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mApplication = (BooktabApplication) getActivity().getApplication();
		mVolumeManager = new VolumeManager(mContext);
		mStateQueueManager = new StateQueueManager(mContext);
		// Private preferences file handed to VirtualClassUtil together with the managers.
		mSharedPreferences = mContext.getSharedPreferences("classivirtuali", Context.MODE_PRIVATE);
		
		// Without saved state, mVolumeId keeps whatever setVolumeId stored before this call, and
		// stays null if nothing was stored.
		if (savedInstanceState != null) {
			mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
		}
		
		mVirtualClassroomProvider = new VirtualClassroomProvider(mContext);
		
		if(mVirtualClassroomProvider == null) {
			Log.d("BOOKTAB", "mVirtualClassroomProvider null");
		}
		else {
			Log.d("BOOKTAB", "mVirtualClassroomProvider valido");
		}
		mVirtualClassroomManager = new VirtualClassroomManager(mApplication, mVirtualClassroomProvider);
		
		// The handler is passed in so VirtualClassUtil's push, pull and share operations report
		// their progress as handler messages.
		mCloudUtil = new VirtualClassUtil(
				mVirtualClassroomManager, mStateQueueManager, mVirtualClassroomProvider,
				mHandler, mSharedPreferences);
		
		// mCallback is already set here because the framework calls onAttach before onCreate.
		mCloudUtil.doVirtualClassroomLogin(mCallback);
		
		// With no volume id nothing is loaded and mClasses stays null, so onCreateView leaves the
		// loading view on screen.
		if (mVolumeId == null) return;
		
		// The cache is judged by the class file of this volume. A valid cache is read
		// synchronously, and an invalid one is fetched remotely.
		boolean isValid = mVirtualClassroomProvider.isValidClassroomCache(
				mVirtualClassroomManager.getClassFile(mVolumeId));
		
		if(!isValid) {
			Log.d("BOOKTAB", "CACHE NON VALIDA, DEVO FARE LA FETCH PER OTTENERE LA CLASSI VIRTUALI DA REMOTO");
			
			// The fetch runs off the calling thread, and its listener only posts to the handler. A
			// non-null result leads to statePulled, which re-reads the classrooms through
			// getClassrooms and shows the list. A null result leads to stateFailed.
			Runnable runnable = new Runnable() {
				public void run() {
					mVirtualClassroomManager.fetchClasses(new OnJSONObjectListener() {	
						public void onObjectLoaded(JSONObject o) {
							if(o != null) {
								try {
									Log.d("BOOKTAB", "\nCACHE FETCHCLASSES OK RESULT:\n" + o.toString(3));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The loaded JSON itself is only logged. The list comes from the
								// manager when statePulled calls reloadClasses.
								mHandler.sendStatePulled();
							}
							else {
								Log.d("BOOKTAB", "\n\nCACHE FETCHCLASSES NULL RESULT:  " + o);
								mHandler.sendStateFailed();
							}
						}
					}, mVolumeId);
				}
			};

			new Thread(runnable).start();
		}
		else {
			Log.d("BOOKTAB", "CACHE VALIDA");
			// Loaded here so that onCreateView can render the rows right away without a loading
			// state.
			mClasses = mVirtualClassroomManager.getClassrooms(mVolumeId);
		}
	}

	@Override
	public void onResume() {
		Log.d("BOOKTAB", "ClassiVirtualiFragment onresume");
		// Rebuilds every row on each resume once classes are loaded, so radio and switch states
		// are re-read from the volume manager and the callback.
		if(mClasses != null) {
			loadClassesList();
		}
		
		super.onResume();
	}
	
	/**
	 * Only stores the id, with no reload, so it can be called before the fragment is created.
	 */
	public void setVolumeId(String volumeId) {
		mVolumeId = volumeId;
	}
	
	public void resetVolumeId(String volumeId) {
		// This compares references, so only the very same String object returns early; an equal
		// but distinct string still reloads. reloadClasses touches ll_container and mRootView, so
		// this must run after onCreateView.
		if(volumeId == mVolumeId){
			return;
		}
		
		mVolumeId = volumeId;
        
		reloadClasses();
	}
	
	/**
	 * Reads the classrooms for the current volume synchronously from the manager and rebuilds all
	 * rows from them.
	 */
	private void reloadClasses() {
		mClasses = mVirtualClassroomManager.getClassrooms(mVolumeId);
		loadClassesList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		
		mRootView = inflater.inflate(R.layout.fragment_classivirtuali, container, false);
		
		// Setting a click listener makes the root clickable, so taps on empty areas are consumed
		// here instead of reaching views behind the fragment. The listener itself only logs.
		mRootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("BOOKTAB", "Intercetto click....");
			}
		});
		
		//Listener bottone Annulla
		((Button)mRootView.findViewById(R.id.btn_close_classivirtuali)).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	onCloseClassiVirtualiFragment();
            }
        });
		
		ll_container = (LinearLayout)mRootView.findViewById(R.id.classes_list);
		
		new UnitManager(mContext);
		
		((Button)mRootView.findViewById(R.id.btn_activate_vcr)).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                openAdminClasses();
                onCloseClassiVirtualiFragment();
            }
        });
		
		// Without data, hideProgress(false) hides the list and the activate button until a handler
		// message calls hideProgress(true).
		if(mClasses != null) {
			loadClassesList();
		}
		else {
			hideProgress(false);
		}
		
		return mRootView;
	}
	
	private void loadClassesList() {
		
		// Clearing first keeps repeated calls from onResume, reloadClasses and the failure dialog
		// from duplicating rows.
		ll_container.removeAllViews();
		
		if(mClasses != null && mClasses.size() > 0) {
			mRootView.findViewById(R.id.sc_classes_list).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.table_headr_classivirtuali).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.tv_classes_list_empty).setVisibility(View.GONE);
			
			// Stored selection for this volume. The equals call below needs it to be non-null.
			String currentClassId = mVolumeManager.getVirtualClassId(mVolumeId);
			
			for(final Classroom classroom : mClasses) {
				
				// Inflated with no parent and added to ll_container at the end of the loop.
				final RelativeLayout ll_row = (RelativeLayout) mInflater.inflate(R.layout.fragment_classivirtuali_row, null);
				((TextView)ll_row.findViewById(R.id.tv_classivirtuali_row_nome)).setText(classroom.getName());
				
				final RadioButton rb = (RadioButton)ll_row.findViewById(R.id.rb_classivirtuali_row);
				
				final Switch sb = (Switch) ll_row.findViewById(R.id.switch_button_activate_public_state);
				
				// For example, with a stored id of c2 and classes c1, c2 and c3, only the c2 row
				// starts checked with its switch visible, and mCurrentRadioButton points at that
				// row's radio.
				if (currentClassId.equals(classroom.getId())) {
					Log.d("BOOKTAB", "currentClassId.equals(classroom.getId()) currentClassId: " + currentClassId);
					// Checked before the listener is attached, so the initial state neither calls
					// setVirtualClassId nor resets the switch.
					rb.setChecked(true);
					mCurrentRadioButton = rb;
					sb.setVisibility(View.VISIBLE);
					
					// The switch starts from the callback's public state. When that state is on,
					// the cloud actions for this row are built immediately.
					boolean isActiveClassroomOnPublicState = mCallback.isVirtualClassActive(mVolumeId, classroom.getId());
					
					if(isActiveClassroomOnPublicState) {
						// Also set before the switch listener exists, so it does not call
						// changeVirtualStatePublic.
						sb.setChecked(true);
						showCloud(ll_row, classroom);
					}
					else {
						sb.setChecked(false);
					}
				}

				// The tag carries the classroom so the listeners can recover it from the button
				// alone.
				rb.setTag(classroom);
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							Log.d("BOOKTAB", "is checked");
							if(mCurrentRadioButton != null){
								mCurrentRadioButton.setChecked(false);
							}
							
							mCurrentRadioButton = buttonView;
							
							Classroom c = (Classroom) buttonView.getTag();

							// Persists the new selection through the host before the switch is
							// reset.
							mCallback.setVirtualClassId(mVolumeId, c.getId());
							
							Log.d("BOOKTAB", "mVolumeManager.setVirtualClassId:  classrom id: " + c.getId());
							// If this row's switch had been left on, this change fires the switch
							// listener below. That listener reports false for this classroom and
							// hides its cloud panel.
							sb.setChecked(false);
							sb.setVisibility(View.VISIBLE);
						}
						else{
							Log.d("BOOKTAB", "not checked");
							sb.setVisibility(View.INVISIBLE);
							ll_row.findViewById(R.id.ll_cloud).setVisibility(View.INVISIBLE);
						}	
					}

				});

				// Acts on the classroom of the current radio, not on the row it was built for. The
				// switch is visible only on the selected row, so the two normally match.
				sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
		            @Override
		            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		            	if (mCurrentRadioButton != null) {

		            		Classroom c = (Classroom) mCurrentRadioButton.getTag();
		            		
		            		Log.d("BOOKTAB", "Boolean.toString(isChecked): " + Boolean.toString(isChecked));

		            		// The public state is sent as the string "true" or "false".
		            		mCallback.changeVirtualStatePublic(mVolumeId, c.getId(), Boolean.toString(isChecked));

		            		if (isChecked) {
		            			showCloud(ll_row, c);
		            		}
		            		else {
		            			ll_row.findViewById(R.id.ll_cloud).setVisibility(View.INVISIBLE);
		            		}
		            	}
		            }

		        });
				
				ll_container.addView(ll_row);
			}
		}
		else {
			mRootView.findViewById(R.id.tv_classes_list_empty).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.table_headr_classivirtuali).setVisibility(View.GONE);
			mRootView.findViewById(R.id.sc_classes_list).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the teacher's action panel. The push view appears when the classroom has a queued
	 * state, and a tap pulls then pushes, or only pushes, depending on needPull. The pull view
	 * appears when created and updated are both set and needPull is true. The share view appears
	 * when updated is after published. For example, published at 10:00 and updated at 11:00 shows
	 * it. In any case that is not met, this method leaves the view's visibility as it was.
	 */
	private void showCloudTeacher(RelativeLayout ll_row, final Classroom classroom) {
		
		LinearLayout ll_cloud = ((LinearLayout)ll_row.findViewById(R.id.ll_cloud));
        ll_cloud.setVisibility(View.VISIBLE);
        
        Log.d("BOOKTAB", 
        	"\nclassroom.getName: " + classroom.getName() +
        	"\nclassroom.getCreated(): " + classroom.getCreated() +
        	"\nclassroom.getUpdated(): " + classroom.getUpdated() +
        	"\nclassroom.getPublished(): " + classroom.getPublished());
        
        boolean hasQueue = mStateQueueManager.hasQueue(classroom.getId());
        if(hasQueue) {
	        ll_cloud.findViewById(R.id.view_push).setVisibility(View.VISIBLE);
	    	// The teacher path passes true to needPull; the student path passes false.
	    	boolean need_pull = mCloudUtil.needPull(classroom, true);    	
	    	if (need_pull) {
	    		Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + " puoi pushare ma prima devo pullare");
	    		ll_cloud.findViewById(R.id.view_push).setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
		    			mCloudUtil.pullAndPushClasse(classroom);
	                }
	            });
	    	}
	        else {
	        	Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + " puoi pushare");
	    		ll_cloud.findViewById(R.id.view_push).setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	                    mCloudUtil.pushClasse(classroom);
	                }
	            });
	        }
        }
    	
        // mostro l'ombrellino se in cloud ci sono salvataggi più recenti di quelli in locale
    	if (classroom.getCreated() != null && 
        	classroom.getUpdated() != null) {
        	
        	// Evaluated again, independently of the queue, so the pull view can appear even when
        	// there is nothing to push.
        	boolean need_pull = mCloudUtil.needPull(classroom, true);
        	if (need_pull) {
        		Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + " qualcuno ha fatto modifiche, compare pull");
	            ll_cloud.findViewById(R.id.view_pull).setVisibility(View.VISIBLE);
	        	ll_cloud.findViewById(R.id.view_pull).setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	                	mCloudUtil.pullClasse(classroom);
	                }
	            });        		
        	}
        }

        if (classroom.getPublished() != null &&
    		classroom.getUpdated() != null &&
    		classroom.getUpdated().after(classroom.getPublished())) {
        	Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + "comparirà condividi stato pubblico");
        	ll_cloud.findViewById(R.id.view_condividi)
                .setVisibility(View.VISIBLE);
        	
        	ll_cloud.findViewById(R.id.view_condividi)
        		.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				Log.d("BOOKTAB", "click view_condividi");
            				// The share action goes through VirtualClassUtil, which reports
            				// sharing and shared through the handler.
            				mCloudUtil.convidiviClasse(classroom);
            			
            			}
        	});
        }
	}
	
	/**
	 * The student panel uses the same push and pull logic as the teacher panel, with needPull
	 * called with false, and it always hides the share view.
	 */
	private void showCloudStudent(RelativeLayout ll_row, final Classroom classroom) {
		
		LinearLayout ll_cloud = ((LinearLayout)ll_row.findViewById(R.id.ll_cloud));
        ll_cloud.setVisibility(View.VISIBLE);
        
        Log.d("BOOKTAB", 
        	"\nclassroom.getName: " + classroom.getName() +
        	"\nclassroom.getCreated(): " + classroom.getCreated() +
        	"\nclassroom.getUpdated(): " + classroom.getUpdated() +
        	"\nclassroom.getPublished(): " + classroom.getPublished());
        
        boolean hasQueue = mStateQueueManager.hasQueue(classroom.getId());
        if(hasQueue) {
	        ll_cloud.findViewById(R.id.view_push).setVisibility(View.VISIBLE);
	        
	    	boolean need_pull = mCloudUtil.needPull(classroom, false);
	    	
	    	if (need_pull) {
	    		Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + " puoi pushare ma prima devo pullare");
	    		ll_cloud.findViewById(R.id.view_push).setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	    				mCloudUtil.pullAndPushClasse(classroom);
	                }
	            });
	    	}
	        else {
	        	Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + " puoi pushare");
	    		ll_cloud.findViewById(R.id.view_push).setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	                    mCloudUtil.pushClasse(classroom);
	                }
	            });
	        }
        }
    	
        // mostro l'ombrellino se in cloud ci sono salvataggi più recenti di quelli in locale
        if (classroom.getCreated() != null && 
        	classroom.getUpdated() != null) {
        	boolean need_pull = mCloudUtil.needPull(classroom, false);
        	
        	if (need_pull) {
        		Log.d("BOOKTAB", "\nclassroom.getName: " + classroom.getName() + " qualcuno ha fatto modifiche, compare pull");
	            ll_cloud.findViewById(R.id.view_pull).setVisibility(View.VISIBLE);
	        	ll_cloud.findViewById(R.id.view_pull).setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	                	mCloudUtil.pullClasse(classroom);
	                }
	            });        		
        	}
        }
        
        // Hidden for every student classroom regardless of its dates.
        ll_cloud.findViewById(R.id.view_condividi).setVisibility(View.GONE);
	}
	
	/**
	 * Only the exact role string "teacher" takes the teacher path; every other role gets the
	 * student panel. userRole must be non-null for equals.
	 */
	private void showCloud(RelativeLayout ll_row, final Classroom classroom) {
		
		String userRole = mCallback.getAccountManager().getAccount().getRole();
		
		if(userRole.equals("teacher")) {
			showCloudTeacher(ll_row, classroom);
		}
		else {
			showCloudStudent(ll_row, classroom);
		}
	}
	
    private void openAdminClasses() {
    	// Without connectivity, only the warning dialog is shown and no activity starts.
    	if (!mApplication.getInternetHelper().checkConnectivity()) {
			showOfflineWarning();
		} else {
			Intent intent = VirtualClassAdminActivity.getActionHandler(
					mContext, mVolumeId);
			startActivityForResult(intent, 1001);
			onCloseClassiVirtualiFragment();
		}
    }
    
    private void showOfflineWarning() {
		// The single OK button has a null listener, so a tap just dismisses the dialog.
		AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(mContext);
		confirmBuilder.setTitle("ATTENZIONE").setMessage(R.string.vcr_need_online)
		.setNegativeButton(R.string.ok, null).create().show();
	}
    
    private void onCloseClassiVirtualiFragment() {
    	// Closing is left to the host activity, which receives false.
    	mCallback.onCloseFragment(false);
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {

		// Read back in onCreate so the volume survives recreation.
		outState.putString(EXTRA_VOLUMEID, mVolumeId);
		super.onSaveInstanceState(outState);
	}
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// mCallback is later used for the login in onCreate, by the row listeners and by
			// showCloud.
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MenuFragmentInterface");
		}
	}
    
    /**
     * The in-progress handlers (pushing, sharing, pulling) show a toast and switch to the loading
     * view. The finished handlers show a toast, rebuild the rows from the manager and show the
     * list again.
     */
    private void statePushing() {
    	Toast.makeText(mContext, "Sto pushando il tuo stato", Toast.LENGTH_SHORT).show();
    	hideProgress(false);
    }

    private void statePushed() {
    	Toast.makeText(mContext, "Stato pushato sulla classe", Toast.LENGTH_SHORT).show();
    	reloadClasses();
    	hideProgress(true);
    }
    
    private void stateSharing() {
    	Toast.makeText(mContext, "Sto condividendo lo stato con la classe", Toast.LENGTH_SHORT).show();  	
    	hideProgress(false);
    }
    
    private void stateShared() {
    	Toast.makeText(mContext, "Stato condiviso con la classe", Toast.LENGTH_SHORT).show();	
    	reloadClasses();
    	hideProgress(true);
    }

    private void statePulling() {
    	Toast.makeText(mContext, "Sto pullando lo stato della classe", Toast.LENGTH_SHORT).show();	
    	hideProgress(false);
    }

    private void statePulled() {
    	Toast.makeText(mContext, "Stato pullato per la classe", Toast.LENGTH_SHORT).show();	
    	reloadClasses();
    	hideProgress(true);
    }
    
    /**
     * True hides the loading view and shows the list and the activate button. False does the
     * opposite and sets the loading text when that view exists.
     */
    private void hideProgress(boolean hide) {
    	if (hide) {
    		// This shows the list scroll view without checking whether loadClassesList had chosen
    		// the empty-list layout.
    		mRootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
    		mRootView.findViewById(R.id.sc_classes_list).setVisibility(View.VISIBLE);
    		mRootView.findViewById(R.id.btn_activate_vcr).setVisibility(View.VISIBLE);
    	}
    	else {
    		mRootView.findViewById(R.id.sc_classes_list).setVisibility(View.GONE);
    		mRootView.findViewById(R.id.btn_activate_vcr).setVisibility(View.GONE);
    		TextView tv_loading = (TextView) mRootView.findViewById(R.id.tv_cloud_accessing);
    		// Guarded because the layout may lack the loading text view. The loading container is
    		// shown either way.
    		if(tv_loading != null) {
    			tv_loading.setText("Caricamento classi virtuali in corso..");
    		}
    		mRootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * If the root view is on screen, a dialog is shown whose close button rebuilds the rows.
     * Otherwise only a toast is shown. Exceptions from either are caught so a failure report
     * cannot crash the fragment. In both cases the rows are rebuilt and the list is shown right
     * away, because show() does not block.
     */
    private void stateFailed() {
    	
    	if (mRootView != null && mRootView.isShown()) {
	        
	    	AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(mContext);
	        try {
	        
	        	confirmBuilder.setTitle("ATTENZIONE")
	            .setMessage("Operazione fallita.")
	            .setCancelable(true)
	            .setNegativeButton("Chiudi",new DialogInterface.OnClickListener() {  
	                @Override
					public void onClick(DialogInterface dialog, int id) {
	                	loadClassesList();
	                }
	            })
	            .create().show();
	        	
	        } catch (Exception e) {
	        	Log.e("BOOKTAB", e.getMessage(), e);
	        }
        
    	}
        else {
	        
	    	try {
	    		Toast.makeText(mContext, "Fallito ripristino stato.", Toast.LENGTH_SHORT).show();
	    	} catch (Exception e) {
	    	}
        }
    	
    	reloadClasses();
    	hideProgress(true);	
    }
	
	/**
	 * Static nested, so it holds no implicit reference to the fragment, only the weak one below.
	 * Pending messages therefore do not keep a destroyed fragment alive. As a
	 * VirtualClassCloudInterface, it lets VirtualClassUtil and the fetch thread report progress.
	 */
	static class CloudVirtualClassesHandler extends Handler implements VirtualClassCloudInterface{
        
        /**
         * handleMessage acts only on codes 16 to 22. Codes 0 to 15 can be posted by the
         * package-private senders below but fall through the switch with no effect.
         */
        private static final int MSG_SHOW_STATES = 0;
        private static final int MSG_ERROR_LOGIN = 1;
        private static final int MSG_STATE_SAVED = 2;
        private static final int MSG_CHANGE_PROGRESSBAR_SHOW = 3;
        private static final int MSG_CHANGE_PROGRESSBAR_HIDE = 4;
        private static final int MSG_STATE_DELETED = 5;
        private static final int MSG_STATE_RESTORED = 6;
        private static final int MSG_STATE_RESTORE_FAILED = 7;
        private static final int MSG_LOGGED_IN = 8;
        private static final int MSG_STATE_SAVE_FAILED = 9;
        private static final int MSG_STATE_RESTORE_STARTED = 10;
        private static final int MSG_STATE_SAVE_STARTED = 11;
        private static final int MSG_FETCHING_STATES = 12;
        private static final int MSG_STATE_DELETE_STARTED = 13;
        private static final int MSG_FETCH_STATE_ERROR = 14;
        private static final int MSG_NOT_ENOUGH_SPACE = 15;
        
        //Messaggi per virtual classroom
        private static final int MSG_STATE_PUSHING = 16;
        private static final int MSG_STATE_PUSHED = 17;
        private static final int MSG_STATE_SHARED = 18;
        private static final int MSG_STATE_SHARING = 19;
        private static final int MSG_STATE_PULLED = 20;
        private static final int MSG_STATE_PULLING = 21;
        private static final int MSG_STATE_FAILED = 22;

        
        private final WeakReference<ClassiVirtualiFragment> mTarget;
        
        
        CloudVirtualClassesHandler(ClassiVirtualiFragment target) {
        	mTarget = new WeakReference<ClassiVirtualiFragment>(target);
        }
        
        @Override public void handleMessage(Message msg) {
        	
        	// Drops the message once the fragment has been garbage-collected.
        	ClassiVirtualiFragment target = mTarget.get();
        	if (target == null) {
        		return;
        	}
        	
            switch(msg.what){
                case MSG_STATE_PUSHING:
                	target.statePushing();
                    break;
                case MSG_STATE_PUSHED:
                	target.statePushed();
                	break;
                case MSG_STATE_SHARING:
                	target.stateSharing();
                	break;
                case MSG_STATE_SHARED:
                	target.stateShared();
                	break;
                case MSG_STATE_PULLING:
                	target.statePulling();
                	break;
                case MSG_STATE_PULLED:
                	target.statePulled();
                	break;
                case MSG_STATE_FAILED:
                	target.stateFailed();
                	break;
            }
        }
        
        /**
         * Each sender posts an empty message, so the fragment method runs on the handler's thread
         * even when the caller is a worker thread.
         */
        @Override
        public void sendStatePushing() {
        	Log.d("BOOKTAB", "handler sendStatePushing");
            sendEmptyMessage(MSG_STATE_PUSHING);
        }
        
        @Override
        public void sendStatePushed() {
        	Log.d("BOOKTAB", "handler sendStatePushed");
            sendEmptyMessage(MSG_STATE_PUSHED);
        }
        
        @Override
		public void sendStateSharing() {
        	Log.d("BOOKTAB", "handler sendStateSharing");
        	sendEmptyMessage(MSG_STATE_SHARING);
		}

		@Override
		public void sendStateShared() {
			
			Log.d("BOOKTAB", "handler sendstateshared");
			sendEmptyMessage(MSG_STATE_SHARED);
		}
        
        @Override
        public void sendStatePulled() {
        	Log.d("BOOKTAB", "handler sendStatePulled");
        	sendEmptyMessage(MSG_STATE_PULLED);
        }
        
        @Override
        public void sendStatePulling() {
        	Log.d("BOOKTAB", "handler sendStatePulling");
            sendEmptyMessage(MSG_STATE_PULLING);
        }
		
        @Override
        public void sendStateFailed() {
        	Log.d("BOOKTAB", "handler sendStateFailed");
            sendEmptyMessage(MSG_STATE_FAILED);
        }
        
    	/**
    	 * These senders post codes with no case in handleMessage, so they do not change the
    	 * fragment.
    	 */
    	void sendLoggedIn() {
    		CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_LOGGED_IN);
    	}
    	
    	void sendFetchingStates() {
    		CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_FETCHING_STATES);
    	}
    	
    	void sendShowSaves() {
    	    CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_SHOW_STATES);
    	}
    	
    	void sendFetchSaveFailed() {
    	    CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_FETCH_STATE_ERROR);
    	}
    	
        void sendErrorLogin() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_ERROR_LOGIN);
        }

        void sendStateSaved() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_SAVED);
        }

        void sendStateSaveFailed() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_SAVE_FAILED);
        }

        void sendStateDeleted() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_DELETED);
        }

        void sendRestoredOK() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_RESTORED);
        }

        void sendRestoredFailed() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_RESTORE_FAILED);
        }

        void sendNotEnoughSpace() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_NOT_ENOUGH_SPACE);
        }

        /**
         * Maps the flag to one of two codes, and neither of them is handled in handleMessage.
         */
        void sendChangeProgessBarVisibility(boolean show) {
            if(show){
                CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_SHOW);
            }else{
                CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_HIDE);
            }
        }

        void sendRestoreStarted() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_RESTORE_STARTED);
        }

        void sendSaveStarted() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_SAVE_STARTED);
        }

        void sendStateDeleteStarted() {
            CloudVirtualClassesHandler.this.sendEmptyMessage(MSG_STATE_DELETE_STARTED);
        }
        
        
	}

}
