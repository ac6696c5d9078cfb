package it.dordalix.booktab.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class IntentUtil
{
    /**
     * Opens the URI in any app that handles ACTION_VIEW. If none can start, it shows an alert
     * naming the file extension instead of letting the exception escape.
     */
    public static void openExternalApp( Context context, Uri uri )
    {
        Intent intent0 = new Intent();
        intent0.setAction( Intent.ACTION_VIEW );
        // The read grant lets the receiving app open a content URI owned by this app.
        intent0.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent0.setData( uri );

        try
        {
            context.startActivity( intent0 );
        }
        catch( Exception e )
        {
            String tmpSt0 = uri.getLastPathSegment();
            // The extension is the text after the last dot, so "a.ggb" gives "ggb". With no dot
            // the whole segment is used.
            String tmpSt1 = tmpSt0.substring( tmpSt0.lastIndexOf( "." ) + 1 );
            String message;
            if( tmpSt1.equals( "ggb" ) )
                message = "Per aprire i file in formato GeoGebra, è necessario scaricare l'app gratuita GeoGebra Classic dal Play Store.";
            else
                message = "Il tablet non dispone di un'applicazione per aprire i file di tipo " + tmpSt1 + "\n";
            new AlertDialog.Builder( context ).setTitle( "ATTENZIONE" )
                                              .setMessage( message )
                                              .create()
                                              .show();
        }
    }

    /**
     * Copies the file into a fresh cache subfolder and shares that copy through the FileProvider,
     * so the viewer never reads the original path.
     */
    public static void openExternalApp( Context context, String path )
    {
        String filePath = path;
        File file0 = new File( path );
        Uri uri0 = null;

        // The folder is wiped on every call, so only the most recently opened copy survives. A
        // viewer still reading an earlier copy loses it.
        File appFiles = new File( context.getCacheDir(), "_tmp" );
        if( appFiles.exists() )
            FileUtil.deleteDirectory( appFiles );

        appFiles.mkdirs();
        // The copy keeps the original file name, which is what the receiving app sees.
        file0 = new File( appFiles, file0.getName() );
        Log.d( "FILE dest: " + file0.getAbsolutePath() );

        try
        {
            FileUtil.copyFile( new File( path ), file0 );
        }
        catch( IOException e0 )
        {
            AlertDialog dlg0 = new AlertDialog.Builder( context )
                .setTitle( "ATTENZIONE" )
                .setMessage( "Impossibile aprire il file. Riprova più tardi." )
                .setCancelable( true )
                .setPositiveButton( R.string.ok, null )
                .create();
            dlg0.show();
            return;
        }
        // The authority must match the provider declared as the package name plus ".provider", and
        // the file must lie under one of its configured paths. Otherwise getUriForFile throws.
        uri0 = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file0 );

        Intent intent0 = new Intent();
        intent0.setAction( Intent.ACTION_VIEW );
        intent0.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent0.setData( uri0 );
        String mime = null;
        Log.d( "BOOKTAB", "Lancio viewer per il file " + uri0.toString() + " di tipo " + mime );

        try
        {
            context.startActivity( intent0 );
        }
        catch( Exception e )
        {
            Log.e( "Fallita apertura file: ", e );
            BooktabApplication.isKindle();

            String tmpSt0 = filePath.substring( filePath.lastIndexOf( "." ) + 1 );
            String message;
            if( tmpSt0.equals( "ggb" ) )
                message = "Per aprire i file in formato GeoGebra, è necessario scaricare l'app gratuita GeoGebra Classic dal Play Store.";
            else
                message = "Il tablet non dispone di un'applicazione per aprire i file di tipo " + tmpSt0 + "\n";
            AlertDialog dlg0 = new AlertDialog.Builder( context )
                .setTitle( "ATTENZIONE" )
                .setMessage( message )
                .setCancelable( true )
                .setPositiveButton( R.string.ok, null )
                .create();
            dlg0.show();
        }
    }

    /**
     * Shares the file directly, without copying. The type is taken from sniffing the content, then
     * from the given extension, and otherwise left for the receiver to work out.
     */
    public static void openExternalApp( Context context, File file, String extension )
    {
        String mime = null;
        try
        {
            mime = URLConnection.guessContentTypeFromStream( new FileInputStream( file ) );
        }
        catch( FileNotFoundException e )
        {
            Log.e( "BOOKTAB", e.getMessage(), e );
        }
        catch( IOException e )
        {
            mime = null;
        }

        Uri uri = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file );
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        if( mime != null )
            intent.setDataAndType( uri, mime );
        else if( extension == null )
            intent.setData( uri );
        else
        {
            MimeTypeMap mime0 = MimeTypeMap.getSingleton();
            String type0 = mime0.getMimeTypeFromExtension( extension );
            // getMimeTypeFromExtension expects the extension without its dot. For an unknown
            // extension it gives null, so no type is set.
            intent.setDataAndType( uri, type0 );
        }

        try
        {
            context.startActivity( intent );
        }
        catch( Exception e )
        {
            boolean isKindle = BooktabApplication.isKindle();
            String message;
            String tmpSt0 = isKindle ? "Amazon App-Shop" : "Google Play Store";
            // The VLC hint appears only when the sniffed type is video. Anything else falls back
            // to the extension message.
            if( (mime != null) && mime.startsWith( "video" ) )
                message = "Sul tuo tablet non è installata nessuna applicazione in grado di aprire questo video. Naviga su " + tmpSt0 + " e scarica VLC for Android.";
            else
            {
                String tmpSt1 = file.getName();
                String tmpSt2 = tmpSt1.substring( tmpSt1.lastIndexOf( "." ) + 1 );
                if( tmpSt2.equals( "ggb" ) )
                    message = "Per aprire i file in formato GeoGebra, è necessario scaricare l'app gratuita GeoGebra Classic dal Play Store.";
                else
                    message = "Il tablet non dispone di un'applicazione per aprire i file di tipo " + tmpSt2 + "\n";
            }

            new AlertDialog.Builder( context ).setTitle( "ATTENZIONE" )
                                              .setMessage( message )
                                              .create()
                                              .show();
        }
    }
}
