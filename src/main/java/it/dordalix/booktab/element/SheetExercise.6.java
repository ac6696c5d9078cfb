package it.dordalix.booktab.element;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.tool.TickBoxManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.FontUtils;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.TickBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lays out the interactive parts of one sheet (dropdown selects, tick boxes, hidden images and
 * draggable checks) as absolutely positioned children of mRelativeLayout, scaling every sheet
 * coordinate by mScaleFactor.
 */
public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener, OnVideoPlayerActionListener, 
ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener{
  
  private Context mContext;
  private Unit mUnit;
  private Sheet mSheet;

  private SharedPreferences settingsNew;

  private String mVolumeId;
  private String mUnitId;
  
  private RelativeLayout mRelativeLayout;
  private LinearLayout extLinearLayout;
  private Typeface mTypeFace;
  private HashMap<Img, ArrayList<ImageView>> mImgViews;
  private int mImageSizeX = 0;
  private int mImageSizeY = 0;
  private float mScaleFactor = 1.0f;
  private String mInitialExercisesStatus = "normal";
  private boolean mTickableChanged = false;
  private boolean mHiddenChanged = false;
  private boolean mBtbidEnable = false;
  private boolean mReadOnly = false;
  
  /**
   * Restores each select either from flat keys (prefix#slctb*#index) or, when btbid storage is on,
   * from a JSON entry keyed by the select's btbid, then places a spinner for each one.
   */
  private void addSelectableExercise(String p_preferenceName, SharedPreferences settings){
    SelectableExercise selectableExercise = mSheet.getSelectableExercise();
    
    if(selectableExercise!=null){
      String sheetBtbid = selectableExercise.getBtbid();
      
      ArrayList<Select> selects = selectableExercise.getSelects();        
      if(selects!=null){
        
        SelectableFeedback sf = new SelectableFeedback(selectableExercise.isFeedback(), sheetBtbid);

        for(int s=0;s<selects.size();s++){
          
          Select select = selects.get(s);
          boolean isVerifing = false;
          boolean isShowingCorrect = false;
          int currentPositionId = 0;
          
          String selBtbid = select.getBtbid();
          
          Spinner spinner = new Spinner(mContext);
          
          // Spinner ids are 10000 plus the select index and tick boxes use 11000 plus the item
          // index, so more than 1000 selects would run into the tick box range.
          spinner.setId(s + 10000);
          if(mReadOnly){
            spinner.setClickable(false);
          }

          OptionAdapter adapter = new OptionAdapter(mContext, select.getOptions());
          
          if(mTypeFace!=null){
            adapter.setTypeFace(mTypeFace);
          }
          if(!mBtbidEnable){
            isVerifing = settings.getBoolean(p_preferenceName + "#slctbv#" + s,false);
            isShowingCorrect = settings.getBoolean(p_preferenceName + "#slctbs#" + s,false);
            currentPositionId = settings.getInt(p_preferenceName + "#slctb#" +s,0);
          }else{

            // The sheet status is re-read on every iteration, and each add method also overwrites
            // mInitialExercisesStatus, so the last value read wins.
            String sheetJsonS = settings.getString(selectableExercise.getBtbid(), null);
            if(sheetJsonS != null){
              try {
                JSONObject jsonSheetObject = new JSONObject(sheetJsonS);
                mInitialExercisesStatus = jsonSheetObject.optString("status","normal");
              } catch (JSONException e) {
              }              
            }
            
            String textF = settings.getString(selBtbid, null);
            if(textF != null){
              JSONObject jsonObject;      
              try {
                jsonObject = new JSONObject(textF);
                isVerifing = jsonObject.optBoolean("isV", false);
                isShowingCorrect = jsonObject.optBoolean("isS", false);
                currentPositionId = jsonObject.optInt("curPos", 0);
              } catch (JSONException e) {
              }
            }
            
          }

          adapter.setCurrentPosition(currentPositionId);
          adapter.setIsShowingCorrect(isShowingCorrect);
          adapter.setIsVerifing(isVerifing);
          spinner.setAdapter(adapter);
          spinner.setOnItemSelectedListener(sf);
          adapter.setResetToNormal(false);
          // The listener is attached before this call, so restoring the saved position can fire
          // onItemSelected. In read-only mode that callback returns early.
          spinner.setSelection(currentPositionId);

          // The spinner is drawn 5px up and left of the scaled point. For example, x = 100 at
          // scale 0.5 gives a left margin of 45.
          int slots_x = (int) (( select.getX() * mScaleFactor ) - 5); 
          int slots_y = (int) ( ( select.getY() * mScaleFactor ) - 5 );

          int divX = select.getW();
          int divY = select.getH();

          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          params.leftMargin = slots_x ;
          params.topMargin = slots_y;

          mRelativeLayout.addView(spinner,params);
          
        }
      }
    }   
  }
  
  /**
   * Returns null unless btbid storage is on. The per-volume, per-unit preferences are opened the
   * first time they are needed.
   */
  private SharedPreferences.Editor getEditorNew(){
    SharedPreferences.Editor editorNew = null;
    
    if (mBtbidEnable){
      if(settingsNew == null){
        settingsNew = mContext.getSharedPreferences("SheetPrefs#new#"+mVolumeId+"#"+mUnitId, Context.MODE_PRIVATE);
      }
      editorNew = settingsNew.edit();
    }
    return editorNew;
  }
  
  private class SelectableFeedback implements AdapterView.OnItemSelectedListener{

    private boolean mFeedback = false;
    private String mExerciseBtbid = null;
    
    public SelectableFeedback(boolean p_feedback, String p_btbid){
      mFeedback = p_feedback;
      mExerciseBtbid = p_btbid;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> arg0, View v, int pos,
        long id) {
      // In read-only mode the adapter's current position never changes after the saved one is
      // restored.
      if(mReadOnly) return;
      Spinner spinner = (Spinner) arg0;
      OptionAdapter adapter = (OptionAdapter)spinner.getAdapter();

      adapter.setCurrentPosition(pos);

      if(mFeedback) {
        Option o = (Option)adapter.getItem(pos);
        if(!o.isCorrect()){
          Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
          // On a wrong answer with feedback on, the selection goes back to position 0. That fires
          // this listener again with pos 0.
          spinner.setSelection(0);
        }
      }
      
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    
  }
  
  /**
   * Builds one TickBox per item from either storage scheme, scales its text, position and size,
   * and adds an optional invisible trigger area that clicks it.
   */
  private void addTickableExercise(String p_preferenceNameIndex, SharedPreferences settings){
    TickableExercise tickableExercise = mSheet.getTickableExercise();
    if(tickableExercise!=null){
      String sheetBtbid = tickableExercise.getBtbid();
      
      if(mBtbidEnable) {
        String sheetJsonS = settings.getString(sheetBtbid, null);
        if(sheetJsonS != null){
          try {
            JSONObject jsonSheetObject = new JSONObject(sheetJsonS);
            mInitialExercisesStatus = jsonSheetObject.optString("status","normal");
            Log.d("BOOKTAB", "TickableExercise "+sheetBtbid+" "+mInitialExercisesStatus);
          } catch (JSONException e) {
          }              
        }
      }
      
      ArrayList<TickableItem> items = tickableExercise.getItems();
      if(items!=null){
        TickBoxManager tbm = new TickBoxManager();
        tbm.setFeedback(tickableExercise.isFeedback());

        int slots_x;
        int slots_y;
        float textSize;
        boolean checked;
        int checkedInt;

        for(int i=0;i<items.size();i++){
          checked = false;
          checkedInt = R.drawable.traccia_nera;
          TickableItem tickableItem = items.get(i);
          Checkbox checkBox = tickableItem.getCheckbox();
          final TickBox vcb = new TickBox(mContext);
          vcb.setBackgroundResource(R.drawable.traccia_nera);


          String stringLabel = checkBox.getLabel();

          if( stringLabel != null && !"".equals(stringLabel)){
            if(mTypeFace!=null){
              vcb.setTypeface(mTypeFace);
            }

            textSize = vcb.getTextSize();
            Log.d("BOOKTAB","label: "+ stringLabel + " mScaleFactor: "+mScaleFactor+" fontSize: "+ textSize +
                "px -> " +FontUtils.pixelsToSp(mContext, textSize));

            vcb.setText(stringLabel);

            // Below scale 1 the label shrinks with the page. For example, 20px text at scale 0.8
            // becomes 16px.
            if(mScaleFactor < 1.0f) {
              float fr = textSize * mScaleFactor;              
              
              Log.d("BOOKTAB", "font: "+textSize+" fr: "+fr);
              vcb.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr);
            }else
            if(mScaleFactor == 1.0f && textSize > 16.0f) {
              vcb.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f);
            }
          }
        
          vcb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              toggleTickBox((TickBox)v);
              mInitialExercisesStatus = "normal";
              Log.d("BOOKTAB", "Exercise cambio stato => "+mInitialExercisesStatus);
              SharedPreferences.Editor editorNew = getEditorNew();
              if(editorNew != null){
                editorNew.putString(sheetBtbid, "{\"exercise_btbid\":\"" + sheetBtbid + "\",\"type\": \"exercise_status\", " +
                        "\"status\": \""+mInitialExercisesStatus+"\"}");
                editorNew.commit();
              }
              mTickableChanged = true;
            }
            
          });

          if(!mReadOnly){
            vcb.setOnClickListener(new View.OnClickListener() {
              
              @Override
              public void onClick(View v) {
                toggleTickBox((TickBox)v);
                mInitialExercisesStatus = "normal";
                Log.d("BOOKTAB", "Exercise cambio stato => "+mInitialExercisesStatus);
                SharedPreferences.Editor editorNew = getEditorNew();
                if(editorNew != null){
                  editorNew.putString(sheetBtbid, "{\"exercise_btbid\":\"" + sheetBtbid + "\",\"type\": \"exercise_status\", " +
                          "\"status\": \""+mInitialExercisesStatus+"\"}");
                  editorNew.commit();
                }
                mTickableChanged = true;
              }
            });
          }
          
          if(!mBtbidEnable){
            checked = settings.getBoolean(p_preferenceNameIndex+"#tckbl#" + i, false);
            checkedInt = settings.getInt(p_preferenceNameIndex+"#tckblc#" + i, R.drawable.traccia_nera);
          }else{
            String labelBtbid = checkBox.getBtbid();
            String textF = settings.getString(labelBtbid, null);

            if(textF != null){
              Log.d("BOOKTAB", "tickable " + checkBox.getBtbid() + " : "+ textF);
              JSONObject jsonObject;      
              try {
                jsonObject = new JSONObject(textF);
                // When an entry exists but has no "checked" field, the box counts as ticked.
                checked = jsonObject.optBoolean("checked", true);
                if(checked){
                  // The stored color is used directly as a drawable resource id.
                  checkedInt = jsonObject.optInt("color", R.drawable.spunta_traccia_nera);
                }
              } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
              }              
            }
          }

          // A stored resource id that no longer resolves falls back to the plain box.
          try{
            vcb.setBackgroundResource(checkedInt);
          }catch(Resources.NotFoundException e){
            vcb.setBackgroundResource(R.drawable.traccia_nera);
          }

          vcb.setChecked(checked);

          String tickableGroup = checkBox.getGroup();
          if(tickableGroup != null && !"".equals(tickableGroup)){
            tbm.addTickBox(tickableGroup, vcb);
            vcb.setOnCheckedChangeListener(tbm);
          } else if (tickableExercise.isFeedback()){
            // With feedback on, all ungrouped boxes share this one pseudo-group inside the
            // TickBoxManager.
            tbm.addTickBox("#X#X#X#", vcb);
            vcb.setOnCheckedChangeListener(tbm);
          }

          vcb.setId(i + 11000);
          // The correct answer travels on the view tag so that checking can read it later without
          // the model.
          vcb.setTag(R.id.check_box_correct_answer, Boolean.valueOf(checkBox.isCorrect()));

          slots_x = (int) ( checkBox.getX() * mScaleFactor ); 
          slots_y = (int) ( checkBox.getY() * mScaleFactor );

          int divX = checkBox.getWidth();
          int divY = checkBox.getHeight();

          // A width or height of zero or less means wrap content. Otherwise the value is scaled
          // like the position.
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              divX > 0 ?
                  (int)(divX * mScaleFactor) : 
              ViewGroup.LayoutParams.WRAP_CONTENT,
              divY > 0 ?
                  (int)(divY * mScaleFactor) :
              ViewGroup.LayoutParams.WRAP_CONTENT);
          
          params.leftMargin = slots_x - 0;
          params.topMargin = slots_y - 0;

          mRelativeLayout.addView(vcb,params);
          
          if(!mReadOnly){
            
            Trigger trigger = tickableItem.getTrigger();
            if(trigger!=null){
              slots_x = (int) ( trigger.getX() * mScaleFactor );
              slots_y = (int) ( trigger.getY() * mScaleFactor );
              divX = (int) (trigger.getWidth() * mScaleFactor);
              divY = (int) (trigger.getHeight() * mScaleFactor);
              
              Button v = new Button(mContext);

              params = new RelativeLayout.LayoutParams(divX, divY);  
              params.leftMargin = slots_x;
              params.topMargin = slots_y;

              // A color of 0 is fully transparent, so the button acts only as an invisible hit
              // area.
              v.setBackgroundColor(0);

              mRelativeLayout.addView(v,params);
              
              // l'area trigger inoltra il click alla tickbox
              v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  vcb.performClick();
                }
              });
            }
          }
        }
      }
    }
  }

  private void addHiddenExercises(String p_preferenceNameIndex, SharedPreferences settings){
    ArrayList<HiddenExercise> hiddenExercises = mSheet.getHiddenExercises();
    if(hiddenExercises!=null){
      for(int i=0;i<hiddenExercises.size();i++){
        addHiddenExercise(p_preferenceNameIndex, settings, hiddenExercises.get(i), i);
      }
    }
  }
  
  /**
   * Adds a transparent trigger for each item that toggles its images, then shows the images whose
   * saved state is visible.
   */
  private void addHiddenExercise(String p_preferenceNameIndex, SharedPreferences settings, HiddenExercise hiddenExercise, int i){
    if(hiddenExercise!=null){

      ArrayList<Item> items = hiddenExercise.getItems();
      String sheetBtbid = hiddenExercise.getBtbid();
      for(Item item : items){

        boolean visible = false;
        String itemBtbid = item.getBtbid();
        if(!mReadOnly){

          Trigger trigger = item.getTrigger();
          if(trigger!=null){
            int slots_x = (int) ( trigger.getX() * mScaleFactor );
            int slots_y = (int) ( trigger.getY() * mScaleFactor );

            int divX = (int) (trigger.getWidth() * mScaleFactor);
            int divY = (int) (trigger.getHeight() * mScaleFactor);

            ImageButton v = new ImageButton(mContext);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(divX, divY);  
            params.leftMargin = slots_x;
            params.topMargin = slots_y;

            v.setBackgroundColor(0);

            mRelativeLayout.addView(v,params);


            final ArrayList<Img> imgs = item.getImgs();

            v.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // A trigger whose item has no images only reports a wrong answer.
                if(imgs != null && imgs.size() != 0){

                  for(Img img : imgs){
                    showHiddenResult(img, false);
                  }
                  mHiddenChanged = true;
                  mInitialExercisesStatus = "normal";
                  Log.d("BOOKTAB", "Exercise hidden cambio stato => "+mInitialExercisesStatus);
                  SharedPreferences.Editor editorNew = getEditorNew();
                  if(editorNew != null){
                    editorNew.putString(sheetBtbid, "{\"exercise_btbid\":\"" + sheetBtbid + "\",\"type\": \"exercise_status\", " +
                            "\"status\": \""+mInitialExercisesStatus+"\"}");
                    editorNew.commit();
                  }
                }else{
                  Toast.makeText(mContext, R.string.error_wrong_answer, 
                      Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        }
        ArrayList<Img> hiddenItems = item.getImgs();
        if(hiddenItems!=null){

          Iterator<Img> it = hiddenItems.iterator();
          Img img;

          while(it.hasNext()){
            img = it.next();
            if(!mBtbidEnable){
              // In the flat scheme the key depends on img.toString(), so that string must stay
              // stable between runs.
              visible = settings.getBoolean(p_preferenceNameIndex + "#img#" + img.toString(), false);
            }else{
              
              String sheetJsonS = settings.getString(hiddenExercise.getBtbid(), null);
              if(sheetJsonS != null){
                try {
                  JSONObject jsonSheetObject = new JSONObject(sheetJsonS);
                  mInitialExercisesStatus = jsonSheetObject.optString("status","normal");
                  Log.d("BOOKTAB", "HiddenExercise "+mInitialExercisesStatus);
                } catch (JSONException e) {
                }              
              }
              
              String textF = settings.getString(itemBtbid, null);
              if(textF != null){
                JSONObject jsonObject;      
                try {
                  jsonObject = new JSONObject(textF);
                  visible = jsonObject.optBoolean("visible", false);
                } catch (JSONException e) {
                }              
              }
            }
            if(visible){
              showHiddenResult(img, true);
            }
          }
        }
      }
    }
  }

  /**
   * The first call for an Img loads and positions its view. Later calls only flip the visibility
   * of views that already exist, keyed by the Img in mImgViews.
   */
  private void showHiddenResult(Img img, boolean _srlock) {

    ArrayList<ImageView> das = mImgViews.get(img);
    
    if (das == null) {
      das = new ArrayList<ImageView>();
    }

    if (das.size() > 0) {

      // immagini gia' caricate: ne inverto solo la visibilita'
      for (ImageView da : das) {

        if (da.getVisibility() == View.VISIBLE) {
          da.setVisibility(View.INVISIBLE);
          Log.d("BOOKTAB", "showHiddenResult - Nascondo risultati");
        } else {
          da.setVisibility(View.VISIBLE);
          Log.d("BOOKTAB", "showHiddenResult - Mostro risultati");
        }
      }
    } else {
      // A 100 ms pause on the calling thread, taken only on the restore path when the view is
      // first loaded.
      if(_srlock){
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {}
      }
      Log.d("BOOKTAB", "showHiddenResult carico immagine");
      ImageView iv;
      
      String uri = img.getUri();
      // An empty uri marks an Img whose extension was not recognised, so it is logged and nothing
      // is shown.
      if(uri.equals("")){
        BTLogger.postLog(mContext, "E' stato parsato hidden con un Img con estensione non riconosciuta", getErrorDetail(uri), null);
        return;
      }
      iv = new ImageView(mContext);

      String currentPath = mUnit.getUnitBasePath()+File.separator+img.getUri();

      if (img.isPdf()) {

        Document doc = new Document();

        // A negative result from Open means the file could not be opened.
        if (doc.Open(currentPath, null) < 0) {

          Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
          return;
        }

        int pageWidth = (int)(doc.GetPageWidth(0));
        int pageHeight = (int)(doc.GetPageHeight(0));
        
        // Only page 0 is rendered, at its own width, and then made transparent.
        Bitmap bMap = PDFutil.createPageBitmap(0, doc, pageWidth, 0, true);

        Bitmap transparentBMap = ImageUtil
            .createTransparentBitmapFromBitmap(bMap, -1);
        // The transparent copy is what gets displayed, so the source bitmap can be recycled.
        bMap.recycle();

        iv.setImageBitmap(transparentBMap);
        iv.setLayoutParams(new LinearLayout.LayoutParams( pageWidth,
            pageHeight ));

        das.add(iv);
      } else {
        // appiccico img
        Bitmap bmp = ImageUtil.getBitmapFromFile(currentPath);
        iv.setImageBitmap(bmp);
        das.add(iv);
      }
      
      mImgViews.put(img, das);
      

      int slots_x = (int) ( img.getX() * mScaleFactor );
      int slots_y = (int) ( img.getY() * mScaleFactor );

      int divX = mImageSizeX;
      int divY = mImageSizeY;
        
      RelativeLayout.LayoutParams params;
      
      // An image is placed at its scaled point only when both coordinates are positive. Otherwise
      // it gets the fixed size mImageSizeX by mImageSizeY at the layout origin.
      if(slots_x > 0 && slots_y > 0){
        params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = slots_x;
        params.topMargin = slots_y;
      }else{
        params = new RelativeLayout.LayoutParams(divX, divY);
      }

      mRelativeLayout.addView(iv,params);
    }
  }

    
    /*
     * Riporta alla posizione originale i draggable posati su un target
     * che non e' tra quelli corretti per loro.
     */
  private void verifyResultDraggableVersionTwo(DraggableExercise draggableExercise){
    ArrayList<Target> targets = draggableExercise.getTargets();
    for(Target target : targets){
      // Target containers are looked up by the id 32200 plus the target id, so that range must
      // stay clear of other views in extLinearLayout.
      ViewGroup v2 = (ViewGroup) extLinearLayout.findViewById(32200 + target.getId() );
      
      if(v2!=null){
        // Walk the children from last to first, because removeView shifts the indices of every
        // child after the one removed.
        for(int lcnt = v2.getChildCount(); lcnt > 0; lcnt-- ){
          View vch = v2.getChildAt(lcnt - 1);
            
            // Children without a DraggableElement tag are not draggables and are left in place.
            DraggableElement de = (DraggableElement) vch.getTag();
            
            if(de == null) continue;
            boolean found = false;
            ArrayList<Integer> targetsTag = de.getTargets();
            for(Integer i : targetsTag){
              if(target.getId() == i){
                found = true;
              }
            }
            if(!found){
              vch.setVisibility(View.INVISIBLE);
              // A view can have only one parent, so it must leave the target container before
              // addView puts it back on mRelativeLayout.
              v2.removeView(vch);
              // Every draggable must carry Integer tags for its original x and y, or this unboxing
              // fails.
              int xPos  = ((Integer)vch.getTag(R.id.original_x_pos)).intValue();
              int yPos  = ((Integer)vch.getTag(R.id.original_y_pos)).intValue();
              
              RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
              pa.leftMargin = xPos;
              pa.topMargin = yPos;
              vch.setVisibility(View.VISIBLE);
              mRelativeLayout.addView(vch,pa);
              
            }            
        }
      }
    }
    
  }

  /**
   * Builds the JSON details (volume, unit, path) attached to a logged error.
   */
  private JSONObject getErrorDetail(String uri){
    JSONObject data = new JSONObject();
    try {
      data.put("volumeid", mVolumeId);
      data.put("unitid", mUnitId);
      data.put("path", uri);
    } catch (JSONException e) {        
      e.printStackTrace();
    }
    
    return data;
  }
    
    /*
     * Riporta alla posizione originale i draggable il cui tag non coincide
     * con quello del contenitore in cui sono stati posati.
     */
  private void verifyResultDraggableVersionOne(DraggableExercise draggableExercise){
    
    ArrayList<DraggableItem> dItems = draggableExercise.getItems();
    
    for(int i=0; i <dItems.size(); i++){
      Target target = dItems.get(i).getTarget();
      if(target == null) continue;
      ViewGroup v = null;
      String theDraggableImgSrc = "";
      

        // This check finds the container by the item index, not by a target id as the other check
        // does.
        v = (ViewGroup) extLinearLayout.findViewById(32200 + i );
        if (v == null){
          continue;
        }
        else{
          theDraggableImgSrc = (String) v.getTag();
        }
        


          // Iterate backwards for the same reason: removing a child shifts the indices of the
          // later ones.
          for(int lcnt = v.getChildCount(); lcnt > 0; lcnt-- ){
            View vch = v.getChildAt(lcnt - 1);
            String theSingleImgSrc = (String) vch.getTag();
            
            // A child stays only when its String tag equals the container's tag. A child without a
            // String tag would fail here.
            if(!theSingleImgSrc.equals(theDraggableImgSrc)){
              vch.setVisibility(View.INVISIBLE);
              // Detach before re-adding, since addView needs a view with no parent.
              v.removeView(vch);
              int xPos  = ((Integer)vch.getTag(R.id.original_x_pos)).intValue();
              int yPos  = ((Integer)vch.getTag(R.id.original_y_pos)).intValue();
              
              RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
              pa.leftMargin = xPos;
              pa.topMargin = yPos;
              vch.setVisibility(View.VISIBLE);
              mRelativeLayout.addView(vch,pa);
              
          }
        }
      
    }
    
  }

}
