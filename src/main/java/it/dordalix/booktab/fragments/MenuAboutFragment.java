package it.dordalix.booktab.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.dordalix.booktab.R;

import java.util.Calendar;

public class MenuAboutFragment extends BooktabBaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rl = inflater.inflate(R.layout.fragment_menu_about, container, false);
        ((TextView)rl.findViewById(R.id.booktab_copyright)).setText(getString(R.string.booktab_copyright, Calendar.getInstance().get(Calendar.YEAR)));
        TextView tv_version = ((TextView)rl.findViewById(R.id.booktab_version));
        PackageManager pm = getActivity().getPackageManager();
        // If the package lookup throws, the exception is swallowed and the version label keeps
        // whatever text the layout gives it.
        String versionName = "";
        try {
             versionName = pm.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName;
             tv_version.setText(getString(R.string.booktab_version,versionName));
        } catch (Exception e) {
		}
        
        
        Button button_site = (Button)rl.findViewById(R.id.bt_vai_al_sito);

        button_site.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	// The system chooses an app that can show the address, usually a browser; this
            	// fragment stays underneath.
            	Uri uri = Uri.parse("https://booktab.it");
            	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            	startActivity(intent);
            	
            }
        });
        return rl;
    }
}
