/*
 * Lets a user type an activation code and sends it through the API provider. On success it records
 * the returned ISBNs in the shared BooksActivationUtil singleton and in mLastActivatedBooks, then
 * switches to a confirmation view showing up to three covers, each downloaded into a temporary
 * file. Two ScrollViews and a warning layout are toggled by showLayout, which shows the warning
 * instead whenever the account check fails. mLastActivatedBooks is kept in the saved-state bundle,
 * so a recreated view reopens on the confirmation screen. The host must implement
 * BookGridInterface and is also cast to MenuBaseActivity to fetch the provider when none was
 * injected.
 */
package it.dordalix.booktab.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.MenuBaseActivity;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.BookshelfViewEvent;
import it.dordalix.booktab.drawable.FastBitmapDrawable;
import it.dordalix.booktab.editori.Zanichelli;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.MetaInfManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.BooksActivationUtil;
import it.dordalix.booktab.util.Html;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.FileResponse;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookActivationFragment extends Fragment {
    /**
     * Values understood by showLayout; any other number hides the warning but leaves both
     * ScrollViews as they were, because the switch has no default.
     */
    private final int ACTIVATION_LAYOUT = 1;
    private final int ACTIVATION_CONFIRMED_LAYOUT = 2;

    /**
     * Set in onAttach and cleared in onDetach, so every use below checks it for null.
     */
    private BookGridInterface mListener;
    /**
     * The host activity, used to build dialogs and MetaInfManager and to reach the provider and
     * the application.
     */
    private Context mContext;
    /**
     * Either injected through setBooktabApiProvider or fetched lazily from the MenuBaseActivity
     * host right before first use.
     */
    private BooktabApiAAHCProvider mBooktabApiProvider;
    private LinearLayout mActivatedBooksCoverContainer;
    //La lista degli ISBN appena attivati, richiesta al server.
    private ArrayList<String> mLastActivatedBooks;
    private LayoutInflater mLayoutInflater;
    private ScrollView mActivationLayout;
    private ScrollView mActivationConfirmedLayout;
    private RelativeLayout mNotZanichelliUserWarningLayout;
    /**
     * Disabled while a request is in flight and re-enabled by both request callbacks.
     */
    private Button mSendActivationCodeButton;

    public BookActivationFragment() {
        // Required empty public constructor
    }

    /**
     * Restores the last activation so a rotation keeps the confirmation screen; the fallback
     * guarantees a non-null list for the later clear and add calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mLastActivatedBooks = savedInstanceState.getStringArrayList("lastActivatedBooks");
        }
        if (mLastActivatedBooks == null) {
            mLastActivatedBooks = new ArrayList<String>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflatedView = inflater.inflate(R.layout.fragment_book_activation, container, false);

        mNotZanichelliUserWarningLayout = (RelativeLayout) inflatedView.findViewById(R.id.not_zanichelli_user_container);
        Button linkAccountButton = (Button) inflatedView.findViewById(R.id.link_account_button);
        linkAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View return_btn) {
                if (mListener != null) {
                    // Hands the host a fresh Zanichelli instance so it can switch to the first tab
                    // and open that editor's menu.
                    mListener.goToFirstTabAndOpenEditorMenu(new Zanichelli());
                }
            }
        });

        mLayoutInflater = inflater; //In mLayoutInflater si salva il riferimento all'inflater da usare per gli aggiornamenti di layout.

        // Singleton, so ISBNs added here are visible to other code that reads it.
        final BooksActivationUtil activationUtil = BooksActivationUtil.getInstance();
        mActivationLayout = (ScrollView) inflatedView.findViewById(R.id.activation_container);
        mActivationConfirmedLayout = (ScrollView) inflatedView.findViewById(R.id.activation_confirmed_container);
        final EditText activationCodeInputField = (EditText) inflatedView.findViewById(R.id.activation_code_input_field);
        mActivatedBooksCoverContainer = (LinearLayout) inflatedView.findViewById(R.id.activated_book_covers_container);
        // Tapping the covers takes the same exit path as the return button.
        mActivatedBooksCoverContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postBookActivationProcedures();
            }
        });

        mSendActivationCodeButton = (Button) inflatedView.findViewById(R.id.send_activation_code_button);
        mSendActivationCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View return_btn) {
                Log.d("Pressed to activate a book.");

                String activationCode = activationCodeInputField.getText().toString().trim();
                // trim means a code of only spaces counts as empty and sends nothing.
                if (activationCode.isEmpty()) return;

                //Fare una post al server per verificare se l'attivazione č andata a buon fine.

                if (mBooktabApiProvider == null)
                    mBooktabApiProvider = ((MenuBaseActivity)mContext).getBooktabApiProvider();

                // Disabled before the request starts so repeated taps cannot send the same code
                // twice while waiting.
                disableSendActivationCodeButton();
                mBooktabApiProvider.sendBookActivationCode(activationCode, new JSONObjectResponse() {
                    @Override
                    public void done(JSONObject response) {
                        // Re-enabled first so the button recovers even if parsing the response
                        // throws; a screen left meanwhile has no button to recover.
                        if (isAdded()) enableSendActivationCodeButton();
                        try {
                            //Se l'attivazione č andata a buon fine la response conterrā un JSONArray di ISBN. Altrimenti verrā scatenato un errore.

                            //Resettare il campo dove era scritto il codice di attivazione.
                            activationCodeInputField.setText(null);

                            Log.d(response.toString(3));
                            // A response without a "books" array throws JSONException into the
                            // catch below, which runs before the clear, so the previous list and
                            // the current view stay untouched. Example: {"books":["A","B"]} adds A
                            // and B to the util and the list and shows two covers.
                            JSONArray activatedBooks = response.getJSONArray("books");
                            // Cleared before filling so only the books from this code are shown,
                            // not those from an earlier activation.
                            mLastActivatedBooks.clear();
                            if (activatedBooks != null) {
                                for (int i = 0; i < activatedBooks.length(); i++) {
                                    activationUtil.addISBN(activatedBooks.getString(i));
                                    mLastActivatedBooks.add(activatedBooks.getString(i));
                                }
                            }
                            // An empty "books" array still reaches this call and shows the
                            // confirmation layout with no covers.
                            if (isAdded()) showActivatedBooks(mLastActivatedBooks);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new AAHC.ErrorListener() {
                    @Override
                    public void onError(Exception ex) {
                        // A screen left meanwhile has no one to tell.
                        if (!isAdded()) return;
                        enableSendActivationCodeButton();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                        alertDialogBuilder.setTitle("Attenzione")
                                .setCancelable(true)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        // Only HTTP errors carry a body worth parsing; any other failure shows the
                        // exception's own message.
                        if(ex instanceof HttpException){
                            HttpException ex2 = (HttpException)ex;
                            String body = ex2.getBody();

                            try {
                                // A body that is not JSON throws, and the catch falls back to the
                                // exception message without the support text.
                                JSONObject jBody = new JSONObject(body);
                                String messageFromServer = jBody.optString("message", "");
                                int errorCode = jBody.optInt("error", 0);

                                // Three server codes replace the server text with localized string
                                // resources; any other code keeps the server message, or the
                                // default resource when it is empty. The support-contact text is
                                // appended in every case and the result is rendered as HTML.
                                switch(errorCode){
                                    case -2817:
                                        messageFromServer = getString(R.string.activation_code_used_by_same_user_text);
                                        break;
                                    case -2802:
                                        messageFromServer = getString(R.string.activation_code_used_by_other_user_text);
                                        break;
                                    case -2801:
                                        messageFromServer = getString(R.string.activation_code_invalid_text);
                                        break;
                                    default:
                                        if(messageFromServer.isEmpty()) messageFromServer = getString(R.string.default_server_error_message_text);
                                }

                                alertDialogBuilder.setMessage(Html.fromHtml(messageFromServer + getString(R.string.activation_code_contact_support_text)));
                            } catch (JSONException e) {
                                alertDialogBuilder.setMessage(ex.getMessage());
                            }

                            Log.e(ex2.getBody());
                        } else {
                            alertDialogBuilder.setMessage(ex.getMessage());
                        }

                        // The message TextView exists only after show(), so the movement method is
                        // set afterwards to make links in the HTML clickable.
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        ((TextView) alertDialog.findViewById(android.R.id.message))
                                .setMovementMethod(LinkMovementMethod.getInstance());
                    }

                });
            }
        });

        View activateAnotherBookButton = inflatedView.findViewById(R.id.activate_another_book_button);
        activateAnotherBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View return_btn) {
                Log.d("Pressed to activate another book.");
                // Clears the input and the remembered list without notifying the host, staying on
                // this tab.
                resetActivationTab();
            }
        });

        View returnToAllBooksButton = inflatedView.findViewById(R.id.return_to_all_books_button);
        returnToAllBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View return_btn) {
                Log.d("Pressed to return to all books.");
                // Unlike the button above, this also tells the host to show the newly activated
                // books.
                postBookActivationProcedures();
            }
        });

        // After recreation with a remembered activation, the confirmation screen with its covers
        // is rebuilt instead of the empty form.
        if (mLastActivatedBooks != null && mLastActivatedBooks.size() > 0) {
            showActivatedBooks(mLastActivatedBooks);
        } else {
            showLayout(ACTIVATION_LAYOUT);
        }

        return inflatedView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so mListener can only be null after detach.
        if (context instanceof BookGridInterface) {
            mListener = (BookGridInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mContext = context; //Prende i dati dell'activity di appartenenza al fragment.
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate under the same key.
        outState.putStringArrayList("lastActivatedBooks", mLastActivatedBooks);
        super.onSaveInstanceState(outState);
    }

    public void setBooktabApiProvider(BooktabApiAAHCProvider provider) {
        mBooktabApiProvider = provider;
    }

    /**
     * The account check runs on every call, so a user whose account reports false sees only the
     * warning whatever layout is asked for.
     */
    public void showLayout(int layout_no) {
        if (!isZanichelliUser()) {
            mActivationLayout.setVisibility(View.GONE);
            mActivationConfirmedLayout.setVisibility(View.GONE);
            mNotZanichelliUserWarningLayout.setVisibility(View.VISIBLE);
            return;
        } else {
            mNotZanichelliUserWarningLayout.setVisibility(View.GONE);
        }

        switch (layout_no) {
            case ACTIVATION_LAYOUT:
                mActivationLayout.setVisibility(View.VISIBLE);
                mActivationConfirmedLayout.setVisibility(View.GONE);
                break;

            case ACTIVATION_CONFIRMED_LAYOUT:
                mActivationLayout.setVisibility(View.GONE);
                mActivationConfirmedLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Resets first so the activation screen is clean the next time this tab is shown, then lets
     * the host display the new books.
     */
    public void postBookActivationProcedures() {
        resetActivationTab();
        if (mListener != null)
            mListener.showNewlyActivatedBooks();
    }

    /**
     * Looks the field up through mActivationLayout, so it needs onCreateView to have run.
     */
    public void resetActivationTab() {
        ((EditText) mActivationLayout.findViewById(R.id.activation_code_input_field)).setText(null);
        mLastActivatedBooks.clear();
        showLayout(ACTIVATION_LAYOUT);
    }

    /**
     * Rebuilds the cover strip from scratch, so calling it twice does not duplicate covers.
     */
    private void showActivatedBooks(ArrayList<String> isbnList) {
        mActivatedBooksCoverContainer.removeAllViews();
        if (mBooktabApiProvider == null)
            mBooktabApiProvider = ((MenuBaseActivity)mContext).getBooktabApiProvider();
        MetaInfManager metaManager = new MetaInfManager(mContext);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: five ISBNs returned show covers for the first three only; all five are still
        // recorded in the util.
        for (int i = 0; i < isbnList.size() && i < 3; i++) { //Mostra al massimo tre copertine tra gli ISBN ricevuti in response.
            final String isbn = isbnList.get(i);

            final View coverLayout = mLayoutInflater.inflate(R.layout.activated_book_cover, mActivatedBooksCoverContainer, false); //Visibile solo dopo l'attivazione.
            final ImageView bookCover = (ImageView) coverLayout.findViewById(R.id.activated_book_cover);
            // The tag lets the asynchronous download find this ImageView again by ISBN.
            bookCover.setTag(isbn);
            mActivatedBooksCoverContainer.addView(coverLayout); //Si collocano la zona della cover e quella di descrizione come un'unica "entitā".
            String cover = metaManager.findIsbnAndGetCover(isbn);
            // Without a cover path the inflated placeholder stays in the strip with no image and
            // no download is made.
            if(cover == null || cover.isEmpty()) continue;

            if(displayMetrics.density < 2){
                cover = cover.replace("@2x", "");
            } else {
                if(cover.indexOf("@2x") < 0) cover = cover.replace(".png", "@2x.png");
            }

            //Il file viene scaricato un'unica volta in locale temporaneo.
            try {
                // The ISBN plus '@' is the file name prefix, which done() later cuts back out to
                // recover which cover the file belongs to.
                File localCoverFile = File.createTempFile(isbn + '@', "cover");

                mBooktabApiProvider.getResource(new FileResponse(localCoverFile) {
                    @Override
                    public void done(File result) {
                        Bitmap bmp = ImageUtil.getBitmapFromFile(result.getAbsolutePath());
                        if (bmp != null) {
                            // Every cover is forced to 150 by 200 pixels, whatever its original
                            // aspect ratio.
                            bmp = Bitmap.createScaledBitmap(bmp, 150, 200, true);

                            FastBitmapDrawable fbmd = new FastBitmapDrawable(bmp);

                            // L'ISBN è il prefisso del nome del file temporaneo, prima della '@'.
                            String isbn = result.getName().substring(0, result.getName().indexOf("@"));

                            // If the strip was rebuilt or reset before the download finished, no
                            // view holds the tag and the bitmap is dropped.
                            ImageView theBookCover = (ImageView) mActivatedBooksCoverContainer.findViewWithTag(isbn);
                            if(theBookCover != null) theBookCover.setImageDrawable(fbmd);
                        }
                    }
                }, null, new AAHC.ErrorListener() {
                    @Override
                    public void onError(Exception ex) {
                        // A failed download only logs; the placeholder stays without an image.
                        Log.e("Error while downloading activated book cover: ", ex);
                    }
                }, null, null, cover, -1);
            } catch (IOException e) {
                // A temp file that cannot be created skips this cover's download but keeps the
                // loop going for the rest.
                Log.e("Error while trying to create a temporary file for the book cover: ", e);
            }
        }
        showLayout(ACTIVATION_CONFIRMED_LAYOUT);
    }

    /**
     * Builds a new AccountManager on each call and reads the stored account's flag.
     */
    private boolean isZanichelliUser() {
        AccountManager accountManager = new AccountManager(getContext());
        return accountManager.getAccount().isZanichelliUser();
    }

    /**
     * Queues an analytics event for this tab tagged "activate", carrying the session id and the
     * current connectivity result.
     */
    public void sendBookshelfViewEvent(){
        BooktabApplication application = (BooktabApplication)mContext.getApplicationContext();
        BookshelfViewEvent bse = new BookshelfViewEvent(application.getSessionId(), application.getInternetHelper().checkConnectivity(),
                "activate", 0);
        EventListener.getInstance(mContext).queue(bse);
    }

    /**
     * The background color marks the disabled state, since setEnabled alone does not change how
     * the button looks.
     */
    private void disableSendActivationCodeButton(){
        mSendActivationCodeButton.setEnabled(false);
        mSendActivationCodeButton.setBackgroundColor(getResources().getColor(R.color.disabled_activate_book_color));
    }

    private void enableSendActivationCodeButton(){
        mSendActivationCodeButton.setEnabled(true);
        mSendActivationCodeButton.setBackgroundColor(getResources().getColor(R.color.blue_last_viewed_or_activated_book));
    }
}
