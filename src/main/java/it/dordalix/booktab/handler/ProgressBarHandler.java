package it.dordalix.booktab.handler;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import it.dordalix.booktab.interfaces.ProgressBarInterface;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;

/**
 * Questa classe viene usata per notificare l'avanzamento
 * del download, il suo termine o il suo fallimento.
 * Vedi ProgressBarInterface
 */
public class ProgressBarHandler extends Handler {

	/**
	 * Weak reference: once the interface is collected, handleMessage has nothing to call, and the
	 * message is ignored.
	 */
	private final WeakReference<ProgressBarInterface> mTarget;

	public ProgressBarHandler(ProgressBarInterface pbi) {
		mTarget = new WeakReference<ProgressBarInterface>(pbi);
	}

	/**
	 * The what codes below are only used by this class's own send methods.
	 */
	static final int MSG_PROGRESS_BAR_STATE = 0;
	static final int MSG_DOWNLOAD_ENDED = 1;
	static final int MSG_DOWNLOAD_FAILED = 2;
	
	public void handleMessage(Message msg){
		ProgressBarInterface pbi = mTarget.get(); //l'interfaccia
		if (pbi == null) {
			return;
		}
		switch(msg.what){ 
		case MSG_PROGRESS_BAR_STATE: 
			// obj holds the resource type name and arg1 the percentage, as set in
			// setProgressBarChangedValue.
			pbi.setProgressBarValue((String) msg.obj, msg.arg1);
			break;
		case MSG_DOWNLOAD_ENDED:
			pbi.onDownloadEnded((View)msg.obj);
			break;
		case MSG_DOWNLOAD_FAILED:
			pbi.onDownloadFailed();
			break;
		}

	}

	public void setProgressBarChangedValue(String resourceTypeName, int value) {
		// Messages can be sent from any thread; handling runs on this Handler's looper.
		Message msg = new Message();
		msg.what = MSG_PROGRESS_BAR_STATE;
		msg.obj = resourceTypeName;
		msg.arg1 = value;
		sendMessage(msg); //passo l'oggetto alla notifica
	}
	
	public void onDownloadEnded(View view) {
		Log.tagFiltering("COSA STAI FACENDO? onDownloadEnded");
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_ENDED;
		msg.obj = view;
		sendMessage(msg); //passo l'oggetto alla notifica
	}
	
	public void onDownloadFailed() {
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_FAILED;
		sendMessage(msg); //passo l'oggetto alla notifica
	}
	
}
