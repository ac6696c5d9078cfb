/*
 * Lists, unit by unit, the resources of one automatic index type of the current volume, where the
 * type comes from the resourceType extra. onCreate resolves the type from saved state or the
 * intent, picks the volume's AutomaticIndex of that type for the title, and queues a view
 * analytics event. setupView parses the spine from the volume's table-of-contents file, and
 * buildView adds a header for each unit that has a matching index, followed by one row per
 * resource. Tapping a row opens the resource when every zip part reports state 100 or more;
 * otherwise it offers to download it.
 */
package it.dordalix.booktab.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.AutomaticIndexViewEvent;
import it.dordalix.booktab.element.AutomaticIndex;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.resourceIndex;
import it.dordalix.booktab.toc.spine;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Html;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.SpineParser;
import it.dordalix.booktab.xml.SpineParserBT;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AutomaticIndexesActivity extends VolumeBaseActivity {
    
    private AutomaticIndex mAutomaticIndex;
    private String mResourceType;
    private spine mSpine;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_indexes);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        
        // Saved state is read first, so a recreated activity keeps its type. onSaveInstanceState
        // writes the type under the same key.
        if ( savedInstanceState != null ) {
            mResourceType = savedInstanceState.getString("resourceType");
        } else {
            Bundle extras = getIntent().getExtras();
            mResourceType = extras.getString("resourceType");
        }
        
        // A null or empty type closes the activity at once. The loop keeps the first index whose
        // type equals the requested one.
        if ( mResourceType != null && ! "".equals(mResourceType) ) {
            for ( int i=0; i<mVolume.getAutomaticIndexes().size(); i++ ) {
                if ( ((AutomaticIndex) mVolume.getAutomaticIndexes().get(i)).getType().equals(mResourceType) ) {
                    mAutomaticIndex = (AutomaticIndex) mVolume.getAutomaticIndexes().get(i);
                    break;
                }
            }

            setTitle(mAutomaticIndex.getLabel());
            setupView();
            AutomaticIndexViewEvent event = new AutomaticIndexViewEvent(mApplication.getSessionId(), mApplication.getInternetHelper().checkConnectivity(), mVolumeId, mAutomaticIndex.getLabel());
            EventListener.getInstance(this).queue(event);
        } else {
            finish();
        }
        
    }

    @Override
    public void showFragmentDownloading(String resourceId, View from) {
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("resourceType", mResourceType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, int chapter) {

    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, String url) {

    }

    @Override
    public UnitBase getUnit() {
        return null;
    }

    /**
     * Rebuilds the rows from the spine already parsed, without parsing it again. This re-reads
     * each resource's download state for the bold styling.
     */
    @Override
    public void doRefresh() {
        buildView();
    }

    @Override
    public void finishActivity() {

    }

    /**
     * The spine is parsed once per create. If parsing fails, mSpine stays null, nothing is drawn
     * and the failure is only logged.
     */
    private void setupView(){
        File inFile = mBookManager.getFile(mVolumeId, mVolume.getToc());
        SpineParser parser = new SpineParserBT(inFile, mVolume);
        
        boolean success = parser.init();
        if (success) {
            mSpine = parser.getSpine();
            buildView();
        } else {
            Log.e("Fallito parsing spine...");
        }
    }
    
    
    /**
     * removeAllViews makes repeated calls replace the rows instead of appending to them. Units
     * without resource indexes are skipped, and within a unit only the first index of the
     * requested type is used.
     */
    private void buildView(){
        LinearLayout ll_resources = (LinearLayout) findViewById(R.id.ll_resources);
        ll_resources.removeAllViews();
        for ( int i=0; i<mSpine.getUnits().size(); i++ ) {
            unit u = (unit) mSpine.getUnits().get(i);

            ArrayList<resourceIndex> indexes = u.getResourceIndexes();
            if (indexes == null) continue;
            
            for ( int j=0; j<indexes.size(); j++ ){
                resourceIndex r = indexes.get(j);
                if ( r.getType().equals(mResourceType) ) {
                    parseResource(ll_resources, u, r);
                    break;
                }
            }
        }
    }

    /**
     * Trims the raw title and renders it as HTML so markup in titles is styled. A null title
     * passes through as null.
     */
    private Spanned getTitleContent(String content){
        if (content == null) return null;

        content = content.trim();

        return Html.fromHtml(content);
    }
    
    /**
     * A unit whose matching index has no resource list adds nothing, not even its header.
     */
    private void parseResource(LinearLayout parent, final unit unit, resourceIndex ri){
        ArrayList<resourceBase> resources = ri.getResources();
        if (resources == null) {
            return;
        }

        LinearLayout unitView = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_automatic_index_unit, parent, false);

        TextView unitTv = (TextView)unitView.findViewById(R.id.tv_unit);
        unitTv.setText(unit.getTitle());
        
        parent.addView(unitView);
        
        for ( int i = 0; i < resources.size(); i++ ) {
            final resourceBase res = resources.get(i);
            LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_automatic_index_row, parent, false);
            TextView label = (TextView)v.findViewById(R.id.tv_resource_label);
            String title = res.getTitle();
            if (title != null && !"".equals(title)) {
                label.setText(getTitleContent(title));
            } else {
                // An untitled resource is labelled with the index type, first letter upper-cased
                // and the rest lower-cased in the default locale; for example, "xYZ" becomes
                // "Xyz".
                label.setText(mAutomaticIndex.getType().substring(0, 1).toUpperCase(Locale.getDefault()) + mAutomaticIndex.getType().substring(1).toLowerCase(Locale.getDefault()));
            }
            
            ArrayList<String> zipResources = res.getZipResources();
            boolean canOpen = true;
            // A resource counts as openable only if every zip part reports a state of at least
            // 100, and one lower state is enough to stop the loop. A null list counts as openable.
            if (zipResources != null){
                for (String zipResource : zipResources){
                    if (mUnitResourceManager.getResourceStateNew(mVolumeId, unit.getId(), unit.getBtbid(), zipResource) < 100) {
                        canOpen = false;
                        break;
                    }
                }
            }
            // Resources already fully downloaded are shown in bold italic
            if (canOpen){
                label.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            TextView page = (TextView)v.findViewById(R.id.tv_resource_page);
            page.setText(res.getPageLabel());
            ImageView icon = (ImageView)v.findViewById(R.id.iv_resource);
            icon.setImageResource(res.getResource(true));
            
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state is checked again when the row is tapped, since the styling was
                    // computed when the row was built and a download may have finished since then.
                    boolean canOpen = true;
                    ArrayList<String> zipResources = res.getZipResources();
                    if (zipResources != null){
                        for (String zipResource : zipResources){
                            if (mUnitResourceManager.getResourceStateNew(mVolumeId, unit.getId(), unit.getBtbid(), zipResource) < 100) {
                                canOpen = false;
                                break;
                            }
                        }
                    }
                    if (canOpen){
                        openResource(unit, res);
                    } else {
                        askDownloadResources(unit, res);
                    }
                }
            });
            parent.addView(v);
        }
    }
    
    /**
     * A positive answer starts downloading the resource, passing null as the third argument.
     * Declining does nothing.
     */
    private void askDownloadResources(final unit unit, final resourceBase resource){
        DialogUtil.dialogBuilder(this, "Risorsa mancante", "Non ha ancora scaricato questa risorsa. Vuoi scaricarla?", 
                new DialogUtil.dialogCallback() {
            @Override
            public void onOkPressed() {
                doDownloadResource(unit, resource, null);
            }

            @Override
            public void onNegativePressed() {

            }
        }, false, true);
    }

    @Override
    protected void openResource(unit unit, resourceBase resource) {
        // Leaves the opening to the resource itself. It passes the volume and unit ids, this
        // activity's menu fragment interface, its fragment manager and the view found under
        // ll_toc_audio_player.
        resource.openResource(mContext, mMenuFragmentInterface, mVolumeId, unit.getId(), unit.getBtbid(), findViewById(R.id.ll_toc_audio_player), mFragmentManager);
    }

    @Override
    protected void doCompleteLogout() {

    }

}
