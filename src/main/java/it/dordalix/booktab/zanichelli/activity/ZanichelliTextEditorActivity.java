package it.dordalix.booktab.zanichelli.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import it.dordalix.booktab.R;
import it.dordalix.booktab.interfaces.BooktabJSEditorInterface;

/**
 * Editor dei testi del quaderno plus: una pagina web modificabile che legge e salva il testo
 * dell'item "textUUID" attraverso BooktabJSEditorInterface. Il salvataggio scrive nel db e
 * chiude l'editor con RESULT_OK; l'activity chiamante rilegge l'item dal db.
 */
public class ZanichelliTextEditorActivity extends AppCompatActivity {

    public static final String EXTRA_TEXT_UUID = "textUUID";

    /**
     * Nome con cui la pagina vede BooktabJSEditorInterface
     */
    private static final String JS_INTERFACE = "booktab";

    /**
     * The inline script runs while the page loads and calls load(), so the interface must be
     * registered by then. The returned text is set as HTML, not as plain text.
     */
    private static final String EDITOR_PAGE = "<html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "</head><body style=\"margin:0\">"
            + "<div id=\"editor\" contenteditable=\"true\" style=\"min-height:100%;padding:8px;font-family:sans-serif\"></div>"
            + "<script>document.getElementById('editor').innerHTML = " + JS_INTERFACE + ".load();</script>"
            + "</body></html>";

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zanichelli_text_editor);

        // The uuid is passed unchanged to the interface, which reads and writes that item.
        String textUUID = getIntent().getStringExtra(EXTRA_TEXT_UUID);

        mWebView = (WebView) findViewById(R.id.wv_text_editor);
        // JavaScript is required both for the script in EDITOR_PAGE and for save.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadDataWithBaseURL so the page finds the "booktab" object on its
        // first load.
        mWebView.addJavascriptInterface(new BooktabJSEditorInterface(this, textUUID), JS_INTERFACE);
        mWebView.loadDataWithBaseURL(null, EDITOR_PAGE, "text/html", "UTF-8", null);

        findViewById(R.id.btn_save_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * La pagina passa il suo HTML a BooktabJSEditorInterface.save; il callback arriva a script
     * terminato, quindi a testo già salvato.
     */
    private void save() {
        // The value the script returns is ignored. Reaching the callback is what matters, because
        // the save call has already run.
        mWebView.evaluateJavascript(JS_INTERFACE + ".save(document.getElementById('editor').innerHTML);",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // RESULT_OK must be set before finish for the caller to receive it and
                        // reload the item.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }
}
